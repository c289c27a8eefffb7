/*
 * Blocks logins of accounts that are still on a system-generated random password, during post-load
 * validation. support first requires the inherited PostLoadValidationFilter check and then an
 * AccountSettingStrategy with random passwords enabled. postLoadValid treats an account with no
 * login history as a first login and always rejects it: code 13 while the random password is
 * inside its validity window, code 14 once it has expired. Login history comes from the
 * LoginLogService bean, and the window is counted in days from the account's creation date in the
 * system default time zone.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.account.service.LoginLogService;
import com.calnelor.entity.Account;
import com.calnelor.entity.LoginLog;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoadValidationFilter;
import com.calnelor.security.strategy.model.AccountSettingStrategy;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RandomPasswordCheckStrategyFilter extends AbstractStrategyFilter<AccountSettingStrategy> implements PostLoadValidationFilter<AccountSettingStrategy> {

    private static final Logger log = LoggerFactory.getLogger(RandomPasswordCheckStrategyFilter.class);

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        // Checked first, so the strategy is only loaded for contexts the parent accepts.
        boolean postContextSupport = PostLoadValidationFilter.super.support(loginContext);

        if (!postContextSupport) {
            return false;
        }

        AccountSettingStrategy strategy = loadCurrentStrategy(loginContext);

        // A missing strategy or a disabled random-password setting turns the check off.
        return strategy != null && strategy.getEnableRandomPassword();

    }

    @Override
    public void postLoadValid(LoginContext<? extends LoginRequest> loginContext) {

        // No null check here; support already required a non-null strategy, so this method depends
        // on being reached only after support returns true.
        AccountSettingStrategy strategy = loadCurrentStrategy(loginContext);

        Account account = loginContext.getAccount();
        LoginLogService loginLogService = getApplicationContext().getBean(LoginLogService.class);

        // History is fetched by account id; CollectionUtils.isNotEmpty treats both null and an
        // empty list as a first login.
        List<LoginLog> loginLogs = loginLogService.getLoginLog(account.getAccountId());

        //忽略登录过的帐号
        if (CollectionUtils.isNotEmpty(loginLogs)) {
            log.debug("account [{}] has been logged in, skip random password check", account.getAccountId());
            return;
        }

        Date createTime = account.getCreateTime();

        LocalDate createTimeLocalDateTime = dateToLocalDate(createTime);


        // Example: creation day D with 7 expire days gives D+7; on D+6 that is after today, so
        // code 13; from D+7 on, compareTo returns 0 or less, so the check falls through to code
        // 14.
        if (createTimeLocalDateTime.plus(strategy.getRandomPasswordExpireDays(), ChronoUnit.DAYS)
                .compareTo(LocalDate.now(ZoneId.systemDefault())) > 0) {
            throw new AuthenticationException(13, "您正在使用系统随机密码登录，请立即修改密码");
        }

        // Reaching this line means creation date plus expire days is today or earlier, so a first
        // login never completes in this method.
        throw new AuthenticationException(14, "您的随机密码已过期，请联系系统管理员修改密码");
    }

    /**
     * Keeps only the calendar date in the system default zone, so the time of day of creation does
     * not move the expiry day.
     */
    private LocalDate dateToLocalDate(@NotNull(message = "账号创建时间不能为空") Date date) {
        Instant instant = date.toInstant();
        ZoneId zoneId = ZoneId.systemDefault();
        return instant.atZone(zoneId).toLocalDate();
    }

    /**
     * build() passes this builder through the protected constructor to AbstractStrategyFilter.
     */
    public static RandomPasswordCheckStrategyFilterBuilder<?, ?> builder() {
        return new RandomPasswordCheckStrategyFilterBuilderImpl();
    }

    private static final class RandomPasswordCheckStrategyFilterBuilderImpl extends RandomPasswordCheckStrategyFilterBuilder<RandomPasswordCheckStrategyFilter, RandomPasswordCheckStrategyFilterBuilderImpl> {
        @Override
        protected RandomPasswordCheckStrategyFilterBuilderImpl self() {
            return this;
        }

        @Override
        public RandomPasswordCheckStrategyFilter build() {
            return new RandomPasswordCheckStrategyFilter(this);
        }
    }

    protected RandomPasswordCheckStrategyFilter(final RandomPasswordCheckStrategyFilterBuilder<?, ?> b) {
        super(b);
    }

    @SuppressWarnings({"unused", "squid:S1610"})
    public static abstract class RandomPasswordCheckStrategyFilterBuilder<C extends RandomPasswordCheckStrategyFilter, B extends RandomPasswordCheckStrategyFilterBuilder<C, B>> extends AbstractStrategyFilterBuilder<AccountSettingStrategy, C, B> {
        // Returns the concrete builder type so inherited fluent setters chain without casts.
        protected abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            return "RandomPasswordCheckStrategyFilter.RandomPasswordCheckStrategyFilterBuilder(super=" + super.toString() + ")";
        }
    }
}
