/*
 * Holds an access-token reply: the token, its expires_in value, and an errcode/errmsg pair. The
 * snake_case accessors match the field names, and Lombok generates toString.
 */
package com.calnelor.business.account.service;

import lombok.ToString;

@ToString
public class AccessTokenResp {
    private String access_token;
    private int expires_in;
    /**
     * errcode and expires_in are primitive ints, so they read as 0 when the reply never set them.
     */
    private int errcode;
    private String errmsg;

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public void setExpires_in(int expires_in) {
        this.expires_in = expires_in;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public String getAccess_token() {
        return access_token;
    }

    public int getExpires_in() {
        return expires_in;
    }

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }
}
