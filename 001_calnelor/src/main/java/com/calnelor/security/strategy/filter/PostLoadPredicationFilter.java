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
        if (!StrategyFilter.super.support(loginContext)) {
            return false;
        }
        if (this.getApplicationContext() == null) {
            logger.debug("this {}Filter.applicationContext == null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    default void executePostLoadPredicate(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executePostLoadPredicate is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executePostLoadPredicate. StrategyFilterChain checks support before this too, so
     * support must have no side effects.
     */
    default void postLoadPredicate(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.postLoadPredicate is not override, do nothing", this.getStrategyClass().getSimpleName());
        if (!support(loginContext)) {
            logger.debug("this {}Filter.support = false, do nothing", this.getStrategyClass().getSimpleName());
            return;
        }
        executePostLoadPredicate(loginContext);
    }
}
