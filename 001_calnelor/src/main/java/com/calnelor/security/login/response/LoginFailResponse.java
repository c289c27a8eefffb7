/*
 * Builds the failure payload of a login attempt, exposing username, process ID, account type and
 * password length through getters, with no setters to change them once built.
 */
package com.calnelor.security.login.response;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class LoginFailResponse implements ILoginResponse {

  private String username;
  private String processId;
  private String accountType;
  private Integer passwdLength;

  public static final class Fields {

    public static final String username = "username";
    public static final String processId = "processId";
    public static final String accountType = "accountType";
    public static final String passwdLength = "passwdLength";

    private Fields() {

    }
  }
}
