/*
 * Serves tenant strategy settings from an in-memory cache keyed by strategy class, where each
 * entry maps a tenant id to its parsed strategy. A cache miss runs loadStrategyMapFromDb, which
 * reads the policies whose name equals the class simple name and deserializes them with fastjson.
 * It then calls parseDetail on each. Lookups fall back to the entry under tenant id 0. initCache
 * preloads configured classes at startup, and refresh publishes an id and clears the cache so the
 * next lookup reads the database again.
 */
package com.calnelor.security.strategy.service;

import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.calnelor.config.TenantPolicyConfiguration;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.event.publisher.MessagePublisher;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import io.geewit.utils.uuid.UUIDUtils;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class StrategyService {
    private static final Logger log = LoggerFactory.getLogger(StrategyService.class);
    private final MessagePublisher messagePublisher;
    private final TenantPolicyDao tenantPolicyDao;
    /**
     * The key is the strategy class. The value maps a tenant id to that tenant's parsed strategy,
     * with 0 holding the default.
     */
    private final LoadingCache<Class<? extends Strategy>, Map<Long, ? extends Strategy>> strategyCache;
    private final TenantPolicyConfiguration config;

    public StrategyService(@Qualifier("refreshingStrategyRedisPublisher") MessagePublisher messagePublisher,
                           TenantPolicyDao tenantPolicyDao,
                           Environment environment,
                           TenantPolicyConfiguration config) {
        this.messagePublisher = messagePublisher;
        this.tenantPolicyDao = tenantPolicyDao;
        // Entries live for the minutes in xforce.tenant.strategy.cache.time-live-minutes, or 3
        // when that is unset, counted from when they were loaded or put.
        strategyCache = CacheBuilder.newBuilder().expireAfterWrite(
            Duration.of(
                environment.getProperty("xforce.tenant.strategy.cache.time-live-minutes", Long.class, 3L), ChronoUnit.MINUTES
            )
        ).build(new CacheLoader<Class<? extends Strategy>, Map<Long, ? extends Strategy>>() {
            @Override
            public Map<Long, ? extends Strategy> load(Class<? extends Strategy> clazz) {
                return loadStrategyMapFromDb(clazz);
            }
        });
        this.config = config;
    }
    public <S extends Strategy> S loadStrategy(Long tenantId, Class<S> clazz) {
        log.debug("StrategyService loadStrategy");
        // A null tenant id becomes 0, so the lookup reads the default entry directly.
        tenantId = ObjectUtils.defaultIfNull(tenantId, 0L);
        Map<Long, ? extends Strategy> tenantStrategyMap = strategyCache.getUnchecked(clazz);
        S strategy = (S)tenantStrategyMap.get(tenantId);
        // 租户专属策略无法实例化或不存在，返回默认策略
        if (strategy == null) {
            try {
                strategy = (S)tenantStrategyMap.get(0L);
            } catch (Exception e) {
                log.warn(e.getMessage());
                return null;
            }
        }
        // This is null when the map has neither the tenant's own entry nor one under 0.
        return strategy;
    }

    public <S extends Strategy> Map<Long, S> loadStrategiesMap(LoginContext<? extends LoginRequest> loginContext, Class<S> clazz) {
        Set<Long> tenantIds = loginContext.getTenantIds();
        return loadStrategiesMap(tenantIds, clazz);
    }

    /**
     * Returns null for null or empty ids; otherwise the result holds only the ids that have their
     * own strategy. For example, ids {5, 7} against {7: a, 0: d} give {7: a}, and against {0: d}
     * alone give {0: d}. If there is no default either, the result is an empty map.
     */
    public <S extends Strategy> Map<Long, S> loadStrategiesMap(Set<Long> tenantIds, Class<S> clazz) {
        if (tenantIds == null || tenantIds.isEmpty()) {
            log.info("tenantIds == null || tenantIds.isEmpty, return null");
            return null;
        }
        Map<Long, ? extends Strategy> tenantStrategyMap = strategyCache.getUnchecked(clazz);
        Map<Long, S> strategyMap = new HashMap<>();
        tenantIds.forEach(tenantId -> {
            S found = (S) tenantStrategyMap.get(tenantId);
            if (found != null) {
                strategyMap.put(tenantId, found);
            }
        });
        if (strategyMap.isEmpty()) {
            S strategy = (S) tenantStrategyMap.get(0L);
            if (strategy != null) {
                strategyMap.put(0L, strategy);
            }
        }
        return strategyMap;
    }

    /**
     * Each row whose name equals the class simple name is considered. Rows that fail in parsing or
     * in parseDetail are logged by id and skipped, as are null results. When two rows share a
     * tenant id, the later one in the DAO's order replaces the earlier.
     */
    private <S extends Strategy> Map<Long, S> loadStrategyMapFromDb(Class<S> clazz){
        log.debug("StrategyService loadStrategyMapFromDb");
        String strategyName = clazz.getSimpleName();
        List<TenantPolicy> policies = tenantPolicyDao.findByName(strategyName);
        Map<Long, S> tenantStrategyMap = new HashMap<>();
        for (TenantPolicy tenantPolicy : policies) {
            S strategy = null;
            if (tenantPolicy != null) {
                String policyValue = tenantPolicy.getPolicy();
                log.debug("policyName = {}, policyValue = {}",tenantPolicy.getName(), policyValue);
                try {
                    strategy = JSONObject.parseObject(policyValue, clazz);
                    strategy = (S) strategy.parseDetail();
                } catch (Exception e) {
                    log.warn("租户策略配置有误(id:{})", tenantPolicy.getId());
                }
            }
            if (strategy != null) {
                tenantStrategyMap.put(tenantPolicy.getTenantId(), strategy);
            }
        }
        return tenantStrategyMap;
    }

    /**
     * Builds one object per platform default policy by resolving the policy's name to a class in
     * the model package. Unlike the cache loader, it does not call parseDetail, and only a missing
     * class is caught and skipped.
     */
    public List<? super Strategy> allStrategies(){
        List<TenantPolicy> defaultPolicy = findAllPlatformPolicy();
        List<? super Strategy> strategies = new ArrayList<>();
        defaultPolicy.forEach( item -> {
            try {
                Class<?> clazz = Class.forName("com.calnelor.security.strategy.model."+item.getName());
                Strategy<?> strategy = (Strategy<?>) JSONObject.parseObject(item.getPolicy(), clazz);
                strategies.add(strategy);
            } catch (ClassNotFoundException e) {
                log.error("load default strategy error:{}", e.getMessage());
            }
        } );

        return strategies;
    }

    public List<TenantPolicy> findAllPlatformPolicy(){
        List<TenantPolicy> defaultPolicy = tenantPolicyDao.findDefaultPolicy();
        return defaultPolicy;
    }

    /**
     * Returns the same random id that it publishes, after also clearing this instance's cache.
     */
    public String refresh(){
        log.debug("execute refresh");
        String refreshId = UUIDUtils.randomUUID();
        messagePublisher.publish(refreshId);
        refreshCache();
        return refreshId;
    }

    public void refreshCache() {
        log.debug("execute refreshCache");
        // Clearing every class means the next lookup of any strategy runs the loader and reads the
        // database again.
        strategyCache.invalidateAll();
    }

    @PostConstruct
    public <T extends Strategy<T>> void initCache(){
        List<String> securityNames = config.getSecurity();
        securityNames.forEach(item -> {
            try {
                Class<T> clazz = (Class<T>) Class.forName("com.calnelor.security.strategy.model."+item);
                Map<Long, T> map = loadStrategyMapFromDb(clazz);
                strategyCache.put(clazz, map);
            } catch (ClassNotFoundException e) {
                log.warn("init cache failed {}", e.getMessage());
            }
        });
    }
}
