/*
 * Shared status constants; the message services compare a remote reply's numeric code against
 * these, not the description text.
 */
package com.calnelor.security.password.common;

/**
 * 响应code
 */
public interface ResponseCode {

    /**
     * 公共
     */
    BaseStatus FAIL = new BaseStatus(0, "失败");

    /**
     * Code 1 is the only value the shown services accept as success; FAIL's 0 and every other code
     * count as failure.
     */
    BaseStatus SUCCESS = new BaseStatus(1, "成功");

    BaseStatus EXPIRE = new BaseStatus(2, "token过期，请重新验证");

    BaseStatus INVALID_USERNAME_OR_PASSWORD = new BaseStatus(3, "用户名或密码错误。");

    BaseStatus INVALID_USERNAME_OR_SMSCODE = new BaseStatus(4, "验证码认证失败。");

    BaseStatus NEED_CAPTCHA = new BaseStatus(5, "请输入验证码");

    BaseStatus CHANGE_PASSWORD = new BaseStatus(6, "请修改密码");

    BaseStatus BIND_AUTH = new BaseStatus(7, "绑定手机或者邮箱");

    BaseStatus DOUBLE_AUTH_EMAIL_PHONE = new BaseStatus(8, "二次认证手机号/或邮箱");

    BaseStatus DOUBLE_AUTH_PWD = new BaseStatus(9, "二次认证密码");
}
