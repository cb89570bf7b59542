package com.privavik.pulse2.common.util;

/**
 * String helpers.
 */
public class StringUtil {

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String s1, String s2) {
        return s1 == null ? s2 == null : s1.equals(s2);
    }
}
