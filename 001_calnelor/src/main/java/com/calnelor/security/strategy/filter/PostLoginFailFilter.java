package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs when one of the phases before the token fails with an IllegalArgumentException; the user may be absent.
 */
public interface PostLoginFailFilter<T extends Strategy<T>> extends StrategyFilter<T> {

    Logger logger = LoggerFactory.getLogger(PostLoginFailFilter.class);

    @Override
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        return StrategyFilter.super.support(loginContext)
                && PhaseFilters.hasApplicationContext(this, logger);
    }

    default void executePostLoginFail(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executePostLoginFail is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executePostLoginFail (see {@link PhaseFilters#runPhase}).
     */
    default void postLoginFail(LoginContext<? extends LoginRequest> loginContext) {
        PhaseFilters.runPhase(this, loginContext, logger, "postLoginFail", this::executePostLoginFail);
    }
}
