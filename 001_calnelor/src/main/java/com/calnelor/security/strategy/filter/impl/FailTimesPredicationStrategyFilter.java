/*
 * Keeps a per-login-name count of failed logins in Redis under "ACCOUNT_LOGIN_FAILS_" plus the
 * name, and uses it to lock the account and to require a captcha. The post-load predicate hook
 * reads the count and rejects the request while a lock is active, then demands and consumes a
 * one-time captcha once the count reaches the captcha threshold. The fail hook increments the
 * count, refreshes its expiry and always throws, with either the remaining attempts or the lock
 * notice. The success hook deletes the count. Thresholds come from AccountLoginFailStrategy and
 * CaptchaStrategy, and a threshold of 0 means that check is off.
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

import java.util.concurrent.TimeUnit;

import lombok.experimental.SuperBuilder;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

/**
 * <pre>
 * The type Fail times predication strategy filter.
 * </pre>
 */
@SuperBuilder
public class FailTimesPredicationStrategyFilter extends
		AbstractStrategyFilter<AccountLoginFailStrategy> implements
		PostLoadPredicationFilter<AccountLoginFailStrategy>,
		PostLoginSuccessFilter<AccountLoginFailStrategy>,
		PostLoginFailFilter<AccountLoginFailStrategy> {

	private static final Logger log = LoggerFactory
			.getLogger(FailTimesPredicationStrategyFilter.class);

	@Override
	public AccountLoginFailStrategy defaultStrategy() {
		return new AccountLoginFailStrategy();
	}

	@Override
	public boolean support(
			LoginContext<? extends LoginRequest> loginContext) {
		// Passes only when the parent interface check passes, the request is a LoginCaptchaRequest
		// and the login name is non-null.
		log.debug("execute {}Filter.support", getStrategyClass().getSimpleName());
		if (!PostLoadPredicationFilter.super.support(loginContext)) {
			return false;
		}

		LoginRequest loginRequest = loginContext.getLoginRequest();

		if (loginRequest == null) {
			log.debug("{}Filter.loginContext.loginRequest = null, do nothing", getStrategyClass().getSimpleName());
			return false;
		}

		// executePostLoadPredicate casts the request to LoginCaptchaRequest and reads its captcha,
		// so other request types are turned away here.
		if (!(loginRequest instanceof LoginCaptchaRequest)) {
			log.debug("{}Filter.loginContext.loginRequest not instanceof LoginCaptchaRequest, do nothing", strategyClass().getSimpleName());
			return false;
		}

		// The login name forms the Redis counter key, so a null name would make every such login
		// share one key.
		if (loginContext.getLoginName() == null) {
			log.debug("{}Filter.loginContext.loginName = null, do nothing", getStrategyClass().getSimpleName());
			return false;
		}

		return true;
	}

	@Override
	public void executePostLoadPredicate(
			LoginContext<? extends LoginRequest> loginContext) {
		log.debug("{}Filter.executePostLoadPredicate", strategyClass().getSimpleName());
		LoginCaptchaRequest loginRequest = (LoginCaptchaRequest) loginContext.getLoginRequest();
		final String loginName = loginContext.getLoginName();
		final String redisKey = "ACCOUNT_LOGIN_FAILS_"
				+ loginName;
		final StringRedisTemplate redisTemplate =
				applicationContext.getBean(StringRedisTemplate.class);

		final ValueOperations<String, String> valueOperations =
				redisTemplate.opsForValue();

		// A missing counter or a non-numeric one is read as 0 failures, which passes both checks
		// below.
		String redisValue = valueOperations.get(redisKey);

		int times;
		if(redisValue == null){
			times = 0;
		} else {
			try{
				times = Integer.parseInt(redisValue);
			} catch (NumberFormatException e){
				times = 0;
			}
		}

		log.debug("times = {}", times);

		AccountLoginFailStrategy loginFailStrategy =
				loadCurrentStrategy(loginContext);

		// With no stored strategy a fresh default object is used, and its isEnabled decides
		// whether locking applies.
		if (loginFailStrategy == null) {
			loginFailStrategy = new AccountLoginFailStrategy();
		}

		int lockThreshold;
		// When enabled, a positive configured threshold is used and otherwise 10. For example, a
		// null threshold gives 10, so a count of 10 locks. When disabled, 0 skips the lock check
		// entirely.
		if (loginFailStrategy.isEnabled() == true) {
			if (loginFailStrategy.getThreshold() != null
					&& loginFailStrategy.getThreshold() > 0) {
				lockThreshold = loginFailStrategy.getThreshold();
			} else {
				lockThreshold = 10;
			}
		} else {
			log.debug("{}Filter.AccountLoginFailStrategy disabled, lockThreshold = 0", strategyClass().getSimpleName());
			lockThreshold = 0;
		}
		log.debug("lockThreshold = {}", lockThreshold);
		// A lock only applies while the counter key still has a positive TTL. Redis gives a
		// negative TTL for a missing key or one with no expiry. The TTL is read in seconds, so the
		// last minute of a lock still counts; the message rounds it up to whole minutes.
		if (times >= lockThreshold && lockThreshold > 0) {
			final Long expireSeconds = valueOperations.getOperations()
					.getExpire(redisKey, TimeUnit.SECONDS);

			log.debug("expireSeconds = {}", expireSeconds);
			if (expireSeconds != null && expireSeconds > 0) {
				// Whole minutes are rounded up. For example, 61 seconds left gives (61+59)/60 = 2
				// minutes, and 60 seconds gives 1.
				String message = AccountLoginFailStrategy.lockMessage((expireSeconds.intValue() + 59) / 60);
				log.info(message);
				throw new AuthenticationException(0, message);
			}
		}

		CaptchaStrategy strategy = loadCurrentStrategy(loginContext, CaptchaStrategy.class);
		if (strategy == null) {
			strategy = new CaptchaStrategy();
		}

		// Defaults to 1 when enabled with no positive threshold, so a captcha is required after
		// the first recorded failure. When disabled, 0 skips the captcha check.
		int captchaThreshold;
		if (strategy.isEnabled() == true) {
			if (strategy.getThreshold() != null
					&& strategy.getThreshold() > 0) {
				captchaThreshold = strategy.getThreshold();
			} else {
				captchaThreshold = 1;
			}
		} else {
			log.debug("{}Filter.CaptchaStrategy disabled, captchaThreshold = 0", strategyClass().getSimpleName());
			captchaThreshold = 0;
		}
		log.debug("captchaThreshold = {}", captchaThreshold);
		String captcha = loginRequest.getCaptcha();
		// With a threshold of 3, a count of 3 or more requires a captcha. A count of 2 does not.
		if (times >= captchaThreshold && captchaThreshold > 0) {
			if (StringUtils.isBlank(captcha)) {
				// Code 5 is the same code tryLockAccount uses to signal that the next attempt
				// needs a captcha.
				throw new AuthenticationException(5, "请输入验证码");
			}

			// The captcha is upper-cased before forming the key, so "ab12" and "AB12" look up the
			// same key.
			final String captchaKey = "LOGIN_CAPTCHA_" + captcha.toUpperCase();
			// Deleting the key makes each captcha single-use, and only the request whose delete
			// removes it passes. It is consumed here even if the password later turns out wrong.
			final boolean exist = Boolean.TRUE.equals(redisTemplate.delete(captchaKey));
			if (!exist) {
				String message = "验证码错误！";
				log.info(message);
				throw new AuthenticationException(5, message);
			}
		}
	}

	/**
	 * Resolves the lock threshold, timeout and captcha threshold the same way as the predicate
	 * does, and then hands off to tryLockAccount, which always throws.
	 */
	@Override
	public void executePostLoginFail(
			LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute PostLoginStrategyFilter.executePostLoginFail");
		final String loginName = loginContext.getLoginName();

		AccountLoginFailStrategy loginFailStrategy =
				loadCurrentStrategy(loginContext);

		if (loginFailStrategy == null) {
			loginFailStrategy = new AccountLoginFailStrategy();
		}

		int lockThreshold;
		int timeout;
		if (loginFailStrategy.isEnabled() == true) {
			if (loginFailStrategy.getThreshold() != null
					&& loginFailStrategy.getThreshold() > 0) {
				lockThreshold = loginFailStrategy.getThreshold();
			} else {
				lockThreshold = 10;
			}
			// The timeout is in minutes: a positive configured value, or else 30. A disabled
			// strategy still uses 30 minutes so the counter keeps expiring, while its lock
			// threshold of 0 means it never locks.
			if (loginFailStrategy.getTimeout() != null
					&& loginFailStrategy.getTimeout() > 0) {
				timeout = loginFailStrategy.getTimeout();
			} else {
				timeout = 30;
			}
		} else {
			log.debug("{}Filter.AccountLoginFailStrategy disabled, lockThreshold = 0", strategyClass().getSimpleName());
			lockThreshold = 0;
			timeout = 30;
		}
		log.debug("lockThreshold = {}", lockThreshold);

		CaptchaStrategy captchaStrategy = loadCurrentStrategy(loginContext, CaptchaStrategy.class);
		if (captchaStrategy == null) {
			captchaStrategy = new CaptchaStrategy();
		}

		int captchaThreshold;
		if (captchaStrategy.isEnabled() == true) {
			if (captchaStrategy.getThreshold() != null
					&& captchaStrategy.getThreshold() > 0) {
				captchaThreshold = captchaStrategy.getThreshold();
			} else {
				captchaThreshold = 1;
			}
		} else {
			captchaThreshold = 0;
		}
		log.debug("captchaThreshold = {}", captchaThreshold);

		log.debug("lockThreshold = {}", lockThreshold);
		log.debug("timeout = {}", timeout);
		tryLockAccount(loginName, captchaThreshold, lockThreshold, timeout);
	}

	/**
	 * Clears the failure count, so the next failure starts again from 1.
	 */
	@Override
	public void executePostLoginSuccess(
			LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute PostLoginStrategyFilter.executePostLoginSuccess");
		// Any exception from Redis is logged as a warning and not rethrown, so it cannot turn a
		// successful login into an error.
		try{
			StringRedisTemplate redisTemplate =
					applicationContext.getBean(StringRedisTemplate.class);
			String loginName = loginContext.getLoginName();
			String key = "ACCOUNT_LOGIN_FAILS_"
					+ loginName;
			redisTemplate.delete(key);
		} catch (Exception e){
			log.warn(e.getMessage());
		}
	}

	/**
	 * Always throws AuthenticationException. The count is incremented in Redis before any message
	 * is thrown, so every failed login is counted whichever message is thrown.
	 */
	private void tryLockAccount(String loginName, int captchaThreshold,
			int lockThreshold, int timeout) {
		log.debug("execute PostLoginStrategyFilter.tryLockAccount");
		String redisKey = "ACCOUNT_LOGIN_FAILS_"
				+ loginName;

		final StringRedisTemplate redisTemplate =
				applicationContext.getBean(StringRedisTemplate.class);
		// The counter is incremented inside Redis so concurrent failures are all counted. A
		// non-numeric counter counts as zero failures and is replaced.
		int times;
		try{
			Long incremented = redisTemplate.opsForValue().increment(redisKey);
			// A null result from increment is treated as the first failure.
			times = incremented == null ? 1 : incremented.intValue();
		} catch (RuntimeException e){
			times = 1;
			redisTemplate.opsForValue().set(redisKey, String.valueOf(times));
		}

		try {
			int code;

			// Code 5 is set when the current count already meets the captcha threshold, which is
			// the same test the predicate applies on the next request.
			if (captchaThreshold > 0 && times >= captchaThreshold) {
				code = 5;
			} else {
				code = 0;
			}

			// For example, with a lock threshold of 10 and a count of 3, the message offers 7 more
			// chances. A count of 10 throws the lock message with code 0.
			if (lockThreshold > 0) {
				if (times < lockThreshold) {
					throw new AuthenticationException(code, "用户名/密码错误, 还有"
							+ (lockThreshold - times) + "次机会");
				} else {
					String message = AccountLoginFailStrategy.lockMessage(timeout);
					throw new AuthenticationException(0, message);
				}
			} else {
				// With locking disabled, only the plain error is thrown, carrying the captcha code
				// if one applies.
				throw new AuthenticationException(code, "用户名/密码错误");
			}
		} finally {
			log.debug("times = {}", times);
			// Runs before the exception propagates. Each failure resets the expiry to the full
			// timeout, so a lock lasts timeout minutes from the latest failure, and the
			// predicate's TTL check depends on this expiry.
			redisTemplate.expire(redisKey, timeout, TimeUnit.MINUTES);
		}
	}

}
