package com.obtera.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Vector helpers for embeddings.
 */
public final class VecUtil {

    private VecUtil() {
    }

    /**
     * Scales the vector in place to unit length (L2); a zero vector stays as it is.
     */
    public static void normalizeArray(double[] vec) {
        double sum = 0;
        for (double v : vec) {
            sum += v * v;
        }
        if (sum > 0) {
            double norm = Math.sqrt(sum);
            for (int i = 0; i < vec.length; i++) {
                vec[i] /= norm;
            }
        }
    }

    /**
     * Multiplies each component by scale and rounds it to a byte; values past the byte range
     * are held at -128 or 127 instead of wrapping.
     */
    public static List<Byte> toByteList(double[] vec, int scale) {
        List<Byte> list = new ArrayList<>(vec.length);
        for (double v : vec) {
            long b = Math.round(v * scale);
            list.add((byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, b)));
        }
        return list;
    }
}
