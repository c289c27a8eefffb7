/*
 * After a token is generated, builds response cookies for the token, the user id and the username
 * and stores them on the login context. executePostGenerateToken loads the cookie strategy,
 * returns early when it is missing or disabled, and resolves the cookie domain and lifetime before
 * building each cookie through CookieUtils with the strategy's top-domain flag.
 */
package com.calnelor.security.login.filter.impl;

import com.calnelor.entity.User;
import com.calnelor.security.login.context.LoginContext;
import com.calnelor.security.login.filter.PostGenerateTokenFilter;
import com.calnelor.security.login.request.LoginRequest;
import com.calnelor.security.strategy.model.ResponseCookieStrategy;
import com.calnelor.security.utils.CookieUtils;
import com.calnelor.tenant.security.token.domain.UserType;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import lombok.Builder;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.http.ResponseCookie;
import org.springframework.web.util.UriUtils;

@Builder
@Slf4j
public class ResponseCookieStrategyFilter implements PostGenerateTokenFilter<ResponseCookieStrategy> {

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
    public ResponseCookieStrategy defaultStrategy() {
        return ResponseCookieStrategy.builder().build();
    }

    @Override
    public Class<ResponseCookieStrategy> strategyClass() {
        return ResponseCookieStrategy.class;
    }

    @Override
    public boolean matches(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.matches", strategyClass().getSimpleName());
        return PostGenerateTokenFilter.super.matches(loginContext);
    }

    @Override
    public void executePostGenerateToken(LoginContext<? extends LoginRequest> loginContext) {
        log.debug("execute {}Filter.executePostGenerateToken", strategyClass().getSimpleName());
        ResponseCookieStrategy strategy = loadCurrentStrategy(loginContext);
        if(strategy == null || !strategy.isEnabled()) {
            log.debug("execute {}Filter.strategy disabled, do nothing", strategyClass().getSimpleName());
            return;
        }

        // The strategy's domain wins; when it is null the context host is used, and a blank result
        // skips cookie building entirely.
        String domain = StringUtils.defaultString(strategy.getDomain(), loginContext.getHost());
        // maxAge counts hours: a null or non-positive value becomes 10, so cookies last 10 hours,
        // while 24 gives one day.
        int maxAge = strategy.getMaxAge() == null || strategy.getMaxAge() <= 0 ? 10: strategy.getMaxAge();
        Duration duration = Duration.ofHours(maxAge);

        if(StringUtils.isNotBlank(domain)) {
            Set<ResponseCookie> responseCookies = new HashSet<>();
            // The token cookie is added only when a token exists, while the userId cookie is
            // always added, so the set can hold user cookies without a token.
            if(StringUtils.isNotBlank(loginContext.getToken())) {
                responseCookies.add(CookieUtils.buildCookie(UserType.USER.tokenKey(), loginContext.getToken(), duration, domain, strategy.isTopDomain()));
            }
            User user = loginContext.getUser();
            responseCookies.add(CookieUtils.buildCookie("userId", String.valueOf(user.getId()), duration, domain, strategy.isTopDomain()));
            if(StringUtils.isNotBlank(user.getUsername())) {
                // The username goes into two cookies, under the USER username key and under
                // userName, both percent-encoded as UTF-8 so non-ASCII names fit in cookie values.
                responseCookies.add(CookieUtils.buildCookie(UserType.USER.usernameKey(), UriUtils.encode(user.getUsername(), StandardCharsets.UTF_8), duration, domain, strategy.isTopDomain()));
                responseCookies.add(CookieUtils.buildCookie("userName", UriUtils.encode(user.getUsername(), StandardCharsets.UTF_8), duration, domain, strategy.isTopDomain()));
            } else {
                // Without a username, userName still gets a value: a single space, encoded as %20.
                responseCookies.add(CookieUtils.buildCookie("userName", UriUtils.encode(" ", StandardCharsets.UTF_8), duration, domain, strategy.isTopDomain()));
            }
            loginContext.setCookies(responseCookies);

        }
    }
}
