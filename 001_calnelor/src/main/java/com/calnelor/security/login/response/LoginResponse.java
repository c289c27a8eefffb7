/*
 * Wraps any login payload in a code, message and data envelope for JSON output.
 */
package com.calnelor.security.login.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class LoginResponse<T> {

  /**
   * The builder leaves code at 1 and message at the success text unless they are set explicitly.
   */
  @JsonProperty("code")
  @Builder.Default
  protected int code = 1;

  @JsonProperty("message")
  @Builder.Default
  protected String message = "成功";

  @JsonProperty("data")
  protected T data;

  public static final class Fields {

    public static final String code = "code";
    public static final String message = "message";
    public static final String data = "data";

    private Fields() {
    }
  }
}
