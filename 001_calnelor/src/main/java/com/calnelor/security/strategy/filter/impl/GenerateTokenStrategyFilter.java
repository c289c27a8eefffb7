/*
 * Builds the login token and can enforce a single session per user. executeGenerateToken fills in
 * the user's loginId, username and loginName from the user and account fields, encodes a JWT with
 * the required secret property, and puts the token on the context and the response before marking
 * the login successful. executePostLoginSuccess reads that token back from the context. When the
 * tenant's GenerateTokenStrategy is enabled with singleSession, it stores an MD5-crypt hash of the
 * latest token per tenant and user, and moves a differing earlier hash into that user's blacklist
 * set. Both keys expire after 10 hours. Token generation therefore has to run before the success
 * hook.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.domain.account.AccountType;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.response.LoginTokenResponse;
import com.calnelor.security.login.service.TenantSecretService;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.GenerateTokenFilter;
import com.calnelor.security.strategy.filter.PostLoginSuccessFilter;
import com.calnelor.security.strategy.model.GenerateTokenStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;
import com.calnelor.utils.RegExUtil;

import io.geewit.utils.uuid.UUID;

import java.util.concurrent.TimeUnit;

import lombok.experimental.SuperBuilder;
import org.apache.commons.codec.digest.Md5Crypt;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * <pre>
 * The type Generate token strategy filter.
 * </pre>
 */
