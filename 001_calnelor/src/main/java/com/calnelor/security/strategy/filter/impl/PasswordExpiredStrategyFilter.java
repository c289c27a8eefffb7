/*
 * Sets password-expiry hints on the login response during the validation phase. support adds
 * request and account checks to the phase's own check. executePostLoadValid then loads the
 * strategy and creates a response on the context if none exists. It derives two flags from the
 * account's last password change and today's date in the system time zone. A disabled or missing
 * strategy leaves the response untouched.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.response.LoginTokenResponse;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoadValidationFilter;
import com.calnelor.security.strategy.model.PasswordExpiredStrategy;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import lombok.experimental.SuperBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密码过期策略: sets the password-change hints on the login response from the account's last
 * password change.
 */
@SuperBuilder
public class PasswordExpiredStrategyFilter extends AbstractStrategyFilter<PasswordExpiredStrategy>
        implements PostLoadValidationFilter<PasswordExpiredStrategy> {

    private static final Logger log = LoggerFactory.getLogger(PasswordExpiredStrategyFilter.class);

    @Override
    public PasswordExpiredStrategy defaultStrategy() {
        return new PasswordExpiredStrategy();
    }

    /**
     * Overrides the phase's support but calls it first, so the application-context check still
     * applies; the account is required because both dates come from it.
     */
    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", this.strategyClass().getSimpleName());
        if (!PostLoadValidationFilter.super.support(loginContext)) {
            return false;
        }
        if (loginContext.getLoginRequest() == null) {
            log.debug("this {}Filter.loginContext.loginRequest = null, do nothing", this.strategyClass().getSimpleName());
            return false;
        }
        if (loginContext.getAccount() == null) {
            log.debug("this {}Filter.loginContext.account = null, do nothing", this.strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void executePostLoadValid(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostLoadValid", this.strategyClass().getSimpleName());
        PasswordExpiredStrategy strategy = loadStrategy(loginContext);
        // loadStrategy comes from the base class; a null result is treated the same as a disabled
        // strategy.
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", this.strategyClass().getSimpleName());
            return;
        }
        Account account = loginContext.getAccount();
        LoginTokenResponse response = loginContext.getResponse();
        // Creating the response here and storing it on the context lets later phases see the flags
        // set below.
        if (response == null) {
            response = LoginTokenResponse.builder().build();
            loginContext.setResponse(response);
        }
        //密码过期天数，默认90
        int expireDays = strategy.getExpireDays() != null && strategy.getExpireDays() > 0 ?
                strategy.getExpireDays() : 90;
        //密码过期提醒剩余天数，默认30
        int expireRemindDays = strategy.getExpireRemindDays() != null && strategy.getExpireRemindDays() > 0 ?
                strategy.getExpireRemindDays() : 30;
        if (account.getPwdLastUpdateTime() != null) {
            //密码上次修改日期
            LocalDate pwdLastUpdateDate = account.getPwdLastUpdateTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            //密码过期标识
            boolean modifyPasswordTip = pwdLastUpdateDate.plusDays(expireDays).compareTo(LocalDate.now()) <= 0;
            response.setModifyPasswordTip(modifyPasswordTip);
            //密码过期提醒标识
            boolean pwdExpireFlag = pwdLastUpdateDate.plusDays(expireDays - expireRemindDays).compareTo(LocalDate.now()) <= 0;
            // With the defaults 90 and 30, a password changed 65 days ago gets the reminder,
            // because change plus 60 days is already past, and the expiry date set is change plus
            // 90 days. The tip flag stays false until 90 days have passed. If expireRemindDays is
            // at least expireDays, the reminder applies from the change day on.
            if (pwdExpireFlag) {
                //密码到期日
                LocalDate expireDate = pwdLastUpdateDate.plusDays(expireDays);
                Instant expireInstant = expireDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
                response.setPwdExpireDate(Date.from(expireInstant));
            }
        } else {
            //如果上次修改密码为空，则不进行异常地提示
            response.setModifyPasswordTip(false);
        }
    }
}
