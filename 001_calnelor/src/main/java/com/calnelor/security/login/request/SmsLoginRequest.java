/*
 * Carries the phone number, SMS code and message ID of an SMS login request, trimming each value
 * as it is set so stray whitespace does not reach later checks.
 */
package com.calnelor.security.login.request;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

@Getter
public class SmsLoginRequest implements LoginRequest {

  /**
   * The blank checks run only where the request goes through Bean Validation; the setters trim
   * first, so an input of only spaces becomes empty and fails.
   */
  @NotBlank(message = "手机号码不能为空")
  private String phone;
  @NotBlank(message = "短信验证码不能为空")
  private String smsCode;
  private String msgId;

  public void setPhone(String phone) {
    this.phone = StringUtils.trim(phone);
  }

  public void setSmsCode(String smsCode) {
    this.smsCode = StringUtils.trim(smsCode);
  }

  public void setMsgId(String msgId) {
    this.msgId = StringUtils.trim(msgId);
  }

  public static final class Fields {

    public static final String phone = "phone";
    public static final String smsCode = "smsCode";
    public static final String msgId = "msgId";

    private Fields() {

    }
  }

  @Override
  public String toString() {
    return "SmsLoginRequest{" +
        "phone=" + phone +
        ", smsCode=" + smsCode +
        ", msgId=" + msgId +
        '}';
  }
}
