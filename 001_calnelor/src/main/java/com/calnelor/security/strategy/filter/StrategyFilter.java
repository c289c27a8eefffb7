/*
 * Core contract for login strategy filters: each filter is typed by a Strategy subclass, carries a
 * priority and resolves the strategy that applies to a login context. Strategies come from the
 * StrategyService bean as a map keyed by Long. When the class is Comparable, the highest entry is
 * picked; otherwise the entry for the current tenant id is picked. loadStrategy copies the default
 * and then the resolved strategy onto a fresh instance, so the resolved strategy's copied values
 * override the default's.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.security.strategy.service.StrategyService;

import io.geewit.core.utils.reflection.BeanUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public interface StrategyFilter<T extends Strategy<T>> {
    Logger logger = LoggerFactory.getLogger(StrategyFilter.class);

    ApplicationContext getApplicationContext();

    int priority();

    void setPriority(int priority);

    /**
     * Only interfaces declared directly by the runtime class are inspected, and the first
     * parameterized one whose raw type is a StrategyFilter subtype supplies its first type
     * argument. For example, implementing ValidationFilter<X> yields X. A class that gets the
     * interface only through a superclass yields null.
     */
    default Class<T> strategyClass() {
        Type[] types = this.getClass().getGenericInterfaces();
        Class<T> clazz = Arrays.stream(types)
                .filter(type -> type instanceof ParameterizedType)
                .filter(type -> StrategyFilter.class.isAssignableFrom((Class) ((ParameterizedType) type).getRawType()))
                .findFirst()
                .map(type -> (Class<T>) (((ParameterizedType) type).getActualTypeArguments()[0]))
                .orElse(null);

        return clazz;
    }

    Class<T> getStrategyClass();

    T defaultStrategy();

    /**
     * Rejects only a null context. The phase interfaces call this first and then add their own
     * checks.
     */
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        logger.info("this {}Filter.support is not override, do nothing", this.getStrategyClass().getSimpleName());
        if (loginContext == null) {
            logger.info("this {}Filter.loginContext = null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    default <S extends Strategy> Map<Long, S> loadStrategyMap(LoginContext<? extends LoginRequest> loginContext, Class<S> strategyClass) {
        // Needs a non-null application context. Spring's getBean throws when no StrategyService
        // bean exists.
        StrategyService strategyService = this.getApplicationContext().getBean(StrategyService.class);
        Map<Long, S> strategiesMap = strategyService.loadStrategiesMap(loginContext, strategyClass);
        return strategiesMap;
    }

    default T loadStrategy(LoginContext<? extends LoginRequest> loginContext) {
        Class<T> strategyClass = this.getStrategyClass();
        T defaultStrategy = this.defaultStrategy();

        logger.debug("defaultStrategy = {}", defaultStrategy);
        T strategy = loadCurrentStrategy(loginContext, strategyClass);
        // Returns the default instance itself rather than a copy.
        if (strategy == null) {
            logger.debug("strategy == null, return defaultStrategy = {}", defaultStrategy);
            return defaultStrategy;
        }

        try {
            // Needs an accessible no-arg constructor. If instantiation fails, the error is logged
            // and the plain default is returned.
            T newStrategy = strategyClass.newInstance();

            // The default is copied first and the current strategy second, so any property written
            // by the second copy wins.
            BeanUtils.copyProperties(defaultStrategy, newStrategy);
            BeanUtils.copyProperties(strategy, newStrategy);

            return newStrategy;
        } catch (InstantiationException | IllegalAccessException e) {
            logger.warn(e.getMessage(), e);
        }
        return defaultStrategy;
    }

    /**
     * The current strategy of this filter's own type, or its default when none resolves.
     */
    default T loadCurrentStrategy(LoginContext<? extends LoginRequest> loginContext) {
        // Delegates to the two-argument overload with this filter's own strategy class and
        // substitutes the default for null.
        T strategy = loadCurrentStrategy(loginContext, this.getStrategyClass());
        return strategy == null ? this.defaultStrategy() : strategy;
    }

    default <S extends Strategy<S>> S loadCurrentStrategy(LoginContext<? extends LoginRequest> loginContext, Class<S> strategyClass)  {
        logger.debug("loadCurrentStrategy, strategyClass = {}", strategyClass.getSimpleName());
        Map<Long, S> strategyMap = loadStrategyMap(loginContext, strategyClass);
        S strategy = null;
        // A null or empty map leaves the result null.
        if (strategyMap != null && !strategyMap.isEmpty()) {
            // Comparable strategies ignore the tenant and take the maximum over all map values.
            // Otherwise the tenant id must be positive, and a null or non-positive id leaves the
            // result null.
            if (Comparable.class.isAssignableFrom(strategyClass)) {
                strategy = strategyMap.values().stream()
                        .max((o1, o2) -> ((Comparable) o1).compareTo(o2)).orElse(null);
            } else if (loginContext.getCurrentTenantId() != null && loginContext.getCurrentTenantId() > 0) {
                strategy = strategyMap.get(loginContext.getCurrentTenantId());
            }
        }
        logger.debug("currentTenantId = {}, currentStrategy = {}", loginContext.getCurrentTenantId(), strategy);
        return strategy;
    }
}
