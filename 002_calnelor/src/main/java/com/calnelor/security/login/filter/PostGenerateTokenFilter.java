/*
 * Defines the filter phase that runs after a token has been put in the login context.
 * postGenerateToken is the entry point: it gates on matches, then calls init so the tenant
 * strategies are loaded into the context, then hands off to executePostGenerateToken, which
 * implementations override to do the real work. matches lets the phase run only when the base null
 * check passes, the context holds a token, a user and an account, and an application context is
 * available.
 */
package com.calnelor.security.login.filter;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 执行generate token后的处理
 */
public interface PostGenerateTokenFilter<T extends Strategy> extends StrategyFilter<T> {

    Logger logger = LoggerFactory.getLogger(PostGenerateTokenFilter.class);

    /**
     * Each failing check logs at debug level and returns false, so this filter's work is skipped
     * without failing the login.
     */
    @Override
    default boolean matches(LoginContext<? extends LoginRequest> loginContext) {

        if (!StrategyFilter.super.matches(loginContext)) {
            return false;
        }
        if (loginContext.getToken() == null) {
            logger.debug("this {}Filter.loginContext.token = null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        if (getApplicationContext() == null) {
            logger.debug("this {}Filter.applicationContext == null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        final User user = loginContext.getUser();
        if (user == null) {
            logger.debug("{}Filter.loginContext.user = null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        final Account account = loginContext.getAccount();
        if (account == null) {
            logger.debug("{}Filter.loginContext.account = null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    /**
     * Hook for the actual post-token work; the default only logs, so an implementation that does
     * not override it has no effect.
     */
    default void executePostGenerateToken(LoginContext<? extends LoginRequest> loginContext) {

        logger.debug("this {}Filter.executePostGenerateToken is not override, do nothing", strategyClass().getSimpleName());
    }

    default void postGenerateToken(LoginContext<? extends LoginRequest> loginContext) {

        logger.debug("this {}Filter.postGenerateToken is not override, do nothing", strategyClass().getSimpleName());

        if (!matches(loginContext)) {
            logger.debug("this {}Filter.matches = false, do nothing", strategyClass().getSimpleName());
            return;
        }
        init(loginContext);
        executePostGenerateToken(loginContext);
    }
}
