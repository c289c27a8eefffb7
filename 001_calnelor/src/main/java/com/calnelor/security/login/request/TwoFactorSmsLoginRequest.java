/*
 * Carries the cipher, message ID and process ID of a second-step SMS login, trimming each value as
 * it is set.
 */
package com.calnelor.security.login.request;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

@Getter
public class TwoFactorSmsLoginRequest implements LoginRequest {
  private String cipher;
  private String msgId;
  private String processId;

  public void setCipher(String cipher) {
    this.cipher = StringUtils.trim(cipher);
  }

  public void setMsgId(String msgId) {
    this.msgId = StringUtils.trim(msgId);
  }

  public void setProcessId(String processId) {
    this.processId = StringUtils.trim(processId);
  }

  /**
   * Constant property names; with no field renamed for JSON, each also matches the key produced
   * from its getter.
   */
  public static final class Fields {

    public static final String cipher = "cipher";
    public static final String msgId = "msgId";
    public static final String processId = "processId";

    private Fields() {

    }
  }

  @Override
  public String toString() {
    return "TwoFactorSmsLoginRequest{" +
        "cipher='" + cipher + '\'' +
        ", msgId='" + msgId + '\'' +
        ", processId='" + processId + '\'' +
        '}';
  }
}
