/*
 * Checks the loaded user and account after loading. support requires both to be present, and
 * executePostLoadValid applies the enabled strategy's status checks plus an expiry check.
 * defaultStrategy falls back to a new instance when none is stored under 0L.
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
import lombok.extern.slf4j.Slf4j;

@SuperBuilder
@Slf4j
public class SimplePostLoadUserStrategyFilter extends AbstractStrategyFilter<PostLoadUserStrategy> implements
        PostLoadValidationFilter<PostLoadUserStrategy> {

    @Override
    public PostLoadUserStrategy defaultStrategy() {
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        PostLoadUserStrategy strategy = strategyService.loadStrategy(0L, PostLoadUserStrategy.class);
        if (strategy == null) {
            return new PostLoadUserStrategy();
        }
        return strategy;
    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        if (!PostLoadValidationFilter.super.support(loginContext)) {
            return false;
        }
        // A missing user or account throws instead of returning false, so a failed load stops the
        // login rather than skipping this filter.
        if (loginContext.getUser() == null || loginContext.getAccount() == null) {
            throw new AuthenticationException(0, "获取用户失败");
        }
        return true;
    }

    @Override
    public void executePostLoadValid(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostLoadValid", strategyClass().getSimpleName());
        User user = loginContext.getUser();
        Account account = loginContext.getAccount();
        // A disabled strategy skips every check below, including the expiry check.
        PostLoadUserStrategy strategy = loadCurrentStrategy(loginContext);
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        // Only status 1 passes, and a null status also fails. So an account with status 0 and this
        // check turned on gets 账号未启用.
        if (strategy.isCheckAccountStatus() &&
                (account.getStatus() == null || account.getStatus() != 1)) {
            throw new AuthenticationException(0, "账号未启用");
        }
        // The same rule applies to the user, under its own flag.
        if (strategy.isCheckUserStatus() && (user.getStatus() == null || user.getStatus() != 1)) {
            throw new AuthenticationException(0, "用户未启用");
        }
        // Runs whenever the strategy is enabled, whatever the two status flags say.
        // DateUtils.beforeNow decides whether the expiry date has passed.
        if (user.getExpiredDate() != null && DateUtils.beforeNow(user.getExpiredDate(), false)) {
            throw new AuthenticationException(0, "用户已过期");
        }
    }

}
