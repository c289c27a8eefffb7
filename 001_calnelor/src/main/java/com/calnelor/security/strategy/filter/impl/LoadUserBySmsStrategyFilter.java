/*
 * Loads the user for an SMS code login. It checks the phone number and message id, finds the user
 * by phone number, rejects expired users and confirms the code through SmsAuthCodeApi before
 * filling the login context. support admits only contexts that pass the inherited LoadUserFilter
 * check and carry an SmsLoginRequest. executeLoadUser first reads the strategy for the context and
 * does nothing beyond recording the login name when that strategy is missing or disabled.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.api.tenant.outside.message.SmsAuthCodeApi;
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
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

import lombok.Getter;
import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;

/**
 * 登录请求-加载用户策略处理：使用短信验证码
 */
@SuperBuilder
@Slf4j
public class LoadUserBySmsStrategyFilter extends AbstractStrategyFilter<LoadUserBySmsStrategy>
        implements LoadUserFilter<LoadUserBySmsStrategy> {
    private static final String TWO_FACTOR_PWD_PREFIX = "TWO_FACTOR_PWD_";

    private static final String TWO_FACTOR_CODE_PREFIX = "TWO_FACTOR_CODE_";

    /**
     * Because this field is declared in this class, the methods here read it and its generated
     * getter, not any field of the same name in the parent class.
     */
    @Getter
    private ApplicationContext applicationContext;

    @Override
    public LoadUserBySmsStrategy defaultStrategy() {
        // The strategy stored under key 0L is returned, or a new default instance when none is
        // stored, so the result is never null.
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        LoadUserBySmsStrategy strategy = strategyService.loadStrategy(0L,
                LoadUserBySmsStrategy.class);
        if (strategy == null) {
            strategy = new LoadUserBySmsStrategy();
        }
        return strategy;
    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        if (!LoadUserFilter.super.support(loginContext)) {
            return false;
        }
        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("this {}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        // Passing this test is what makes the cast to SmsLoginRequest in executeLoadUser succeed.
        if (!(loginRequest instanceof SmsLoginRequest)) {
            log.debug("this {}Handler.loginContext.loginRequest not instanceof SmsLoginRequest, do nothing", strategyClass().getSimpleName());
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
        SmsLoginRequest loginRequest = (SmsLoginRequest) loginContext.getLoginRequest();
        // The phone is recorded as the login name before the strategy check, so the context names
        // the caller even when the SMS strategy is disabled.
        loginContext.setLoginName(loginRequest.getPhone());

        // Unlike defaultStrategy, this loads the strategy for this particular login context.
        LoadUserBySmsStrategy strategy = loadStrategy(loginContext);
        // When the strategy is missing or disabled the method returns without setting a user,
        // account or tenant in the context.
        if (strategy==null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        // A blank message id means no code was sent for this login, so validation is refused
        // before any lookup.
        if (StringUtils.isBlank(loginRequest.getMsgId())){
            throw new AuthenticationException(0, "请先发送验证码。");
        }
        //登录用户名验证，必填
        String phone = loginRequest.getPhone();
        // The phone format is checked before the database lookup, so malformed numbers never reach
        // UserService.
        if (!RegExUtil.checkMobile(phone)){
            throw new AuthenticationException(0, "请输入正确的手机号码！");
        }
        loginContext.setLoginName(phone);
        User user = null;
        // Any exception from the lookup, including a failure to get the bean, becomes one generic
        // AuthenticationException, and the original cause is not attached.
        try {
            UserService userService = applicationContext.getBean(UserService.class);
            // The phone number is used as the username in a lookup that is not scoped to a tenant.
            user = userService.findByUsername(phone,0);
        }catch (Exception e){
            throw new AuthenticationException(0, "验证失败，请检查输入信息！");
        }
        if (user == null){
            throw new AuthenticationException(0, "请输入正确的手机号码！");
        }
        // Expiry is checked before the SMS service is called, so an expired user is rejected
        // without a validation request.
        if (user.getExpiredDate() != null && DateUtils.beforeNow(user.getExpiredDate(), false)) {
            throw new AuthenticationException(0, "用户已过期");
        }

        SmsValidateReq smsValidateReq = new SmsValidateReq();
        smsValidateReq.setMsgId(loginRequest.getMsgId());
        smsValidateReq.setMobile(loginRequest.getPhone());
        smsValidateReq.setCode(loginRequest.getSmsCode());

        //短信接口校验
        SmsAuthCodeApi smsAuthCodeApi = applicationContext.getBean(SmsAuthCodeApi.class);
        // The user's tenant id is passed as text, for example tenant 42 becomes "42", along with
        // the message id, phone and code.
        SmsValidateResp smsValidateResp = smsAuthCodeApi.validate(String.valueOf((user.getTenantId())), smsValidateReq);
        // A null response counts as a failed check, the same as a response whose check flag is
        // false.
        boolean checked = smsValidateResp != null && smsValidateResp.isCheck();
        if (!checked){
            throw new AuthenticationException(0, "验证码验证失败。");
        }
        loginContext.setUser(user);
        loginContext.setAccount(user.getAccount());
        // The tenant ids are whatever the loaded user already carries; no account-wide tenant
        // lookup is made here.
        loginContext.setTenantIds(user.getTenantIds());
        loginContext.setCurrentTenantId(user.getTenantId());
    }
}
