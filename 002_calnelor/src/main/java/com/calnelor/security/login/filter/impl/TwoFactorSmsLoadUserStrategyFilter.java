/*
 * Completes the second step of a two-factor login: for a TwoFactorSmsLoginRequest it reads the
 * phone number or email that TwoFactorValidStrategyFilter stored in Redis under TWO_FACTOR_CODE_
 * plus the process id. It then loads the user for that value and asks the tenant's SMS or email
 * auth-code service to check the submitted code. matches limits the filter to that request type,
 * and executeLoadUser fills the login context with the tenant, account id, user and account, or
 * throws AuthenticationException. Beans are fetched from the injected ApplicationContext on each
 * call.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.filter.LoadUserFilter;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.TwoFactorSmsLoginRequest;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.security.strategy.model.TwoFactorStrategy;
import com.calnelor.utils.RegExUtil;
import com.xforececlound.message.api.EmailAuthCodeApi;
import com.xforececlound.message.api.SmsAuthCodeApi;
import com.xforececlound.message.model.EmailValidateReq;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

@Slf4j
@Builder
public class TwoFactorSmsLoadUserStrategyFilter implements LoadUserFilter<TwoFactorStrategy> {

    private static final String TWO_FACTOR_PWD_PREFIX = "TWO_FACTOR_PWD_";

    private static final String TWO_FACTOR_CODE_PREFIX = "TWO_FACTOR_CODE_";

    private int priority;
    private ApplicationContext applicationContext;

    @Override
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public TwoFactorStrategy defaultStrategy() {
        // Returns an empty builder result, so every setting, including the enabled flag, takes the
        // defaults declared by TwoFactorStrategy.
        return TwoFactorStrategy.builder().build();
    }

    @Override
    public Class<TwoFactorStrategy> strategyClass() {
        return TwoFactorStrategy.class;
    }

    @Override
    public boolean matches(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute TwoFactorSmsLoadUserStrategyFilter.matches");

        // The interface's own checks run first; the request type is inspected only when they pass.
        if (!LoadUserFilter.super.matches(loginContext)) {
            return false;
        }

        final LoginRequest loginRequest = loginContext.getLoginRequest();

        if (loginRequest == null) {
            log.debug("{}Handler.loginContext.loginRequest = null, do nothing", this.strategyClass().getSimpleName());
            return false;
        }

        // executeLoadUser casts to this type without checking, so this test must stay ahead of it.
        if (!(loginRequest instanceof TwoFactorSmsLoginRequest)) {
            log.debug("{}Handler.loginContext.loginRequest not instanceof TwoFactorSmsLoginRequest, do nothing", this.strategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    @Override
    public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute TwoFactorSmsLoadUserStrategyFilter.executeLoadUser");
        // Loaded before the Redis check but only consulted once the user is found, to decide
        // whether the code check can be skipped.
        final Strategy strategy = this.loadCurrentStrategy(loginContext);

        //二次认证校验
        final TwoFactorSmsLoginRequest request = (TwoFactorSmsLoginRequest) loginContext.getLoginRequest();

        final String processId = request.getProcessId();
        // TwoFactorValidStrategyFilter writes this key after a password step and gives it an
        // expiry. A missing or blank value means that step was not done for this process id or its
        // window has passed.
        final String key = TWO_FACTOR_CODE_PREFIX + processId;
        final StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        String username = redisTemplate.opsForValue().get(key);
        if (StringUtils.isBlank(username)) {
            throw new AuthenticationException("0", "请先进行用户名密码登录！");
        }
        // Both the message id from the code-sending step and the code itself must be present
        // before the user is looked up.
        if (StringUtils.isBlank(request.getMsgId()) || StringUtils.isBlank(request.getCipher())) {

            throw new AuthenticationException("0", "验证码不能为空!");
        }
        // A user already placed in the context is reused; otherwise the value from Redis, which is
        // the phone or email, serves as the username.
        User user = loginContext.getUser();
        if (user == null) {
            UserService userService = applicationContext.getBean(UserService.class);
            user = userService.findByUsername(username, 0);
        }
        if (user == null) {
            throw new AuthenticationException("0", "手机或者邮箱有误，无法登录。");
        } else {
            // The tenant and account id are set as soon as the user is known, even if the code
            // check later fails.
            Long tenantId = user.getTenantId();
            loginContext.setCurrentTenantId(tenantId);
            Long accountId = user.getAccountId();
            loginContext.setAccountId(accountId);
        }
        //一次校验配置是否存在或者启用,不存在或者不启用认为就是成功; the account's own two-factor flag, which
        // TwoFactorValidStrategyFilter also honours, asks for the code all the same
        final boolean enableTwoFactor = user.getAccount().getDoubleAuthFlag() != null && user.getAccount().getDoubleAuthFlag();
        // For example, no strategy or a disabled one, with the account flag false, returns here
        // without a code check and without setting the user and account on the context. If either
        // is on, the code must be checked.
        if ((strategy == null || !strategy.isEnabled()) && !enableTwoFactor) {
            log.debug("execute {}Filter.strategy disabled, do nothing", this.strategyClass().getSimpleName());
            return;
        }
        boolean validCode = false;
        // Any other exception in this block is logged and replaced by one generic validation error.
        try {

            // The stored value picks the channel. A mobile number goes to the SMS service and an
            // email to the email service, each called with the user's tenant id as a string; any
            // other value is rejected.
            if (RegExUtil.checkMobile(username)) {

                SmsValidateReq smsValidateReq = new SmsValidateReq();
                smsValidateReq.setMobile(username);
                smsValidateReq.setCode(request.getCipher());
                smsValidateReq.setMsgId(request.getMsgId());
                SmsAuthCodeApi smsAuthCodeApi = applicationContext.getBean(SmsAuthCodeApi.class);
                SmsValidateResp smsValidateResp = smsAuthCodeApi.validate(String.valueOf(user.getTenantId()), smsValidateReq);
                validCode = smsValidateResp.isCheck();
            } else if (RegExUtil.checkEmail(username)) {

                EmailValidateReq emailValidateReq = new EmailValidateReq();
                emailValidateReq.setEmail(username);
                emailValidateReq.setCode(request.getCipher());
                emailValidateReq.setMsgId(request.getMsgId());
                EmailAuthCodeApi emailAuthCodeApi = applicationContext.getBean(EmailAuthCodeApi.class);
                SmsValidateResp smsValidateResp = emailAuthCodeApi.validate(String.valueOf(user.getTenantId()), emailValidateReq);
                validCode = smsValidateResp.isCheck();
            } else {
                throw new AuthenticationException("0", "账号必须为手机或者邮箱！");
            }
        } catch (AuthenticationException e) {
            throw e;
        } catch (Exception e) {
            log.error("valid.auth.code.error:{}", username, e);
            throw new AuthenticationException("0", "验证码验证异常");
        }
        if (!validCode) {

            throw new AuthenticationException("0", "验证码验证失败");
        }
        // The user and account reach the context only after a valid code.
        loginContext.setUser(user);
        loginContext.setAccount(user.getAccount());
    }
}
