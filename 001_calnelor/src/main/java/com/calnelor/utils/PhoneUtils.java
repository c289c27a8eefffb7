package com.calnelor.utils;

/**
 * Phone number helpers; formatPhoneNumber is inherited from
 * {@link com.calnelor.security.password.utils.PhoneUtils}.
 */
public class PhoneUtils extends com.calnelor.security.password.utils.PhoneUtils {

    /**
     * Whether {@code phone} is a mainland mobile number (11 digits starting with 1).
     */
    public static boolean checkPhoneNumber(String phone) {
        return phone != null && phone.trim().matches("1\\d{10}");
    }
}
