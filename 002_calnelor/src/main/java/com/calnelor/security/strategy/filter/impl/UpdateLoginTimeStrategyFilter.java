/*
 * Writes a login log entry after a successful login, as long as the UpdateLoginTimeStrategy in
 * force is enabled. support first applies the inherited post-login check and then requires an
 * account id, a user and a login name. executePostLoginSuccess checks success and the enabled flag
 * again. It then builds a save request from the context plus the current time and passes it to
 * LoginLogService. The default strategy and the log service are both looked up from the
 * application context each time they are needed.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.api.model.LoginLogModel;
import com.calnelor.business.account.service.LoginLogService;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoginSuccessFilter;
import com.calnelor.security.strategy.model.UpdateLoginTimeStrategy;
import com.calnelor.security.strategy.service.StrategyService;

import java.util.Calendar;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;

@SuperBuilder
@Slf4j
public class UpdateLoginTimeStrategyFilter extends AbstractStrategyFilter<UpdateLoginTimeStrategy> implements PostLoginSuccessFilter<UpdateLoginTimeStrategy> {

    /**
     * Loads the strategy stored under id 0; when nothing is stored, a freshly constructed strategy
     * is returned instead, so this method never returns null.
     */
    @Override
    public UpdateLoginTimeStrategy defaultStrategy() {
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        UpdateLoginTimeStrategy strategy = strategyService.loadStrategy(0L, UpdateLoginTimeStrategy.class);
        return strategy == null ? new UpdateLoginTimeStrategy() : strategy;
    }


    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());

        // The inherited check runs first, and when it rejects the context none of the field checks
        // below run.
        if (!PostLoginSuccessFilter.super.support(loginContext)) {
            return false;
        }
        // These three checks let executePostLoginSuccess read the account id, login name, user id
        // and tenant id without null checks of its own.
        if (loginContext.getAccountId() == null) {
            log.debug("{}Filter.loginContext.accountId = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        if (loginContext.getUser() == null) {
            log.debug("{}Filter.loginContext.user = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        if (loginContext.getLoginName() == null) {
            log.debug("{}Filter.loginContext.loginName = null, do nothing", strategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    @Override
    public void executePostLoginSuccess(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostLoginSuccess", strategyClass().getSimpleName());
        // A null context or a failed login writes no log record.
        if (loginContext == null || !loginContext.getSuccess()) {
            log.debug("this {}Filter.loginContext.isSuccess = false, do nothing", strategyClass().getSimpleName());
            return;
        }
        // A missing or disabled strategy also skips the write.
        UpdateLoginTimeStrategy strategy = loadCurrentStrategy(loginContext);
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        LoginLogModel.Request.Save save = new LoginLogModel.Request.Save();
        Long accountId = loginContext.getAccountId();
        Long userId = loginContext.getUser().getId();
        Long tenantId = loginContext.getUser().getTenantId();
        save.setAccountId(accountId);
        save.setUserId(userId);
        save.setTenantId(tenantId);
        save.setLoginName(loginContext.getLoginName());
        // The login time is the server clock when the record is built, not a value taken from the
        // request.
        save.setLoginTime(Calendar.getInstance().getTime());
        LoginLogService loginLogService = applicationContext.getBean(LoginLogService.class);
        loginLogService.create(save);
    }
}
