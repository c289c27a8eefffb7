/*
 * Generates six-digit numeric SMS codes and validates submitted ones; formatSmsCode accepts only
 * trimmed strings of exactly six digits, the same shape generate produces.
 */
package com.calnelor.security.password.utils;

import java.security.SecureRandom;

import org.apache.commons.lang3.StringUtils;

public class SmsCodeUtils {

    public static String generate() {
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 6; i++){
            // Each digit is drawn from 0 to 9 independently, so leading zeros are kept, e.g.
            // 042917.
            String number = String.valueOf(new SecureRandom().nextInt(10));
            sb.append(number);
        }
        return sb.toString();
    }

    public static String formatSmsCode(String smsCode) {
        if(StringUtils.isBlank(smsCode)){
            throw new IllegalArgumentException("短信验证码不能为空");
        }

        smsCode = smsCode.trim();
        if(!smsCode.matches("\\d{6}")){
            throw new IllegalArgumentException("短信验证码填写有误，请填写6位数字");
        }

        return smsCode;
    }
}
