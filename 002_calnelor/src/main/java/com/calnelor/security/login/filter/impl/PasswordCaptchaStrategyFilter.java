/*
 * Requires a captcha on password login once an account's recorded failure count reaches a
 * configured threshold. matches admits only LoginCaptchaRequest instances with a non-null login
 * name, after the interface's own default check passes. executePostLoad then reads the count from
 * the Redis key ACCOUNT_LOGIN_FAILS_ plus the login name, compares it with the threshold, and
 * consumes a matching captcha key. This filter only reads the failure count and never writes it.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.filter.PostLoadUserFilter;
import com.calnelor.security.login.request.LoginCaptchaRequest;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.CaptchaStrategy;

import lombok.Builder;
import lombok.Getter;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 密码登录验证是否需要验证码
 *
 */
@Builder
public class PasswordCaptchaStrategyFilter implements PostLoadUserFilter<CaptchaStrategy> {

    private static final Logger log = LoggerFactory.getLogger(PasswordCaptchaStrategyFilter.class);

    /**
     * Ordering value returned by priority(); set through the Lombok builder.
     */
    private int priority;

    /**
     * Looked up on each executePostLoad call to fetch the StringRedisTemplate bean, so it must be
     * set before the filter runs.
     */
    @Getter
    private ApplicationContext applicationContext;

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public CaptchaStrategy defaultStrategy() {
        return CaptchaStrategy.builder().build();
    }

    @Override
    public Class<CaptchaStrategy> strategyClass() {
        return CaptchaStrategy.class;
    }

    @Override
    public boolean matches(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute PasswordCaptchaStrategyFilter.matches");
        if (!PostLoadUserFilter.super.matches(loginContext)) {
            return false;
        }
        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("this PasswordCaptchaStrategyFilter.loginContext.loginRequest = null, do nothing");
            return false;
        }
        // executePostLoad casts the request to LoginCaptchaRequest without checking again, so this
        // test is what keeps that cast from failing.
        if (!(loginRequest instanceof LoginCaptchaRequest)) {
            log.debug("this PasswordCaptchaStrategyFilter.loginContext.loginRequest not instanceof LoginCaptchaRequest, do nothing");
            return false;
        }
        if (loginContext.getLoginName() == null) {
            log.debug("PasswordCaptchaStrategyFilter.loginContext.loginName = null, do nothing");
            return false;
        }
        return true;
    }

    @Override
    public void executePostLoad(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute PasswordCaptchaStrategyFilter.executePostLoad");
        CaptchaStrategy strategy = loadCurrentStrategy(loginContext);
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        LoginCaptchaRequest loginRequest = (LoginCaptchaRequest) loginContext.getLoginRequest();
        String loginName = loginContext.getLoginName();
        String redisKey = "ACCOUNT_LOGIN_FAILS_" + loginName;
        StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        String redisValue = redisTemplate.opsForValue().get(redisKey);
        int times;
        // A missing or non-numeric value counts as 0 failures, and because the threshold is at
        // least 1, such accounts never need a captcha.
        if (redisValue == null) {
            times = 0;
        } else {
            try {
                times = Integer.parseInt(redisValue);
            } catch (NumberFormatException e) {
                times = 0;
            }
        }
        //验证码校验的阈值
        int threshold = strategy.getThreshold() != null && strategy.getThreshold() > 0 ?
                strategy.getThreshold() : 1;

        String captcha = loginRequest.getCaptcha();
        // A null or non-positive threshold falls back to 1, so any recorded failure triggers the
        // check. With a threshold of 3, a stored value of 3 requires a captcha while 2 does not.
        if (times >= threshold) {
            if (StringUtils.isBlank(captcha)) {
                throw new AuthenticationException("5", "请输入验证码");
            }
            // The input is upper-cased before the lookup, so typing ab3k or AB3K both probe
            // LOGIN_CAPTCHA_AB3K.
            String captchaKey = "LOGIN_CAPTCHA_" + captcha.toUpperCase();
            boolean exist = redisTemplate.hasKey(captchaKey);
            if (!exist) {
                String message = "验证码错误！";
                log.info(message);
                throw new AuthenticationException("5", message);
            }
            // Deleting the key after a successful match lets each stored captcha serve one login
            // attempt only.
            redisTemplate.delete(captchaKey);
        }
    }

}
