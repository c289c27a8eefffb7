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
        if (!StrategyFilter.super.support(loginContext)) {
            return false;
        }
        if (this.getApplicationContext() == null) {
            logger.debug("this {}Filter.applicationContext == null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        if (loginContext.getUser() == null) {
            logger.debug("{}Filter.loginContext.user = null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        if (loginContext.getAccount() == null) {
            logger.debug("{}Filter.loginContext.account = null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    default void executePostLoad(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executePostLoad is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executePostLoad. StrategyFilterChain checks support before this too, so
     * support must have no side effects.
     */
    default void postLoad(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.postLoad is not override, do nothing", this.getStrategyClass().getSimpleName());
        if (!support(loginContext)) {
            logger.debug("this {}Filter.support = false, do nothing", this.getStrategyClass().getSimpleName());
            return;
        }
        executePostLoad(loginContext);
    }
}
