package com.calnelor.security.strategy.filter;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;

import java.util.function.Consumer;

import org.slf4j.Logger;

/**
 * The support checks and the template method that the login phase filters share. Each phase interface passes its own
 * logger, so every message keeps its logger and its text.
 */
final class PhaseFilters {

    private PhaseFilters() {
    }

    /**
     * True when the filter has an application context; logs and gives false otherwise.
     */
    static boolean hasApplicationContext(StrategyFilter<?> filter, Logger logger) {
        if (filter.getApplicationContext() == null) {
            logger.debug("this {}Filter.applicationContext == null, do nothing", filter.getStrategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    /**
     * True when the context holds both the user and the account; logs the first that is missing and gives false otherwise.
     */
    static boolean hasUserAndAccount(StrategyFilter<?> filter, LoginContext<? extends LoginRequest> loginContext, Logger logger) {
        if (loginContext.getUser() == null) {
            logger.debug("{}Filter.loginContext.user = null, do nothing", filter.getStrategyClass().getSimpleName());
            return false;
        }
        if (loginContext.getAccount() == null) {
            logger.debug("{}Filter.loginContext.account = null, do nothing", filter.getStrategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    /**
     * Template method of a phase: logs the call of {@code phase}, then runs {@code execute} when the filter supports the
     * context. StrategyFilterChain checks support before this too, so support must have no side effects.
     */
    static void runPhase(StrategyFilter<?> filter, LoginContext<? extends LoginRequest> loginContext, Logger logger,
                         String phase, Consumer<LoginContext<? extends LoginRequest>> execute) {
        logger.debug("this {}Filter." + phase + " is not override, do nothing", filter.getStrategyClass().getSimpleName());
        if (!filter.support(loginContext)) {
            logger.debug("this {}Filter.support = false, do nothing", filter.getStrategyClass().getSimpleName());
            return;
        }
        execute.accept(loginContext);
    }
}
