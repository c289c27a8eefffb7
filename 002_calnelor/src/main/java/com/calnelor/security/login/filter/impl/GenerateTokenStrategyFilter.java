/*
 * Turns the user loaded by earlier login steps into a JWT and, after a successful login, keeps a
 * hashed copy of that token in Redis per tenant and user so that a user's earlier token can be put
 * on a blacklist set when single-session is on. executeGenerateToken fills the user's loginId,
 * username and loginName from fallbacks, encodes the user with the configured secret, and stores
 * the token on both the context and its response. executePostLoginSuccess reads that token back
 * from the context, so it relies on executeGenerateToken having run first. Both Redis keys expire
 * ten hours after they are last written.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.filter.GenerateTokenFilter;
import com.calnelor.security.login.filter.PostLoginSuccessFilter;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.response.LoginSuccessResponse;
import com.calnelor.security.login.service.TenantSecretService;
import com.calnelor.security.strategy.model.GenerateTokenStrategy;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;

import io.geewit.utils.uuid.UUID;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;
import org.apache.commons.codec.digest.Md5Crypt;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 生成令牌
 *
 */
public class GenerateTokenStrategyFilter implements GenerateTokenFilter, PostLoginSuccessFilter<GenerateTokenStrategy> {

	private static final Logger log = LoggerFactory.getLogger(GenerateTokenStrategyFilter.class);

	/**
	 * Per-user key holding the hash of the latest token; for tenantId 7 and userId 42 the full key
	 * is "tenant:user:token:7:42".
	 */
	public static final String TENANT_USER_TOKEN_PREFIX = "tenant:user:token:";
	/**
	 * Nested under the token prefix, so the blacklist set for the same user is
	 * "tenant:user:token:blacklist:7:42".
	 */
	public static final String TENANT_USER_TOKEN_BLACK_LIST_PREFIX = TENANT_USER_TOKEN_PREFIX + "blacklist:";
	/**
	 * A fixed salt makes the same token always hash to the same string, which the equality check
	 * in executePostLoginSuccess depends on.
	 */
	public static final String MD5_SALT = "$1$/v6QjxiQ";
	@Builder
	GenerateTokenStrategyFilter(final int priority, final ApplicationContext applicationContext) {
		this.priority = priority;
		this.applicationContext = applicationContext;
	}

	private int priority;

	@Getter
	private ApplicationContext applicationContext;

	@Override
	public int priority() {
		return priority;
	}

	@Override
	public GenerateTokenStrategy defaultStrategy() {
		return GenerateTokenStrategy.builder().build();
	}

	@Override
	public Class<GenerateTokenStrategy> strategyClass() {
		return GenerateTokenStrategy.class;
	}


	@Override
	public boolean matches(LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute {}Filter.matches", strategyClass().getSimpleName());
		if(!GenerateTokenFilter.super.matches(loginContext)) {
			return false;
		}
		if(loginContext.getUser() == null) {
			log.debug("this {}Filter.loginContext.user = null, do nothing", strategyClass().getSimpleName());
			return false;
		}
		return true;
	}

	/**
	 * 生成 JWT 令牌
	 */
	@Override
	public void executeGenerateToken(LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute {}Filter.executeGenerateToken", strategyClass().getSimpleName());
		User tokenUser = loginContext.getUser();

		// An existing loginId is kept; a random UUID is assigned only when it is blank.
		if (StringUtils.isBlank(tokenUser.getLoginId())) {
			tokenUser.setLoginId(UUID.randomUUID().toString());
		}
		// Username precedence is userName, then an already set username, then email, then mobile;
		// e.g. with userName and username blank, email "a@b" and a mobile set, username becomes
		// "a@b". If all are blank, username is left as it was.
		if (StringUtils.isNotBlank(tokenUser.getUserName())) {
			tokenUser.setUsername(tokenUser.getUserName());
		} else if (StringUtils.isBlank(tokenUser.getUsername())){
			if (StringUtils.isNotBlank(tokenUser.getEmail())) {
				tokenUser.setUsername(tokenUser.getEmail());
			} else if (StringUtils.isNotBlank(tokenUser.getMobile())){
				tokenUser.setUsername(tokenUser.getMobile());
			}
		}
		// The account is read without a null check; loginName takes the first non-blank of account
		// username, email and telPhone, and stays unchanged when all three are blank.
		Account account = tokenUser.getAccount();
		if(StringUtils.isNotBlank(account.getUsername())) {
			tokenUser.setLoginName(account.getUsername());
		} else if (StringUtils.isNotBlank(account.getEmail())) {
			tokenUser.setLoginName(account.getEmail());
		} else if (StringUtils.isNotBlank(account.getTelPhone())) {
			tokenUser.setLoginName(account.getTelPhone());
		}
		// getRequiredProperty throws an IllegalStateException when the property is missing, so no
		// token is produced without a secret.
		String defaultSecret = applicationContext.getEnvironment().getRequiredProperty(
				"xforce.tenant.security.jwt.secret");

		String token = JwtEncoder.encode(tokenUser, defaultSecret, TenantSecretService.TENANT_AND_SECRET);
		// The token goes on the context as well as the response because executePostLoginSuccess
		// reads it from the context.
		loginContext.setToken(token);
		LoginSuccessResponse response = loginContext.getResponse();
		response.setToken(token);
		loginContext.setSuccess(true);
	}

