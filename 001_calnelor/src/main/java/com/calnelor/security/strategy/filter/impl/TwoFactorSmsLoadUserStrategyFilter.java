/*
 * Runs the second step of a two-factor login: it finds the user from a process ID and checks a
 * code sent by SMS or email. The process ID selects a Redis entry that holds the username. The
 * user is then loaded and written into the LoginContext along with its account, tenant list and
 * current tenant. Finally the code is validated through the SMS or email auth-code API for that
 * user's tenant. Verification is skipped when neither the TwoFactorStrategy nor the account's own
 * double-auth flag asks for it, and each rejection throws an AuthenticationException with code 0.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.api.tenant.outside.message.EmailAuthCodeApi;
import com.calnelor.api.tenant.outside.message.SmsAuthCodeApi;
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
import com.xforececlound.message.model.EmailValidateReq;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

import lombok.experimental.SuperBuilder;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 二次验证
 */
@SuperBuilder
public class TwoFactorSmsLoadUserStrategyFilter extends AbstractStrategyFilter<TwoFactorStrategy> implements LoadUserFilter<TwoFactorStrategy> {

    private final static Logger log = LoggerFactory.getLogger(TwoFactorSmsLoadUserStrategyFilter.class);

    private static final String TWO_FACTOR_PWD_PREFIX = "TWO_FACTOR_PWD_";
    /**
     * 按流程ID缓存用户名
     */
    private static final String TWO_FACTOR_CODE_PREFIX = "TWO_FACTOR_CODE_";

    @Override
    public TwoFactorStrategy defaultStrategy() {
        // The fallback is the strategy stored under 0L, or a new default TwoFactorStrategy when
        // none is stored.
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);

        TwoFactorStrategy twoFactorStrategy = strategyService.loadStrategy(0L, TwoFactorStrategy.class);

        return twoFactorStrategy == null ? new TwoFactorStrategy() : twoFactorStrategy;
    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", this.strategyClass().getSimpleName());

        // Beyond the base check, the filter runs only for a TwoFactorSmsLoginRequest, and this is
        // what lets executeLoadUser cast the request without checking its type.
        if (!LoadUserFilter.super.support(loginContext)) {
            return false;
        }

        LoginRequest loginRequest =loginContext.getLoginRequest();

        if (loginRequest == null) {
            log.debug("{}Filter.loginContext.loginRequest = null, do nothing", this.strategyClass().getSimpleName());
            return false;
        }
        if (!(loginRequest instanceof TwoFactorSmsLoginRequest)) {
            log.debug("{}Filter.loginContext.loginRequest not instanceof TwoFactorSmsLoginRequest, do nothing", this.strategyClass().getSimpleName());
            return false;
        }

        return true;
    }

    @Override
    public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeLoadUser", this.strategyClass().getSimpleName());

        TwoFactorSmsLoginRequest loginRequest = (TwoFactorSmsLoginRequest) loginContext.getLoginRequest();
        String processId = loginRequest.getProcessId();
        // A blank process ID returns without loading anything and leaves the context unchanged.
        if(StringUtils.isBlank(loginRequest.getProcessId())){
            return;
        }
        // For example, process ID abc gives the key TWO_FACTOR_CODE_abc. A missing entry reads as
        // blank and rejects the login.
        String key = TWO_FACTOR_CODE_PREFIX + processId;

        StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        String username = redisTemplate.opsForValue().get(key);
        if(StringUtils.isBlank(username)){
            throw new AuthenticationException(0, "请先进行用户名密码登录！");
        }

        // A user already placed in the context is reused; only when there is none is it looked up
        // by the cached username with the argument 0.
        User user = loginContext.getUser();
        if (user == null) {
            UserService userService = applicationContext.getBean(UserService.class);
            user = userService.findByUsername(username, 0);
        }

        if(user == null){
            throw new AuthenticationException(0, "手机或者邮箱有误，无法登录。");
        }

        loginContext.setUser(user);

        // The account, tenant list and current tenant are copied from the user before any code
        // check, so they are set in the context even when two-factor is off.
        Account account = user.getAccount();
        loginContext.setAccount(account);
        loginContext.setTenantIds(user.getTenantIds());
        Long tenantId = user.getTenantId();
        loginContext.setCurrentTenantId(tenantId);

        TwoFactorStrategy strategy = loadStrategy(loginContext);
        // A null double-auth flag counts as off. A code is required when either the strategy is
        // enabled or the flag is true, so a disabled strategy with the flag set to true still
        // demands a code.
        boolean enableTwoFactor = (null != account.getDoubleAuthFlag()) && account.getDoubleAuthFlag();
        log.debug("enableTwoFactor = {}", enableTwoFactor);
        if ((strategy == null || !strategy.isEnabled()) && !enableTwoFactor) {
            log.info("execute {}Filter.strategy disabled, do nothing", this.strategyClass().getSimpleName());
            // Setting the account ID is the only context change this early return adds beyond the
            // fields copied above.
            loginContext.setAccountId(user.getAccountId());
            return;
        }

        if(StringUtils.isBlank(loginRequest.getMsgId()) || StringUtils.isBlank(loginRequest.getCipher())){
            throw new AuthenticationException(0, "验证码不能为空!");
        }
        // 账号验证
        loginContext.setAccountId(user.getAccountId());
        boolean checked;
        try {
            // The channel follows the form of the cached username: a mobile number goes to SMS, an
            // email address goes to email, and anything else is rejected. The tenant ID is passed
            // as a string, so tenant 5 is sent as "5".
            if(RegExUtil.checkMobile(username)){
                SmsValidateReq smsValidateReq = new SmsValidateReq();
                smsValidateReq.setMobile(username);
                smsValidateReq.setCode(loginRequest.getCipher());
                smsValidateReq.setMsgId(loginRequest.getMsgId());
                SmsAuthCodeApi smsAuthCodeApi = applicationContext.getBean(SmsAuthCodeApi.class);

                SmsValidateResp smsValidateResp = smsAuthCodeApi.validate(String.valueOf(user.getTenantId()), smsValidateReq);
                checked = smsValidateResp.isCheck();
            }else if(RegExUtil.checkEmail(username)){
                EmailValidateReq emailValidateReq = new EmailValidateReq();
                emailValidateReq.setEmail(username);
                emailValidateReq.setCode(loginRequest.getCipher());
                emailValidateReq.setMsgId(loginRequest.getMsgId());
                EmailAuthCodeApi emailAuthCodeApi= applicationContext.getBean(EmailAuthCodeApi.class);

                SmsValidateResp smsValidateResp = emailAuthCodeApi.validate(String.valueOf(user.getTenantId()), emailValidateReq);
                checked = smsValidateResp.isCheck();
            }else{
                throw new AuthenticationException(0, "账号必须为手机或者邮箱！");
            }
        }catch(AuthenticationException e){
            throw e;
        }catch(Exception e){
            log.error("valid.auth.code.error:{}", username, e);
            throw new AuthenticationException(0, "验证码验证异常。");
        }
        // A call that succeeds but reports the code as wrong is rejected with its own message,
        // separate from a call that fails.
        if(!checked){
            throw new AuthenticationException(0, "验证码验证失败。");
        }
    }
}
