/*
 * Builds the login token and, for tenants that allow a single session only, invalidates the user's
 * previous token. executeGenerateToken fills in the user's identity fields from the user and the
 * account, encodes them as a JWT, and copies the token and account details into the login
 * response. Afterwards, executePostLoginSuccess reads that token from the context. Under
 * single-session policy, it stores a salted MD5-crypt hash of the token per tenant and user, and
 * moves the previous hash into a per-user blacklist set.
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

import java.util.concurrent.TimeUnit;

import lombok.experimental.SuperBuilder;
import org.apache.commons.codec.digest.Md5Crypt;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 策略：Token生成策略
 */
@SuperBuilder
public class GenerateTokenStrategyFilter extends AbstractStrategyFilter<GenerateTokenStrategy>
        implements GenerateTokenFilter, PostLoginSuccessFilter<GenerateTokenStrategy>{

    private static final Logger log = LoggerFactory.getLogger(GenerateTokenStrategyFilter.class);

    /**
     * Keys are suffixed with tenant id and user id, separated by a colon. The first key holds the
     * hash of the latest token and the second holds a set of blacklisted hashes.
     */
    public static final String TENANT_USER_TOKEN_PREFIX = "tenant:user:token:";
    public static final String TENANT_USER_TOKEN_BLACK_LIST_PREFIX = "tenant:user:token:blacklist:";
    /**
     * A fixed salt makes the hash of a given token repeatable, so the stored hash can be compared
     * with a freshly computed one.
     */
    public static final String MD5_SALT = "$1$/v6QjxiQ";

    /**
     * Uses the strategy stored under id 0, or a new default GenerateTokenStrategy when none
     * exists.
     */
    @Override
    public GenerateTokenStrategy defaultStrategy() {
        final StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        final GenerateTokenStrategy strategy = strategyService.loadStrategy(0L,GenerateTokenStrategy.class);
        return strategy == null ? new GenerateTokenStrategy() : strategy;
    }

    @Override
    public boolean support(final LoginContext<? extends LoginRequest> loginContext) {

        log.debug("execute {}Filter.support", strategyClass().getSimpleName());

        if (!GenerateTokenFilter.super.support(loginContext)) {
            return false;
        }

        // executeGenerateToken dereferences the user and its account without null checks, so this
        // guard must hold before it runs.
        if (loginContext.getUser() == null) {
            log.debug("this {}Filter.loginContext.user = null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    @Override
    public void executeGenerateToken(final LoginContext<? extends LoginRequest> loginContext) {

        log.debug("execute {}Filter.executeGenerateToken", strategyClass().getSimpleName());

        final User tokenUser = loginContext.getUser();
        final Account account = tokenUser.getAccount();

        // loginId
        if (StringUtils.isBlank(tokenUser.getLoginId())) {
            tokenUser.setLoginId(String.valueOf(System.currentTimeMillis()));
        }

        // username
        if (StringUtils.isNotBlank(tokenUser.getUserName())) {
            // getUserName and getUsername are separate properties. This chain takes the first
            // non-blank of userName, account username, user email and user mobile.
            tokenUser.setUsername(tokenUser.getUserName());
        } else if (StringUtils.isNotBlank(account.getUsername())) {
            tokenUser.setUsername(account.getUsername());
        } else if (StringUtils.isNotBlank(tokenUser.getEmail())) {
            tokenUser.setUsername(tokenUser.getEmail());
        } else if (StringUtils.isNotBlank(tokenUser.getMobile())) {
            tokenUser.setUsername(tokenUser.getMobile());
        }

        // When the user-side sources are all blank, this tries the account's username, email and
        // telephone in that order. The username may stay blank if every source is blank.
        if (StringUtils.isBlank(tokenUser.getUsername())) {
            if (StringUtils.isNotBlank(account.getUsername())) {
                tokenUser.setUsername(account.getUsername());
            } else if (StringUtils.isNotBlank(account.getEmail())) {
                tokenUser.setUsername(account.getEmail());
            } else if (StringUtils.isNotBlank(account.getTelPhone())) {
                tokenUser.setUsername(account.getTelPhone());
            }
        }

        // 设置userName
        if (tokenUser.getUserName() == null && StringUtils.isNotBlank(tokenUser.getUsername())) {
            // The copy only happens when userName is null. A blank but non-null userName is left
            // as it is.
            tokenUser.setUserName(tokenUser.getUsername());
        }

        // loginName
        if (StringUtils.isNotBlank(account.getUsername())) {
            // The login name prefers the account's username, then its email, then its telephone,
            // and keeps its old value when all three are blank.
            tokenUser.setLoginName(account.getUsername());
        } else if (StringUtils.isNotBlank(account.getEmail())) {
            tokenUser.setLoginName(account.getEmail());
        } else if (StringUtils.isNotBlank(account.getTelPhone())) {
            tokenUser.setLoginName(account.getTelPhone());
        }

        // The signing secret comes from xforce.tenant.security.jwt.secret, which must be set.
        final String defaultSecret = applicationContext.getEnvironment()
                .getRequiredProperty("xforce.tenant.security.jwt.secret");

        // The property read above throws when the key is absent, so token generation fails rather
        // than signing with no secret.
        final String token = JwtEncoder.encode(tokenUser, defaultSecret, TenantSecretService.TENANT_AND_SECRET);

        // The token is stored on the context because executePostLoginSuccess later reads it from
        // there to hash it.
        loginContext.setToken(token);

        final LoginTokenResponse response = loginContext.getResponse();

        response.setToken(token);

        // 设置密码长度
        response.setPasswdLength(account.getPasswdLength());

        response.setUsername(loginContext.getLoginName());

        response.setTelPhone(account.getTelPhone());

        response.setEmail(account.getEmail());

        // 是否手机或邮箱
        final boolean isTel = (account.getTelPhone() != null && RegExUtil.checkMobile(account.getTelPhone()));
        // An account counts as PHONE_EMAIL when either contact passes the format check. For
        // example, a valid email with an empty telephone still qualifies.
        final boolean isEmail = (account.getEmail() != null && RegExUtil.checkEmail(account.getEmail()));

        final AccountType accountType =
                (isTel || isEmail) ? AccountType.PHONE_EMAIL : AccountType.OTHER;
        response.setAccountType(accountType);

        loginContext.setSuccess(true);
    }

    /**
     * Depends on executeGenerateToken having already set the context's token and user. Without a
     * tenant id, or when single-session policy is off, it writes nothing.
     */
    @Override
    public void executePostLoginSuccess(final LoginContext<? extends LoginRequest> loginContext) {

        log.debug("execute {}Filter.executePostLoginSuccess", strategyClass().getSimpleName());

        // 加载策略
        //1.单点登录
        //2.允许多点登录
        final StringRedisTemplate redisTemplate =
                applicationContext.getBean(StringRedisTemplate.class);
        final StrategyService strategyService =
                applicationContext.getBean(StrategyService.class);
        final Long currentTenantId = loginContext.getCurrentTenantId();
        if (currentTenantId == null) {
            log.debug("execute {}Filter.currentTenantId == null, do nothing", strategyClass().getSimpleName());
            return;
        }

        // Unlike defaultStrategy, this loads the tenant's own strategy and applies no fallback, so
        // a tenant without one skips the single-session handling.
        GenerateTokenStrategy strategy = strategyService.loadStrategy(currentTenantId, GenerateTokenStrategy.class);

        // Runs only when the strategy is enabled and isSingleSession() is true. A new login then
        // blacklists the user's previous token.
        if (strategy != null && strategy.isEnabled() && strategy.isSingleSession()) {
            final Long userId = loginContext.getUser().getId();
            log.debug("userId = {}", userId);

            final String tokenRedisKey = TENANT_USER_TOKEN_PREFIX + currentTenantId + ":" + userId;
            final String lastUserToken = redisTemplate.opsForValue().get(tokenRedisKey); // 上次登录token的md5值
            final String token = loginContext.getToken(); // 当前loginContext中的token
            // Only the hash is stored, and with the fixed salt the same token always yields the
            // same value.
            final String tokenMd5 = Md5Crypt.md5Crypt(token.getBytes(), MD5_SALT); // 取当前loginContext中的token的md5值

            if (null != lastUserToken) { // 将上次登录的token失效
                final String blackListRedisKey =
                        TENANT_USER_TOKEN_BLACK_LIST_PREFIX + currentTenantId + ":" + userId;
                log.debug("blackListRedisKey = {}", blackListRedisKey);

                final boolean lastUserTokenBlacked = redisTemplate.opsForSet().isMember(blackListRedisKey, lastUserToken);
                // The previous hash is blacklisted only once, and only when it differs from the
                // current one. A repeated success with the same token therefore does not blacklist
                // itself.
                if (!lastUserTokenBlacked && !lastUserToken.equals(tokenMd5)) {
                    redisTemplate.opsForSet().add(blackListRedisKey, lastUserToken);
                    // Each new blacklisted entry resets the whole set's lifetime to 10 hours,
                    // matching the lifetime of the stored token hash.
                    redisTemplate.expire(blackListRedisKey, 10, TimeUnit.HOURS);
                    log.info("用户id:{}已在其他地方登录，前一次登录token被拉黑,其md5值为: {}", userId, lastUserToken);
                }
            }

            // Overwrites the last-token hash on every single-session login and resets its lifetime
            // to 10 hours, so the next login compares against this token.
            redisTemplate.opsForValue().set(tokenRedisKey, tokenMd5, 10, TimeUnit.HOURS);
        }


    }

}
