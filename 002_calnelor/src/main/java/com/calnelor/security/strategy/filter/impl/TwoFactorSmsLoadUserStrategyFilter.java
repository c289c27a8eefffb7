/*
 * Loads the user for the second step of a two-factor login, where the client sends a process id
 * plus a message id and a code. The process id selects a Redis entry written by
 * TwoFactorValidStrategyFilter during the password step. That entry's value is the phone number or
 * email the code went to, and it is used both to find the user and to choose SMS or email
 * validation. support admits only TwoFactorSmsLoginRequest. executeLoadUser fills the context with
 * the user, account, tenants and account id before checking the code.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.TwoFactorSmsLoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.LoadUserFilter;
import com.calnelor.security.strategy.model.TwoFactorStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.utils.RegExUtil;
import com.xforececlound.message.api.EmailAuthCodeApi;
import com.xforececlound.message.api.SmsAuthCodeApi;
import com.xforececlound.message.model.EmailValidateReq;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.StringRedisTemplate;

@SuperBuilder
@Slf4j
public class TwoFactorSmsLoadUserStrategyFilter extends AbstractStrategyFilter<TwoFactorStrategy> implements LoadUserFilter<TwoFactorStrategy> {
    private static final String TWO_FACTOR_PWD_PREFIX = "TWO_FACTOR_PWD_";
    private static final String TWO_FACTOR_CODE_PREFIX = "TWO_FACTOR_CODE_";
    /**
     * Uses the strategy stored under 0L, or a new TwoFactorStrategy when none is stored.
     */
    @Override
    public TwoFactorStrategy defaultStrategy() {
        final StrategyService strategyService = applicationContext
                .getBean(StrategyService.class);
        TwoFactorStrategy strategy = strategyService.loadStrategy(0L, TwoFactorStrategy.class);
        if(strategy == null) {
            strategy = new TwoFactorStrategy();
        }
        return strategy;
    }
    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        if (!LoadUserFilter.super.support(loginContext)) {
            return false;
        }
        // After the base check, only a TwoFactorSmsLoginRequest is accepted; a null request or any
        // other type makes this filter skip rather than fail.
        final LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("{}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        if (!(loginRequest instanceof TwoFactorSmsLoginRequest)) {
            log.debug("{}Filter.loginContext.loginRequest not instanceof TwoFactorSmsLoginRequest, do nothing", strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeLoadUser", strategyClass().getSimpleName());
        TwoFactorSmsLoginRequest request = (TwoFactorSmsLoginRequest) loginContext.getLoginRequest();
        String processId = request.getProcessId();
        // The key matches the one written by TwoFactorValidStrategyFilter; for example, process id
        // abc gives TWO_FACTOR_CODE_abc. A blank value means no password step stored anything for
        // this id, or its entry has expired.
        String key = TWO_FACTOR_CODE_PREFIX + processId;
        StringRedisTemplate redisTemplate =  null;
        redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        String username = redisTemplate.opsForValue().get(key);
        if(StringUtils.isBlank(username)) {
            throw new AuthenticationException(0,"请先进行用户名密码登录！");
        }

        if(StringUtils.isBlank(request.getMsgId()) || StringUtils.isBlank(request.getCipher())) {
            throw new AuthenticationException(0,"验证码不能为空!");
        }
        // A user already placed in the context by an earlier filter is kept; otherwise the stored
        // phone or email is looked up as a username.
        User user = loginContext.getUser();
        if(user == null) {
            final UserService userService = applicationContext.getBean(UserService.class);
            user = userService.findByUsername(username, 0);
        }
        if (user == null) {
            throw new AuthenticationException(0,"手机或者邮箱有误，无法登录。");
        }
        loginContext.setUser(user);
        final Account account = user.getAccount();
        loginContext.setAccount(account);
        loginContext.setTenantIds(user.getTenantIds());
        Long tenantId = user.getTenantId();
        loginContext.setCurrentTenantId(tenantId);
        TwoFactorStrategy strategy = loadCurrentStrategy(loginContext);
        // enableTwoFactor starts false, so it ends up equal to the account's double-auth flag,
        // with null counted as false.
        boolean enableTwoFactor = false;
        enableTwoFactor = enableTwoFactor
                || (account.getDoubleAuthFlag() != null && account.getDoubleAuthFlag());

        log.debug("enableTwoFactor = {}", enableTwoFactor);
        // && binds tighter than ||, so this reads as (strategy present and enabled) or account
        // flag set. When both are off, the login is rejected in the else branch instead of passing
        // without a code.
        if (strategy != null && strategy.isEnabled() || enableTwoFactor) {
            Long accountId = user.getAccountId();
            loginContext.setAccountId(accountId);
            boolean checked = true;
            try {
                // The stored value picks the channel: a value passing the mobile pattern goes to
                // SmsAuthCodeApi, a valid email goes to EmailAuthCodeApi, and anything else is
                // rejected. Both calls pass the user's tenant id as a string.
                if(RegExUtil.checkMobile(username)){
                    /**验证码校验*/
                    SmsValidateReq smsValidateReq = new SmsValidateReq();
                    smsValidateReq.setMobile(username);
                    smsValidateReq.setCode(request.getCipher());
                    smsValidateReq.setMsgId(request.getMsgId());
                    SmsAuthCodeApi smsAuthCodeApi = applicationContext.getBean(SmsAuthCodeApi.class);
                    SmsValidateResp smsValidateResp = smsAuthCodeApi.validate(String.valueOf(user.getTenantId()), smsValidateReq);
                    checked =  smsValidateResp.isCheck();
                } else if(RegExUtil.checkEmail(username)){
                    EmailValidateReq emailValidateReq = new EmailValidateReq();
                    emailValidateReq.setEmail(username);
                    emailValidateReq.setCode(request.getCipher());
                    emailValidateReq.setMsgId(request.getMsgId());
                    EmailAuthCodeApi emailAuthCodeApi = applicationContext.getBean(EmailAuthCodeApi.class);
                    SmsValidateResp smsValidateResp = emailAuthCodeApi.validate(String.valueOf(user.getTenantId()), emailValidateReq);
                    checked =  smsValidateResp.isCheck();
                }else{
                    throw new AuthenticationException(0,"账号必须为手机或者邮箱！");
                }
            } catch (AuthenticationException e) {
                throw e;
            } catch (Exception e) {
                log.error("valid.auth.code.error:{}", username, e);
                throw new AuthenticationException(0,"验证码验证异常。");
            }
            // checked starts true, but every branch either sets it from the response or throws, so
            // false here means the service rejected the code.
            if (!checked) {
                throw new AuthenticationException(0,"验证码验证失败。");
            }
        } else {
            log.info("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            throw new AuthenticationException(0,"租户策略无需双因子认证");
        }
    }
}
