/*
 * Hashes the UTF-8 bytes of a text with any MessageDigest algorithm named by the caller and
 * returns the digest as lowercase hex, two characters per byte.
 */
package com.inceptium.core.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex digest of a text.
 */
public class cpSHA {

    /**
     * @param algorithm "SHA-256", "MD5", ...
     */
    public static String getSHAString(String text, String algorithm) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // For a Byte argument, %x formats the unsigned value, so -1 gives "ff" and 10
                // gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ex) {
            // An algorithm name that is not known becomes an unchecked exception whose message is
            // that name.
            throw new IllegalArgumentException(algorithm, ex);
        }
    }
}
