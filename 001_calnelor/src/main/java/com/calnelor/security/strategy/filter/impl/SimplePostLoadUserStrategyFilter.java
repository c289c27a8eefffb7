/*
 * Checks, after a login has loaded its user and account, that both are usable, with each check
 * switched on or off by a PostLoadUserStrategy. support decides whether the filter runs, and it
 * fails the login outright when the user or the account is absent. executePostLoadValid then
 * rejects a disabled account, a disabled user or an expired user by throwing an
 * AuthenticationException with code 0.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoadValidationFilter;
import com.calnelor.security.strategy.model.PostLoadUserStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.utils.DateUtils;

import lombok.experimental.SuperBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuperBuilder
public class SimplePostLoadUserStrategyFilter extends AbstractStrategyFilter<PostLoadUserStrategy> implements PostLoadValidationFilter<PostLoadUserStrategy> {

    private final static Logger log = LoggerFactory.getLogger(SimplePostLoadUserStrategyFilter.class);

    @Override
    public PostLoadUserStrategy defaultStrategy() {
        // The fallback strategy is the one StrategyService holds under key 0L, or a fresh
        // PostLoadUserStrategy with its own defaults when none is stored, so this method never
        // returns null.
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);

        PostLoadUserStrategy postLoadUserStrategy = strategyService.loadStrategy(0L, PostLoadUserStrategy.class);

        return postLoadUserStrategy == null ? new PostLoadUserStrategy() : postLoadUserStrategy;
    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", this.strategyClass().getSimpleName());
        if (!PostLoadValidationFilter.super.support(loginContext)) {
            return false;
        }
        // Throwing here instead of returning false means a missing user or account aborts the
        // whole login rather than just skipping this filter.
        if (loginContext.getUser() != null && loginContext.getAccount() != null) {
            return true;
        }
        throw new AuthenticationException(0, "获取用户失败");
    }

    @Override
    public void executePostLoadValid(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostLoadValid", this.strategyClass().getSimpleName());

        User user = loginContext.getUser();
        Account account = loginContext.getAccount();

        PostLoadUserStrategy strategy = loadStrategy(loginContext);

        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", this.strategyClass().getSimpleName());
            return;
        }

        // Only a status of exactly 1 passes, and a null status also fails, so a status of 0 or
        // null is rejected whenever this check is on.
        if (strategy.isCheckAccountStatus() && (account.getStatus() == null || account.getStatus() != 1)) {
            throw new AuthenticationException(0, "账号未启用");
        }

        if (strategy.isCheckUserStatus() && (user.getStatus() == null || user.getStatus() != 1)) {
            throw new AuthenticationException(0, "用户未启用");
        }

        // 检查用户是否过期
        if (user.getExpiredDate() != null &&  DateUtils.beforeNow(user.getExpiredDate(), false)) {
            // The expiry check ignores the strategy's two check flags and runs whenever the
            // strategy is enabled and the user has an expiry date; a null date means the user
            // never expires.
            throw new AuthenticationException(0, "用户已过期");
        }

    }

}
