/*
 * Builds similarity fingerprints of phrases by hashing words and their character n-grams with
 * 32-bit MurmurHash3. Each hash bit votes +1 or -1 into a 32-slot array filled by contribute.
 * simHash keeps the sign of each slot as one bit of an int, and simHash2 ranks the slots by vote
 * and packs the strongest and weakest into the two halves of a long. The other methods compare
 * these fingerprints or cut an int fingerprint into bands.
 */
package com.obtera.sandi.base.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public final class HashService {

    private HashService() {
        // Prevent instantiation
    }

    private static final int HASH_BITS = 32;

    // MURMURHASH constants
    private static final int MURMURHASH_SEED = 0;
    private static final int MURMURHASH_C1 = 0xcc9e2d51;
    private static final int MURMURHASH_C2 = 0x1b873593;

    // STATIC HELPERS
    public static int simHash(final String phrase) {

        // Null or empty input gives 0, and an all-space phrase trims to a single empty token,
        // which is skipped below, so it also gives 0.
        if (phrase == null || phrase.isEmpty())
            return 0;

        int[] v = new int[HASH_BITS];
        String normalized = phrase.toLowerCase(Locale.ROOT).trim();
        String[] words = normalized.split("\\s+");

        for (String word : words) {
            if (word.isEmpty())
                continue;
            contribute(v, word); // whole word token
            // An n longer than the word adds nothing, so a one-letter word votes twice with the
            // same hash and simHash then returns exactly murmurHash3 of that letter.
            contributeNgrams(v, word, 1);
            contributeNgrams(v, word, 2);
            contributeNgrams(v, word, 3);
        }

        // Collapse to single int fingerprint — bit i = 1 if v[i] > 0
        int result = 0;
        for (int i = 0; i < HASH_BITS; i++) {
            // A slot whose votes cancel out to 0 leaves its bit clear.
            if (v[i] > 0)
                result |= (1 << i);
        }
        return result;
    }

    // --- TWO PART SIMHASH
    // Returns 64-bit long: [top 32 bits] [bottom 32 bits]
    public static long simHash2(final String phrase, boolean isQuery) {

        if (phrase == null || phrase.isEmpty())
            return 0L;

        int[] v = new int[HASH_BITS];
        String normalized = phrase.toLowerCase(Locale.ROOT).trim();
        String[] words = normalized.split("\\s+");

        for (String word : words) {
            if (word.isEmpty())
                continue;
            contribute(v, word);
            contributeNgrams(v, word, 2); // bigrams
        }

        // Character ngrams across full phrase — order-sensitive
        contributeNgrams(v, phrase, 1); // unigrams — character spread
        contributeNgrams(v, phrase, 2); // bigrams — 1 per pair
        contributeNgrams(v, phrase, 3); // trigrams

        // Prints the phrase and all 32 vote totals to standard output on every call.
        System.out.println("phrase: " + phrase);
        for (int i = 0; i < HASH_BITS; i++) {

            System.out.print(i + ":" + v[i] + " ");
        }
        System.out.println();

// Sort bit indices by v[i] descending — strongest votes first
        Integer[] indices = new Integer[HASH_BITS];
        for (int i = 0; i < HASH_BITS; i++)
            indices[i] = i;
        // Object array sorting is stable, so slots with equal vote totals stay in ascending slot
        // order.
        Arrays.sort(indices, (a, b) -> Integer.compare(v[b], v[a]));
// Take the strongest 'limit' indices as topPart, the weakest 'limit' as botPart

        int limit = isQuery ? 8 : 31;
        long topPart = 0L;
        for (int i = 0; i < limit; i++)
            topPart |= (1L << (31 - indices[i]));

        long botPart = 0L;
        for (int i = HASH_BITS - limit; i < HASH_BITS; i++)
            botPart |= (1L << (31 - indices[i]));

        long result = (topPart << 32) | botPart;
        System.out.printf("3 bits=%s", String.format("%64s\n", Long.toBinaryString(result)).replace(' ', '0'));
        return result;
    }

    public static int hammingDistance(final int a, final int b) {
        return Integer.bitCount(a ^ b);
    }

    public static int hammingDistance2(final long a, final long b) {
        return Long.bitCount(a ^ b);
    }

    public static boolean hammingMatch(final long query, final long doc) {

        // True when every bit set in query is also set in doc, so a query of 0 always matches and
        // a sparse simHash2 query can match a denser document value.
        if ((query & doc) == query)
            return true;
        return false;
    }

    public static int[] bands(final int hash, final int numBands) {

        // numBands must be non-zero, and bits beyond numBands * bitsPerBand are dropped: 3 bands
        // take 10 bits each and ignore the top 2.
        int bitsPerBand = HASH_BITS / numBands;
        int mask = (1 << bitsPerBand) - 1;
        int[] result = new int[numBands];
        for (int i = 0; i < numBands; i++) {
            // >>> binds tighter than &, so band 0 holds the lowest bitsPerBand bits and each later
            // band the next slice up.
            result[i] = hash >>> (i * bitsPerBand) & mask;
        }
        return result;
    }

    // Adds this token's MurmurHash3 into the accumulator
    private static void contribute(final int[] v, final String token) {

        int h = murmurHash3(token.getBytes(StandardCharsets.UTF_8), MURMURHASH_SEED);
        for (int i = 0; i < HASH_BITS; i++) {
            if ((h >>> i & 1) == 1)
                v[i]++;
            else
                v[i]--;
        }
    }

    // Contributes all character ngrams of length n from word
    private static void contributeNgrams(final int[] v, final String word, final int n) {

        for (int i = 0; i <= word.length() - n; i++) {
            String ngram = word.substring(i, i + n);
            contribute(v, ngram);
        }
    }

    // MurmurHash3 32-bit
    static int murmurHash3(final byte[] data, final int seed) {

        int h = seed;
        int len = data.length;
        int blocks = len >> 2; // process 4 bytes at a time

        // Body — process full 4-byte blocks
        for (int i = 0; i < blocks; i++) {
            int offset = i << 2;
            // Each 4-byte block is read little-endian, so the first byte is the lowest.
            int k = (data[offset] & 0xff)
                    | (data[offset + 1] & 0xff) << 8
                    | (data[offset + 2] & 0xff) << 16
                    | (data[offset + 3] & 0xff) << 24;

            k *= MURMURHASH_C1;
            k = Integer.rotateLeft(k, 15);
            k *= MURMURHASH_C2;

            h ^= k;
            h = Integer.rotateLeft(h, 13);
            h = h * 5 + 0xe6546b64;
        }

        // Tail — remaining bytes
        int tail = blocks << 2;
        int k = 0;
        int remaining = len & 3;
        // The 1 to 3 tail bytes are folded in highest first, as a fall-through switch would do,
        // before a single mix step.
        if (remaining == 3)
            k ^= (data[tail + 2] & 0xff) << 16;
        if (remaining >= 2)
            k ^= (data[tail + 1] & 0xff) << 8;
        if (remaining >= 1) {
            k ^= data[tail] & 0xff;
            k *= MURMURHASH_C1;
            k = Integer.rotateLeft(k, 15);
            k *= MURMURHASH_C2;
            h ^= k;
        }

        // Finalization
        h ^= len;
        h ^= h >>> 16;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        h *= 0xc2b2ae35;
        h ^= h >>> 16;

        return h;
    }

}
