/*
 * Defines a phase for checks on an already loaded user, as default methods: postLoad runs
 * executePostLoad only when support holds. Unlike the earlier phases, support also demands that
 * the context carry both user and account, so overrides of executePostLoad may use them without
 * null checks.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks on a loaded user: applies only when the user and account are set.
 */
public interface PostLoadUserFilter<T extends Strategy<T>> extends StrategyFilter<T> {

    Logger logger = LoggerFactory.getLogger(PostLoadUserFilter.class);

    @Override
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        // The && chain stops at the first false, so a missing application context skips the user
        // check and its log line.
        return StrategyFilter.super.support(loginContext)
                && PhaseFilters.hasApplicationContext(this, logger)
                && PhaseFilters.hasUserAndAccount(this, loginContext, logger);
    }

    default void executePostLoad(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executePostLoad is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executePostLoad (see {@link PhaseFilters#runPhase}).
     */
    default void postLoad(LoginContext<? extends LoginRequest> loginContext) {
        PhaseFilters.runPhase(this, loginContext, logger, "postLoad", this::executePostLoad);
    }
}
