package com.calnelor.utils.password;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * MD5 of passwords.
 */
public final class MD5PwdUtil {

    private MD5PwdUtil() {
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of {@code password}; null for null.
     */
    public static String encode(String password) {
        return password == null ? null : DigestUtils.md5Hex(password);
    }
}
