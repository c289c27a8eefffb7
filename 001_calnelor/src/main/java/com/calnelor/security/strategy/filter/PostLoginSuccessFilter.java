/*
 * Defines the phase that runs after a successful login, as default methods: postLogin passes the
 * context to executePostLoginSuccess only when support holds. Support requires the base check, an
 * application context, and both user and account on the context, so an override can read them
 * directly.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs after a successful login: applies only when the user and account are set.
 */
public interface PostLoginSuccessFilter<T extends Strategy<T>> extends StrategyFilter<T> {

    Logger logger = LoggerFactory.getLogger(PostLoginSuccessFilter.class);

    @Override
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        return StrategyFilter.super.support(loginContext)
                && PhaseFilters.hasApplicationContext(this, logger)
                && PhaseFilters.hasUserAndAccount(this, loginContext, logger);
    }

    default void executePostLoginSuccess(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executePostLoginSuccess is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executePostLoginSuccess (see {@link PhaseFilters#runPhase}).
     */
    default void postLogin(LoginContext<? extends LoginRequest> loginContext) {
        // The phase name passed here is postLogin, so the log line names this method rather than
        // executePostLoginSuccess.
        PhaseFilters.runPhase(this, loginContext, logger, "postLogin", this::executePostLoginSuccess);
    }
}
