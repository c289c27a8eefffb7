/*
 * Serves the HTTP login endpoints and the SMS code request that comes before an SMS login. Each
 * login endpoint passes its request body and the servlet request to LoginService and gets back a
 * LoginContext. It hands that context to buildResponse, which copies the context's cookies into
 * Set-Cookie headers and wraps its token response in a LoginResponse with status 200. The password
 * and SMS variants differ only in the request type and the service method they call. sendSms
 * stands apart: it checks the phone number and the matching user's account, asks the SMS auth-code
 * client to send a code, and returns the message id of that send.
 */
package com.calnelor.security.login.controller;

import com.calnelor.business.tenant.service.UserService;
import com.calnelor.config.MessageTemplateProperties;
import com.calnelor.entity.User;
import com.calnelor.feign.tenant.message.SmsAuthCodeFeignClient;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.login.request.TwoFactorSmsLoginRequest;
import com.calnelor.security.login.response.LoginResponse;
import com.calnelor.security.login.response.LoginTokenResponse;
import com.calnelor.security.login.service.LoginService;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.utils.RegExUtil;
import com.xforececlound.message.model.AuthCodeResp;
import com.xforececlound.message.model.SmsCodeReq;

import io.swagger.annotations.ApiOperation;

import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.validation.Valid;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.http.ResponseEntity.BodyBuilder;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Class-level Validated lets Spring run constraint checks on handler method parameters, in
 * addition to the Valid request bodies.
 */
@Validated
@Controller
public class LoginController {

    private static final Logger log = LoggerFactory.getLogger(LoginController.class);

    /**
     * Produces the LoginContext for every login endpoint; the login overload that runs is picked
     * by the compile-time request type passed to it.
     */
    private final LoginService loginService;

    private final UserService userService;

    /**
     * Used only by sendSms, together with messageTemplateProperties, which supplies the SMS
     * template code.
     */
    private final SmsAuthCodeFeignClient smsAuthCodeFeignClient;
    private final MessageTemplateProperties messageTemplateProperties;

    /**
     * This is the only constructor, so Spring injects all four collaborators through it.
     */
    public LoginController(LoginService loginService, UserService userService, SmsAuthCodeFeignClient smsAuthCodeFeignClient, MessageTemplateProperties messageTemplateProperties) {
        this.loginService = loginService;
        this.userService = userService;
        this.smsAuthCodeFeignClient = smsAuthCodeFeignClient;
        this.messageTemplateProperties = messageTemplateProperties;
    }

    @ApiOperation(value = "对应原来的 'api/normal/login'")
    @AuthorizedDefinition(
            authentication = false,
            authorization = false
    )
    @ResponseBody
    @PostMapping("/api/security/normal/login")
    public ResponseEntity<LoginResponse<LoginTokenResponse>> login(@RequestBody @Valid PasswordLoginRequest loginRequest,
                                                                   HttpServletRequest request) {
        log.info("tenant-service normal login");
        // Takes the same request type as the internal endpoint below; only the service method
        // differs.
        final LoginContext<PasswordLoginRequest> loginContext = loginService.login(loginRequest, request);
        return buildResponse(loginContext);
    }

    @ApiOperation(value = "对应原来的 'api/internal/login'")
    @AuthorizedDefinition(
            authentication = false,
            authorization = false
    )
    @ResponseBody
    @PostMapping("/api/security/internal/login")
    public ResponseEntity<LoginResponse<LoginTokenResponse>> internalLogin(@RequestBody @Valid PasswordLoginRequest loginRequest,
                                                                           HttpServletRequest request) {
        log.info("tenant-service internal login");
        // Calls internalLogin instead of login, so any different handling of internal logins lives
        // in the service and not here.
        final LoginContext<PasswordLoginRequest> loginContext = loginService.internalLogin(loginRequest, request);
        return buildResponse(loginContext);
    }

    @ApiOperation(value = "对应原来的 'api/sms/login/v2'")
    @AuthorizedDefinition(
            authentication = false,
            authorization = false
    )
    @ResponseBody
    @PostMapping("/api/security/sms/login/v2")
    public ResponseEntity<LoginResponse<LoginTokenResponse>> smsLoginV2(@RequestBody @Valid SmsLoginRequest loginRequest,
                                                                        HttpServletRequest request) {
        log.info("tenant-service sms login v2");
        // Version 2 goes through the generic login overload, while version 1 below calls smsLogin
        // with the same request type.
        final LoginContext<SmsLoginRequest> loginContext = loginService.login(loginRequest, request);
        return buildResponse(loginContext);
    }

    @ApiOperation(value = "对应原来的 'api/sms/login'")
    @AuthorizedDefinition(
            authentication = false,
            authorization = false
    )
    @ResponseBody
    @PostMapping("/api/security/sms/login")
    public ResponseEntity<LoginResponse<LoginTokenResponse>> smsLogin(@RequestBody @Valid SmsLoginRequest loginRequest,
                                                                      HttpServletRequest request) {
        log.info("tenant-service sms login v1");
        final LoginContext<SmsLoginRequest> loginContext = loginService.smsLogin(loginRequest, request);
        return buildResponse(loginContext);
    }

