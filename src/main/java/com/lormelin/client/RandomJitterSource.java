/*
 * Draws uniformly distributed longs from an inclusive range through one shared Random, with calls
 * serialized by the method lock. An empty or inverted range returns the minimum.
 */
package com.lormelin.client;

import java.util.Random;

public final class RandomJitterSource implements JitterSource {
    public static final RandomJitterSource INSTANCE = new RandomJitterSource();

    private final Random random = new Random();

    private RandomJitterSource() {
    }

    @Override
    public synchronized long nextLongInclusive(long minInclusive, long maxInclusive) {
        if (maxInclusive <= minInclusive) {
            return minInclusive;
        }
        // bound counts the values in the range, e.g. 3..7 gives 7 - 3 + 1 = 5, so nextInt(5) + 3
        // lands in 3..7.
        long bound = maxInclusive - minInclusive + 1L;
        if (bound <= Integer.MAX_VALUE) {
            return minInclusive + random.nextInt((int) bound);
        }

        // Reject candidates from the incomplete last block to keep the distribution uniform.
        long value;
        long remainder;
        do {
            // The unsigned shift keeps candidates in 0..Long.MAX_VALUE. The loop test overflows to
            // negative exactly when value lies in the final partial block of size bound.
            value = random.nextLong() >>> 1;
            remainder = value % bound;
        } while (bound - 1L + value - remainder < 0L);
        return minInclusive + remainder;
    }
}
