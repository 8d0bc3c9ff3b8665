/*
 * Treats null, empty and whitespace-only strings alike as blank.
 */
package com.nortetia.tennis.utils;

public abstract class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
