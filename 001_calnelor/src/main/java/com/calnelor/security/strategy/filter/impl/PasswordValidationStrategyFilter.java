/*
 * Verifies the submitted password after a user has been loaded. support admits only a
 * LoginPasswordRequest whose context already holds an account. executePostLoadValid decrypts the
 * password with an AES key from configuration when the context asks for it. It then checks the
 * password against that account with a configured salt and throws the same error used for an
 * unknown username when it does not match.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.account.dto.PasswordCheckResultDto;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginPasswordRequest;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoadValidationFilter;
import com.calnelor.security.strategy.model.LoadUserByPasswordStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.utils.AESHelp;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;

/**
 * 登录请求-登录密码验证策略
 */
@SuperBuilder
@Slf4j
public class PasswordValidationStrategyFilter extends AbstractStrategyFilter<LoadUserByPasswordStrategy>
        implements PostLoadValidationFilter<LoadUserByPasswordStrategy> {

    @Override
    public LoadUserByPasswordStrategy defaultStrategy() {
        // The strategy stored under key 0L is returned, or a new default instance, so the result
        // is never null.
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        LoadUserByPasswordStrategy strategy = strategyService.loadStrategy(0L,
                LoadUserByPasswordStrategy.class);
        if (strategy == null) {
            strategy = new LoadUserByPasswordStrategy();
        }
        return strategy;
    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", getStrategyClass().getSimpleName());
        if (!PostLoadValidationFilter.super.support(loginContext)) {
            return false;
        }
        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("{}Filter.loginContext.loginRequest = null, do nothing", getStrategyClass().getSimpleName());
            return false;
        }
        if (!(loginRequest instanceof LoginPasswordRequest)) {
            log.debug("{}Filter.loginContext.loginRequest not instanceof LoginPasswordRequest, do nothing", strategyClass().getSimpleName());
            return false;
        }
        // Without an account there is nothing to compare the password against, so the filter is
        // skipped rather than failing.
        if (loginContext.getAccount() == null) {
            log.debug("{}Filter.loginContext.account = null, do nothing", getStrategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    /**
     * 加载用户后处理
     *
     * @param loginContext
     */
    @Override
    public void executePostLoadValid(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("{}Filter.executePostLoadValid", strategyClass().getSimpleName());
        LoginPasswordRequest loginRequest = (LoginPasswordRequest) loginContext.getLoginRequest();
        Account account = loginContext.getAccount();
        // 登录密码验证
        boolean pwdValid;
        String password;
        // When the context marks the password as encrypted, it is decrypted with the key held in
        // the tenant.security.password.aes-key property.
        if (loginContext.isNeedEncrypt()) {
            try {
                password = AESHelp.desEncrypt(applicationContext.getEnvironment().getProperty("tenant.security.password.aes-key"), loginRequest.getPassword());
                // The decrypted value replaces the one in the request, so code that reads the
                // request after this step sees the decrypted password.
                loginRequest.setPassword(password);
            } catch (Exception e) {
                throw new IllegalArgumentException("用户名/密码错误");
            }
        } else {
            password = loginRequest.getPassword();
        }
        // When the salt property is not set, an empty string is passed as the salt.
        String definedSalt = applicationContext.getEnvironment().getProperty("tenant.security.password.salt", "");
        PasswordCheckResultDto passwordCheckResult = AccountService.checkPassword(password, definedSalt, account);
        pwdValid = passwordCheckResult.isPwdCorrect();
        // A wrong password throws IllegalArgumentException with the same text as an unknown
        // username, so both failures look alike to the caller.
        if (!pwdValid) {
            throw new IllegalArgumentException("用户名/密码错误");
        }
    }
}
