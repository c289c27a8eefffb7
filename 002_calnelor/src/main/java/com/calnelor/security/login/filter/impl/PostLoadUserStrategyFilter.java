/*
 * Runs shared status checks on the loaded user and account. matches throws instead of returning
 * false when either is missing, so a login without a loaded user stops here rather than skipping
 * the filter. When the strategy is enabled, executePostLoad checks account status and then user
 * status, each only if its flag is set, and then user expiry. It fails at the first problem with
 * an AuthenticationException of code 0.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.filter.PostLoadUserFilter;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.PostLoadUserStrategy;
import com.calnelor.utils.DateUtils;

import lombok.Builder;
import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 加载完用户信息后执行，共用校验账号、用户状态
 *
 */
@Builder
public class PostLoadUserStrategyFilter implements PostLoadUserFilter<PostLoadUserStrategy> {

    private static final Logger log = LoggerFactory.getLogger(PostLoadUserStrategyFilter.class);

    private int priority;

    @Getter
    private ApplicationContext applicationContext;

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public PostLoadUserStrategy defaultStrategy() {
        return PostLoadUserStrategy.builder().build();
    }

    @Override
    public Class<PostLoadUserStrategy> strategyClass() {
        return PostLoadUserStrategy.class;
    }

    @Override
    public boolean matches(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.matches", strategyClass().getSimpleName());
        if (!PostLoadUserFilter.super.matches(loginContext)) {
            return false;
        }
        // Unlike the other filters, which return false, this one throws here, and that lets
        // executePostLoad use the user and account without null checks.
        if (loginContext.getUser() == null || loginContext.getAccount() == null) {
            throw new AuthenticationException("0", "获取用户失败");
        }
        return true;
    }

    @Override
    public void executePostLoad(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostLoad", strategyClass().getSimpleName());
        User user = loginContext.getUser();
        Account account = loginContext.getAccount();
        PostLoadUserStrategy strategy = loadCurrentStrategy(loginContext);
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        if (strategy.isCheckAccountStatus()) {
            // Only status 1 passes, so an account with status 0 or a null status is rejected.
            if (account.getStatus() == null || account.getStatus() != 1) {
                throw new AuthenticationException("0", "账号未启用");
            }
        }
        if (strategy.isCheckUserStatus()) {
            if (user.getStatus() == null || user.getStatus() != 1) {
                throw new AuthenticationException("0", "用户未启用");
            }
        }
        //检测用户是否过期
        if (user.getExpiredDate() != null) {
            // The expiry test does not depend on either flag and runs whenever the strategy is
            // enabled. A null expiry date skips it, and otherwise the login fails when
            // DateUtils.beforeNow returns true.
            if (DateUtils.beforeNow(user.getExpiredDate(), false)) {
                throw new AuthenticationException("0", "用户已过期");
            }
        }
    }

}
