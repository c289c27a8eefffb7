/*
 * Describes a successful login result sent as JSON: the session token, account details, and
 * password hints such as expiry date, days left and forced change. It has both setters and a
 * builder, so callers can build it and still adjust fields afterward.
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

/**
 * 登录返回
 */
@Getter
@Setter
@Builder
public class LoginTokenResponse implements ILoginResponse {

  /**
   * Each JSON key here repeats its field name; only the token field is written under a different
   * key.
   */
  @JsonProperty("loginUrl")
  private String loginUrl;
  @JsonProperty("username")
  private String username;
  @JsonProperty("email")
  private String email;
  /**
   * 用户类型
   */
  @JsonProperty("accountType")
  private AccountType accountType;

  @JsonProperty("telPhone")
  private String telPhone;

  @JsonProperty("modifyPasswordTip")
  private Boolean modifyPasswordTip;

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
  @DateTimeFormat(pattern = "yyyy-MM-dd")
  @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
  @JsonProperty("pwdExpireDate")
  private Date pwdExpireDate;
  /**
   * 返回token
   */
  @JsonProperty(value = "xforce-saas-token")
  private String token;

  /**
   * 密码过期天数
   */
  @JsonProperty("pwdExpireDays")
  private Integer pwdExpireDays;

  /**
   * 是否强制修改密码
   */
  @JsonProperty("changePwdFlag")
  private Boolean changePwdFlag;

  public static final class Fields {

    public static final String loginUrl = "loginUrl";
    public static final String username = "username";
    public static final String email = "email";
    public static final String accountType = "accountType";
    public static final String telPhone = "telPhone";
    public static final String modifyPasswordTip = "modifyPasswordTip";
    public static final String doubleAuthFlag = "doubleAuthFlag";
    public static final String passwdLength = "passwdLength";
    /**
     * pwdExpireDate is written as yyyy-MM-dd at GMT+8, so an instant at 16:30 UTC shows as the
     * following calendar day.
     */
    public static final String pwdExpireDate = "pwdExpireDate";
    /**
     * This constant matches the Java field name only, since the token is serialized under a
     * different JSON key.
     */
    public static final String token = "token";
    public static final String  pwdExpireDays="pwdExpireDays";
    public static final String changePwdFlag="changePwdFlag";

    private Fields() {
    }
  }
}
