package com.calnelor.security.password.model;

import org.apache.commons.lang3.StringUtils;

/**
 * 找回密码: request to send a verification code to the account's phone or e-mail.
 */
public class FindPasswordSendReq {
    protected String username;

    public void setUsername(String username) {
        this.username = StringUtils.trim(username);
    }

    public String getUsername() {
        return username;
    }

    @Override
    public String toString() {
        return "FindPasswordSendReq{username='" + username + "'}";
    }

    public static final class Fields {
        public static final String username = "username";

        private Fields() {
        }
    }
}
