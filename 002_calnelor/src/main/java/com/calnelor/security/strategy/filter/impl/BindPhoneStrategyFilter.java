/*
 * Enforces a phone-binding rule once a login has succeeded, following the same pattern as the
 * email filter. support looks at the user's account to decide whether the check applies.
 * executePostLoginSuccess picks the current BindPhoneStrategy through loadCurrentStrategy and,
 * only when it is enabled, rejects an account with a blank phone number. Tenant strategies are
 * read through the StrategyService bean from applicationContext.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.exception.AuthenticationException;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostLoginSuccessFilter;
import com.calnelor.security.strategy.model.BindPhoneStrategy;
import com.calnelor.security.strategy.model.Strategy;
import com.calnelor.security.strategy.service.StrategyService;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BindPhoneStrategyFilter extends AbstractStrategyFilter<BindPhoneStrategy> implements PostLoginSuccessFilter<BindPhoneStrategy> {


    @Override
    public <S extends Strategy> S loadCurrentStrategy(LoginContext<? extends LoginRequest> loginContext, Class<S> strategyClass) {
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        // Strategies are loaded for all tenant ids of the login; the queried type is the one
        // getStrategyClass() returns.
        Map<Long, BindPhoneStrategy> strategyMap = strategyService.loadStrategiesMap(loginContext.getTenantIds(), getStrategyClass());

        if (strategyMap != null && !strategyMap.isEmpty()) {
            // An enabled strategy from any tenant is preferred; if two are enabled, findAny may
            // return either.
            BindPhoneStrategy bindPhoneStrategy = strategyMap.values()
                    .stream()
                    .filter(BindPhoneStrategy::isEnabled)
                    .findAny()
                    .orElse(null);
            if (bindPhoneStrategy != null) {
                return (S) bindPhoneStrategy;
            }
            // Every stored strategy is disabled here, so the first in iteration order is returned
            // and the post-login check becomes a no-op.
            return (S) new ArrayList<>(strategyMap.values()).get(0);
        }
        // An empty or null map falls back to the inherited default strategy.
        return (S) loadDefaultStrategy();

    }


    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        User user = loginContext.getUser();
        // The account comes from the user here, but from loginContext.getAccount() in
        // executePostLoginSuccess.
        Account account = user.getAccount();

        if (account == null) {
            return false;
        }

        // A true bindPhone flag makes the filter apply only while telPhone is blank; null or false
        // leaves it applicable.
        if (account.getBindPhone() != null && account.getBindPhone()) {
            return StringUtils.isBlank(account.getTelPhone());
        }

        return true;
    }

    @Override
    public void executePostLoginSuccess(LoginContext<? extends LoginRequest> loginContext) {
        BindPhoneStrategy strategy = loadCurrentStrategy(loginContext, BindPhoneStrategy.class);

        // When the strategy is disabled, no account is inspected and the login continues.
        if (!strategy.isEnabled()) {
            return;
        }

        Account account = loginContext.getAccount();

        if (account == null) {
            throw new AuthenticationException(0, "无效的帐号");
        }

        if (StringUtils.isBlank(account.getTelPhone())) {
            // Code 12 blocks the login until a phone number is bound; a whitespace-only number
            // counts as blank.
            throw new AuthenticationException(12, "请绑定手机号");
        }

    }

    /**
     * build() passes this builder to the protected constructor, which forwards it to
     * AbstractStrategyFilter.
     */
    public static BindPhoneStrategyFilterBuilder<?, ?> builder() {
        return new BindPhoneStrategyFilterBuilderImpl();
    }

    private static final class BindPhoneStrategyFilterBuilderImpl extends BindPhoneStrategyFilterBuilder<BindPhoneStrategyFilter, BindPhoneStrategyFilterBuilderImpl> {
        @Override
        protected BindPhoneStrategyFilterBuilderImpl self() {
            return this;
        }

        @Override
        public BindPhoneStrategyFilter build() {
            return new BindPhoneStrategyFilter(this);
        }
    }

    protected BindPhoneStrategyFilter(final BindPhoneStrategyFilterBuilder<?, ?> b) {
        super(b);
    }

    @SuppressWarnings({"unused", "squid:S1610"})
    public static abstract class BindPhoneStrategyFilterBuilder<C extends BindPhoneStrategyFilter, B extends BindPhoneStrategyFilterBuilder<C, B>> extends AbstractStrategyFilterBuilder<BindPhoneStrategy, C, B> {
        // Returns the concrete builder so chained inherited setters keep the subclass type.
        protected abstract B self();

        @Override
        public abstract C build();

        @Override
        public String toString() {
            return "BindPhoneStrategyFilter.BindPhoneStrategyFilterBuilder(super=" + super.toString() + ")";
        }
    }
}
