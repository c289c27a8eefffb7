package com.calnelor.business.cache.service;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class CacheService {
    /**
     * The keys of the Redis caches: CachingConfig prefixes each key with "uc:" and the cache name.
     */
    private static final String REDIS_CACHE_KEYS = "uc:*";

    @Resource
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Every cache manager of the program (Redis and Caffeine).
     */
    @Autowired
    private List<CacheManager> cacheManagers;

    public Boolean del(String key){
        return redisTemplate.delete(key);
    }

    /**
     * Clears every cache that the cache managers hold, and the Redis caches' keys that this process
     * has not opened a cache for.
     */
    public void clearAll() {
        cacheManagers.forEach(cacheManager -> cacheManager.getCacheNames().forEach(cacheName -> clear(cacheManager, cacheName)));
        redisTemplate.delete(redisTemplate.keys(REDIS_CACHE_KEYS));
    }

    /**
     * Clears the named cache in every cache manager.
     */
    public void clear(String cacheName) {
        cacheManagers.forEach(cacheManager -> clear(cacheManager, cacheName));
    }

    private void clear(CacheManager cacheManager, String cacheName) {
        Cache cache = cacheManager.getCache(cacheName);
        if (Objects.nonNull(cache)) {
            cache.clear();
        }
    }
}
