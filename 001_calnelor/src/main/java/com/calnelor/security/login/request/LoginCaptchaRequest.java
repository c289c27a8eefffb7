package com.calnelor.security.login.request;

/**
 * 登录请求;
 * 验证码登录请求;
 *
 */
public interface LoginCaptchaRequest extends LoginRequest {
    /**
     * set captcha.
     *
     * @param captcha captcha
     */
    void setCaptcha(String captcha);

    /**
     * Returns whatever setCaptcha stored; this interface performs no validation.
     */
    String getCaptcha();
}
