/*
 * Checks the submitted password against a configured pattern before login proceeds. matches
 * accepts only LoginPasswordRequest instances after the interface's default check. executeValid
 * first rejects a null password. Then, if the strategy from loadCurrentStrategy is enabled, it
 * requires the whole password to match the pattern resolved by
 * PasswordPatternStrategy.findPattern. Failures surface as IllegalArgumentException.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.filter.ValidationFilter;
import com.calnelor.security.login.request.LoginPasswordRequest;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.PasswordPatternStrategy;

import java.util.regex.Pattern;

import lombok.Builder;
import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * 密码校验规则
 *
 */
@Builder
public class PasswordPatternStrategyFilter implements ValidationFilter<PasswordPatternStrategy> {

    private static final Logger log = LoggerFactory.getLogger(PasswordPatternStrategyFilter.class);

    /**
     * Ordering value returned by priority(); set through the builder.
     */
    private int priority;

    @Getter
    private ApplicationContext applicationContext;

    @Override
    public int priority() {
        return priority;
    }

    @Override
    public PasswordPatternStrategy defaultStrategy() {
        return PasswordPatternStrategy.builder().build();
    }

    @Override
    public Class<PasswordPatternStrategy> strategyClass() {
        return PasswordPatternStrategy.class;
    }

    @Override
    public boolean matches(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.matches", strategyClass().getSimpleName());
        if (!ValidationFilter.super.matches(loginContext)) {
            return false;
        }
        LoginRequest loginRequest = loginContext.getLoginRequest();
        if (loginRequest == null) {
            log.debug("this {}Filter.loginContext.loginRequest = null, do nothing", strategyClass().getSimpleName());
            return false;
        }
        // This type test guards the unchecked cast to LoginPasswordRequest in executeValid.
        if (!(loginRequest instanceof LoginPasswordRequest)) {
            log.debug("this {}Filter.loginContext.loginRequest not instanceof LoginPasswordRequest, do nothing", strategyClass().getSimpleName());
            return false;
        }
        return true;
    }

    @Override
    public void executeValid(final LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executeValid", strategyClass().getSimpleName());
        LoginPasswordRequest loginRequest = (LoginPasswordRequest) loginContext.getLoginRequest();
        String password = loginRequest.getPassword();
        // The null check runs before the strategy is loaded, so a null password is refused even
        // when the strategy is disabled. An empty string passes this check and goes on to the
        // pattern.
        if (password == null) {
            throw new IllegalArgumentException("登录密码不能为空");
        }
        PasswordPatternStrategy strategy = loadCurrentStrategy(loginContext);
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        Pattern pattern = PasswordPatternStrategy.findPattern(strategy.getPattern());
        // Matcher.matches requires the pattern to cover the entire password, not just a substring,
        // and a failure throws with the strategy's own message as the exception text.
        if (!pattern.matcher(password).matches()) {
            throw new IllegalArgumentException(strategy.getMessage());
        }
    }
}
