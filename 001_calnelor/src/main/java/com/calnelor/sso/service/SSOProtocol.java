package com.calnelor.sso.service;

import com.calnelor.sso.model.AuthorizationCode;
import com.calnelor.sso.model.SSOUser;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

public interface SSOProtocol {

    /**
     * Log in. The default is to redirect to the SSO
     * authorization address. If the external system can take the account and
     * password information, this method can be overridden so that the
     * SSO server logs in directly
     *
     * @param req
     *            HttpServletRequest
     * @return  ResponseEntity
     */
    ResponseEntity login(HttpServletRequest req);

    /**
     * Get authorization code
     *
     * @param req
     *            HttpServletRequest
     * @return Authorization code
     */
    Optional<AuthorizationCode> obtainAuthorizationCode(HttpServletRequest req);

    /**
     * Authorization code exchange user information
     *
     * @param authorizationCode
     *            Authorization code
     * @return User information
     */
    Optional<SSOUser> swapAuthorizationCode(AuthorizationCode authorizationCode);
}
