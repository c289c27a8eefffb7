/*
 * Runs after the user is loaded for a password or SMS login and decides whether a second factor is
 * needed, which it is when either the account's double-auth flag or the loaded strategy is
 * enabled. In that case it writes a Redis entry keyed by a fresh process id and ends the login
 * with an AuthenticationException carrying that id: code 8 after a password login and code 9 after
 * an SMS login. TwoFactorSmsLoadUserStrategyFilter later reads the password branch's entry to
 * check the code. When no entry is written, the method falls through and marks the success
 * response.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.filter.PostLoadUserFilter;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.login.response.LoginFailResponse;
import com.calnelor.security.login.response.LoginSuccessResponse;
import com.calnelor.security.strategy.model.TwoFactorStrategy;
import com.calnelor.security.strategy.model.TwoFactorType;

import io.geewit.utils.uuid.UUIDUtils;

import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 二次认证策略
 *
 */
@Slf4j
@Builder
public class TwoFactorValidStrategyFilter implements PostLoadUserFilter<TwoFactorStrategy> {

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
        return TwoFactorStrategy.builder().build();
    }

    @Override
    public Class<TwoFactorStrategy> strategyClass() {
        return TwoFactorStrategy.class;
    }

    @Override
    public boolean matches(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute TwoFactorValidStrategyFilter.matches");

        // The interface's own checks run first; only after they pass is the request type tested.
        if (!PostLoadUserFilter.super.matches(loginContext)) {
            return false;
        }

        //二次校验必须是密码登录或短信登录

        if (loginContext.getLoginRequest() == null) {
            log.debug("TwoFactorValidStrategyFilter.loginContext.loginRequest = null, do nothing");
            return false;
        }

        // Only these two first-step request types are handled, and executePostLoad branches on
        // which one is present.
        if (!(loginContext.getLoginRequest() instanceof PasswordLoginRequest) && !(loginContext.getLoginRequest() instanceof SmsLoginRequest)) {
            log.debug("TwoFactorValidStrategyFilter.loginContext.loginRequest not instanceof PasswordLoginRequest and not instanceof SmsLoginRequest, do nothing");
            return false;
        }

        return true;
    }

    @Override
    public void executePostLoad(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute TwoFactorValidStrategyFilter.executePostLoad");
        // The account is taken from the context filled by the load-user stage; its flag counts as
        // on only when non-null and true.
        final Account account = loginContext.getAccount();
        boolean enableTwoFactor = account.getDoubleAuthFlag() != null && account.getDoubleAuthFlag();

        //再校验策略, 对应的策略和账号配置任一配置为开启，则认为二次认证开启
        final TwoFactorStrategy strategy = this.loadCurrentStrategy(loginContext);
        // Either setting is enough: for example, an account flag of false with an enabled strategy
        // still requires the second factor.
        enableTwoFactor = enableTwoFactor || strategy.isEnabled();
        if (!enableTwoFactor) {
            return;
        }


        final StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        //一次登录的话使用用户进行认证
        if (loginContext.getLoginRequest() instanceof PasswordLoginRequest) {
            log.debug("TwoFactorValidStrategyFilter.loginContext instanceof PasswordLoginRequest");
            String senderKey = null;
            // The preferred type decides which contact is tried first, with the other as fallback:
            // MOBILE tries phone then email, while any other type, including null, tries email
            // then phone.
            if (TwoFactorType.MOBILE.equals(strategy.getPerferType())) {
                if (!StringUtils.isBlank(account.getTelPhone())) {
                    senderKey = account.getTelPhone();
                } else if (!StringUtils.isBlank(account.getEmail())) {
                    senderKey = account.getEmail();
                }
            } else {
                if (!StringUtils.isBlank(account.getEmail())) {
                    senderKey = account.getEmail();
                } else if (!StringUtils.isBlank(account.getTelPhone())) {
                    senderKey = account.getTelPhone();
                }
            }

            // If the account has neither contact, no challenge is raised and the method continues
            // to the success response.
            if (senderKey != null) {
                final String processId = UUIDUtils.randomUUID();
                final String key = TWO_FACTOR_CODE_PREFIX + processId;
                // The timeout is in minutes, and a missing or non-positive setting becomes 5: a
                // setting of 0 gives 5, and 10 gives 10.
                final int timeout = strategy.getTimeout() != null && strategy.getTimeout() > 0 ? strategy.getTimeout() : 5;
                redisTemplate.opsForValue().set(key, senderKey, timeout, TimeUnit.MINUTES);
                // Throwing ends this login attempt. The client receives the process id in the fail
                // response and sends it back with the code in a TwoFactorSmsLoginRequest.
                throw new AuthenticationException("8", "二次认证手机号/或邮箱", LoginFailResponse.builder().processId(processId).build());
            }
        } else if (loginContext.getLoginRequest() instanceof SmsLoginRequest) {
            log.debug("TwoFactorValidStrategyFilter.loginContext instanceof SmsLoginRequest");
            final String processId = UUIDUtils.randomUUID();
            // Every SMS login with two-factor on stores the phone number under the password
            // prefix, with no choice of contact.
            final String key = TWO_FACTOR_PWD_PREFIX + processId;

            SmsLoginRequest loginRequest = (SmsLoginRequest) loginContext.getLoginRequest();

            final int timeout = strategy.getTimeout() != null && strategy.getTimeout() > 0 ? strategy.getTimeout() : 5;
            redisTemplate.opsForValue().set(key, loginRequest.getPhone(), timeout, TimeUnit.MINUTES);
            throw new AuthenticationException("9", "二次认证密码", LoginFailResponse.builder().processId(processId).build());
        }

        LoginSuccessResponse response = loginContext.getResponse();

        if (response == null) {
            response = LoginSuccessResponse.builder().build();
            loginContext.setResponse(response);
        }

        // The response flag follows only the account's own setting, not the strategy.
        if (account.getDoubleAuthFlag() != null && account.getDoubleAuthFlag()) {
            response.setDoubleAuthFlag(true);
        }
    }


}
