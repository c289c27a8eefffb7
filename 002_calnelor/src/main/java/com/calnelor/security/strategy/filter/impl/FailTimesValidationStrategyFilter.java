/*
 * Checks a captcha-style login request after the user is loaded and before the password result is
 * known. It reads the failure counter that PostLoginStrategyFilter keeps in Redis under a key
 * built from the login name. If the counter has reached the enabled lock threshold and the key
 * still has time to live, the attempt is rejected with the unlock time. Otherwise, once the
 * counter reaches the enabled captcha threshold, the request must carry a captcha that matches an
 * existing one-time Redis key, which is then consumed. Thresholds come from the loaded strategies,
 * with defaults when a strategy is absent or a threshold is missing or non-positive.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginCaptchaRequest;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.PostLoadUserFilter;
import com.calnelor.security.strategy.model.AccountLoginFailStrategy;
import com.calnelor.security.strategy.model.CaptchaStrategy;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

/**
 * 密码连续错误验证
 * 超过阈值锁定账户
 */
@Builder
public class FailTimesValidationStrategyFilter implements PostLoadUserFilter<AccountLoginFailStrategy> {
    private static final Logger log= LoggerFactory.getLogger(FailTimesValidationStrategyFilter.class);

    /**
     * Ordering value returned by priority(); it is set only through the builder.
     */
    private int priority;

    /**
     * Source of the StringRedisTemplate bean, looked up on every executePostLoad call. It must be
     * supplied through the builder, or that call fails.
     */
    private ApplicationContext applicationContext;

    @Override
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    @Override
    public int priority() {
        return priority;
    }

    /**
     * Strategy taken when none is configured, built purely from the builder defaults.
     */
    @Override
    public AccountLoginFailStrategy defaultStrategy() {
        return AccountLoginFailStrategy.builder().build();
    }

    @Override
    public Class<AccountLoginFailStrategy> strategyClass() {
        return AccountLoginFailStrategy.class;
    }

    @Override
    public boolean matches(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.matches", strategyClass().getSimpleName());
        // The inherited check runs first. The three local checks then guarantee that
        // executePostLoad can cast the request to LoginCaptchaRequest and build a Redis key from a
        // non-null login name.
        if (!PostLoadUserFilter.super.matches(loginContext)) {
            return false;
        }

        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("{}Filter.loginContext.loginRequest = null, do nothing",
                strategyClass().getSimpleName());
            return false;
        }
        if (!(loginRequest instanceof LoginCaptchaRequest)) {
            log.debug("{}Filter.loginContext.loginRequest not instanceof LoginCaptchaRequest, do nothing",
                strategyClass().getSimpleName());
            return false;
        }

        if (loginContext.getLoginName() == null) {
            log.debug("{}Filter.loginContext.loginName = null, do nothing",
                strategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    @Override
    public void executePostLoad(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("{}Filter.executePostLoad", strategyClass().getSimpleName());

        LoginCaptchaRequest loginRequest = (LoginCaptchaRequest) loginContext.getLoginRequest();
        String loginName = loginContext.getLoginName();

        // Same key format that PostLoginStrategyFilter increments on each failure and deletes on
        // success; both classes must keep it identical.
        String redisKey = "ACCOUNT_LOGIN_FAILS_" + loginName;

        StringRedisTemplate redisTemplate =
            applicationContext.getBean(StringRedisTemplate.class);

        ValueOperations<String, String> opts = redisTemplate.opsForValue();
        String redisValue = opts.get(redisKey);
        // A missing or non-numeric stored value counts as zero failures, so a corrupt counter
        // never blocks the attempt here.
        int times;
        if (redisValue == null) {
            times = 0;
        } else {
            try {
                times = Integer.parseInt(redisValue);
            } catch (NumberFormatException e) {
                times = 0;
            }
        }

        AccountLoginFailStrategy loginFailStrategy = loadCurrentStrategy(
            loginContext);
        if (loginFailStrategy == null) {
            // use default
            loginFailStrategy = AccountLoginFailStrategy.builder().build();
        }
        // A disabled strategy sets the lock threshold to 0, which the check below treats as never
        // locking. An enabled one with a missing, zero or negative threshold locks at 10.
        int lockThreshold;
        if (loginFailStrategy.isEnabled()) {
            lockThreshold = (loginFailStrategy.getThreshold() != null && loginFailStrategy.getThreshold() > 0)
                ? loginFailStrategy.getThreshold()
                : 10;
        } else {
            log.debug("{}Filter.AccountLoginFailStrategy disabled, lockThreshold = 0",
                strategyClass().getSimpleName());
            lockThreshold = 0;
        }

        String captcha = loginRequest.getCaptcha();

        // The lock holds only while the counter key has a positive TTL. Redis reports -1 for a key
        // with no expiry and -2 for a missing key, and both let the attempt go on to the captcha
        // check. Example: threshold 5, counter 5, TTL 720 s, so the attempt is rejected.
        if (times >= lockThreshold && lockThreshold > 0) {
            Long expireMinutes = opts.getOperations()
                .getExpire(redisKey, TimeUnit.SECONDS);
            if (expireMinutes != null && expireMinutes > 0) {
                Calendar expiredCalender = Calendar.getInstance();
                // The unlock time is now plus the remaining seconds. For example, 12 minutes left
                // at 10:00 shows 10:12.
                expiredCalender.add(Calendar.SECOND, expireMinutes.intValue());
                // Every %1$t specifier refers to the single calendar argument, giving
                // year-month-day hour:minute:second.
                String format = "\u7528\u6237\u540d/\u5bc6\u7801\u9519\u8bef\uff0c\u8d26\u6237\u5df2\u9501\u5b9a\uff0c\u8bf7\u4e8e%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS\uff0c\u8bf7\u4e8e";
                String message = String.format(format, expiredCalender);
                throw new AuthenticationException("0", message);
            }
        }

        // A null or disabled captcha strategy yields 0, so a captcha is never required. An enabled
        // one without a positive threshold requires a captcha from the first recorded failure,
        // because the threshold falls back to 1.
        CaptchaStrategy strategy = loadCurrentStrategy(loginContext,
            CaptchaStrategy.class);
        int captchaThreshold;
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("{}Filter.CaptchaStrategy disabled, captchaThreshold = 0",
                strategyClass().getSimpleName());
            captchaThreshold = 0;
        } else {
            captchaThreshold = (strategy.getThreshold() != null && strategy.getThreshold() > 0)
                ? strategy.getThreshold()
                : 1;
        }

        // Example: captcha threshold 3 and counter 3 means a captcha is needed, while counter 2
        // passes without one. Both captcha errors use code "5".
        if (times >= captchaThreshold && captchaThreshold > 0) {
            if (StringUtils.isBlank(captcha)) {
                throw new AuthenticationException("5", "\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801");
            }
            // The lookup key upper-cases the input, so matching ignores the case the user typed.
            String captchaKey = "LOGIN_CAPTCHA_" + captcha.toUpperCase();
            boolean exist = redisTemplate.hasKey(captchaKey);
            if (!exist) {
                String message = "\u9a8c\u8bc1\u7801\u9519\u8bef\uff01";
                log.info(message);
                throw new AuthenticationException("5", message);
            }
            // Deleting the key makes each captcha usable once; replaying the same value fails the
            // hasKey check.
            redisTemplate.delete(captchaKey);
            return;
        }

    }
}
