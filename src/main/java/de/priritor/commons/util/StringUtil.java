/*
 * True for null or ""; a string of spaces is not empty.
 */
package de.priritor.commons.util;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isNullOrEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
