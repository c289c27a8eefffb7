package com.calnelor.sso.service;

import com.calnelor.jooq.tables.pojos.SsoConf;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * SSO Protocol abstract class
 *
 */
@Slf4j
public abstract class AbstractSSOProtocol implements SSOProtocol {

    protected final SsoConf ssoConf;
    protected final RestTemplate restTemplate;

    public AbstractSSOProtocol(SsoConf ssoConf, RestTemplate restTemplate) {
        this.ssoConf = ssoConf;
        this.restTemplate = restTemplate;
    }

    /**
     * Login. The default implementation redirects to the configured SSO
     * authorization address. If the external system can take the account and
     * password information, this method can be overridden so that the SSO
     * server logs in directly
     *
     * @param req
     *            HttpServletRequest
     * @return ResponseEntity
     */
    @Override
    public ResponseEntity login(HttpServletRequest req) {
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(ssoConf.getAuthorizeUrl())).build();
    }
}
