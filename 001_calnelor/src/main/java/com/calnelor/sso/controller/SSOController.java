/*
 * Handles the browser side of tenant single sign-on. Two entry points answer with a 302 to the
 * authorize URL of the tenant's enabled SSO configuration, each with its own fallback when there
 * is none, and the callback endpoint completes the login. The callback resolves the configuration
 * through getSsoConf and builds a protocol object for it. That protocol reads an authorization
 * code from the request and swaps it for an SSO user, who is matched to a local user by tenant id
 * and username. The response then redirects to the caller's redirect_uri with token cookies
 * attached, and any failure in the callback is thrown as an SSOException.
 */
package com.calnelor.sso.controller;

import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dto.sso.SsoConfDto;
import com.calnelor.entity.User;
import com.calnelor.exception.SSOException;
import com.calnelor.jooq.tables.pojos.SsoConf;
import com.calnelor.security.utils.CookieUtils;
import com.calnelor.sso.model.AuthorizationCode;
import com.calnelor.sso.model.SSOUser;
import com.calnelor.sso.service.SSOProtocol;
import com.calnelor.sso.service.SSOProtocolFactory;
import com.calnelor.sso.service.SsoConfService;
import com.calnelor.utils.TokenUtils;

import java.net.URI;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * SSo Controller.
 */
@Controller
public class SSOController {
    private static final Logger log = LoggerFactory.getLogger(SSOController.class);

    /**
     * Collaborators set once in the constructor; apart from url404, the controller holds no other
     * state, so concurrent requests share only these services.
     */
    private final SsoConfService ssoConfService;
    private final TenantService tenantService;
    private final SSOProtocolFactory ssoProtocolFactory;
    private final UserService userService;

    /**
     * Fallback redirect target for login when the tenant code is unknown or has no enabled SSO
     * configuration, read from the xforce.url.404 property.
     */
    @Value("${xforce.url.404}")
    private String url404;

    /**
     * Constructor.
     */
    public SSOController(SsoConfService ssoConfService, TenantService tenantService,
                         SSOProtocolFactory ssoProtocolFactory, UserService userService) {
        this.ssoConfService = ssoConfService;
        this.tenantService = tenantService;
        this.ssoProtocolFactory = ssoProtocolFactory;
        this.userService = userService;
    }

    /**
     * 进行SSO登录（重定向到SSO服务商登录页面）
     *
     * @param tenantCode 租户编码
     * @return 重定向响应
     */
    @RequestMapping(value = "/api/login/{tenantCode}", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity login(@PathVariable(name = "tenantCode") String tenantCode) {
        // A mutable holder is used because the value is only replaced from inside the lambda
        // below; an unknown tenant code leaves it at url404, so the response is a 302 to that
        // address.
        AtomicReference<String> redirectUrl = new AtomicReference<>(url404);
        Long tenantId = tenantService.findTenantByCode(tenantCode);
        if (null != tenantId) {
            // getEnabledByTenantId returns an Optional, so a tenant without an enabled
            // configuration keeps the fallback URL.
            ssoConfService.getEnabledByTenantId(tenantId).ifPresent(ssoConf -> redirectUrl.set(ssoConf.getAuthorizeUrl()));
        }
        // URI.create throws IllegalArgumentException if the stored authorize URL is not a valid
        // URI.
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(redirectUrl.get())).build();
    }

