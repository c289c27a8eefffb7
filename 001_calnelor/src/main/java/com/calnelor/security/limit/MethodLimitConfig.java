/*
 * Holds one method's rate settings and chooses which settings apply to a call. getMethodLimitCount
 * looks through the configured list for the first entry whose methodKey equals the annotation key
 * and returns that entry unchanged, so its rate, timeout and unit replace the annotation's. With
 * no list or no match it builds a new instance from the annotation, and LimitAspect uses the
 * result to size and wait on a token bucket.
 */
package com.calnelor.security.limit;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * 配置文件中对方法的配置项
 */
public class MethodLimitConfig {

    /**
     * 方法签名
     */
    String methodKey;

    /**
     * 每秒钟限流多少
     */
    Integer limitPerSecond;
    /**
     * 请求超时时间，默认3000毫秒
     */
    Long timeoutPerMS = 3000L;

    /**
     * 超时时间单位
     * 默认 单位毫秒
     */
    TimeUnit timeUnit = TimeUnit.MILLISECONDS;

    /**
     * 获取方法的限流配置
     *
     * @param key                定位方法的签名
     * @param methodLimitConfigList 方法签名和对应的配置
     * @param limit              方法上的注解，没有配置项时使用其值
     * @return 配置项
     */
    public static MethodLimitConfig getMethodLimitCount(String key, List<MethodLimitConfig> methodLimitConfigList, Limit limit) {

        Optional<MethodLimitConfig> limitOptional = Optional.empty();
        if (methodLimitConfigList != null) {
            // Only the first match counts: with entries ("order", 10) and ("order", 20), the
            // bucket for "order" gets 10 permits per second.
            limitOptional = methodLimitConfigList.stream().filter(item -> item.methodKey.equals(key)).findFirst();
        }

        if (!limitOptional.isPresent()) {
            // No list or no match yields the annotation's own permitsPerSecond, timeout and
            // timeunit, so this method never returns null.
            limitOptional = Optional.of(new MethodLimitConfig(key, limit.permitsPerSecond(), limit.timeout(), limit.timeunit()));
        }
        return limitOptional.orElse(null);
    }

    public void setMethodKey(String methodKey) {
        this.methodKey = methodKey;
    }

    public void setLimitPerSecond(Integer limitPerSecond) {
        this.limitPerSecond = limitPerSecond;
    }

    public void setTimeoutPerMS(Long timeoutPerMS) {
        this.timeoutPerMS = timeoutPerMS;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    public String getMethodKey() {
        return methodKey;
    }

    public Integer getLimitPerSecond() {
        return limitPerSecond;
    }

    /**
     * Despite the name, the value is counted in timeUnit, since LimitAspect passes both to
     * tryAcquire; 2 with SECONDS waits up to two seconds.
     */
    public Long getTimeoutPerMS() {
        return timeoutPerMS;
    }

    public TimeUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * Used when configuration binding fills entries through the setters; an unset timeout keeps
     * 3000 and MILLISECONDS, while limitPerSecond stays null.
     */
    public MethodLimitConfig() {
    }

    /**
     * Used for the annotation fallback, so every field comes from the annotation and none of the
     * defaults above apply.
     */
    public MethodLimitConfig(String methodKey, Integer limitPerSecond, Long timeoutPerMS, TimeUnit timeUnit) {
        this.methodKey = methodKey;
        this.limitPerSecond = limitPerSecond;
        this.timeoutPerMS = timeoutPerMS;
        this.timeUnit = timeUnit;
    }
}
