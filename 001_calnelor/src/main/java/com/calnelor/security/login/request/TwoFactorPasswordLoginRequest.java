/*
 * Holds a password-plus-captcha login request with message and process IDs. Every setter trims its
 * input, and toString prints every field except the password.
 */
package com.calnelor.security.login.request;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

/**
 * 双因子密码登录请求
 */
@Getter
public class TwoFactorPasswordLoginRequest implements
    LoginCaptchaRequest,
    LoginPasswordRequest {
    /**
     * 密码
     */
    @JsonProperty("cipher")
    private String password;
    /**
     * 消息ID
     */
    private String msgId;
    /**
     * 登录过程ID
     */
    private String processId;
    /**
     * 验证码
     */
    private String captcha;

    /**
     * Incoming JSON supplies this value under the key cipher; StringUtils.trim keeps null as null
     * and turns "  abc " into "abc".
     */
    @Override
    public void setPassword(String password) {
        this.password = StringUtils.trim(password);
    }

    public void setMsgId(String msgId) {
        this.msgId = StringUtils.trim(msgId);
    }

    public void setProcessId(String processId) {
        this.processId = StringUtils.trim(processId);
    }

    @Override
    public void setCaptcha(String captcha) {
        this.captcha = StringUtils.trim(captcha);
    }

    /**
     * These constants name the Java fields, so password stays "password" even though its JSON key
     * is cipher.
     */
    public static final class Fields {

        public static final String password = "password";
        public static final String msgId = "msgId";
        public static final String processId = "processId";
        public static final String captcha = "captcha";

        private Fields() {

        }
    }

    @Override
    public String toString() {
        return "TwoFactorPasswordLoginRequest{"
                + "msgId='" + msgId + '\''
                + ", processId='" + processId + '\''
                + ", captcha='" + captcha + '\''
                + '}';
    }
}
