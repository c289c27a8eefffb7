/*
 * Caches users in the Spring cache named User, keyed by user id, and serves them only while the
 * caller's login id still matches the cached one. pubUserByUserIdAndLoginId stores a mapped copy
 * of a user that has a login id. getUserByUserIdAndLoginId returns that entry subject to the login
 * id check, and cleanUserByUserIdAndLoginId evicts it. A missing cache, a missing entry or any
 * lookup error gives an empty result rather than an exception.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.entity.User;
import com.calnelor.mapstruct.UserMapper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class UserRedisCacheService {

    private static final Logger log = LoggerFactory.getLogger(UserRedisCacheService.class);

    /**
     * Formatted with the user id, e.g. user 42 gives the key login_uid:42:; the login id is not
     * part of the key.
     */
    public final static String LOGIN_USER_KEY = "login_uid:%s:";

    /**
     * Tolerance added to a numeric cached login id before the entry counts as stale; 1000 unless
     * configured.
     */
    @Value("${xforce.cache.user.period:1000}")
    private long CACHE_USER_PERIOD;

    public final static String USER_CACHE_NAME = "User";

    private final CacheManager cacheManager;

    public UserRedisCacheService(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /***
     * desc: 根据用户id和登录id获取缓存中的用户
     */
    public Optional<User> getUserByUserIdAndLoginId(Long userId, String loginId) {
        if (StringUtils.isEmpty(loginId)) {
            return Optional.empty();
        }
        Cache cache = this.cacheManager.getCache(USER_CACHE_NAME);
        if (cache == null) {
            return Optional.empty();
        }
        String cacheKey = String.format(LOGIN_USER_KEY, userId);
        try {
            User user = cache.get(cacheKey, User.class);
            log.debug("cached user in redis: {}", user);
            if (user == null) {
                return Optional.empty();
            }
            if (user.getRoles() == null) {
                // the cache leaves an empty role set out, and a user is cached with its roles loaded
                user.setRoles(new HashSet<>());
            }
            String oldLoginId = user.getLoginId();
            // When both ids are all digits, the cached user stays valid until the new id exceeds
            // the old one by more than CACHE_USER_PERIOD: with period 1000 and cached 5000, a new
            // id of 5900, 6000 or anything lower returns the user, and 6001 returns empty. Digit
            // strings too long for a long fail parsing and also return empty.
            if (StringUtils.isNumeric(oldLoginId) && StringUtils.isNumeric(loginId)) {
                long oldLoginIdVal;
                try {
                    oldLoginIdVal = Long.parseLong(oldLoginId);
                } catch (NumberFormatException e) {
                    return Optional.empty();
                }
                long newLoginIdVal;
                try {
                    newLoginIdVal = Long.parseLong(loginId);
                } catch (NumberFormatException e) {
                    return Optional.empty();
                }
                if (oldLoginIdVal + CACHE_USER_PERIOD < newLoginIdVal) {
                    log.info("cached loginId is old: {}，new loginId：{}, return empty", user.getLoginId(), loginId);
                    return Optional.empty();
                }
            } else if (!Objects.equals(loginId, oldLoginId)) {
                log.info("cached loginId is different: {}，new loginId：{}, return empty", user.getLoginId(), loginId);
                return Optional.empty();
            }
            return Optional.of(user);
        } catch (Exception e) {
            log.warn("exception occer: {}, return empty", e.getMessage());
            return Optional.empty();
        }
    }

    /***
     * desc: 根据用户id和登录id缓存User值
     */
    public void pubUserByUserIdAndLoginId(User user) {
        if (user == null) {
            return;
        }
        String loginId = user.getLoginId();
        if (StringUtils.isEmpty(loginId) ) {
            return;
        }
        user.setLoginId(loginId);
        Cache cache = this.cacheManager.getCache(USER_CACHE_NAME);
        if (cache == null) {
            return;
        }
        Long userId = user.getId();
        String cacheKey = String.format(LOGIN_USER_KEY, userId);
        // The mapped copy is stored, not the caller's instance.
        User cachingUser = UserMapper.INSTANCE.copy(user);
        cache.put(cacheKey, cachingUser);
    }

    /***
     * desc: 根据用户id清除缓存的User值
     */
    @Async
    public void cleanUserByUserIdAndLoginId(long userId) {
        Cache cache = this.cacheManager.getCache(USER_CACHE_NAME);
        if (cache == null) {
            return;
        }
        String cacheKey = String.format(LOGIN_USER_KEY, userId);
        cache.evictIfPresent(cacheKey);
    }

}
