/*
 * Caches a user record in the Spring cache named "User" under a key built only from the user id,
 * and returns it only when the caller's login id is consistent with the one stored in it. Writing
 * sets the login id on the user, then stores a copy that leaves out the association properties.
 * Reading falls back to empty for an empty login id, a missing cache, no entry, a stale or
 * different login id, or any cache error. Evicting removes the entry for a user id whatever login
 * id it holds.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.entity.User;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.stereotype.Service;

@Service
public class UserRedisCacheService {
    private static final Logger log = LoggerFactory.getLogger(UserRedisCacheService.class);
    /**
     * 用户信息在redis缓存中的key
     */
    public static final String LOGIN_USER_KEY = "login_uid:%s:";
    public static final String USER_CACHE_NAME = "User";

    private final CacheManager cacheManager;

    public UserRedisCacheService(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    /**
     * 从redis缓存用查询用户信息
     *
     * @param userId 用户id
     * @param loginId 用戶登陆ID
     * @return 查询结果
     */
    public Optional<User> getUserByUserIdAndLoginId(Long userId, String loginId) {
        if (StringUtils.isEmpty(loginId)) {
            return Optional.empty();
        }
        Cache cache = this.cacheManager.getCache(USER_CACHE_NAME);
        if (cache == null) {
            return Optional.empty();
        }
        final String cacheKey = String.format(LOGIN_USER_KEY, userId);
        try {
            final User user = cache.get(cacheKey, User.class);
            log.debug("cached user in redis: {}", user);

            if (user == null) {
                return Optional.empty();
            }
            final String oldLoginId = user.getLoginId();
            // ### 1、 用户登陆ID仅允许单调自增，不允许随机变更。
            if (StringUtils.isNumeric(oldLoginId) && StringUtils.isNumeric(loginId)) {
                long oldLoginIdVal;
                // isNumeric also accepts digit strings too long for a long, so parsing can still
                // fail here; that case is treated as a miss.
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
                if (oldLoginIdVal < newLoginIdVal) {
                    log.info("cached loginId is old: {}，new loginId：{}", user.getLoginId(), loginId);
                    return Optional.empty();
                }
            } else {
                if (!Objects.equals(loginId, oldLoginId)) {
                    log.info("cached loginId is different: {}，new loginId：{}", user.getLoginId(), loginId);
                    return Optional.empty();
                }
            }

            return Optional.of(user);
        } catch (Exception e) {
            log.warn(e.getMessage());
        }

        return Optional.empty();
    }

    public void pubUserByUserIdAndLoginId(User user, Long userId, String loginId) {
        if (StringUtils.isEmpty(loginId)) {
            return;
        }
        // This changes the caller's object even when no cache exists, and it must come before the
        // copy so the cached value carries the new login id.
        user.setLoginId(loginId);
        Cache cache = this.cacheManager.getCache(USER_CACHE_NAME);
        if (cache == null) {
            return;
        }

        final String cacheKey = String.format(LOGIN_USER_KEY, userId);
        final User cachingUser = new User();
        // The copy leaves out the listed association properties, so only the user's own fields are
        // cached under the key.
        BeanUtils.copyProperties(user, cachingUser,
                Stream.of("taxNums", "roleUserRels", "orgUserRels", "orgVirtualNodeUserRels", "userApps")
                        .toArray(String[]::new));

        cache.put(cacheKey, cachingUser);
    }

    /**
     * Removes the entry by user id only; a missing cache or absent key does nothing.
     */
    public void cleanUserByUserIdAndLoginId(long userId) {
        final Cache cache = this.cacheManager.getCache(USER_CACHE_NAME);
        if (cache == null) {
            return;
        }
        final String cacheKey = String.format(LOGIN_USER_KEY, userId);
        cache.evictIfPresent(cacheKey);
    }

}
