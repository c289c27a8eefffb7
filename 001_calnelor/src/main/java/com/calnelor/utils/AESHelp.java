package com.calnelor.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for passwords that clients send encrypted.
 */
public final class AESHelp {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESHelp() {
    }

    /**
     * Decrypts {@code data}, the Base64 text of AES/ECB/PKCS5 cipher bytes, with {@code key} (its
     * UTF-8 bytes cut or zero-padded to 16).
     *
     * @throws Exception when the text is not Base64 or does not decrypt with the key
     */
    public static String desEncrypt(String key, String data) throws Exception {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, keySpec(key));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(data.trim()));
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec keySpec(String key) {
        byte[] bytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16);
        return new SecretKeySpec(bytes, "AES");
    }
}
