package com.calnelor.business.cache.service;

import javax.annotation.Resource;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class CacheService {
    @Resource
    private RedisTemplate<String, String> redisTemplate;

    public Boolean del(String key){
        return redisTemplate.delete(key);
    }

}
