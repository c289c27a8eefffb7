/*
 * Copies configuration properties into public static fields through @Value setter injection, so
 * static code can read them once Spring has created this component; until then the fields are
 * null. The text after each colon is the default used when the key is missing, empty for the two
 * user-create keys.
 */
package com.calnelor.utils;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 绑定配置文件中配置的变量
 *
 */
@Component
public class PropertiesUtils {
    /**
     * 变更账号邮件模板
     */
    public static String EMAIL_CHANGE_PHONE;
    public static String SMS_CHANGE_PHONE;
    public static String EMAIL_USER_CREATE;
    public static String SMS_USER_CREATE;
    public static String PROFILES_ACTIVE_CRC_LOCAL;

    @Value("${calnelor.email.user.create:}")
    public void setEmailUserCreate(String emailUserCreate) {
        EMAIL_USER_CREATE = emailUserCreate;
    }

    @Value("${calnelor.sms.user.create:}")
    public void setSmsUserCreate(String smsUserCreate) {
        SMS_USER_CREATE = smsUserCreate;
    }

    /**
     * Defaults to the string "0" when the key is absent; the value stays a String and is not
     * parsed.
     */
    @Value("${profiles.active.crc_local:0}")
    public void setProfilesActiveCrcLocal(String profilesActiveCrcLocal) {
        PROFILES_ACTIVE_CRC_LOCAL = profilesActiveCrcLocal;
    }

    @Value("${calnelor.message.change.account.sms:SMS_167528382}")
    public void setSmsChangePhone(String smsChangePhone) {
        SMS_CHANGE_PHONE = smsChangePhone;
    }

    @Value("${calnelor.message.change.account.email:EmailPlat006}")
    public void setEmailChangePhone(String emailChangePhone) {
        EMAIL_CHANGE_PHONE = emailChangePhone;
    }
}
