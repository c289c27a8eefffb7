/*
 * Runs after a user has been loaded and stops a password login whose account still needs setup
 * work. support requires a user and an account in the context. executePostLoadValid then records
 * the account type and password length on the login response. It aborts the login with an
 * AuthenticationException carrying that response when the account must change its password or bind
 * a phone or email. Other request types pass through unchanged.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.domain.account.AccountType;
import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.response.LoginTokenResponse;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoadValidationFilter;
import com.calnelor.security.strategy.model.PostLoadUserStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.utils.RegExUtil;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@SuperBuilder
@Slf4j
public class StrictPostLoadUserStrategyFilter extends AbstractStrategyFilter<PostLoadUserStrategy> implements PostLoadValidationFilter<PostLoadUserStrategy> {
    /**
     * Falls back to a new PostLoadUserStrategy when StrategyService has nothing stored under 0L,
     * so this method never returns null.
     */
    @Override
    public PostLoadUserStrategy defaultStrategy() {
        final StrategyService strategyService = applicationContext
                .getBean(StrategyService.class);
        PostLoadUserStrategy strategy = strategyService.loadStrategy(0L, PostLoadUserStrategy.class);
        if(strategy == null) {
            strategy = new PostLoadUserStrategy();
        }
        return strategy;
    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        if (!PostLoadValidationFilter.super.support(loginContext)) {
            return false;
        }
        // Once the base check passes, a missing user or account is an error rather than a skip,
        // because executePostLoadValid reads the account without a null check.
        if (loginContext.getUser() == null || loginContext.getAccount() == null) {
            throw new AuthenticationException(0, "获取用户失败");
        }
        return true;
    }

    @Override
    public void executePostLoadValid(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostLoadValid", strategyClass().getSimpleName());
        Account account = loginContext.getAccount();
        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest instanceof PasswordLoginRequest)  {
            // 密码登录才校验下列字段
            final boolean isTel = account.getTelPhone() != null && RegExUtil.checkMobile(account.getTelPhone());
            final boolean isEmail = account.getEmail() != null && RegExUtil.checkEmail(account.getEmail());
            // OTHER only when neither field holds a value that passes its pattern; for example, a
            // valid phone with a blank email still gives PHONE_EMAIL.
            AccountType accountType = !isTel && !isEmail ? AccountType.OTHER : AccountType.PHONE_EMAIL;
            LoginTokenResponse response = loginContext.getResponse();
            // Creates and stores a response when earlier filters left none, so the fields set
            // below reach the caller through the exception.
            if (response == null) {
                response = LoginTokenResponse.builder()
                        .build();
                loginContext.setResponse(response);
            }
            response.setAccountType(accountType);
            response.setPasswdLength(account.getPasswdLength());
            // The password-change check runs first, so an account with both flags set gets code 6
            // and never reaches the binding check. defaultString falls back to the account
            // username only when the login name is null, not when it is blank.
            if (account.getChangePasswordFlag() != null && account.getChangePasswordFlag()) {
                response.setUsername(StringUtils.defaultString(loginContext.getLoginName(), account.getUsername()));
                response.setChangePwdFlag(true);
                throw new AuthenticationException(6,
                        "请修改密码", response);
            }
            if (account.getBindAuthFlag() != null && account.getBindAuthFlag()) {
                response.setUsername(StringUtils.defaultString(loginContext.getLoginName(), account.getUsername()));
                throw new AuthenticationException(7,
                        "绑定手机或者邮箱", response);
            }
        }
    }
}
