/*
 * Handles the password step of a two-factor login, whose first step stored a username in Redis
 * under a process id. executeValid looks up that username by the request's process id, rejects a
 * missing name or blank password, and sets the login name on the context. executeLoadUser depends
 * on that, logging in with the stored name and the request password, then copying the user,
 * account, tenant id and account id onto the context. matches admits only
 * TwoFactorPasswordLoginRequest, which is what makes the casts in both methods hold.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.api.model.AccountModel;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.filter.LoadUserFilter;
import com.calnelor.security.login.filter.ValidationFilter;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.login.request.TwoFactorPasswordLoginRequest;
import com.calnelor.security.strategy.model.TwoFactorStrategy;
import com.calnelor.utils.AESHelp;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;

@Builder
@Slf4j
public class TwoFactorPasswordLoadUserStrategyFilter implements ValidationFilter<TwoFactorStrategy>, LoadUserFilter<TwoFactorStrategy> {

    private static final String TWO_FACTOR_PWD_PREFIX = "TWO_FACTOR_PWD_";

    private int priority;
    private ApplicationContext applicationContext;

    @Override
    public ApplicationContext getApplicationContext() {
        return this.applicationContext;
    }

    @Override
    public int priority() {
        return this.priority;
    }

    @Override
    public TwoFactorStrategy defaultStrategy() {
        return TwoFactorStrategy.builder().build();
    }

    @Override
    public Class<TwoFactorStrategy> strategyClass() {
        return TwoFactorStrategy.class;
    }

    @Override
    public boolean matches(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.matches", strategyClass().getSimpleName());
        // Only the LoadUserFilter default check is consulted; this single override also serves
        // ValidationFilter.
        if(!LoadUserFilter.super.matches(loginContext)) return false;
        if(loginContext.getLoginRequest() == null) {
            log.debug("execute {}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        if(!(loginContext.getLoginRequest() instanceof TwoFactorPasswordLoginRequest)) {
            log.debug("execute {}Filter.loginContext.loginRequest not instanceof TwoFactorPasswordLoginRequest, do nothing", strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void executeValid(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeValid", strategyClass().getSimpleName());
        TwoFactorPasswordLoginRequest request = (TwoFactorPasswordLoginRequest) loginContext.getLoginRequest();
        String processId = request.getProcessId();
        // 按处理ID获取双因子验证后的用户名
        String redisKey = TWO_FACTOR_PWD_PREFIX  + processId;
        StringRedisTemplate redisTemplate = this.applicationContext.getBean(StringRedisTemplate.class);
        String username = redisTemplate.opsForValue().get(redisKey);
        if (StringUtils.isBlank(username)) {
            throw new AuthenticationException("0", "请先进行手机号登录验证！");
        }
        if(StringUtils.isBlank(request.getPassword())) {
            throw new AuthenticationException("0", "密码不能为空！");
        }
        // The stored name, not anything in this request, becomes the login name that
        // executeLoadUser uses.
        loginContext.setLoginName(username);
    }

    @Override
    public void executeLoadUser(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeLoadUser", strategyClass().getSimpleName());
        // The password step runs whenever the earlier step stored a name, which the account's own
        // two-factor flag does even while the tenant strategy is disabled.
        TwoFactorPasswordLoginRequest request = (TwoFactorPasswordLoginRequest) loginContext.getLoginRequest();
        String password;
        // When the context flags encryption, the password is AES-decrypted with the key from the
        // tenant.security.password.aes-key property; if decryption throws, the raw request value
        // is used instead.
        if(loginContext.isNeedEncrypt()) {
            try {
                password = AESHelp.desEncrypt(this.applicationContext.getEnvironment().getProperty("tenant.security.password.aes-key"), request.getPassword());
            } catch (Exception e) {
                password = request.getPassword();
            }
        }else {
            password = request.getPassword();
        }
        AccountModel.Request.Login login = new AccountModel.Request.Login();
        login.setUsername(loginContext.getLoginName());
        login.setPassword(password);
        User user = loginContext.getUser();
        // A user already on the context is kept, and userService.login is not called.
        if(user == null) {
            UserService userService = this.applicationContext.getBean(UserService.class);
            user = userService.login(login, 0);
        }

        // A null user here ends the login with IllegalArgumentException rather than
        // AuthenticationException.
        if (user == null) {
            throw new IllegalArgumentException("手机或者邮箱有误，无法登录。");
        }
        // 设置用户，账户，租户ID，账户ID
        loginContext.setUser(user);
        // Account, tenant id and account id all come from the same user object, so they stay
        // consistent with the user set above.
        loginContext.setAccount(user.getAccount());
        Long tenantId = user.getTenantId();
        loginContext.setCurrentTenantId(tenantId);
        Long accountId = user.getAccountId();
        loginContext.setAccountId(accountId);
    }
}
