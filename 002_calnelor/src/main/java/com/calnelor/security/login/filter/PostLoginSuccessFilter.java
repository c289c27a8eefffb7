/*
 * Defines the filter phase that runs once a login has succeeded and the token phases are done.
 * postLogin gates on matches, which needs a non-null context, user, account and application
 * context. It then calls init to load the tenant strategies into the context and
 * executePostLoginSuccess to do the overridden work. A shared asynchronous event bus is offered as
 * an interface constant so implementations can post work to a background pool.
 */
package com.calnelor.security.login.filter;

import com.google.common.eventbus.AsyncEventBus;
import com.calnelor.config.ThreadPoolConfig;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface PostLoginSuccessFilter<T extends Strategy> extends StrategyFilter<T> {

    Logger logger = LoggerFactory.getLogger(PostLoginSuccessFilter.class);

    /**
     * Interface fields are implicitly static and final, so cpus and eventBus are created once,
     * when the interface is initialised, and are shared by every implementing filter.
     */
    int cpus = Runtime.getRuntime().availableProcessors();
    /**
     * The pool is sized from the processor count: on an 8-core host it keeps 8 threads, grows to
     * 16, queues up to 20000 tasks and drops idle extra threads after 60 seconds. Exceptions
     * thrown by subscribers are logged with their stack trace instead of reaching the poster.
     */
    AsyncEventBus eventBus =
            new AsyncEventBus(
                    ThreadPoolConfig
                            .config()
                            .corePoolSize(cpus)
                            .maximumPoolSize(cpus *2)
                            .queueSize(20000)
                            .keepAliveTime(60L)
                            .timeUnit(TimeUnit.SECONDS)
                            .name("post-login-filter")
                            .build(),
                    (exception, context) -> logger.error(exception.getMessage(), exception));

    /**
     * A missing user or account is logged at info level, a missing application context only at
     * debug.
     */
    @Override
    default boolean matches(LoginContext<? extends LoginRequest> loginContext) {

        if (!StrategyFilter.super.matches(loginContext)) {
            return false;
        }

        final User user = loginContext.getUser();
        if (user == null) {
            logger.info("this {}Filter.loginContext.user = null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        final Account account = loginContext.getAccount();
        if (account == null) {
            logger.info("this {}Filter.loginContext.account = null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        if (getApplicationContext() == null) {
            logger.debug("this {}Filter.applicationContext == null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    default void executePostLoginSuccess(LoginContext<? extends LoginRequest> loginContext) {

        logger.info("this {}Filter.executePostLogin is not override, do nothing", strategyClass().getSimpleName());
    }

    default void postLogin(LoginContext<? extends LoginRequest> loginContext) {

        logger.info("this {}Filter.postLogin is not override, do nothing", strategyClass().getSimpleName());

        if (!matches(loginContext)) {
            logger.info("this {}Filter.matches = false, do nothing", strategyClass().getSimpleName());
            return;
        }
        init(loginContext);
        executePostLoginSuccess(loginContext);
    }
}