    /**
     * 根据租户名称进行SSO登录，未配置SSO时重定向到登录页面
     *
     * @param request      请求
     * @param tenantName   租户名称
     * @param redirectUrl  登录后的重定向地址
     * @return 重定向响应
     */
    @RequestMapping(value = "/api/login/tenantName/{tenantName}", method = RequestMethod.GET, produces = "application/json")
    public ResponseEntity tenantNameLogin(HttpServletRequest request,
                                          @PathVariable(name = "tenantName") String tenantName,
                                          @RequestParam(name = "redirectUrl") String redirectUrl) {
        Long tenantId = tenantService.findTenantByName(tenantName);
        // Starts empty, unlike login, so the blank check below covers an unknown tenant name, a
        // tenant without enabled configuration, and a blank authorize URL alike.
        AtomicReference<String> atomicReference = new AtomicReference<>();
        if (null != tenantId) {
            ssoConfService.getEnabledByTenantId(tenantId).ifPresent(ssoConf -> atomicReference.set(ssoConf.getAuthorizeUrl()));
        }
        if (StringUtils.isBlank(atomicReference.get())) {
            String url = request.getScheme() + "://" + request.getHeader("token-cookie-host") + "/login/#/?redirect=" + redirectUrl;
            atomicReference.set(url);
        }

        if (log.isDebugEnabled()) {
            log.debug("sso-tenant-name-url:{}", atomicReference.get());
        }
        return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(atomicReference.get())).build();
    }

    /**
     * 进行SSO回调处理并验证生成Cookie并重定向到应用页面（或登录页面）
     *
     * @param req        请求
     * @param tenantCode 租户编码
     * @return 重定向响应
     */
    @RequestMapping(value = "/api/sso/{tenantCode}/callback", method = RequestMethod.GET)
    public ResponseEntity<String> callback(HttpServletRequest req, @PathVariable(name = "tenantCode") String tenantCode) {
        // The target comes from the redirect_uri query parameter and is checked before any tenant
        // or configuration lookup, so a missing value fails first.
        String redirectUrl = req.getParameter("redirect_uri");
        if (log.isDebugEnabled()) {
            log.debug("sso callback redirect_uri:{}", redirectUrl);
        }
        if (StringUtils.isBlank(redirectUrl)) {
            throw new SSOException("Parameter is missing redirect_ uri");
        }

        // getSsoConf throws for an unknown tenant code or a missing enabled configuration, so
        // ssoConf is non-null from here on.
        SsoConf ssoConf = getSsoConf(tenantCode);
        if (log.isDebugEnabled()) {
            log.debug("sso callback ssoConf id:{},authorizeUrl:{},logoffUrl:{},userInfo:{}", ssoConf.getId(), ssoConf.getAuthorizeUrl(), ssoConf.getLoginOffUrl(), ssoConf.getUserInfoUrl());
        }
        SSOProtocol ssoProtocol = ssoProtocolFactory.buildProtocol(ssoConf);

        // Each failed step calls invalidAuthInformation, which always throws, so every get() that
        // follows runs only when its Optional is present.
        Optional<AuthorizationCode> authorizationCodeOp = ssoProtocol.obtainAuthorizationCode(req);
        if (!authorizationCodeOp.isPresent()) {
            invalidAuthInformation(ssoConf.getAuthorizeUrl());
        }
        Optional<SSOUser> ssoUserOp = ssoProtocol.swapAuthorizationCode(authorizationCodeOp.get());
        if (!ssoUserOp.isPresent()) {
            invalidAuthInformation(ssoConf.getAuthorizeUrl());
        }

        // The SSO username must match an existing user of the same tenant; this method creates no
        // account when none is found.
        Optional<User> optionalUser = userService.findByTenantIdAndUsername(ssoConf.getTenantId(), ssoUserOp.get().getUsername());
        if (!optionalUser.isPresent()) {
            invalidAuthInformation(ssoConf.getAuthorizeUrl());
        }

        // 生成认证Token
        String token = TokenUtils.generateUserToken(optionalUser.get());

        // 返回认证Cookie
        ResponseEntity.BodyBuilder responseBuilder = ResponseEntity.status(HttpStatus.FOUND).location(URI.create(redirectUrl));
        // The cookie set is built from the host parsed from this request, the token and the user.
        // setCookie adds it to the same builder that already holds the Location, so the cookies
        // travel with the 302.
        Set<ResponseCookie> cookies = CookieUtils.buildCookie(CookieUtils.parseHost(req), 10, token, optionalUser.get(), true);
        CookieUtils.setCookie(cookies, responseBuilder);

        return responseBuilder.<String>build();
    }

    /**
     * Turns a tenant code into its enabled configuration, throwing SSOException with a distinct
     * message for an unknown code and for a missing configuration.
     */
    private SsoConf getSsoConf(String tenantCode) {
        Long tenantId = tenantService.findTenantByCode(tenantCode);
        if (null == tenantId) {
            throw new SSOException("Unknown tenantCode");
        }
        Optional<SsoConfDto> optionalSsoConf = ssoConfService.getEnabledByTenantId(tenantId);
        if (!optionalSsoConf.isPresent()) {
            throw new SSOException("Missing SSO configuration");
        }
        return (SsoConf) optionalSsoConf.get();
    }

    /**
     * Never returns normally; the authorize URL is handed to the exception along with the message.
     */
    private void invalidAuthInformation(String authorizeUrl) {
        throw new SSOException("Invalid authentication information", authorizeUrl);
    }
}
