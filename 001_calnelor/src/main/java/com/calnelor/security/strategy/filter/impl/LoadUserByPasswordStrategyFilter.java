/*
 * Resolves the user for a password login and fills the login context with that user, the account
 * and its tenants. support admits only contexts that pass the inherited LoadUserFilter check and
 * carry a PasswordLoginRequest. executeLoadUser then finds the user by username, scoped by tenant
 * code when one is given. It gathers every tenant id of users sharing the same account and rejects
 * expired users. It does not compare the password; it only supplies the account that a post-load
 * validation filter can check against.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.api.model.UserModel;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.dao.UserDao;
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
import java.util.stream.Stream;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;

/**
 * 登录请求-加载用户策略处理
 */
@SuperBuilder
@Slf4j
public class LoadUserByPasswordStrategyFilter extends AbstractStrategyFilter<LoadUserByPasswordStrategy>
        implements LoadUserFilter<LoadUserByPasswordStrategy> {

    @Override
    public LoadUserByPasswordStrategy defaultStrategy() {
        // The StrategyService bean is looked up on each call and asked for the strategy stored
        // under key 0L; when none is stored, a new instance with its own field defaults is
        // returned, so this method never returns null.
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        LoadUserByPasswordStrategy strategy = strategyService.loadStrategy(0L,
                LoadUserByPasswordStrategy.class);
        if (strategy == null) {
            strategy = new LoadUserByPasswordStrategy();
        }
        return strategy;
    }
    /**
     * 是否需要执行
     *
     * @param loginContext
     * @return
     */
    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        // The inherited check runs first, and a refusal there ends the check before the request is
        // inspected.
        if (!LoadUserFilter.super.support(loginContext)) {
            return false;
        }
        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("this {}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        // This instanceof test is what makes the cast in executeLoadUser succeed, so support must
        // have returned true before executeLoadUser is called.
        if (!(loginRequest instanceof PasswordLoginRequest)) {
            log.debug("this {}Filter.loginContext.loginRequest not instanceof PasswordLoginRequest, do nothing", strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    /**
     * 加载用户策略 处理
     *
     * @param loginContext
     */
    @Override
    public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeLoadUser", strategyClass().getSimpleName());
        PasswordLoginRequest loginRequest = (PasswordLoginRequest)loginContext.getLoginRequest();
        //登录用户名验证，必填
        String username = loginRequest.getUsername();
        if (StringUtils.isBlank(username)) {
            throw new AuthenticationException(0, "登录用户名不能为空");
        }else{
            // A login name already put into the context by an earlier step is kept; the username
            // only fills it when it is still null.
            if(loginContext.getLoginName() == null){
                loginContext.setLoginName(username);
            }
        }

        //登录逻辑处理
        User user = null;
        UserService userService = applicationContext.getBean(UserService.class);
        // A non-blank tenant code limits the lookup to that tenant; a null or blank code falls
        // back to a lookup by username alone.
        if (StringUtils.isNotBlank(loginRequest.getTenantCode())) {
            user = userService.findByTenantCodeAndUsername(loginRequest.getTenantCode(), username,0);
        } else {
            user = userService.findByUsername(username,0);
        }
        if (user == null) {
            // The text matches the wrong-password message in PasswordValidationStrategyFilter, so
            // the reply does not show whether the username exists.
            throw new IllegalArgumentException("用户名/密码错误");
        }

        //根据account_id查找关联的tenant_ids
        Long accountId = user.getAccountId();
        UserDao userDao = applicationContext.getBean(UserDao.class);
        // Only the tenantId attribute is requested for every user row with this account id, which
        // is all the next step reads.
        final UserModel.Request.Query query = UserModel.Request.Query.builder()
                .accountId(accountId)
                .attributes(Stream.of("tenantId").collect(Collectors.toSet()))
                .build();
        List<User> userList = userDao.listAttributes(query, Sort.unsorted());

        //tenant_ids
        Set<Long> tenantIds = userList.stream().map(User::getTenantId).collect(Collectors.toSet());
        user.setTenantIds(tenantIds);
        loginContext.setAccountId(user.getAccountId());
        loginContext.setTenantIds(user.getTenantIds());

        // The tenant ids and account id are already in the context when this check runs, so an
        // expired user leaves them set when the exception is thrown.
        if (user.getExpiredDate() != null && DateUtils.beforeNow(user.getExpiredDate(), false)) {
            throw new AuthenticationException(0, "用户已过期");
        }
        Account account = user.getAccount();
        user.setModules(loginRequest.getModules());
        loginContext.setUser(user);
        loginContext.setAccount(account);
        // The current tenant is the tenant of the row that matched the username, even when the
        // account spans several tenants.
        loginContext.setCurrentTenantId(user.getTenantId());
    }
}
