/*
 * Checks a phone number: blank input is rejected, then the trimmed value must be exactly eleven
 * digits starting with 1, else IllegalArgumentException.
 */
package com.calnelor.security.password.utils;

import io.micrometer.core.instrument.util.StringUtils;

public class PhoneUtils {

    public static String formatPhoneNumber(String phone) {
        if(StringUtils.isBlank(phone)){
            throw new IllegalArgumentException("手机号码不能为空");
        }

        phone = phone.trim();
        if(!phone.matches("1\\d{10}")){
            throw new IllegalArgumentException("手机号码格式错误");
        }

        return phone;
    }
}
