/*
 * Keeps the per-login-name failure counter in Redis after the password check of a captcha-style
 * login. On failure, when the account-lock strategy is enabled, it resolves the captcha threshold,
 * the lock threshold and the lock timeout, using defaults where needed. It then increments the
 * counter, restarts its expiry and throws an AuthenticationException giving either the attempts
 * left or the unlock time. On success it deletes the counter. FailTimesValidationStrategyFilter
 * reads this same key before the next attempt to enforce the lock and the captcha requirement.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginCaptchaRequest;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.PostLoginFailFilter;
import com.calnelor.security.strategy.filter.PostLoginSuccessFilter;
import com.calnelor.security.strategy.model.AccountLoginFailStrategy;
import com.calnelor.security.strategy.model.CaptchaStrategy;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

@Builder
public class PostLoginStrategyFilter implements
    PostLoginSuccessFilter<AccountLoginFailStrategy>,
    PostLoginFailFilter<AccountLoginFailStrategy> {
    private static final Logger log= LoggerFactory.getLogger(PostLoginStrategyFilter.class);

    private static final String CAPTCHA_PREFIX = "LOGIN_CAPTCHA_";

    /**
     * Ordering value returned by priority(), set only through the builder.
     */
    private int priority;

    /**
     * Source of the StringRedisTemplate bean; it must be supplied through the builder, because
     * both execute methods look the bean up from it.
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
        log.debug("execute PostLoginStrategyFilter.matches");
        // This one gate serves both interfaces the class implements, and it delegates only to the
        // PostLoginFailFilter default. The local checks make the login name usable as part of the
        // Redis key.
        if (!PostLoginFailFilter.super.matches(loginContext)) {
            return false;
        }

        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("this PostLoginStrategyFilter.loginContext.loginRequest = null, do nothing");
            return false;
        }
        if (!(loginRequest instanceof LoginCaptchaRequest)) {
            log.debug("this PostLoginStrategyFilter.loginContext.loginRequest not instanceof LoginCaptchaRequest, do nothing");
            return false;
        }

        if (loginContext.getLoginName() == null) {
            log.debug("this PostLoginStrategyFilter.loginContext.loginName = null, do nothing");
            return false;
        }

        return true;
    }

    @Override
    public void executePostLoginFail(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute PostLoginStrategyFilter.executePostLoginFail");
        String loginName = loginContext.getLoginName();

        AccountLoginFailStrategy strategy = loadCurrentStrategy(loginContext);
        // A missing or disabled lock strategy leaves the counter untouched and throws nothing.
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing",
                strategyClass().getSimpleName());
            return;
        }
        CaptchaStrategy captchaStrategy = loadCurrentStrategy(loginContext,
            CaptchaStrategy.class);

        // A null captcha strategy is replaced by the builder defaults, so whether captcha codes
        // are issued then depends on those defaults.
        if (captchaStrategy == null) {
            captchaStrategy = CaptchaStrategy.builder().build();
        }

        int captchaThreshold;
        // A disabled captcha strategy gives 0, so tryLockAccount never returns code "5". An
        // enabled one without a positive threshold gives 1.
        if (captchaStrategy.isEnabled()) {
            captchaThreshold = (captchaStrategy.getThreshold() != null && captchaStrategy.getThreshold() > 0)
                ? captchaStrategy.getThreshold()
                : 1;
        } else {
            captchaThreshold = 0;
        }

        // The defaults are a lock after 10 failures and a timeout of 30 minutes. Example: a
        // missing threshold and a timeout of 0 lock the account on the 10th failure for 30
        // minutes.
        int lockThreshold =
            (strategy.getThreshold() != null && strategy.getThreshold() > 0)
                ? strategy.getThreshold() : 10;

        int timeout =
            (strategy.getTimeout() != null && strategy.getTimeout() > 0)
                ? strategy.getTimeout() : 30;

        tryLockAccount(loginName, captchaThreshold, lockThreshold, timeout);
    }

    @Override
    public void executePostLoginSuccess(
        LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute PostLoginStrategyFilter.executePostLoginSuccess");
        // Any failure while clearing is logged and swallowed, so a Redis problem does not turn a
        // successful login into an error.
        try {
            StringRedisTemplate redisTemplate = applicationContext
                .getBean(StringRedisTemplate.class);
            // the fail counter is keyed by login name, see tryLockAccount
            String loginName = loginContext.getLoginName();
            String key = "ACCOUNT_LOGIN_FAILS_" + loginName;
            redisTemplate.delete(key);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    private void tryLockAccount(String loginName, int captchaThreshold,
        int lockThreshold, int timeout) {
        log.debug("execute PostLoginStrategyFilter.tryLockAccount");
        String redisKey = "ACCOUNT_LOGIN_FAILS_" + loginName;

        StringRedisTemplate redisTemplate =
            applicationContext.getBean(StringRedisTemplate.class);

        Long incremented;
        try {
            // Redis INCR is atomic and starts a missing key at 1, so concurrent failures for one
            // name each get a distinct count.
            incremented = redisTemplate.opsForValue().increment(redisKey);
        } catch (RuntimeException e) {
            // a stored value that is not a number is replaced by this failure
            redisTemplate.opsForValue().set(redisKey, "1");
            incremented = 1L;
        }
        // A null result is counted as the first failure.
        int times = incremented == null ? 1 : incremented.intValue();

        try {
            // Example: lock threshold 10 and captcha threshold 3. The 2nd failure gives code "0"
            // with 10 - 2 = 8 in the message. The 3rd gives code "5", telling the client a captcha
            // is needed. The 10th takes the lock branch.
            if (times < lockThreshold) {
                String code;
                if (captchaThreshold > 0 && times >= captchaThreshold) {
                    code = "5";
                } else {
                    code = "0";
                }
                throw new AuthenticationException(code, "\u7528\u6237\u540d/\u5bc6\u7801\u9519\u8bef, \u8fd8\u6709" + (lockThreshold - times) + "\u6b21\u673a\u4f1a");
            } else {
                Calendar expiredCalender = Calendar.getInstance();
                // The unlock time is now plus the timeout in minutes, the same span as the expiry
                // set in the finally block. This keeps it consistent with the TTL-based time that
                // FailTimesValidationStrategyFilter reports.
                expiredCalender.add(Calendar.MINUTE, timeout);
                String format = "\u7528\u6237\u540d/\u5bc6\u7801\u9519\u8bef, \u8d26\u6237\u5df2\u9501\u5b9a, \u8bf7\u4e8e%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS, \u8bf7\u4e8e";
                String message = String.format(format, expiredCalender);
                throw new AuthenticationException("0", message);
            }
        } finally {
            // This runs even though both branches throw. Every failure restarts the TTL, so the
            // window counts from the latest failure.
            redisTemplate.expire(redisKey, timeout, TimeUnit.MINUTES);
        }
    }
}
