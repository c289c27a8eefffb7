/*
 * Loads the user for an SMS-code login, where the phone number serves as the username. The user,
 * its account and its tenants go onto the login context only after the SMS service confirms the
 * code. support admits only a non-null SmsLoginRequest, after the LoadUserFilter default check
 * passes. executeLoadUser then checks the current strategy, validates the phone, looks up the
 * user, rejects expired users and calls SmsAuthCodeApi. When the strategy is disabled,
 * executeLoadUser returns early with only the login name set.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.SmsLoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.LoadUserFilter;
import com.calnelor.security.strategy.model.LoadUserBySmsStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.utils.DateUtils;
import com.calnelor.utils.RegExUtil;
import com.xforececlound.message.api.SmsAuthCodeApi;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

@SuperBuilder
@Slf4j
public class LoadUserBySmsStrategyFilter extends AbstractStrategyFilter<LoadUserBySmsStrategy> implements
        LoadUserFilter<LoadUserBySmsStrategy> {
    private static final String TWO_FACTOR_PWD_PREFIX = "TWO_FACTOR_PWD_";
    private static final String TWO_FACTOR_CODE_PREFIX = "TWO_FACTOR_CODE_";


    /**
     * Lombok generates getApplicationContext for this field, and the bean lookups in this class
     * read it.
     */
    @Getter
    private ApplicationContext applicationContext;

    @Override
    public LoadUserBySmsStrategy defaultStrategy() {
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        // Falls back to a new default strategy when nothing is stored under 0L, so callers never
        // receive null.
        LoadUserBySmsStrategy strategy = strategyService.loadStrategy(0L, LoadUserBySmsStrategy.class);
        if (strategy == null) {
            return new LoadUserBySmsStrategy();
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
        if (!(loginRequest instanceof SmsLoginRequest)) {
            log.debug("this {}Handler.loginContext.loginRequest not instanceof SmsLoginRequest, do nothing", strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeLoadUser", strategyClass().getSimpleName());
        SmsLoginRequest loginRequest = (SmsLoginRequest) loginContext.getLoginRequest();
        // This runs before the strategy check, so the phone is recorded as the login name even
        // when the strategy is disabled.
        loginContext.setLoginName(loginRequest.getPhone());
        LoadUserBySmsStrategy strategy = loadCurrentStrategy(loginContext);
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        // A blank message id means no code was sent, so the request stops here, before any user
        // lookup.
        if (StringUtils.isBlank(loginRequest.getMsgId())) {
            throw new AuthenticationException(0, "请先发送验证码。");
        }
        String phone = loginRequest.getPhone();
        if (!RegExUtil.checkMobile(phone)) {
            throw new AuthenticationException(0, "请输入正确的手机号码！");
        }
        loginContext.setLoginName(phone);
        User user;
        // Any failure during the lookup becomes a generic AuthenticationException, and the
        // original cause is dropped.
        try {
            //提前加载用户信息
            UserService userService = applicationContext.getBean(UserService.class);
            user = userService.findByUsername(phone, 0);
        } catch (Exception e) {
            throw new AuthenticationException(0, "验证失败，请检查输入信息！");
        }
        // An unknown phone gets the same message as a badly formed one.
        if (user == null) {
            throw new AuthenticationException(0, "请输入正确的手机号码！");
        }
        // Expiry is checked before the code is validated, so an expired user never reaches the SMS
        // service.
        if (user.getExpiredDate() != null && DateUtils.beforeNow(user.getExpiredDate(), false)) {
            throw new AuthenticationException(0, "用户已过期");
        }
        SmsValidateReq smsValidateReq = new SmsValidateReq();
        smsValidateReq.setMsgId(loginRequest.getMsgId());
        smsValidateReq.setMobile(loginRequest.getPhone());
        smsValidateReq.setCode(loginRequest.getSmsCode());
        SmsAuthCodeApi smsAuthCodeApi = applicationContext.getBean(SmsAuthCodeApi.class);
        // The user's tenant id is passed as a string to scope the validation. A null response
        // counts as a failed check.
        SmsValidateResp smsValidateResp = smsAuthCodeApi.validate(String.valueOf(user.getTenantId()), smsValidateReq);
        boolean checked = smsValidateResp != null && smsValidateResp.isCheck();
        if (!checked) {
            throw new AuthenticationException(0, "验证码验证失败。");
        }
        loginContext.setUser(user);
        loginContext.setAccount(user.getAccount());
        // Tenant ids come straight from the user object here, unlike the account-wide set that the
        // password filter gathers.
        loginContext.setTenantIds(user.getTenantIds());
        loginContext.setCurrentTenantId(user.getTenantId());
    }

}
