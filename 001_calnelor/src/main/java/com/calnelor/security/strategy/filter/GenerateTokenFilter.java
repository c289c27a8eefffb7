/*
 * Defines the token-generation phase of the strategy login as default methods. generateToken hands
 * the phase name, the logger and executeGenerateToken to PhaseFilters.runPhase. support adds the
 * PhaseFilters.hasApplicationContext check to the inherited one. An implementer supplies its token
 * logic by overriding executeGenerateToken.
 */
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

    /**
     * A field in an interface is implicitly static and final, so all implementers share this one
     * logger.
     */
    Logger logger = LoggerFactory.getLogger(GenerateTokenFilter.class);

    @Override
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        return StrategyFilter.super.support(loginContext)
                && PhaseFilters.hasApplicationContext(this, logger);
    }

    default void executeGenerateToken(LoginContext<? extends LoginRequest> loginContext) {
        // Without an override, the phase logs at debug level and leaves the context unchanged.
        logger.debug("this {}Filter.executeGenerateToken is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * Template method: support, then executeGenerateToken (see {@link PhaseFilters#runPhase}).
     */
    default void generateToken(LoginContext<? extends LoginRequest> loginContext) {
        PhaseFilters.runPhase(this, loginContext, logger, "generateToken", this::executeGenerateToken);
    }
}