	@Override
	public void executePostLoginSuccess(LoginContext<? extends LoginRequest> loginContext) {
		log.debug("execute {}Filter.executePostLoginSuccess", strategyClass().getSimpleName());
		StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
		Map<Long, Strategy> strategyMap = loginContext.getTenantStrategyMap();
		Long currentTenantId = loginContext.getCurrentTenantId();
		// Without a current tenant nothing is written to Redis, so single-session tracking is
		// skipped for this login.
		if(currentTenantId == null) {
			log.debug("execute {}Filter.currentTenantId == null, do nothing", strategyClass().getSimpleName());
			return ;
		}

		//1. 如果当前用户的历史登录信息md5与现有相同，直接用新的登录信息覆盖，不做拉黑处理
		//2. 否则若原有登录信息尚未被拉黑，将其拉入黑名单中，黑名单有效期10小时
		//3. 以 tenantId + userId 为 key 写入当前token的md5作为用户历史登录信息，有效期10小时
		strategyMap.forEach((tenantId, strategy) -> {
			// Only the entry for the current tenant counts, and only if it is an enabled
			// GenerateTokenStrategy; Long.equals compares values, not references.
			if (tenantId.equals(currentTenantId) && strategy instanceof GenerateTokenStrategy && strategy.isEnabled()) {
				if (((GenerateTokenStrategy) strategy).isSingleSession()) {
					Long userId = loginContext.getUser().getId();
					Object obj = redisTemplate.opsForValue().get(TENANT_USER_TOKEN_PREFIX + tenantId + ":" + userId);
					String token = loginContext.getToken();
					// Redis stores the MD5-crypt hash, never the raw token, so the blacklist also
					// holds hashes and any check against it must hash the same way.
					String tokenMd5 = Md5Crypt.md5Crypt(token.getBytes(), MD5_SALT);
					if (null != obj) {
						String lastUserToken = (String)obj;
						boolean lastUserTokenBlacked = redisTemplate.opsForSet().isMember(TENANT_USER_TOKEN_BLACK_LIST_PREFIX + tenantId + ":" + userId, lastUserToken);
						// No blacklisting when the earlier hash is already on the list or equals
						// the new token's hash, meaning the same token was issued again.
						if (!lastUserTokenBlacked && !lastUserToken.equals(tokenMd5)) {
							redisTemplate.opsForSet().add(TENANT_USER_TOKEN_BLACK_LIST_PREFIX + tenantId + ":" + userId, lastUserToken);
							// The expiry applies to the whole set and restarts at ten hours on
							// every addition, so all of a user's blacklisted hashes expire
							// together.
							redisTemplate.expire(TENANT_USER_TOKEN_BLACK_LIST_PREFIX + tenantId + ":" + userId, 10L, TimeUnit.HOURS);
							log.info("用户id:{}已在其他地方登录，前一次登录token被拉黑,其md5值为: {}", userId, lastUserToken);
						}
					}
					// The new hash always replaces the old one, which also restarts its ten-hour
					// expiry.
					redisTemplate.opsForValue().set(TENANT_USER_TOKEN_PREFIX + tenantId + ":" + userId, tokenMd5, 10L, TimeUnit.HOURS);
				}
			}
		});
	}

}
