package com.calnelor.sso.model;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

/**
 * Authorization code
 */
@Getter
@Setter
@Builder
public class AuthorizationCode {

    /**
     * The code itself that is usually issued by the SSO server
     */
    private String code;
}
