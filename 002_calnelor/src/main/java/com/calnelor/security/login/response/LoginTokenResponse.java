/*
 * Reply returned to the client after login, created through Lombok's builder. Each field is
 * serialized by Jackson under the JSON name given in its annotation, so renaming a Java field
 * leaves the wire format unchanged while renaming a key breaks clients that read it.
 */
package com.calnelor.security.login.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.calnelor.domain.account.AccountType;

import java.util.Date;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.springframework.format.annotation.DateTimeFormat;

@Builder
@Getter
@Setter
public class LoginTokenResponse implements ILoginResponse{

    /**
     * 存放登录地址
     */
    @JsonProperty("loginUrl")
    private String loginUrl    ;
    /**
     * 用户名
     */
    @JsonProperty("username")
    private String username;
    /**
     * 邮箱
     */
    @JsonProperty("email")
    private String email;
    /**
     * 登录类型
     */
    @JsonProperty("accountType")
    private AccountType accountType;
    /**
     * 电话
     */
    @JsonProperty("telPhone")
    private String telPhone;
    /**
     * 账号安全等级是否需要修改
     */
    @JsonProperty("modifyPasswordTip")
    private Boolean modifyPasswordTip;
    /**
     * 是否需要二次鉴权
     */
    @JsonProperty("doubleAuthFlag")
    private Boolean doubleAuthFlag;
    /**
     * 密码长度
     */
    @JsonProperty("passwdLength")
    private Integer passwdLength;
    /**
     * 密码过期时间
     */
    @DateTimeFormat(pattern="yyyy-MM-dd")
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    @JsonProperty("pwdExpireDate")
    private Date pwdExpireDate;
    /**
     * 用户token
     */
    @JsonProperty("xforce-saas-token")
    private String token	;
	/**
	 * 密码还有多久过期
	 */
	@JsonProperty("pwdExpireDays")
	private Integer pwdExpireDays;
	/**
	 * 是否强制修改密码
	 */
	@JsonProperty("changePwdFlag")
	private Boolean changePwdFlag;
}
