/*
 * Tracks failed logins per login name in Redis and uses the count to demand a captcha or lock the
 * account. Before authentication, executePostLoadPredicate reads the counter under
 * "ACCOUNT_LOGIN_FAILS_" plus the login name. It rejects the attempt while a lock is still
 * running, or when a captcha is due and none is given or the given one is wrong. After a failed
 * login, executePostLoginFail resolves the thresholds and passes them to tryLockAccount, which
 * increments the counter, refreshes its expiry and always throws the matching error. After a
 * successful login, executePostLoginSuccess deletes the counter, so counting starts again from
 * zero.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginCaptchaRequest;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoadPredicationFilter;
import com.calnelor.security.strategy.filter.PostLoginFailFilter;
import com.calnelor.security.strategy.filter.PostLoginSuccessFilter;
import com.calnelor.security.strategy.model.AccountLoginFailStrategy;
import com.calnelor.security.strategy.model.CaptchaStrategy;
import com.calnelor.security.strategy.service.StrategyService;

import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

import lombok.experimental.SuperBuilder;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

@SuperBuilder
public class FailTimesPredicationStrategyFilter extends AbstractStrategyFilter<AccountLoginFailStrategy>
        implements PostLoadPredicationFilter<AccountLoginFailStrategy>,
        PostLoginSuccessFilter<AccountLoginFailStrategy>, PostLoginFailFilter<AccountLoginFailStrategy>{

    private static final Logger log = LoggerFactory.getLogger(FailTimesPredicationStrategyFilter.class);


    /**
     * Falls back to the account-fail strategy stored under id 0, and to a new
     * AccountLoginFailStrategy with its own defaults when none is stored, so callers never get
     * null from here.
     */
    @Override
    public AccountLoginFailStrategy defaultStrategy() {
        final StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        final AccountLoginFailStrategy strategy = strategyService.loadStrategy(0L,AccountLoginFailStrategy.class);
        return strategy == null ? new AccountLoginFailStrategy() : strategy;
    }

    @Override
    public boolean support(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", getStrategyClass().getSimpleName());

        // Each check below returns false and logs why, so this filter only runs for
        // captcha-capable requests that carry a login name. executePostLoadPredicate casts to
        // LoginCaptchaRequest on the strength of this result.
        if (!PostLoadPredicationFilter.super.support(loginContext)) {
            return false;
        }

        final LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("{}Filter.loginContext.loginRequest = null, do nothing",getStrategyClass().getSimpleName());
            return false;
        }

        if (!(loginRequest instanceof LoginCaptchaRequest)) {
            log.debug("{}Filter.loginContext.loginRequest not instanceof LoginCaptchaRequest, do nothing",
                    strategyClass().getSimpleName());
            return false;
        }

        final String loginName = loginContext.getLoginName();
        if (loginName == null) {
            log.debug("{}Filter.loginContext.loginName = null, do nothing", getStrategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    @Override
    public void executePostLoadPredicate(final LoginContext<? extends LoginRequest> loginContext) {

        log.debug("{}Filter.executePostLoadPredicate", strategyClass().getSimpleName());

        final LoginCaptchaRequest loginRequest = (LoginCaptchaRequest) loginContext.getLoginRequest();
        final String loginName = loginContext.getLoginName();
        // The same key is incremented by tryLockAccount and deleted by executePostLoginSuccess, so
        // all three methods share one counter per login name.
        final String redisKey = "ACCOUNT_LOGIN_FAILS_" + loginName;
        final StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        final ValueOperations<String, String> valueOperations = redisTemplate.opsForValue();
        final String redisValue = valueOperations.get(redisKey);
        int times;

        // A missing or non-numeric value counts as zero failures, so a corrupt entry never blocks
        // a login.
        if (redisValue == null) {
            times = 0;
        } else {
            try {
                times = Integer.parseInt(redisValue);
            } catch (NumberFormatException e) {
                times = 0;
            }
        }
        log.debug("times = {}", times);

        AccountLoginFailStrategy loginFailStrategy = loadCurrentStrategy(loginContext);
        if (loginFailStrategy == null) {
            loginFailStrategy = new AccountLoginFailStrategy();
        }

        int lockThreshold;
        // An enabled strategy without a positive threshold locks at 10 failures. A disabled
        // strategy gives 0, which the lock check below treats as never locking.
        if (loginFailStrategy.isEnabled()) {
            lockThreshold = (loginFailStrategy.getThreshold() == null || loginFailStrategy.getThreshold() <= 0)
                    ? 10 : loginFailStrategy.getThreshold();
        } else {
            log.debug("{}Filter.AccountLoginFailStrategy disabled, lockThreshold = 0", strategyClass().getSimpleName());
            lockThreshold = 0;
        }
        log.debug("lockThreshold = {}", lockThreshold);

        // 判断锁定
        if (times >= lockThreshold && lockThreshold > 0) {
            // The lock lasts as long as the counter key exists. With threshold 10 and a stored
            // count of 10, a key that still has 12 minutes left produces the lock message for 12
            // minutes. A key without a positive remaining time lets the attempt continue.
            final Long expireMinutes = valueOperations.getOperations().getExpire(redisKey,
                    TimeUnit.MINUTES);
            log.debug("expireMinutes = {}", expireMinutes);
            if (expireMinutes != null && expireMinutes > 0) {
                final String message = AccountLoginFailStrategy.lockMessage(expireMinutes.intValue());
                log.info(message);
                throw new AuthenticationException(
                        0, message);
            }
        }

        // The captcha rule is resolved the same way as the lock rule. An enabled strategy without
        // a positive threshold demands a captcha from the first recorded failure onward, and a
        // disabled one never demands it.
        CaptchaStrategy strategy = loadCurrentStrategy(loginContext, CaptchaStrategy.class);
        if (strategy == null) {
            strategy = new CaptchaStrategy();
        }

        int captchaThreshold;
        if (strategy.isEnabled()) {
            captchaThreshold = (strategy.getThreshold() == null || strategy.getThreshold() <= 0)
                    ? 1 : strategy.getThreshold();
        } else {
            log.debug("{}Filter.CaptchaStrategy disabled, captchaThreshold = 0", strategyClass().getSimpleName());
            captchaThreshold = 0;
        }
        log.debug("captchaThreshold = {}", captchaThreshold);

        // 验证码
        final String captcha = loginRequest.getCaptcha();
        // With captchaThreshold 3, a count of 2 skips the captcha and a count of 3 requires it.
        // Error code 5 is the one tryLockAccount also uses to signal that a captcha is now needed.
        if (times >= captchaThreshold && captchaThreshold > 0) {
            if (StringUtils.isBlank(captcha)) {
                throw new AuthenticationException(
                        5, "请输入验证码");
            }

            // Deleting the key both checks and consumes the captcha, because delete reports true
            // only when the key existed. Each captcha therefore passes at most once, and lookup is
            // case-insensitive because the key is built from the upper-cased input.
            final String captchaKey = "LOGIN_CAPTCHA_" + captcha.toUpperCase();
            final boolean exist = Boolean.TRUE.equals(redisTemplate.delete(captchaKey));
            if (!exist) {
                final String message = "验证码错误！";
                log.info(message);
                throw new AuthenticationException(
                        5, message);
            }
        }


    }

    /**
     * Uses the same threshold defaults as executePostLoadPredicate and adds a lock timeout that
     * defaults to 30 minutes. A disabled account-fail strategy still keeps counting with a
     * 30-minute expiry, but it never locks.
     */
    @Override
    public void executePostLoginFail(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute PostLoginStrategyFilter.executePostLoginFail");

        final String loginName = loginContext.getLoginName();

        AccountLoginFailStrategy loginFailStrategy = loadCurrentStrategy(loginContext);
        if (loginFailStrategy == null) {
            loginFailStrategy = new AccountLoginFailStrategy();
        }

        int lockThreshold;
        int timeout;
        if (loginFailStrategy.isEnabled()) {
            lockThreshold = (loginFailStrategy.getThreshold() == null || loginFailStrategy.getThreshold() <= 0)
                    ? 10 : loginFailStrategy.getThreshold();
            timeout = (loginFailStrategy.getTimeout() == null || loginFailStrategy.getTimeout() <= 0)
                    ? 30 : loginFailStrategy.getTimeout();
        } else {
            log.debug("{}Filter.AccountLoginFailStrategy disabled, lockThreshold = 0",
                    strategyClass().getSimpleName());
            lockThreshold = 0;
            timeout = 30;
        }
        log.debug("lockThreshold = {}", lockThreshold);

        CaptchaStrategy captchaStrategy = loadCurrentStrategy(loginContext, CaptchaStrategy.class);
        if (captchaStrategy == null) {
            captchaStrategy = new CaptchaStrategy();
        }

        int captchaThreshold;
        if (captchaStrategy.isEnabled()) {
            captchaThreshold = (captchaStrategy.getThreshold() == null || captchaStrategy.getThreshold() <= 0)
                    ? 1 : captchaStrategy.getThreshold();
        } else {
            captchaThreshold = 0;
        }

        log.debug("captchaThreshold = {}", captchaThreshold);
        log.debug("lockThreshold = {}", lockThreshold);
        log.debug("timeout = {}", timeout);

        // Always ends in an AuthenticationException thrown by tryLockAccount, so nothing after
        // this call would run.
        tryLockAccount(loginName, captchaThreshold, lockThreshold, timeout);
    }

    @Override
    public void executePostLoginSuccess(final LoginContext<? extends LoginRequest> loginContext) {

        log.debug("execute PostLoginStrategyFilter.executePostLoginSuccess");

        // Failures here, such as Redis being unreachable, are only logged as a warning, so a
        // successful login is not turned into an error by the counter cleanup.
        try {
            final StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
            final String loginName = loginContext.getLoginName();

            final String key = "ACCOUNT_LOGIN_FAILS_" + loginName;
            redisTemplate.delete(key);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * Records one more failure and throws the error that fits the new count. Code 5 asks for a
     * captcha, and code 0 means a plain error or a lock.
     */
    private void tryLockAccount(final String loginName,
                                 final int captchaThreshold, final int lockThreshold, final int timeout) {

        log.debug("execute PostLoginStrategyFilter.tryLockAccount");

        final String redisKey = "ACCOUNT_LOGIN_FAILS_" + loginName;
        final StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);

        // The stored count is raised atomically, and redisValue holds the count before this failure.
        final String redisValue = String.valueOf(redisTemplate.opsForValue().increment(redisKey, 1L) - 1);
        log.debug("redisValue = {}", redisValue);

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

        // Converts the pre-increment value back into the count that includes this failure, so
        // times equals the new stored count.
        times++;

        try {

            // 输入验证码
            int code;
            // With captchaThreshold 1, the very first failure already sets code 5, telling the
            // client to show a captcha on the next attempt.
            if (captchaThreshold > 0 && times >= captchaThreshold) {
                code = 5;
            } else {
                code = 0;
            }

            // 锁定账号
            if (lockThreshold > 0) {
                // With lockThreshold 10 and times 7, the message reports 3 remaining chances. At
                // times 10 the branch below raises the lock message instead.
                if (times < lockThreshold) {
                    throw new AuthenticationException(
                            code,
                            MessageFormat.format("用户名/密码错误, 还有{0}次机会",
                                    lockThreshold - times)
                    );
                } else {
                    // The lock message quotes the full timeout, matching the expiry that the
                    // finally block sets on the key.
                    final String message = AccountLoginFailStrategy.lockMessage(timeout);
                    throw new AuthenticationException(
                            0, message
                    );
                }
            } else {
                // A lockThreshold of 0 means locking is disabled, so only the plain error with a
                // possible captcha code is raised.
                throw new AuthenticationException(code, "用户名/密码错误");

            }
        } finally {
            log.debug("times = {}", times);
            // Runs after every throw, so each failure pushes the counter's expiry out to the full
            // timeout again. The lock window therefore counts from the latest failure, and the
            // counter disappears once that much time passes without failures.
            redisTemplate.expire(redisKey, timeout, TimeUnit.MINUTES);
        }
    }
}
