/*
 * Decides, after the first login factor has succeeded, whether a second factor is required. If it
 * is, the login halts with an AuthenticationException that tells the client what to do next. The
 * requirement comes from the account's double-auth flag or from the tenant strategy. For a
 * password login it picks the phone or email to send a code to, stores it in Redis under a new
 * process id for TwoFactorSmsLoadUserStrategyFilter to read back, and returns that id. For an SMS
 * login it stores the phone under a separate prefix.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.login.response.LoginFailResponse;
import com.calnelor.security.login.response.LoginTokenResponse;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoadValidationFilter;
import com.calnelor.security.strategy.model.TwoFactorStrategy;
import com.calnelor.security.strategy.model.TwoFactorType;
import com.calnelor.security.strategy.service.StrategyService;

import io.geewit.utils.uuid.UUIDUtils;

import java.util.concurrent.TimeUnit;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.StringRedisTemplate;

@SuperBuilder
@Slf4j
public class TwoFactorValidStrategyFilter extends AbstractStrategyFilter<TwoFactorStrategy> implements PostLoadValidationFilter<TwoFactorStrategy> {
    private static final String TWO_FACTOR_PWD_PREFIX = "TWO_FACTOR_PWD_";

    private static final String TWO_FACTOR_CODE_PREFIX = "TWO_FACTOR_CODE_";

    /**
     * Uses the strategy stored under 0L, or a new TwoFactorStrategy when none is stored.
     */
    @Override
    public TwoFactorStrategy defaultStrategy() {
        final StrategyService strategyService = applicationContext
                .getBean(StrategyService.class);
        TwoFactorStrategy strategy = strategyService.loadStrategy(0L, TwoFactorStrategy.class);
        if(strategy == null) {
            strategy = new TwoFactorStrategy();
        }
        return strategy;
    }
    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        if (!PostLoadValidationFilter.super.support(loginContext)) {
            return false;
        }
        // Only password and SMS login requests are handled; a null request or any other type makes
        // the filter skip.
        if (loginContext.getLoginRequest() == null) {
            log.debug("this {}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        if (!(loginContext.getLoginRequest() instanceof PasswordLoginRequest) && !(loginContext.getLoginRequest() instanceof SmsLoginRequest)) {
            log.debug("this {}Filter.loginContext.loginRequest not instanceof PasswordLoginRequest and not instanceof SmsLoginRequest, do nothing", strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void executePostLoadValid(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostLoadValid", strategyClass().getSimpleName());
        Account account = loginContext.getAccount();
        // Either the account flag or the strategy can turn the check on, and a null account flag
        // counts as off; for example, a null flag with a disabled strategy returns early.
        boolean enableTwoFactor = account.getDoubleAuthFlag() != null && account.getDoubleAuthFlag();
        TwoFactorStrategy strategy = loadCurrentStrategy(loginContext);
        enableTwoFactor = enableTwoFactor || strategy.isEnabled();
        log.debug("execute {}Filter.enableTwoFactor = {}", strategyClass().getSimpleName(), enableTwoFactor);
        if (!enableTwoFactor) {
            // 策略中禁用双因子认证，直接跳过
            return;
        }

        StringRedisTemplate redisTemplate =  null;
        redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        if (loginContext.getLoginRequest() instanceof PasswordLoginRequest)  {
            // 密码登录
            log.debug("{}Filter.loginContext.loginRequest not instanceof PasswordLoginRequest, do nothing", strategyClass().getSimpleName());
            // 策略中设置的是手机二次验证，优先使用手机号，否则使用邮箱
            final String senderKey;
            // With preferType MOBILE, a non-blank phone wins and email is the fallback; otherwise
            // email wins and phone is the fallback. For example, MOBILE with a blank phone and a
            // non-blank email picks the email, and both blank leave senderKey null.
            if(TwoFactorType.MOBILE.equals(strategy.getPreferType())) {
                if(StringUtils.isBlank(account.getTelPhone())) {
                    if(!StringUtils.isBlank(account.getEmail())) {
                        // 电子邮箱
                        senderKey = account.getEmail();
                    } else {
                        senderKey = null;
                    }
                } else {
                    senderKey = account.getTelPhone();
                }
            } else {
                // 策略中设置的是邮箱二次验证，优先使用邮箱，否则使用手机号
                if(!StringUtils.isBlank(account.getEmail())) {
                    // 电子邮箱
                    senderKey = account.getEmail();
                } else if(!StringUtils.isBlank(account.getTelPhone())) {
                    senderKey = account.getTelPhone();
                } else {
                    senderKey = null;
                }
            }

            if(senderKey != null) {
                // Each attempt gets a fresh random process id, so every key is distinct. The
                // stored value is the destination that TwoFactorSmsLoadUserStrategyFilter later
                // uses to find the user and validate the code.
                String processId = UUIDUtils.randomUUID();
                String key = TWO_FACTOR_CODE_PREFIX + processId;
                // The entry lives for the strategy timeout in minutes when that is positive, else
                // 5; for example, a timeout of 10 keeps it 10 minutes, while null or 0 gives 5.
                int timeout = 5; // 默认5分钟
                if(strategy.getTimeout() != null && strategy.getTimeout() > 0) {
                    timeout = strategy.getTimeout();
                }
                redisTemplate.opsForValue().set(key, senderKey, timeout, TimeUnit.MINUTES);

                // The login stops here on purpose: the exception carries the destination and
                // process id the client needs for the second step.
                LoginFailResponse response = LoginFailResponse.builder()
                        .username(senderKey)
                        .processId(processId)
                        .build();
                throw new AuthenticationException(8, "二次认证手机号/或邮箱", response);
            }
            // 需要二次认证但未绑定手机或邮箱，需先绑定
            LoginTokenResponse response = loginContext.getResponse();
            if (response == null) {
                response = LoginTokenResponse.builder()
                        .build();
                loginContext.setResponse(response);
            }
            response.setDoubleAuthFlag(true);
            response.setUsername(StringUtils.defaultString(loginContext.getLoginName(), account.getUsername()));
            throw new AuthenticationException(7,
                    "绑定手机或者邮箱", response);
        } else if(loginContext.getLoginRequest() instanceof SmsLoginRequest) {
            // 手机登录
            log.debug("{}Filter.loginContext.loginRequest instanceof SmsLoginRequest", strategyClass().getSimpleName());
            // Uses the same timeout rule as the password branch, but stores the request's phone
            // under TWO_FACTOR_PWD_ and returns only the process id.
            String processId = UUIDUtils.randomUUID();
            String key = TWO_FACTOR_PWD_PREFIX + processId;
            SmsLoginRequest loginRequest = (SmsLoginRequest) loginContext.getLoginRequest();
            int timeout = 5; // 默认5分钟
            if(strategy.getTimeout() != null && strategy.getTimeout() > 0) {
                timeout = strategy.getTimeout();
            }
            redisTemplate.opsForValue().set(key, loginRequest.getPhone(), timeout, TimeUnit.MINUTES);
            LoginFailResponse response = LoginFailResponse.builder()
                    .processId(processId)
                    .build();
            throw new AuthenticationException(9, "二次认证密码", response);
        }
        // Reached only for a request that is neither type above; it marks the existing or newly
        // created response for double auth and lets the login continue.
        LoginTokenResponse response = loginContext.getResponse();
        if (response == null) {
            response = LoginTokenResponse.builder()
                    .build();
            loginContext.setResponse(response);
        }
        response.setDoubleAuthFlag(true);
    }
}
