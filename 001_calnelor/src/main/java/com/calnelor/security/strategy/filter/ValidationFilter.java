/*
 * Filter for the first validation phase. support requires the base non-null context check plus a
 * non-null application context. valid re-checks support and then delegates to executeValid, which
 * does nothing but log unless an implementor overrides it.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface ValidationFilter<T extends Strategy<T>> extends StrategyFilter<T> {

    Logger logger = LoggerFactory.getLogger(ValidationFilter.class);

    @Override
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        if(!StrategyFilter.super.support(loginContext)) {
            return false;
        }
        if(loginContext == null) {
            logger.info("this {}Filter.loginContext = null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        if(this.getApplicationContext() == null) {
            logger.debug("this {}Filter.applicationContext == null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    /**
     * Implementors put their checks here. In StrategyFilterChain, throwing
     * IllegalArgumentException from here triggers the fail filters.
     */
    default void executeValid(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executeValid is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Because support is re-checked here, callers outside the chain are still guarded. Overriding
     * executeValid rather than valid keeps that guard.
     */
    default void valid(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.valid is not override, do nothing", this.getStrategyClass().getSimpleName());
        if(!support(loginContext)) {
            logger.info("this {}Filter.support = false, do nothing", this.getStrategyClass().getSimpleName());
            return;
        }
        executeValid(loginContext);
    }
}
