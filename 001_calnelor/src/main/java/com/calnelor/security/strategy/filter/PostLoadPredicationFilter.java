/*
 * Defines the login phase that runs checks after the user is loaded but before validation, as
 * default methods. postLoadPredicate asks support and only on true passes the context to
 * executePostLoadPredicate, which implementations override. Support needs only the base check plus
 * an application context, so the user may still be absent when an override runs.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login phase 3: checks that run before the loaded user is validated (locks, captcha thresholds).
 */
public interface PostLoadPredicationFilter<T extends Strategy<T>> extends StrategyFilter<T> {

    Logger logger = LoggerFactory.getLogger(PostLoadPredicationFilter.class);

    @Override
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        return StrategyFilter.super.support(loginContext)
                && PhaseFilters.hasApplicationContext(this, logger);
    }

    /**
     * The default body only logs, so an implementation that does not override it makes this phase
     * a no-op.
     */
    default void executePostLoadPredicate(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executePostLoadPredicate is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executePostLoadPredicate (see {@link PhaseFilters#runPhase}).
     */
    default void postLoadPredicate(LoginContext<? extends LoginRequest> loginContext) {
        PhaseFilters.runPhase(this, loginContext, logger, "postLoadPredicate", this::executePostLoadPredicate);
    }
}
