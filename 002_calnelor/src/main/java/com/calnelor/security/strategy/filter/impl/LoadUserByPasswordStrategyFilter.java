/*
 * Loads the user for a username-and-password login request and fills the login context with that
 * user, its account, the tenants that the account's users belong to, and the current tenant.
 * support admits only a non-null PasswordLoginRequest, and only after the LoadUserFilter default
 * check passes. executeLoadUser casts the request without checking, so it relies on that test.
 * defaultStrategy takes the strategy from StrategyService and builds a new default instance when
 * none is stored.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.LoadUserFilter;
import com.calnelor.security.strategy.model.LoadUserByPasswordStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.utils.DateUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@SuperBuilder
@Slf4j
public class LoadUserByPasswordStrategyFilter extends AbstractStrategyFilter<LoadUserByPasswordStrategy> implements
        LoadUserFilter<LoadUserByPasswordStrategy> {

    @Override
    public LoadUserByPasswordStrategy defaultStrategy() {
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        // Looks up the strategy stored under 0L and builds a fresh default when none exists, so
        // this method never returns null.
        LoadUserByPasswordStrategy strategy = strategyService.loadStrategy(0L, LoadUserByPasswordStrategy.class);
        if (strategy == null) {
            return new LoadUserByPasswordStrategy();
        }
        return strategy;
    }


    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        if (!LoadUserFilter.super.support(loginContext)) {
            return false;
        }
        //判断 loginContext.loginRequest == null, 直接返回false，忽略
        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("this {}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        // The unchecked cast in executeLoadUser depends on this test; any other request type makes
        // this filter decline.
        if (!(loginRequest instanceof PasswordLoginRequest)) {
            log.debug("this {}Filter.loginContext.loginRequest not instanceof PasswordLoginRequest, do nothing", strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeLoadUser", strategyClass().getSimpleName());
        PasswordLoginRequest loginRequest = (PasswordLoginRequest) loginContext.getLoginRequest();
        String username = loginRequest.getUsername();
        if (StringUtils.isBlank(username)) {
            throw new AuthenticationException(0, "登录用户名不能为空");
        }
        // An existing login name is kept; the username is used only when no login name is set yet.
        if (loginContext.getLoginName() == null) {
            loginContext.setLoginName(username);
        }
        UserService userService = applicationContext.getBean(UserService.class);
        User user;
        // A non-blank tenant code limits the lookup to that tenant; otherwise the username alone
        // is searched.
        if (StringUtils.isNotBlank(loginRequest.getTenantCode())) {
            user = userService.findByTenantCodeAndUsername(
                    loginRequest.getTenantCode(), username, 0);
        } else {
            user = userService.findByUsername(username, 0);
        }

        // An unknown user raises IllegalArgumentException rather than AuthenticationException. Its
        // message does not say whether the name or the password was wrong.
        if (user == null) {
            throw new IllegalArgumentException("用户名/密码错误");
        }
        Long accountId = user.getAccountId();

        // Collects the tenant of every user that shares this account. The Set drops repeats, so
        // users in tenants 3, 3 and 7 give {3, 7}.
        List<User> userList = userService.findByAccountId(accountId);
        Set<Long> tenantIds = userList.stream().map(User::getTenantId).collect(Collectors.toSet());
        user.setTenantIds(tenantIds);

        loginContext.setAccountId(user.getAccountId());
        loginContext.setTenantIds(user.getTenantIds());

        // The account id and tenant ids are already on the context when this expiry check throws.
        if (user.getExpiredDate() != null && DateUtils.beforeNow(user.getExpiredDate(), false)) {
            throw new AuthenticationException(0, "用户已过期");
        }
        Account account = user.getAccount();
        user.setModules(loginRequest.getModules());
        loginContext.setUser(user);
        loginContext.setAccount(account);
        loginContext.setCurrentTenantId(user.getTenantId());
    }

}
