/*
 * Carries the result of a successful login, with explicit JSON key names. The builder is the
 * public way to create it, because the all-arguments constructor is package-private. Setters allow
 * fields to be changed after it is built.
 */
package com.calnelor.security.login.response;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import org.springframework.format.annotation.DateTimeFormat;

@Builder
@Getter
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Setter
public class LoginSuccessResponse {

    @JsonProperty("loginUrl")
    private String loginUrl;

    @JsonProperty("username")
    private String username;

    @JsonProperty("email")
    private String email;

    @JsonProperty("telPhone")
    private String telPhone;

    @JsonProperty("modifyPasswordTip")
    private Boolean modifyPasswordTip;

    @JsonProperty("doubleAuthFlag")
    private Boolean doubleAuthFlag;

    /**
     * Both annotations use the same pattern. The JSON form is rendered at a fixed GMT+8 offset,
     * whatever the server's default time zone.
     */
    @DateTimeFormat(pattern="yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonProperty("pwdExpireDate")
    private Date pwdExpireDate;

    /**
     * The token is written under its own JSON key rather than the field name, so clients must read
     * that key.
     */
    @JsonProperty("xforce-saas-token")
    private String token;
}
