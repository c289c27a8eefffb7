/*
 * Wraps every method annotated with Limit and throttles its calls with Guava token buckets, one
 * per annotation key. On each call it reads the annotation and asks
 * MethodLimitConfig.getMethodLimitCount for the rate and wait time, where a configured entry with
 * the same key overrides the annotation's values. It then gets or creates the key's RateLimiter in
 * a concurrent map shared by all threads and annotated methods, and waits up to the timeout for a
 * permit. Without a permit it throws a RuntimeException carrying the annotation's msg; otherwise,
 * or when limiting is off, the target method runs.
 */
package com.calnelor.security.limit;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.RateLimiter;

import java.lang.reflect.Method;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 请求频率切面处理器
 */
@Aspect
@Component
public class LimitAspect {

    private final static Logger log = LoggerFactory.getLogger(LimitAspect.class);

    /**
     * Consulted on every call, so the enabled switch and the override list are read per
     * invocation.
     */
    final LimitProperties limitProperties;

    //定义一个集合，放置令牌桶，Map<限流key, Guava令牌桶>
    private final Map<String, RateLimiter> limitMap = Maps.newConcurrentMap();

    public LimitAspect(LimitProperties limitProperties) {
        this.limitProperties = limitProperties;
    }

    @Around("@annotation(com.calnelor.security.limit.Limit)")
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        //获取拦截的方法签名
        MethodSignature signature = (MethodSignature) pjp.getSignature();
        //获取拦截的方法
        Method method = signature.getMethod();
        //获取方法上的注解
        Limit limit = method.getAnnotation(Limit.class);

        //注解存在，项目配置也存在，并且限流开启
        if (limit != null && limitProperties != null && limitProperties.getEnabled()) {
            //获取限流key值
            String key = limit.key();
            //如果配置中方法签名的key和注解中的key一致
            //则该方法的每秒限流和超时时间以项目配置为准
            //否则，使用注解上的值（permitsPerSecond，timeout，timeunit）
            MethodLimitConfig methodLimitConfig = MethodLimitConfig.getMethodLimitCount(key, limitProperties.getMethodRateList(), limit);

            //集合中没有该key的令牌桶
            //则创建一个基于guava的令牌桶放入集合
            if (!limitMap.containsKey(key)) {
                //创建一个令牌桶
                RateLimiter rateLimiter = RateLimiter.create(methodLimitConfig.getLimitPerSecond());
                // Two threads can both find the key missing and each build a limiter; putIfAbsent
                // keeps only the first, only that thread logs, and the get below returns the
                // stored one to both.
                if (limitMap.putIfAbsent(key, rateLimiter) == null) {
                    log.info("新建了令牌桶={}，容量={}", key, methodLimitConfig.getLimitPerSecond());
                }
            }

            //获取令牌桶
            RateLimiter rateLimiter = limitMap.get(key);
            // 在超时时间内没有获取到令牌
            boolean acquire = rateLimiter.tryAcquire(methodLimitConfig.getTimeoutPerMS(), methodLimitConfig.getTimeUnit());
            // Guava spaces permits evenly, so at 50 per second each permit is 20 ms after the
            // last; with a 5000 ms timeout a caller is refused once about 250 permits are already
            // reserved ahead of it.
            if (!acquire) {
                log.error("令牌桶={}，获取令牌失败", key);
                //抛出令牌获取失败错误
                //可以通过全局拦截异常，返回错误状态码，抛给上游系统
                throw new RuntimeException(limit.msg());
            }
        }

        //执行方法
        return pjp.proceed();
    }
}
