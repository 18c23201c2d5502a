/*
 * Blank-string test: null or whitespace-only values count as empty.
 */
package me.gall.totalpay.android;

public final class StringUtils {

    public static boolean isEmpty(String val) {
        return val == null ? true : val.trim().length() <= 0;
    }
}
