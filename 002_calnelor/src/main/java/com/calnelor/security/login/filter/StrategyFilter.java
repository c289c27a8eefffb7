/*
 * Base contract for every login filter: each filter names a strategy class, a default strategy and
 * a priority, and reads tenant strategies through the StrategyService bean in its application
 * context. init loads the strategies for the context's tenant ids into the context as a map keyed
 * by tenant id, putting the filter's default under key 0 when none are found. loadCurrentStrategy
 * picks one strategy per login: the current tenant's if enabled, else the highest-ranked one for
 * Comparable types, else the enabled one under key 0, else the filter's default.
 */
package com.calnelor.security.login.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.security.strategy.service.StrategyService;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public interface StrategyFilter<T extends Strategy> {


    Logger logger = LoggerFactory.getLogger(StrategyFilter.class);

    ApplicationContext getApplicationContext();

    /**
     * StrategyFilterChain sorts filters by this value in ascending order, so lower values run
     * first.
     */
    int priority();

    Class<T> strategyClass();

    T defaultStrategy();

    /**
     * 加载租户策略
     */
    default void loadStrategies(LoginContext<? extends LoginRequest> loginContext) {

        logger.debug("this {}Filter.loadStrategy is not override, do defualt", strategyClass().getSimpleName());
        if (loginContext == null) {
            logger.info("loginContext == null, do nothing");
            return;
        }

        Map<Long, Strategy> strategiesMap = loadStrategyMap(loginContext, strategyClass());

        if (strategiesMap == null || strategiesMap.isEmpty()) {

            // Key 0 is the slot loadCurrentStrategy reads as the global strategy, so the default
            // is stored there; the singleton map cannot be modified.
            strategiesMap = Collections.singletonMap(0L, defaultStrategy());
        }

        loginContext.setTenantStrategyMap(strategiesMap);
    }

    default <S extends Strategy> Map<Long, Strategy> loadStrategyMap(
            LoginContext<? extends LoginRequest> loginContext, Class<S> strategyClass) {
        // Needs a non-null application context holding a StrategyService bean; the phase filters
        // check the application context in matches before init reaches here.
        StrategyService strategyService = getApplicationContext().getBean(StrategyService.class);
        Map<Long, Strategy> strategiesMap = strategyService.loadStrategiesMap(loginContext.getTenantIds(), strategyClass);

        return strategiesMap;
    }

    /**
     * Queries the service again instead of reading the map stored by init.
     */
    default Strategy loadCurrentStrategy(LoginContext<? extends LoginRequest> loginContext) {

        Strategy strategy = loadCurrentStrategy(loginContext, strategyClass());
        if (strategy == null) {

            strategy = defaultStrategy();
        }
        return strategy;
    }

    default <S extends Strategy> S loadCurrentStrategy(LoginContext<? extends LoginRequest> loginContext, Class<S> strategyClass){

        Map<Long, Strategy> strategyMap = loadStrategyMap(loginContext, strategyClass);
        //优先查看当前登录租户的策略
        S strategy = null;

        if (strategyMap != null && strategyMap.isEmpty() == false) {

            // Example: with current tenant 5 and a map holding a disabled strategy for 5 and an
            // enabled one for 0, this branch yields null and the fallback below returns the entry
            // for 0. A null or zero tenant id goes to the Comparable branch, which takes the
            // maximum over every value, key 0 included, without checking enabled.
            if (loginContext.getCurrentTenantId() != null && loginContext.getCurrentTenantId() > 0) {
                Strategy currentStrategy = strategyMap.get((loginContext.getCurrentTenantId()));

                if (currentStrategy != null && currentStrategy.isEnabled()) {
                    strategy = (S) currentStrategy;
                }

            } else if (Comparable.class.isAssignableFrom(strategyClass)) {

                //取策略比较策略优先级的，排序取最高优先级的策略
                strategy = (S) strategyMap.values()
                        .stream()
                        .max((o1, o2) -> ((Comparable) o1).compareTo(o2))
                        .orElse(null);
            }

            if (strategy == null) {
                //当前租户没有匹配到，取系统的全局的策略
                Strategy defaultStrategy = strategyMap.get(Long.valueOf(0L));
                if (defaultStrategy != null && defaultStrategy.isEnabled()) {
                    strategy = (S) defaultStrategy;
                }
            }

        }
        return strategy;
    }

    default void init(LoginContext<? extends LoginRequest> loginContext) {

        logger.debug("this {}Filter.init is not override, do defualt", strategyClass().getSimpleName());
        if (loginContext == null) {
            logger.info("loginContext == null, do nothing");
            return ;
        }
        loadStrategies(loginContext);
    }

    default boolean matches(LoginContext<? extends LoginRequest> loginContext) {

        logger.info("this {}Filter.matches is not override, do nothing", strategyClass().getSimpleName());
        if (loginContext == null) {

            logger.info("this {}Filter.loginContext = null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        return true;
    }
}
