/*
 * Carries a login failure as an ErrorResponse whose data field holds the login-failure details.
 */
package com.calnelor.security.login.response;

import com.calnelor.tenant.core.exception.response.ErrorResponse;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@SuperBuilder
public class LoginErrorResponse extends ErrorResponse {
    private LoginFailResponse data;

}