    /**
     * This method and the next share the name login with the normal password endpoint. Java tells
     * the three apart by request type and Spring by mapped path, so renaming one does not change
     * its URL.
     */
    @ApiOperation(value = "对应原来的 'api/login/double-auth/code'")
    @ResponseBody
    @PostMapping("/api/security/two-factor/sms/login")
    public ResponseEntity<LoginResponse<LoginTokenResponse>> login(
            @RequestBody TwoFactorSmsLoginRequest loginRequest,
            HttpServletRequest request) {
        log.info("tenant-service  two-factor sms login v1");
        final LoginContext<TwoFactorSmsLoginRequest> loginContext = loginService.login(loginRequest, request);
        return buildResponse(loginContext);
    }

    @ApiOperation(value = "对应原来的 'api/login/double-auth/pwd'")
    @ResponseBody
    @PostMapping("/api/security/two-factor/password/login")
    public ResponseEntity<LoginResponse<LoginTokenResponse>> login(
            @RequestBody @Valid TwoFactorPasswordLoginRequest loginRequest,
            HttpServletRequest request) {
        log.info("tenant-service  two-factor password login");
        final LoginContext<TwoFactorPasswordLoginRequest> loginContext = loginService.login(loginRequest, request);
        return buildResponse(loginContext);
    }

    private <T extends LoginRequest> ResponseEntity<LoginResponse<LoginTokenResponse>> buildResponse(
            final LoginContext<T> loginContext) {
        BodyBuilder responseBuilder = ResponseEntity.ok();
        // When the context has no cookies (null or empty), no headers are added and only the body
        // is set.
        final Set<ResponseCookie> cookies = loginContext.getCookies();
        if (cookies != null && !cookies.isEmpty()) {
            final HttpHeaders cookieHeaders = new HttpHeaders();
            // Uses add rather than set, so two cookies produce two separate Set-Cookie headers;
            // ResponseCookie.toString renders the header value form, such as "name=value; Path=/;
            // HttpOnly".
            cookies.forEach(cookie -> cookieHeaders.add(HttpHeaders.SET_COOKIE, cookie.toString()));
            responseBuilder = responseBuilder.headers(cookieHeaders);
        }
        // The status here is always 200, and the context's token response becomes the data field
        // unchanged.
        return responseBuilder.body(
                LoginResponse.<LoginTokenResponse>builder()
                        .data(loginContext.getResponse())
                        .build()
        );
    }

    @AuthorizedDefinition(authentication = false, authorization = false)
    @ApiOperation(value = "对应原来的 'api/sms/login/{phone}'")
    @ResponseBody
    @GetMapping(value = "/api/security/sms/login/{phone}")
    public LoginResponse<String> sendSms(@PathVariable("phone") String phone) {

        // 校验手机号格式
        if (!RegExUtil.checkMobile(phone)) {
            // The format check runs first, so a malformed number never reaches the user lookup.
            throw new AuthenticationException(0, "请输入正确的手机号码！");
        }
        User user = userService.findByUsername(phone, 0);
        if (user == null) {
            // An unknown number gets the same generic username-or-password error, so the reply
            // does not show whether the number is registered.
            throw new AuthenticationException(3, "用户名或密码错误。");
        } else {
            // Any account status other than exactly 1 is rejected as not enabled, before any SMS
            // is requested.
            if (1 != user.getAccount().getStatus()) {
                throw new AuthenticationException(0, "账号未启用！");
            }
        }

        SmsCodeReq smsCodeReq = new SmsCodeReq();
        smsCodeReq.setMobile(phone);
        smsCodeReq.setTemplateCode(messageTemplateProperties.getSmsCode());
        smsCodeReq.setExpireTime(3);
        smsCodeReq.setTenantId(user.getTenantId());
        // The request object carries the tenant id as it is, even when null, but the path argument
        // falls back to 0; for example, a null tenant id sends "0" and a tenant id of 42 sends
        // "42".
        AuthCodeResp authCodeResp = smsAuthCodeFeignClient.sendAuthCode(String.valueOf(ObjectUtils.defaultIfNull(user.getTenantId(), 0)),
                smsCodeReq);
        // Three checks run in order: no response at all, a result code other than 1 (whose
        // description is passed through to the caller), and a blank message id; only a reply that
        // passes all three yields a msgId.
        if (authCodeResp == null) {
            throw new AuthenticationException(0, "发送短信验证码失败。");
        }
        if (authCodeResp.getCode() != 1) {
            throw new AuthenticationException(0, authCodeResp.getDesc());
        }
        String msgId = authCodeResp.getMsgId();
        if (StringUtils.isBlank(msgId)) {
            throw new AuthenticationException(0, "发送验证码失败");
        }
        // The message id of the send is returned as the response data; this controller keeps no
        // copy of it.
        return LoginResponse.<String>builder().data(msgId).build();
    }
}
