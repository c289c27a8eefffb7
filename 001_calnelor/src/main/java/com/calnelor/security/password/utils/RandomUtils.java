package com.calnelor.security.password.utils;

import java.security.SecureRandom;

/**
 * Random strings for the find-password flow.
 */
public final class RandomUtils {

    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomUtils() {
    }

    /**
     * A string of the given number of random digits (0-9).
     */
    public static String getRandomNum(int length) {
        StringBuilder sb = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
