package com.calnelor.security.login.request;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

/**
 * 用户名密码登录请求
 */
@Getter
public class PasswordLoginRequest implements
    LoginCaptchaRequest,
    LoginPasswordRequest {

    /**
     * 登录用户名（手机、邮箱或用户名）
     */
    @NotBlank(message = "登录用户名不能为空")
    private String username;

    /**
     * 密码; in JSON under "password" or, as in the two-factor request, "cipher".
     */
    @NotBlank(message = "密码不能为空")
    @JsonProperty("password")
    @JsonAlias("cipher")
    private String password;

    /**
     * 验证码
     */
    private String captcha;

    /**
     * 租户代码; when given, the user is looked up in that tenant only.
     */
    private String tenantCode;

    /**
     * 模块 (org codes, comma separated) that the user's token carries.
     */
    private String modules;

    public void setUsername(String username) {
        this.username = StringUtils.trim(username);
    }

    @Override
    public void setPassword(String password) {
        this.password = StringUtils.trim(password);
    }

    @Override
    public void setCaptcha(String captcha) {
        this.captcha = StringUtils.trim(captcha);
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = StringUtils.trim(tenantCode);
    }

    public void setModules(String modules) {
        this.modules = StringUtils.trim(modules);
    }

    /**
     * The password is left out of this text.
     */
    @Override
    public String toString() {
        return "PasswordLoginRequest{"
                + "username='" + username + '\''
                + ", captcha='" + captcha + '\''
                + ", tenantCode='" + tenantCode + '\''
                + ", modules='" + modules + '\''
                + '}';
    }
}
