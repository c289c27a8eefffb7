/*
 * Defines the parameter-validation phase, the first phase StrategyFilterChain runs. valid gates on
 * matches, which needs a non-null login context and application context. It then calls init to
 * load the tenant strategies into the context and executeValid to run the overridden checks; the
 * default executeValid only logs.
 */
package com.calnelor.security.login.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 处理参数校验的过滤器
 */
public interface ValidationFilter<T extends Strategy> extends StrategyFilter<T> {


    Logger logger = LoggerFactory.getLogger(ValidationFilter.class);

    @Override
    default boolean matches(LoginContext<? extends LoginRequest> loginContext) {
        if (!StrategyFilter.super.matches(loginContext)) {
            return false;
        }
        if (loginContext == null) {
            logger.info("this {}Filter.loginContext = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        if (getApplicationContext() == null) {
            logger.debug("this {}Filter.applicationContext == null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    default void executeValid(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executeValid is not override, do nothing", strategyClass().getSimpleName());
    }

    /**
     * Exceptions from executeValid reach the chain unchanged; there an IllegalArgumentException
     * runs the fail filters and becomes an AuthenticationException.
     */
    default void valid(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.valid is not override, do nothing", strategyClass().getSimpleName());
        if (!matches(loginContext)) {
            logger.info("this {}Filter.matches = false, do nothing", strategyClass().getSimpleName());
            return;
        }
        init(loginContext);
        executeValid(loginContext);
    }
}
