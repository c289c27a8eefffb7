package com.calnelor.security.strategy.filter;

import com.calnelor.security.strategy.model.GenerateTokenStrategy;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Login phase 5: makes the token of a user who passed the earlier phases.
 */
public interface GenerateTokenFilter extends StrategyFilter<GenerateTokenStrategy> {

    Logger logger = LoggerFactory.getLogger(GenerateTokenFilter.class);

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

    default void executeGenerateToken(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executeGenerateToken is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executeGenerateToken. StrategyFilterChain checks support before this too, so
     * support must have no side effects.
     */
    default void generateToken(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.generateToken is not override, do nothing", this.getStrategyClass().getSimpleName());
        if (!support(loginContext)) {
            logger.debug("this {}Filter.support = false, do nothing", this.getStrategyClass().getSimpleName());
            return;
        }
        executeGenerateToken(loginContext);
    }
}
