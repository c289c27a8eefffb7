/*
 * Validates the user and account already loaded into the login context, and rejects the login when
 * either status does not equal 1 or the user's expiry date has passed. For password logins it also
 * records the account type and password length on the token response. It then stops the login with
 * code 6 or 7, carrying that response, when the account is flagged for a password change or for
 * binding. `support` must pass first, because `executePostLoadValid` reads the user and account
 * without null checks.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.domain.account.AccountType;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.PasswordLoginRequest;
import com.calnelor.security.login.response.LoginTokenResponse;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoadValidationFilter;
import com.calnelor.security.strategy.model.PostLoadUserStrategy;
import com.calnelor.utils.DateUtils;
import com.calnelor.utils.RegExUtil;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@SuperBuilder
public class PostLoadUserStrategyFilter
        extends AbstractStrategyFilter<PostLoadUserStrategy>
        implements PostLoadValidationFilter<PostLoadUserStrategy> {

    /**
     * Each call builds a new strategy, so callers never share or alter one default instance.
     */
    @Override
    public PostLoadUserStrategy defaultStrategy() {
        return new PostLoadUserStrategy();
    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        // When the inherited check declines, the filter is skipped. When it accepts, a missing
        // user or account is raised as an error instead of being skipped.
        if (!PostLoadValidationFilter.super.support(loginContext)) {
            return false;
        }

        if (loginContext.getUser() == null || loginContext.getAccount() == null) {
            throw new AuthenticationException(0, "获取用户失败");
        }

        return true;
    }

    @Override
    public void executePostLoadValid(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostLoadValid", strategyClass().getSimpleName());
        final User user = loginContext.getUser();
        final Account account = loginContext.getAccount();

        // A null or disabled strategy skips every check below, including the expiry check, which
        // has no switch of its own.
        final PostLoadUserStrategy strategy = loadCurrentStrategy(loginContext);
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }

        // A null status fails the check just like any value other than 1. For example, status 0 or
        // null both throw.
        if (strategy.isCheckAccountStatus() && (account.getStatus() == null ||
                account.getStatus().intValue() != 1)) {
            throw new AuthenticationException(0, "账号未启用");
        }

        if (strategy.isCheckUserStatus() && (user.getStatus() == null ||
                user.getStatus().intValue() != 1)) {
            throw new AuthenticationException(0, "用户未启用");
        }

        // A null expiry date means the user never expires.
        if (user.getExpiredDate() != null &&
                DateUtils.beforeNow(user.getExpiredDate(), false)) {
            throw new AuthenticationException(0, "用户已过期");
        }

        LoginRequest loginRequest = loginContext.getLoginRequest();

        if (loginRequest instanceof PasswordLoginRequest) {
            boolean isTel = (account.getTelPhone() != null && RegExUtil.checkMobile(account.getTelPhone()));
            boolean isEmail = (account.getEmail() != null && RegExUtil.checkEmail(account.getEmail()));

            //账户类型: 手机号+邮箱用户 或 其他用户
            AccountType accountType = (!isTel && !isEmail) ? AccountType.OTHER : AccountType.PHONE_EMAIL;

            LoginTokenResponse response = loginContext.getResponse();
            // The response is created lazily and stored on the context, so later steps and the
            // exceptions below carry the same object.
            if (response == null) {
                response = LoginTokenResponse.builder()
                        .build();

                loginContext.setResponse(response);
            }

            response.setAccountType(accountType);
            response.setPasswdLength(account.getPasswdLength());

            // The password-change flag is tested before the bind flag, so an account with both set
            // gets code 6. `defaultString` uses the account username only when the login name is
            // null.
            if (account.getChangePasswordFlag() != null && account.getChangePasswordFlag()) {
                response.setUsername(StringUtils.defaultString(loginContext.getLoginName(), account.getUsername()));
                throw new AuthenticationException(6, "请修改密码", response);
            }

            if (account.getBindAuthFlag() != null && account.getBindAuthFlag()) {
                response.setUsername(StringUtils.defaultString(loginContext.getLoginName(), account.getUsername()));
                throw new AuthenticationException(7, "绑定手机或者邮箱", response);
            }
        }
    }
}
