/*
 * Produces random strings of a fixed length drawn from the 36 characters 0-9 and a-z.
 */
package com.jalvilix.androidsdk.util;

import java.util.Random;

public class RandomStringGenerator {
    private static char[] ALPHABET;

    static {
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            tmp.append(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch)
            tmp.append(ch);

        ALPHABET = tmp.toString().toCharArray();
    }

    /**
     * The generator is seeded with the current time in milliseconds, so two instances created in
     * the same millisecond produce identical strings.
     */
    private final Random random = new Random(System.currentTimeMillis());

    private final char[] buffer;

    public RandomStringGenerator(int length) {
        if (length < 1)
            throw new IllegalArgumentException("length < 1: " + length);
        buffer = new char[length];
    }

    /**
     * Fills the same buffer on every call, then copies it into a new String.
     */
    public String nextString() {
        for (int idx = 0; idx < buffer.length; ++idx)
        {
            buffer[idx] = ALPHABET[random.nextInt(ALPHABET.length)];
        }

        return new String(buffer);
    }
}
