/*
 * Builds strings of random decimal digits from one shared SecureRandom, so callers need no
 * generator of their own.
 */
package com.calnelor.utils;

import java.security.SecureRandom;

/**
 * Random values.
 */
public final class RandomUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtils() {
    }

    /**
     * A string of {@code length} random decimal digits.
     */
    public static String getRandomNum(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each appended digit is 0 to 9, and a length of zero gives an empty string.
            builder.append(RANDOM.nextInt(10));
        }
        return builder.toString();
    }
}
