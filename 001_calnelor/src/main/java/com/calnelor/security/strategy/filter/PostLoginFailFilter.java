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
        if (!StrategyFilter.super.support(loginContext)) {
            return false;
        }
        if (this.getApplicationContext() == null) {
            logger.debug("this {}Filter.applicationContext == null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    default void executePostLoginFail(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executePostLoginFail is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executePostLoginFail. StrategyFilterChain checks support before this too, so
     * support must have no side effects.
     */
    default void postLoginFail(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.postLoginFail is not override, do nothing", this.getStrategyClass().getSimpleName());
        if (!support(loginContext)) {
            logger.debug("this {}Filter.support = false, do nothing", this.getStrategyClass().getSimpleName());
            return;
        }
        executePostLoginFail(loginContext);
    }
}
