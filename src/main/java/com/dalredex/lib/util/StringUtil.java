package com.dalredex.lib.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * The trimmed text, or "" for null.
     */
    public static String trimSafe(String text) {
        return text == null ? "" : text.trim();
    }
}
