/*
 * Encodes bytes as standard Base64 text on a single line, without line breaks.
 */
package me.gall.totalpay.android;

public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
