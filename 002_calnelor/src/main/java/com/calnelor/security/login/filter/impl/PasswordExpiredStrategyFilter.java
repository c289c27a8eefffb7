/*
 * Flags password expiry on the login response after the user is loaded. matches requires a request
 * and an account. executePostLoad works from the account's last password change date to decide
 * whether the password has expired and whether it falls inside the reminder window. It writes the
 * results to the context's LoginSuccessResponse, creating one and storing it on the context when
 * none exists. All comparisons are by calendar day in the system default time zone.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.filter.PostLoadUserFilter;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.response.LoginSuccessResponse;
import com.calnelor.security.strategy.model.PasswordExpiredStrategy;

import java.sql.Date;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import lombok.Builder;
import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 密码过期策略
 *
 */
@Builder
public class PasswordExpiredStrategyFilter implements PostLoadUserFilter<PasswordExpiredStrategy> {

    private static final Logger log = LoggerFactory.getLogger(PasswordExpiredStrategyFilter.class);

    /**
     * Ordering value returned by priority(); supplied through the builder.
     */
    private int priority;

    @Getter
    private ApplicationContext applicationContext;

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public PasswordExpiredStrategy defaultStrategy() {
        return PasswordExpiredStrategy.builder().build();
    }

    @Override
    public Class<PasswordExpiredStrategy> strategyClass() {
        return PasswordExpiredStrategy.class;
    }

    @Override
    public boolean matches(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.matches", strategyClass().getSimpleName());
        if (!PostLoadUserFilter.super.matches(loginContext)) {
            return false;
        }
        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("this {}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        // executePostLoad reads the account without a null check, so rejecting a null account here
        // is what lets it proceed.
        Account account = loginContext.getAccount();
        if (account == null) {
            log.debug("this {}Filter.loginContext.account = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void executePostLoad(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostLoad", strategyClass().getSimpleName());
        PasswordExpiredStrategy strategy = loadCurrentStrategy(loginContext);
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        Account account = loginContext.getAccount();
        LoginSuccessResponse response = loginContext.getResponse();
        // Creating the response and setting it on the context means later steps and the caller see
        // the same object carrying these flags.
        if (response == null) {
            response = LoginSuccessResponse.builder().build();
            loginContext.setResponse(response);
        }
        //密码过期天数，默认90
        int expireDays = strategy.getExpireDays() != null && strategy.getExpireDays() > 0 ?
                strategy.getExpireDays() : 90;
        //密码过期提醒剩余天数
        int expireRemindDays = strategy.getExpireRemindDays() != null && strategy.getExpireRemindDays() > 0 ?
                strategy.getExpireRemindDays() : 30;
        // Expire days default to 90 and remind days to 30 whenever the strategy value is null or
        // not positive. With those defaults and a password changed 70 days ago, the change date
        // plus 90 is 20 days ahead, so the tip is false, while the change date plus 60 is 10 days
        // past, so the remind flag is true.
        if (account.getPwdLastUpdateTime() != null) {
            //密码上次修改日期
            LocalDate pwdLastUpdateDate = account.getPwdLastUpdateTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            //密码过期标识
            boolean modifyPasswordTip = pwdLastUpdateDate.plusDays(expireDays).compareTo(LocalDate.now()) <= 0;
            // The tip turns true on the expiry day itself, because a compareTo result of 0 counts
            // as expired.
            response.setModifyPasswordTip(modifyPasswordTip);
            //密码过期提醒标识 expireDays - expireRemindDays
            boolean pwdExpireFlag = pwdLastUpdateDate.plusDays(expireDays - expireRemindDays).compareTo(LocalDate.now()) <= 0;
            // If remind days are not less than expire days, for example 100 against 90, the offset
            // is -10 and the remind flag is true from the change date onward. When the flag is
            // false, any expiry date already on the response is left as it was.
            if (pwdExpireFlag) {
                log.debug("this {}Filter.pwdExpireFlag = true", strategyClass().getSimpleName());
                //密码到期日
                LocalDate expireDate = pwdLastUpdateDate.plusDays(expireDays);
                // The expiry date is taken at midnight in the system zone, then turned into an
                // instant for the Date field.
                Instant expireInstant = expireDate.atStartOfDay().atZone(ZoneId.systemDefault()).toInstant();
                response.setPwdExpireDate(Date.from(expireInstant));
            }
        } else {
            // Without a last-change time no expiry is computed. Only the tip is cleared, and the
            // expiry date stays untouched.
            log.debug("this {}Filter.account.getPwdLastUpdateTime() == null, modifyPasswordTip = false", strategyClass().getSimpleName());
            //如果上次修改密码为空，则不进行异常地提示
            response.setModifyPasswordTip(false);
        }
    }

}
