package com.github.sollarix.boot.ready.common.util;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isNullOrEmpty(String s) {
        return null == s || s.isEmpty();
    }

    /**
     * Blank strings, made only of white space, count as empty too.
     */
    public static boolean isNullOrEmptyTrimed(String s) {
        return null == s || s.trim().isEmpty();
    }

    public static String trim(String s) {
        return s.trim();
    }

    /**
     * Null-safe trim: null stays null.
     */
    public static String trimSafe(String s) {
        return null == s ? null : s.trim();
    }

    /**
     * Concatenates the arguments in order.
     */
    public static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
