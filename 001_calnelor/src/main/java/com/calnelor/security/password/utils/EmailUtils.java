/*
 * Validates an email string by rejecting blank input and requiring an @ after trimming, returning
 * the trimmed value or throwing IllegalArgumentException.
 */
package com.calnelor.security.password.utils;

import io.micrometer.core.instrument.util.StringUtils;

public class EmailUtils {
    public static String formatEmail(String email) {
        if(StringUtils.isBlank(email)){
            throw new IllegalArgumentException("邮箱账号不能为空");
        }

        email = email.trim();
        if(!email.contains("@")){
            throw new IllegalArgumentException("邮箱账号格式错误");
        }

        return email;
    }
}
