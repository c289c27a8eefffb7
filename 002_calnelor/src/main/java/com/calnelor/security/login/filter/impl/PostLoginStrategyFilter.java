/*
 * Counts failed logins per login name in Redis and turns each failure into an
 * AuthenticationException, locking the account once the count reaches a threshold. On failure,
 * executePostLoginFail reads the account-lock strategy and the captcha strategy, resolves
 * defaults, and passes the numbers to tryLockAccount, which increments the counter and throws. On
 * success, executePostLoginSuccess deletes the same counter, so both paths share the key
 * ACCOUNT_LOGIN_FAILS_ plus the login name. Both are gated by matches, which needs a
 * captcha-capable request and a known login name.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.filter.PostLoginFailFilter;
import com.calnelor.security.login.filter.PostLoginSuccessFilter;
import com.calnelor.security.login.request.LoginCaptchaRequest;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.AccountLoginFailStrategy;
import com.calnelor.security.strategy.model.CaptchaStrategy;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

@Builder
@Slf4j
public class PostLoginStrategyFilter implements PostLoginSuccessFilter<AccountLoginFailStrategy>, PostLoginFailFilter<AccountLoginFailStrategy> {

    private static final String CAPTCHA_PREFIX = "LOGIN_CAPTCHA_";

    private int priority;
    private ApplicationContext applicationContext;

    @Override
    public ApplicationContext getApplicationContext() {
        return this.applicationContext;
    }

    @Override
    public int priority() {
        return this.priority;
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
        // One override serves both interfaces, so this default check from the fail side also gates
        // the success path.
        if(!PostLoginFailFilter.super.matches(loginContext)) return false;
        LoginRequest loginRequest = loginContext.getLoginRequest();
        if(loginRequest == null) {
            log.debug("this PostLoginStrategyFilter.loginContext.loginRequest = null, do nothing");
            return false;
        }
        // Only LoginCaptchaRequest requests are handled; any other request never touches the
        // counter.
        if(!(loginRequest instanceof LoginCaptchaRequest)) {
            log.debug("this PostLoginStrategyFilter.loginContext.loginRequest not instanceof LoginCaptchaRequest, do nothing");
            return false;
        }
        // A null login name would put every such request on the key ending in null, so these are
        // skipped.
        if(loginContext.getLoginName() == null) {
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
        // With the lock strategy absent or disabled, the method returns without counting or
        // throwing.
        if(strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }

        // A missing captcha strategy falls back to a builder default, whose isEnabled value then
        // decides whether captcha applies.
        CaptchaStrategy captchaStrategy = loadCurrentStrategy(loginContext, CaptchaStrategy.class);
        if(captchaStrategy == null) {
            captchaStrategy = CaptchaStrategy.builder().build();
        }
        // Zero means captcha is off, and tryLockAccount checks captchaThreshold > 0 before
        // comparing. When enabled, a null or non-positive threshold becomes 1, so code "5" is
        // returned from the second failure on.
        int captchaThreshold = 0;
        if(captchaStrategy.isEnabled()) {
            captchaThreshold = captchaStrategy.getThreshold() != null && captchaStrategy.getThreshold() > 0 ?
                    captchaStrategy.getThreshold(): 1;
        }

        // A null or non-positive value falls back to 10 failures before the lock.
        int lockThreshold = strategy.getThreshold() != null && strategy.getThreshold() > 0 ?
                strategy.getThreshold(): 10;

        // Minutes, used both for the Redis expiry and the unlock time in the message; the fallback
        // is 30.
        int timeout = strategy.getTimeout() != null && strategy.getTimeout() > 0 ?
                strategy.getTimeout(): 30;

        tryLockAccount(loginName, captchaThreshold, lockThreshold, timeout);
    }

    @Override
    public void executePostLoginSuccess(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute PostLoginStrategyFilter.executePostLoginSuccess");
        try {
            // Any exception here, such as a missing Redis bean, is only logged, so a successful
            // login is not turned into an error.
            StringRedisTemplate redisTemplate = this.applicationContext.getBean(StringRedisTemplate.class);
            String loginName = loginContext.getLoginName();
            // 清除登录失败的缓存
            String key = "ACCOUNT_LOGIN_FAILS_" + loginName;
            redisTemplate.delete(key);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * Every path ends by throwing AuthenticationException. The failure count under the login
     * name is incremented atomically, and the finally block gives it a fresh TTL of timeout minutes.
     */
    private void tryLockAccount(String loginName, int captchaThreshold, int lockThreshold, int timeout) {
        log.debug("execute PostLoginStrategyFilter.tryLockAccount");
        String redisKey = "ACCOUNT_LOGIN_FAILS_" + loginName;
        StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        // Redis INCR creates an absent key at 1, so the first failure gives a counter of 1 and
        // times 0.
        Long redisValue = redisTemplate.opsForValue().increment(redisKey);
        int times;
        // The count before this attempt; a missing counter counts as zero failures.
        if (redisValue == null) {
            times = 0;
        } else {
            times = (int) (redisValue - 1);
        }

        try {
            // With lockThreshold 10 and captchaThreshold 3, the fourth failure makes the counter 4
            // and times 3, which is below 10 and at least 3, so code "5" is thrown; times becomes
            // 4 and the message reports 6 chances left. The eleventh failure gives times 10 and
            // takes the lock branch.
            if (times < lockThreshold) {
                String code;
                if(captchaThreshold > 0 && times >= captchaThreshold) {
                    code = "5";
                }else {
                    code = "0";
                }
                times += 1;
                throw new AuthenticationException(code, "用户名/密码错误，还有" + (lockThreshold - times ) + "次机会");
            } else {
                // At or above the threshold the account stays locked, and the finally block
                // still renews the counter. Each further attempt therefore moves the expiry out by
                // another timeout minutes. The unlock time shown is now plus timeout.
                Calendar expiredCalender = Calendar.getInstance();
                expiredCalender.add(Calendar.MINUTE, timeout);
                String expiredTime = String.format("%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS", expiredCalender);
                throw new AuthenticationException("0", "用户名/密码错误，账户已锁定，请于" + expiredTime + "重试");
            }
        } finally {
            // This runs on both branches even though both throw, so every attempt renews the
            // counter's expiry.
            redisTemplate.expire(redisKey, timeout, TimeUnit.MINUTES);
        }
    }
}
