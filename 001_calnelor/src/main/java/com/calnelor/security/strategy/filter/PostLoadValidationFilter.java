package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login phase 4: validation of the loaded user and account (password, status, second factor). Each implementation checks for the user or account it needs.
 */
public interface PostLoadValidationFilter<T extends Strategy<T>> extends StrategyFilter<T> {

    Logger logger = LoggerFactory.getLogger(PostLoadValidationFilter.class);

    @Override
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        return StrategyFilter.super.support(loginContext)
                && PhaseFilters.hasApplicationContext(this, logger);
    }

    default void executePostLoadValid(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executePostLoadValid is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executePostLoadValid (see {@link PhaseFilters#runPhase}).
     */
    default void postLoadValid(LoginContext<? extends LoginRequest> loginContext) {
        PhaseFilters.runPhase(this, loginContext, logger, "postLoadValid", this::executePostLoadValid);
    }
}
