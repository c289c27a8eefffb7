/*
 * Stand-in for the shared sign-in library's CryptUtils (outside code), on commons-codec: password
 * digests. encryptPassword is the hex SHA-256 of salt + password + second salt; encode is the hex
 * MD5 of the text.
 */
package com.calnelor.tenant.security.core.utils;

import org.apache.commons.codec.digest.DigestUtils;

public final class CryptUtils {

    private CryptUtils() {
    }

    public static String encryptPassword(String salt, String password, String secondSalt) {
        if (password == null) {
            throw new IllegalArgumentException("password must not be null");
        }
        return DigestUtils.sha256Hex((salt == null ? "" : salt) + password + (secondSalt == null ? "" : secondSalt));
    }

    public static String encode(String text) {
        if (text == null) {
            throw new IllegalArgumentException("text must not be null");
        }
        return DigestUtils.md5Hex(text);
    }
}
