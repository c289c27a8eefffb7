/*
 * Request carrying the username, the code the user received and the message id returned when that
 * code was sent; each setter trims its input so surrounding whitespace never reaches the '@' test
 * or remote validation.
 */
package com.calnelor.security.password.model;

import org.apache.commons.lang3.StringUtils;

public class FindPasswordCheckReq {
    protected String username;
    protected String authCode;
    /**
     * Id from the send step; validation pairs it with authCode.
     */
    protected String msgId;

    public void setUsername(String username) {
        // StringUtils.trim returns null for null, so an absent field stays null instead of
        // throwing here.
        this.username = StringUtils.trim(username);
    }

    public void setAuthCode(String authCode) {
        this.authCode = StringUtils.trim(authCode);
    }

    public void setMsgId(String msgId) {
        this.msgId = StringUtils.trim(msgId);
    }

    public String getUsername() {
        return username;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getMsgId() {
        return msgId;
    }

    /**
     * Property names as string constants, for code that refers to fields by name.
     */
    public static final class Fields {
        public static final String username = "username";
        public static final String authCode = "authCode";
        public static final String msgId = "msgId";

        private Fields() {
        }
    }
}