@SuperBuilder
public class GenerateTokenStrategyFilter extends
		AbstractStrategyFilter<GenerateTokenStrategy>
		implements GenerateTokenFilter,
		PostLoginSuccessFilter<GenerateTokenStrategy> {

    private static final Logger log = LoggerFactory.getLogger(GenerateTokenStrategyFilter.class);


	/**
	 * Full keys append the tenant id, ":" and the user id. The first holds the latest token hash
	 * and the second a Redis set of displaced hashes.
	 */
	public static final String TENANT_USER_TOKEN_PREFIX = "tenant:user:token:";
	public static final String TENANT_USER_TOKEN_BLACK_LIST_PREFIX = "tenant:user:token:blacklist:";

	//$1$/v6QjxiQ
    public static final String MD5_SALT = "$1$/v6QjxiQ";

	@Override
	public GenerateTokenStrategy defaultStrategy() {
		return new GenerateTokenStrategy();
	}

	@Override
	public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        if(!GenerateTokenFilter.super.support(loginContext)){
            return false;
		}

		// executeGenerateToken dereferences the user without a null check, so a missing user is
		// filtered out here.
		if (loginContext.getUser() == null) {
            log.debug("this {}Filter.loginContext.user = null, do nothing", strategyClass().getSimpleName());
            return false;
		}
		return true;
	}

	@Override
	public void executeGenerateToken(
			LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeGenerateToken", strategyClass().getSimpleName());
        User tokenUser = loginContext.getUser();
		// A blank loginId is replaced by a random UUID string.
		if(StringUtils.isBlank(tokenUser.getLoginId())){
			tokenUser.setLoginId(UUID.randomUUID().toString());
		}
		// Username precedence is userName, then an existing username, then email, then mobile. If
		// all are blank, the username is left unchanged.
		if (StringUtils.isNotBlank(tokenUser.getUserName())) {
			tokenUser.setUsername(tokenUser.getUserName());
		} else if (StringUtils.isBlank(tokenUser.getUsername())) {
			if (StringUtils.isNotBlank(tokenUser.getEmail())) {
				tokenUser.setUsername(tokenUser.getEmail());
			} else if (StringUtils.isNotBlank(tokenUser.getMobile())) {
				tokenUser.setUsername(tokenUser.getMobile());
			}
		}

		final Account account = tokenUser.getAccount();
		// loginName is taken from the account's username, email or phone, in that order. If none
		// is set, the user's existing loginName stays.
		if (StringUtils.isNotBlank(account.getUsername())) {
			tokenUser.setLoginName(account.getUsername());
		} else if(StringUtils.isNotBlank(account.getEmail())){
			tokenUser.setLoginName(account.getEmail());
		} else if(StringUtils.isNotBlank(account.getTelPhone())){
			tokenUser.setLoginName(account.getTelPhone());
		}

		// The property must be set; there is no built-in value.
		final String defaultSecret = applicationContext
				.getEnvironment().getRequiredProperty("xforce.tenant.security.jwt.secret");
		// tokenUser is passed after the fields above are set, so the encoder sees the filled-in
		// values.
		final String token = JwtEncoder.encode(tokenUser, defaultSecret,
				TenantSecretService.TENANT_AND_SECRET);
		loginContext.setToken(token);

		final LoginTokenResponse response = loginContext.getResponse();
		response.setToken(token);
		response.setPasswdLength(account.getPasswdLength());
		// The response username is the context's login name, not the user's username field.
		response.setUsername(loginContext.getLoginName());

		response.setTelPhone(account.getTelPhone());
		response.setEmail(account.getEmail());
		// The type is PHONE_EMAIL if either the phone passes the mobile check or the email passes
		// the email check. For example, an invalid phone with a valid email still gives
		// PHONE_EMAIL. OTHER applies only when neither passes.
		final boolean isTel = account.getTelPhone() != null
				&& RegExUtil.checkMobile(account.getTelPhone());
		final boolean isEmail = account.getEmail() != null
				&& RegExUtil.checkEmail(account.getEmail());
		final AccountType accountType = (!isTel && !isEmail) ? AccountType.OTHER
				: AccountType.PHONE_EMAIL;
		response.setAccountType(accountType);

		loginContext.setSuccess(true);
	}

	@Override
	public void executePostLoginSuccess(
			LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute {}Filter.executePostLoginSuccess", strategyClass().getSimpleName());
		final StringRedisTemplate redisTemplate =
				applicationContext.getBean(StringRedisTemplate.class);
		final StrategyService strategyService = applicationContext.getBean(StrategyService.class);
		Long currentTenantId = loginContext.getCurrentTenantId();
		// Without a tenant id there is no key to track sessions under, so single-session handling
		// is skipped.
		if (currentTenantId == null) {
			log.debug("execute {}Filter.currentTenantId == null, do nothing", strategyClass().getSimpleName());
			return;
		}

		GenerateTokenStrategy strategy = strategyService.loadStrategy(currentTenantId, GenerateTokenStrategy.class);
		// Continues only for a stored strategy that is both enabled and singleSession.
		if (strategy == null || !strategy.isEnabled() ||
				!strategy.isSingleSession()) {
			return;
		}
		Long userId = loginContext.getUser().getId();
		log.debug("userId = {}", userId);
		String tokenRedisKey = TENANT_USER_TOKEN_PREFIX
				+ currentTenantId + ":"
				+ userId;
		String lastUserToken =
				redisTemplate.opsForValue().get(tokenRedisKey);
		final String token = loginContext.getToken();
		// The fixed salt makes the same token always hash to the same value, so the stored value
		// can be compared with the new token's hash.
		final String tokenMd5 = Md5Crypt.md5Crypt(token.getBytes(), MD5_SALT);
		if (null != lastUserToken) {
			final String blackListRedisKey = TENANT_USER_TOKEN_BLACK_LIST_PREFIX
							+ currentTenantId + ":"
							+ userId;
            log.debug("blackListRedisKey = {}", blackListRedisKey);
			boolean lastUserTokenBlacked = redisTemplate.opsForSet()
					.isMember(blackListRedisKey, lastUserToken);
			// 前一次的token有效判断：未被拉入黑名单 且 非当前token
            if (!lastUserTokenBlacked && !lastUserToken.equals(tokenMd5)) {
                // 把前一次token put black list 同时设置黑名单过期时间.
				redisTemplate.opsForSet().add(blackListRedisKey, lastUserToken);
                // The expiry is reset on each addition, so the blacklist lives 10 hours after the
                // most recently displaced token.
                redisTemplate.expire(blackListRedisKey, 10, TimeUnit.HOURS);
				log.info("用户id:{}已在其他地方登录，前一次登录token被拉黑,其md5值为: {}",
						userId, lastUserToken);
			}
		}
		// 无论token之前是加移除了黑名单  都需要设置重新设置10H过期
        redisTemplate.opsForValue().set(tokenRedisKey, tokenMd5,
                10,
                TimeUnit.HOURS);
	}

}
