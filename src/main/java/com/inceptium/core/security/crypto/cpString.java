package com.inceptium.core.security.crypto;

/**
 * Texts for the keys of the ciphers.
 */
public class cpString {

    /**
     * @return the text cut or padded (with '0') to len characters
     */
    public static String setAndChangeToBitString(String text, int len) {
        StringBuilder key = new StringBuilder(text == null ? "" : text);
        while (key.length() < len) {
            key.append('0');
        }
        // null counts as empty, so ("ab", 4) gives "ab00" and ("abcdef", 4) gives "abcd".
        return key.substring(0, len);
    }
}
