/*
 * Builds the login cookies for a user and writes them to a response as Set-Cookie headers.
 * parseHost picks the host the cookies should be scoped to, buildCookie with a user turns token
 * and user fields into a cookie set, and setCookie attaches that set to a response builder. Each
 * cookie goes through the single-cookie buildCookie, which strips any port and can widen the host
 * to its registrable domain.
 */
package com.calnelor.security.utils;

import com.google.common.net.InternetDomainName;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.token.domain.UserType;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseCookie;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

public class CookieUtils {

    private static final Logger log = LoggerFactory.getLogger(CookieUtils.class);

    /**
     * Every cookie gets path "/" and the given max age, and its domain is derived from the domain
     * argument as below.
     */
    public static ResponseCookie buildCookie(String key, String value, Duration duration, String domain, boolean isTopDomain) {

        ResponseCookie.ResponseCookieBuilder builder = ResponseCookie.from(key, value)
                .path("/");

        String host;
        // Drops a port. For example, "host:8080" splits into ["host", "8080"] and keeps "host",
        // while a value without a colon is used as is.
        final String[] hostAndPort = StringUtils.split(domain, ":");
        if (hostAndPort.length == 1) {
            host = domain;
        } else {
            host = hostAndPort[0];
        }
        if (isTopDomain) {
            try {
                // Widens the host to its registrable domain, so one cookie covers all subdomains;
                // for example, "a.shop.example.com" becomes "example.com". If Guava rejects the
                // host, such as an IP address or one with no public suffix, the exception is
                // logged and the port-stripped host is kept.
                host = InternetDomainName.from(host).topPrivateDomain().toString();
            } catch (Exception e) {
                log.info(e.getMessage());
            }
        }

        ResponseCookie cookie = builder.maxAge(duration)
                .domain(host)
                .build();
        return cookie;
    }


    public static Set<ResponseCookie> buildCookie(final String domain, final Integer maxAge, String token, User user,
                                                  boolean isTopDomain) {


        // maxAge is a number of hours. Null, zero or negative values fall back to 10, so 0 gives
        // 10 hours and 24 gives 24 hours.
        final int resolvedMaxAge = null != maxAge && maxAge > 0 ? maxAge : 10;
        final Duration duration = Duration.ofHours(resolvedMaxAge);

        // A blank domain produces null rather than an empty set, and setCookie treats that as
        // nothing to write.
        if (StringUtils.isNotBlank(domain)) {

            final Set<ResponseCookie> responseCookies = new HashSet<>();

            if (StringUtils.isNotBlank(token)) {
                // token
                responseCookies.add(CookieUtils.buildCookie(UserType.USER.tokenKey(), token, duration, domain, isTopDomain));
            }

            // userId
            responseCookies.add(CookieUtils.buildCookie("userId", String.valueOf(user.getId()), duration, domain, isTopDomain));

            // A present username is written under two cookie names. A blank one still writes a
            // "userName" cookie, holding the URL-encoded single space ("%20") as a placeholder.
            if (StringUtils.isNotBlank(user.getUsername())) {
                // username
                responseCookies.add(CookieUtils.buildCookie(UserType.USER.usernameKey(), UriUtils.encode(user.getUsername(), StandardCharsets.UTF_8), duration, domain, isTopDomain));
                // userName
                responseCookies.add(CookieUtils.buildCookie("userName", UriUtils.encode(user.getUsername(), StandardCharsets.UTF_8), duration, domain, isTopDomain));
            } else {
                // userName
                responseCookies.add(CookieUtils.buildCookie("userName", UriUtils.encode(" ", StandardCharsets.UTF_8), duration, domain, isTopDomain));
            }
            // tenantId
            responseCookies.add(CookieUtils.buildCookie("tenantId", String.valueOf(user.getTenantId()), duration, domain, isTopDomain));
            // tenantCode
            if (null != user.getTenantCode()) {
                // Only null triggers the space placeholder. An empty or blank tenant code is
                // encoded and written as it is.
                responseCookies.add(CookieUtils.buildCookie("tenantCode", UriUtils.encode(user.getTenantCode(), StandardCharsets.UTF_8), duration, domain, isTopDomain));
            } else {
                //tenantCode
                responseCookies.add(CookieUtils.buildCookie("tenantCode", UriUtils.encode(" ", StandardCharsets.UTF_8), duration, domain, isTopDomain));
            }

            return responseCookies;

        }

        return null;
    }


    public static void setCookie(Set<ResponseCookie> cookies, final ResponseEntity.BodyBuilder responseBuilder) {
        // Does nothing when the set is null or empty or when there is no builder.
        if (CollectionUtils.isNotEmpty(cookies) && null != responseBuilder) {
            final HttpHeaders cookieHeaders = new HttpHeaders();
            // Each cookie becomes its own Set-Cookie header, because a single header cannot carry
            // several cookies.
            cookies.forEach(cookie ->
                    cookieHeaders.add(HttpHeaders.SET_COOKIE, cookie.toString()));
            responseBuilder.headers(cookieHeaders);
        }
    }

    /**
     * Checks headers in fixed order: token-cookie-host, then X-Forwarded-Host, then a host parsed
     * from X-Forwarded-For, then Host, and finally the server name. The first value found wins.
     */
    public static String parseHost(final HttpServletRequest request) {
        final String tokenCookieHostKey = "token-cookie-host";
        String host = request.getHeader(tokenCookieHostKey);
        log.info("{} : {}", tokenCookieHostKey, host);
        if (null == host) {
            final String xForwardedHostKey = "X-Forwarded-Host";
            host = request.getHeader(xForwardedHostKey);
            log.info("{} : {}", xForwardedHostKey, host);

        }
        if (null == host) {
            final String xForwardedForKey = "X-Forwarded-For";
            String originRequest = request.getHeader(xForwardedForKey);
            log.info("{} : {}", xForwardedForKey, originRequest);
            if (null != originRequest) {
                try {
                    // fromHttpUrl only accepts an http or https URL. A bare address such as a
                    // client IP throws, the exception is logged, and lookup falls through to the
                    // Host header.
                    host = UriComponentsBuilder.fromHttpUrl(originRequest)
                            .build()
                            .getHost();
                } catch (IllegalArgumentException e) {
                    log.info(e.getMessage());
                }
            }
            if (null == host) {
                String httpHostKey = "Host";
                originRequest = request.getHeader(httpHostKey);
                // The server name is used only when the Host header is absent.
                host = StringUtils.defaultString(originRequest, request.getServerName());
            }
        }

        return host;

    }
}
