/*
 * After a token is generated, this filter turns the token and the user's identity into response
 * cookies on the login context, but only when the current cookie strategy is enabled. The strategy
 * supplies the domain, the lifetime and the top-domain flag. If those are not set, the request
 * host and a 10-hour lifetime are used instead. defaultStrategy falls back to a new instance when
 * none is stored under 0L.
 */
package com.calnelor.security.strategy.filter.impl;

import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.filter.AbstractStrategyFilter;
import com.calnelor.security.strategy.filter.PostGenerateTokenFilter;
import com.calnelor.security.strategy.model.ResponseCookieStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.security.utils.CookieUtils;
import com.calnelor.tenant.security.token.domain.UserType;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import lombok.experimental.SuperBuilder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.ResponseCookie;
import org.springframework.web.util.UriUtils;

@SuperBuilder
@Slf4j
public class ResponseCookieStrategyFilter extends AbstractStrategyFilter<ResponseCookieStrategy> implements
        PostGenerateTokenFilter<ResponseCookieStrategy> {

    @Override
    public ResponseCookieStrategy defaultStrategy() {
        StrategyService strategyService = applicationContext.getBean(StrategyService.class);
        ResponseCookieStrategy strategy = strategyService.loadStrategy(0L, ResponseCookieStrategy.class);
        if (strategy == null) {
            return new ResponseCookieStrategy();
        }
        return strategy;
    }

    @Override
    public boolean support(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.support", strategyClass().getSimpleName());
        // Adds no condition beyond the PostGenerateTokenFilter default.
        return PostGenerateTokenFilter.super.support(loginContext);
    }

    @Override
    public void executePostGenerateToken(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostGenerateToken", strategyClass().getSimpleName());
        ResponseCookieStrategy strategy = loadCurrentStrategy(loginContext);
        if (strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }
        // defaultString replaces only null, so an empty configured domain stays empty and no
        // cookies are set.
        String domain = StringUtils.defaultString(strategy.getDomain(), loginContext.getHost());
        // A missing or non-positive max age becomes 10, and the value is read as hours: 0 gives 10
        // hours, 24 gives 24 hours.
        int maxAge = strategy.getMaxAge() == null || strategy.getMaxAge() <= 0 ? 10 : strategy.getMaxAge(); // 10 小时
        Duration duration = Duration.ofHours(maxAge);
        // Without a usable domain, the cookies already on the context are left unchanged.
        if (StringUtils.isNotBlank(domain)) {
            Set<ResponseCookie> responseCookies = new HashSet<>();
            // The token cookie is skipped when there is no token, but the user cookies are still
            // written.
            if (StringUtils.isNotBlank(loginContext.getToken())) {
                responseCookies.add(CookieUtils.buildCookie(UserType.USER.tokenKey(),
                        loginContext.getToken(), duration, domain, strategy.isTopDomain()));
            }
            User user = loginContext.getUser();
            // The user id cookie is always written, so the context must hold a user by this point.
            responseCookies.add(CookieUtils.buildCookie("userId",
                    String.valueOf(user.getId()), duration, domain, strategy.isTopDomain()));
            if (StringUtils.isNotBlank(user.getUsername())) {
                // The username is URL-encoded as UTF-8 and written under both the user-type
                // username key and userName.
                responseCookies.add(CookieUtils.buildCookie(UserType.USER.usernameKey(),
                        UriUtils.encode(user.getUsername(), StandardCharsets.UTF_8),
                        duration, domain, strategy.isTopDomain()));
                responseCookies.add(CookieUtils.buildCookie("userName",
                        UriUtils.encode(user.getUsername(), StandardCharsets.UTF_8), duration, domain, strategy.isTopDomain()));
            } else {
                // A blank username still produces a userName cookie, holding an encoded space,
                // %20.
                responseCookies.add(CookieUtils.buildCookie("userName",
                        UriUtils.encode(" ", StandardCharsets.UTF_8), duration, domain, strategy.isTopDomain()));
            }
            // Replaces any cookies on the context with this set. A HashSet keeps no order.
            loginContext.setCookies(responseCookies);
        }
    }

}
