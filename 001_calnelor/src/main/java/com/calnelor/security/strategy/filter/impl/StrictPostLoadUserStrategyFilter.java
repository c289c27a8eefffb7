/*
 * Applies password-related follow-ups once a password login has loaded its account, with the
 * strategy type being PostLoadUserStrategy. support lets the filter run only when a user and an
 * account are present and otherwise fails the login. For a PasswordLoginRequest,
 * executePostLoadValid writes the account type and password length into the LoginTokenResponse. It
 * then stops the login with code 6 when the account must change its password, or with code 7 when
 * it must bind a phone or email. The response travels inside the exception so the client still
 * receives those details.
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
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 登录后置过滤
 */
@SuperBuilder
public class StrictPostLoadUserStrategyFilter extends AbstractStrategyFilter<PostLoadUserStrategy> implements PostLoadValidationFilter<PostLoadUserStrategy> {

    private final static Logger log = LoggerFactory.getLogger(StrictPostLoadUserStrategyFilter.class);

    @Override
    public PostLoadUserStrategy defaultStrategy() {
        // This is the same fallback as in the simple filter: the strategy stored under 0L, or a
        // new default PostLoadUserStrategy when none is stored.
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
        // A missing user or account throws rather than returning false, and executePostLoadValid
        // relies on this when it reads the account without a null check.
        if (loginContext.getUser() != null && loginContext.getAccount() != null) {
            return true;
        }
        throw new AuthenticationException(0, "获取用户失败");
    }

    /**
     * 账号类型
     * @param loginContext
     */
    @Override
    public void executePostLoadValid(LoginContext<? extends LoginRequest> loginContext) {

        log.debug("execute {}Filter.executePostLoadValid", this.strategyClass().getSimpleName());
        Account account = loginContext.getAccount();
        LoginRequest loginRequest = loginContext.getLoginRequest();

        // Other request types pass through untouched. The strategy is not consulted in this
        // method, so the checks below apply to every password login.
        if (loginRequest instanceof PasswordLoginRequest) {
            boolean isTel = account.getTelPhone()!=null && RegExUtil.checkMobile(account.getTelPhone());
            boolean isEmail = account.getEmail()!=null && RegExUtil.checkEmail(account.getEmail());
            // The type is PHONE_EMAIL when either the stored phone or the stored email matches its
            // pattern, so a valid phone with no email still counts; every other case is OTHER.
            AccountType type = isTel || isEmail ? AccountType.PHONE_EMAIL : AccountType.OTHER;
            LoginTokenResponse response = loginContext.getResponse();
            // Any response an earlier step placed in the context is reused, and a new one is
            // created only when none exists, so fields already set are kept.
            if (response == null) {
                response = LoginTokenResponse.builder().build();
                loginContext.setResponse(response);
            }
            response.setAccountType(type);
            response.setPasswdLength(account.getPasswdLength());

            // The change-password check runs first, so an account flagged for both changes only
            // ever sees code 6, and a null flag counts as false. The username falls back to the
            // account's own when the context has no login name.
            if ((null != account.getChangePasswordFlag()) && account.getChangePasswordFlag()) {
                response.setUsername(StringUtils.defaultString(loginContext.getLoginName(), account.getUsername()));
                response.setChangePwdFlag(true);
                throw new AuthenticationException(6, "请修改密码", response);
            }

            if((null != account.getBindAuthFlag()) && account.getBindAuthFlag()) {
                response.setUsername(StringUtils.defaultString(loginContext.getLoginName(), account.getUsername()));
                throw new AuthenticationException(7, "绑定手机或者邮箱", response);
            }

        }

    }
}
