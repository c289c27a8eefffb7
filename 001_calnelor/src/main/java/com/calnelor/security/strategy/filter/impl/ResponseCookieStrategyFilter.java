/*
 * Adds a login cookie to the context after the token has been generated, when the
 * ResponseCookieStrategy for that context is enabled. support only applies the inherited
 * PostGenerateTokenFilter check. The cookie carries the context's token and user, with domain, max
 * age and top-domain flag taken from the strategy.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostGenerateTokenFilter;
import com.calnelor.security.strategy.model.ResponseCookieStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.security.utils.CookieUtils;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

/**
 * 登录请求-响应是否生成并返回cookie策略
 */
@SuperBuilder
@Slf4j
public class ResponseCookieStrategyFilter extends AbstractStrategyFilter<ResponseCookieStrategy>
        implements PostGenerateTokenFilter<ResponseCookieStrategy> {

    @Override
    public ResponseCookieStrategy defaultStrategy() {
        // The strategy stored under key 0L is returned, or a new default instance when none is
        // stored.
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        ResponseCookieStrategy strategy = strategyService.loadStrategy(0L,
                ResponseCookieStrategy.class);
        if (strategy == null) {
            strategy = new ResponseCookieStrategy();
        }
        return strategy;
    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        return PostGenerateTokenFilter.super.support(loginContext);
    }

    @Override
    public void executePostGenerateToken(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostGenerateToken", strategyClass().getSimpleName());
        ResponseCookieStrategy strategy = loadStrategy(loginContext);
        // When the strategy is missing or disabled, the context's cookies are left as they are.
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        // defaultString uses the host only when the strategy's domain is null; an empty domain is
        // kept and then fails the blank check, so no cookie is built.
        String domain = StringUtils.defaultString(strategy.getDomain(), loginContext.getHost());
        // With a blank domain no cookie is built and the context's cookies stay unchanged.
        if (StringUtils.isNotBlank(domain)) {
            // Max age, domain and top-domain come from the strategy loaded for this context.
            loginContext.setCookies(CookieUtils.buildCookie(domain, strategy.getMaxAge(), loginContext.getToken(),
                    loginContext.getUser(), strategy.isTopDomain())
            );
        }
    }
}
