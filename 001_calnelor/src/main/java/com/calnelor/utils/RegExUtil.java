/*
 * Checks whole strings against two precompiled patterns; a null input returns false before any
 * matching.
 */
package com.calnelor.utils;

import java.util.regex.Pattern;

/**
 * Checks of e-mail addresses and mobile numbers.
 */
public final class RegExUtil {

    /**
     * The domain after @ needs at least one dot, so a bare host name without a dot fails.
     */
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9_.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+$");
    /**
     * No surrounding blanks are allowed here, unlike PhoneUtils.checkPhoneNumber, which trims
     * first.
     */
    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");

    private RegExUtil() {
    }

    public static boolean checkEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    public static boolean checkMobile(String mobile) {
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}
