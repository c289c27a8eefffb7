package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login phase 2: finds the user (and account) that the request names and puts it on the context.
 */
public interface LoadUserFilter<T extends Strategy<T>> extends StrategyFilter<T> {

    Logger logger = LoggerFactory.getLogger(LoadUserFilter.class);

    @Override
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        return StrategyFilter.super.support(loginContext)
                && PhaseFilters.hasApplicationContext(this, logger);
    }

    default void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executeLoadUser is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executeLoadUser (see {@link PhaseFilters#runPhase}).
     */
    default void loadUser(LoginContext<? extends LoginRequest> loginContext) {
        PhaseFilters.runPhase(this, loginContext, logger, "loadUser", this::executeLoadUser);
    }
}
