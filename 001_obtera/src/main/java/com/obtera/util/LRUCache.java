package com.obtera.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most maxSize entries in access order; putting one more drops the entry
 * least recently read or written.
 *
 * @param <K> Type Key
 * @param <V> Type Value
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public LRUCache(final int maxSize) {
        super(16, 0.75F, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
