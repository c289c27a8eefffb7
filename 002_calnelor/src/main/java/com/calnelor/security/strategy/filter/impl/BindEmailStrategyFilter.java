/*
 * Enforces an email-binding rule once a login has succeeded, as a strategy filter built through
 * its builder. support decides from the user's account whether the check applies.
 * executePostLoginSuccess then gets the current BindEmailStrategy from loadCurrentStrategy and,
 * when that strategy is enabled, rejects an account whose email is blank. Strategies come from the
 * StrategyService bean, looked up in applicationContext for the tenant ids of the login.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoginSuccessFilter;
import com.calnelor.security.strategy.model.BindEmailStrategy;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.security.strategy.service.StrategyService;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BindEmailStrategyFilter extends AbstractStrategyFilter<BindEmailStrategy> implements PostLoginSuccessFilter<BindEmailStrategy> {


    @Override
    public <S extends Strategy> S loadCurrentStrategy(LoginContext<? extends LoginRequest> loginContext, Class<S> strategyClass) {
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        // The map holds the stored strategies for every tenant id of this login, keyed by Long;
        // the type queried comes from getStrategyClass().
        Map<Long, BindEmailStrategy> strategyMap = strategyService.loadStrategiesMap(loginContext.getTenantIds(), getStrategyClass());

        if (strategyMap != null && !strategyMap.isEmpty()) {
            // Any enabled strategy wins, whichever tenant it belongs to: with three tenants of
            // which only the second is enabled, the second is returned.
            BindEmailStrategy bindEmailStrategy = strategyMap.values()
                    .stream()
                    .filter(BindEmailStrategy::isEnabled)
                    .findAny()
                    .orElse(null);
            if (bindEmailStrategy != null) {
                return (S) bindEmailStrategy;
            }
            // No tenant has it enabled, so this takes the first value in the map's iteration
            // order; it is disabled, so executePostLoginSuccess returns without checks.
            return (S) new ArrayList<>(strategyMap.values()).get(0);
        }
        // No stored strategy exists for these tenants, so the inherited default is used.
        return (S) loadDefaultStrategy();

    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        // Reads the account through the user, while executePostLoginSuccess reads it from
        // loginContext.getAccount().
        User user = loginContext.getUser();
        Account account = user.getAccount();

        if (account == null) {
            return false;
        }

        // With the bindEmail flag true, the filter applies only while the email is blank; a null
        // or false flag keeps it applicable.
        if (account.getBindEmail() != null && account.getBindEmail()) {
            return StringUtils.isBlank(account.getEmail());
        }

        return true;
    }


    @Override
    public void executePostLoginSuccess(LoginContext<? extends LoginRequest> loginContext) {
        BindEmailStrategy strategy = loadCurrentStrategy(loginContext, BindEmailStrategy.class);


        // A disabled strategy lets every login through without reading the account.
        if (!strategy.isEnabled()) {
            return;
        }

        Account account = loginContext.getAccount();
        if (account == null) {
            throw new AuthenticationException(0, "无效的帐号");
        }


        if (StringUtils.isBlank(account.getEmail())) {
            // Code 11 stops the login until an email is bound; StringUtils.isBlank also treats a
            // whitespace-only email as missing.
            throw new AuthenticationException(11, "请绑定邮箱");
        }
    }

    /**
     * build() hands this builder to the protected constructor, which passes it on to
     * AbstractStrategyFilter.
     */
    public static BindEmailStrategyFilterBuilder<?, ?> builder() {
        return new BindEmailStrategyFilterBuilderImpl();
    }

    private static final class BindEmailStrategyFilterBuilderImpl extends BindEmailStrategyFilterBuilder<BindEmailStrategyFilter, BindEmailStrategyFilterBuilderImpl> {
        @Override
        protected BindEmailStrategyFilterBuilderImpl self() {
            return this;
        }

        @Override
        public BindEmailStrategyFilter build() {
            return new BindEmailStrategyFilter(this);
        }
    }

    protected BindEmailStrategyFilter(final BindEmailStrategyFilterBuilder<?, ?> b) {
        super(b);
    }

    @SuppressWarnings({"unused", "squid:S1610"})
    public static abstract class BindEmailStrategyFilterBuilder<C extends BindEmailStrategyFilter, B extends BindEmailStrategyFilterBuilder<C, B>> extends AbstractStrategyFilterBuilder<BindEmailStrategy, C, B> {
        // Returns the concrete builder type, so inherited fluent setters keep that type in chained
        // calls.
        protected abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            return "BindEmailStrategyFilter.BindEmailStrategyFilterBuilder(super=" + super.toString() + ")";
        }
    }
}
