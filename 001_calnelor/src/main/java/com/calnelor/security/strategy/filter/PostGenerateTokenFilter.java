/*
 * Filter for the stage after a token is produced. support adds four checks to the base
 * null-context check: the token, application context, user and account must all be non-null.
 * postGenerateToken re-checks support and then delegates to executePostGenerateToken, which does
 * nothing but log unless an implementor overrides it.
 */
package com.calnelor.security.strategy.filter;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.Strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface PostGenerateTokenFilter<T extends Strategy<T>> extends StrategyFilter<T> {
     Logger logger = LoggerFactory.getLogger(PostGenerateTokenFilter.class);

    @Override
    default boolean support(LoginContext<? extends LoginRequest> loginContext) {
        if(!StrategyFilter.super.support(loginContext)) {
            return false;
        }

        // This stage only runs once a token exists, so a filter placed here before token
        // generation would never run.
        if(loginContext.getToken() == null) {
            logger.debug("this {}Filter.loginContext.token = null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        if(this.getApplicationContext() == null) {
            logger.debug("this {}Filter.applicationContext == null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        User user = loginContext.getUser();
        if(user ==null) {
            logger.debug("{}Filter.loginContext.user = null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }
        Account account = loginContext.getAccount();
        if(account ==null) {
            logger.debug("{}Filter.loginContext.account = null, do nothing", this.getStrategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    default void executePostGenerateToken(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.executePostGenerateToken is not override, do nothing", this.getStrategyClass().getSimpleName());
    }

    /**
     * StrategyFilterChain already calls support before this method, so support runs twice per
     * filter. Keep its checks free of side effects other than logging.
     */
    default void postGenerateToken(LoginContext<? extends LoginRequest> loginContext) {
        logger.debug("this {}Filter.postGenerateToken is not override, do nothing", this.getStrategyClass().getSimpleName());
        if(!support(loginContext)) {
            logger.debug("this {}Filter.support = false, do nothing", this.getStrategyClass().getSimpleName());
            return;
        }
        executePostGenerateToken(loginContext);
    }
}
