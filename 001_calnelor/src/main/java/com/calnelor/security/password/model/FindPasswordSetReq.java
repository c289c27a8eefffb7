/*
 * Password reset request: the inherited check fields plus the new password, which is trimmed on
 * set.
 */
package com.calnelor.security.password.model;

import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok's toString here covers only this class's own field, not the inherited ones.
 */
@ToString
public class FindPasswordSetReq extends FindPasswordCheckReq {

    private String password;

    public void setPassword(String password) {
        this.password = StringUtils.trim(password);
    }

    public String getPassword() {
        return password;
    }

    /**
     * Hides the parent's Fields, so inherited names stay under FindPasswordCheckReq.Fields.
     */
    public static final class Fields {
        public static final String password = "password";

        private Fields() {
        }
    }
}
