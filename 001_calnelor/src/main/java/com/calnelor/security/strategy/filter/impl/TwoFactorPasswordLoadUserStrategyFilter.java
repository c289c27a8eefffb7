/*
 * Handles the password step of a two-step login in two phases that share the context. In
 * validation, executeValid reads the login name cached in Redis under a prefix plus the request's
 * process id. It rejects a missing entry or a blank password with AuthenticationException and puts
 * the name on the context. In load-user, executeLoadUser decrypts the password when the context
 * asks for it and logs the user in through UserService unless a user is already set. It then
 * copies the user, account, tenant ids and account id onto the context.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.api.model.AccountModel;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.LoadUserFilter;
import com.calnelor.security.strategy.filter.ValidationFilter;
import com.calnelor.security.strategy.model.TwoFactorStrategy;
import com.calnelor.utils.AESHelp;

import lombok.experimental.SuperBuilder;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 两步认证的密码步骤: after an SMS login asked for a password as second factor (code 9), the
 * phone was cached under the process id; this step reads it back and loads the user by it and the
 * password.
 */
@SuperBuilder
public class TwoFactorPasswordLoadUserStrategyFilter extends AbstractStrategyFilter<TwoFactorStrategy>
        implements ValidationFilter<TwoFactorStrategy>, LoadUserFilter<TwoFactorStrategy> {

    private static final Logger log = LoggerFactory.getLogger(TwoFactorPasswordLoadUserStrategyFilter.class);

    /**
     * Must match the prefix under which the first step stores the name, or every lookup in
     * executeValid finds nothing.
     */
    private static final String TWO_FACTOR_PWD_PREFIX = "TWO_FACTOR_PWD_";

    @Override
    public TwoFactorStrategy defaultStrategy() {
        return new TwoFactorStrategy();
    }

    /**
     * One support serves both implemented phases, since each phase interface's default calls
     * support on this object; requiring a TwoFactorPasswordLoginRequest is what makes the casts in
     * both execute methods hold.
     */
    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", this.strategyClass().getSimpleName());
        if (!LoadUserFilter.super.support(loginContext)) {
            return false;
        }
        if (loginContext.getLoginRequest() == null) {
            log.debug("{}Filter.loginContext.loginRequest = null, do nothing", this.strategyClass().getSimpleName());
            return false;
        }
        if (!(loginContext.getLoginRequest() instanceof TwoFactorPasswordLoginRequest)) {
            log.debug("{}Filter.loginContext.loginRequest not instanceof TwoFactorPasswordLoginRequest, do nothing", this.strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void executeValid(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeValid", this.strategyClass().getSimpleName());
        TwoFactorPasswordLoginRequest request = (TwoFactorPasswordLoginRequest) loginContext.getLoginRequest();
        // 按处理ID获取双因子验证后的用户名
        String redisKey = TWO_FACTOR_PWD_PREFIX + request.getProcessId();
        // The template is fetched from the application context on each call rather than injected,
        // so the application-context check in support must pass before this runs.
        StringRedisTemplate redisTemplate = applicationContext.getBean(StringRedisTemplate.class);
        // A blank process id skips the Redis lookup and ends in the same exception as an absent or
        // expired entry.
        String username = StringUtils.isBlank(request.getProcessId()) ? null : redisTemplate.opsForValue().get(redisKey);
        if (StringUtils.isBlank(username)) {
            throw new AuthenticationException(0, "请先进行手机号登录验证！");
        }
        if (StringUtils.isBlank(request.getPassword())) {
            throw new AuthenticationException(0, "密码不能为空！");
        }
        // The login name comes from the verified first step, not from the request.
        loginContext.setLoginName(username);
    }

    @Override
    public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeLoadUser", this.strategyClass().getSimpleName());
        // A blank name means none was set, as executeValid would have done, and the phase then
        // returns without touching the context.
        if (StringUtils.isBlank(loginContext.getLoginName())) {
            return;
        }
        TwoFactorPasswordLoginRequest request = (TwoFactorPasswordLoginRequest) loginContext.getLoginRequest();
        String password;
        // When decryption throws, for example because the text is not Base64, the request's
        // password is used unchanged.
        if (loginContext.isNeedEncrypt()) {
            try {
                password = AESHelp.desEncrypt(applicationContext.getEnvironment().getProperty("tenant.security.password.aes-key"), request.getPassword());
            } catch (Exception e) {
                password = request.getPassword();
            }
        } else {
            password = request.getPassword();
        }
        AccountModel.Request.Login login = new AccountModel.Request.Login();
        login.setUsername(loginContext.getLoginName());
        login.setPassword(password);
        User user = loginContext.getUser();
        // A user set earlier on the context is kept; only otherwise does UserService log in by
        // name and password.
        if (user == null) {
            UserService userService = applicationContext.getBean(UserService.class);
            user = userService.login(login, 0);
        }
        if (user == null) {
            throw new IllegalArgumentException("手机或者邮箱有误，无法登录。");
        }
        // 设置用户，账户，租户ID，账户ID
        loginContext.setUser(user);
        loginContext.setAccount(user.getAccount());
        loginContext.setTenantIds(user.getTenantIds());
        loginContext.setCurrentTenantId(user.getTenantId());
        loginContext.setAccountId(user.getAccountId());
        // The next phases check the password again against the decrypted value.
        loginContext.setNeedEncrypt(false);
        request.setPassword(password);
    }
}
