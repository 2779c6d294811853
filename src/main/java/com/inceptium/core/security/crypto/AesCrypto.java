/*
 * Encrypts text into hex and decrypts hex back into text with AES in ECB mode and PKCS5 padding,
 * using the one key stored by setKeyPassword, which must run before either method.
 */
package com.inceptium.core.security.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the key taken from a password of 16, 24 or 32 characters; cipher texts as hex.
 */
public class AesCrypto {

    private SecretKeySpec key;

    public void setKeyPassword(String password) {
        // The key is the UTF-8 bytes of the password, so 16 ASCII characters give a 16-byte
        // AES-128 key; any byte length other than 16, 24 or 32 fails later in Cipher.init.
        key = new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "AES");
    }

    public String encryptToHexString(String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // Padding rounds up to whole 16-byte blocks: a 5-byte text becomes 16 bytes, which is 32
        // hex characters.
        return HexFormat.of().formatHex(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decryptFromHexString(String hex) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(cipher.doFinal(HexFormat.of().parseHex(hex)), StandardCharsets.UTF_8);
    }
}
