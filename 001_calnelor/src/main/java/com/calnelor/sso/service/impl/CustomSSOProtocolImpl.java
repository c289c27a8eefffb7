/*
 * Implements the custom SSO protocol by asking the configured userInfoUrl who the user is and
 * carrying the returned username through the authorization-code steps. obtainAuthorizationCode
 * forwards the incoming request parameters as query parameters on a JSON POST with an empty body
 * and wraps the reply's username as the code. swapAuthorizationCode then turns that code straight
 * back into an SSOUser without a further call. Login is inherited and redirects to the configured
 * authorize URL.
 */
package com.calnelor.sso.service.impl;

import com.google.common.collect.Maps;
import com.calnelor.exception.SSOException;
import com.calnelor.jooq.tables.pojos.SsoConf;
import com.calnelor.sso.model.AuthorizationCode;
import com.calnelor.sso.model.SSOUser;
import com.calnelor.sso.service.AbstractSSOProtocol;
import com.calnelor.sso.service.SSOProtocol;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Slf4j
public class CustomSSOProtocolImpl extends AbstractSSOProtocol implements SSOProtocol {

    private final RestTemplate restTemplate;

    public CustomSSOProtocolImpl(SsoConf ssoConf, RestTemplate restTemplate) {
        super(ssoConf, restTemplate);
        this.restTemplate = restTemplate;
    }

    @Override
    public Optional<AuthorizationCode> obtainAuthorizationCode(HttpServletRequest req) {
        // A blank URL is a configuration error and throws, whereas a failing remote call only
        // yields an empty result.
        if (StringUtils.isBlank(ssoConf.getUserInfoUrl())) {
            throw new SSOException("Missing SSO configuration userInfoUrl");
        }
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(ssoConf.getUserInfoUrl());
        Enumeration<String> paramNames = req.getParameterNames();
        // Each parameter name forwards one value, because getParameter returns only the first
        // value when a name repeats.
        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            String paramValue = req.getParameter(paramName);
            builder.queryParam(paramName, paramValue);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HashMap<String, Object> paramsMap = Maps.newHashMap();
        HttpEntity<HashMap<String, Object>> request = new HttpEntity<>(paramsMap, headers);
        SSOUser ssoUser = null;
        try {
            // Any exception, including the error RestTemplate raises for a 4xx or 5xx reply, is
            // logged and leaves ssoUser null, so the caller gets Optional.empty.
            ssoUser = restTemplate.postForObject(builder.toUriString(), request, SSOUser.class);
        } catch (Exception e) {
            log.error("obtainAuthorizationCode error:{}", ssoConf.getUserInfoUrl(), e);
        }
        // The username itself becomes the code: a reply with username "u1" yields code "u1", while
        // a null or blank username yields empty.
        if (null != ssoUser && !StringUtils.isBlank(ssoUser.getUsername())) {
            AuthorizationCode authorizationCode = AuthorizationCode.builder().code(ssoUser.getUsername()).build();
            return Optional.of(authorizationCode);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public Optional<SSOUser> swapAuthorizationCode(AuthorizationCode authorizationCode) {
        // No remote exchange happens here, because the code already holds the username set in
        // obtainAuthorizationCode.
        return Optional.of(SSOUser.builder().username(authorizationCode.getCode()).build());
    }
}
