package com.calnelor.security.login.request;

/**
 * 登录请求;
 * 密码登录请求;
 *
 */
public interface LoginPasswordRequest extends LoginRequest {
    /**
     * set password.
     *
     * @param password password
     */
    void setPassword(String password);

    /**
     * Returns whatever setPassword stored; this interface performs no validation.
     */
    String getPassword();
}
