/*
 * Stand-in for the shared sign-in library's token filter (outside code): reads the token that this
 * program issues at login (JwtEncoder) from the "xforce-saas-token" header or cookie, checks its
 * signature with ${xforce.tenant.security.jwt.secret} and its expiry, rejects a token that the
 * single-session rule put on the Redis blacklist (GenerateTokenStrategyFilter), and puts the user
 * into UserInfoHolder for the request. An app token ("xforce-saas-appid-token") fills
 * ClientInfoHolder. Both holders are cleared after the request. A missing or bad token leaves the
 * request anonymous (AuthorizedDefinitionInterceptor then answers 401 where a user is needed).
 */
package com.calnelor.tenant.security.web;

import com.calnelor.tenant.security.core.context.ClientInfoHolder;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.core.jwt.JwtUtils;
import com.calnelor.tenant.security.token.domain.UserType;
import io.jsonwebtoken.JwtException;
import org.apache.commons.codec.digest.Md5Crypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.util.Map;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE + 100)
public class TenantSecurityFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(TenantSecurityFilter.class);

    static final String BLACK_LIST_PREFIX = "tenant:user:token:blacklist:";
    static final String MD5_SALT = "$1$/v6QjxiQ";

    private final String secret;
    private final ObjectProvider<StringRedisTemplate> redisTemplate;

    public TenantSecurityFilter(@Value("${xforce.tenant.security.jwt.secret:JWT_SECRET_PLACEHOLDER}") String secret,
                                ObjectProvider<StringRedisTemplate> redisTemplate) {
        this.secret = secret;
        this.redisTemplate = redisTemplate;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
            throws ServletException, IOException {
        try {
            String userToken = read(request, UserType.USER.tokenKey());
            if (userToken != null) {
                Map<String, String> claims = verify(userToken);
                if (claims != null && UserType.USER.name().equals(claims.get("userType")) && !blacklisted(userToken, claims)) {
                    UserInfoHolder.put(AuthorizedUser.fromClaims(claims));
                }
            }
            String appToken = read(request, UserType.APPID.tokenKey());
            if (appToken != null) {
                Map<String, String> claims = verify(appToken);
                if (claims != null && UserType.APPID.name().equals(claims.get("userType"))) {
                    ClientInfoHolder.put(claims.get("clientId"));
                }
            }
            chain.doFilter(request, response);
        } finally {
            UserInfoHolder.clearContext();
            ClientInfoHolder.clearContext();
        }
    }

    private Map<String, String> verify(String token) {
        try {
            return JwtUtils.verifyToken(token, secret);
        } catch (JwtException | IllegalArgumentException e) {
            log.debug("token rejected: {}", e.getMessage());
            return null;
        }
    }

    private boolean blacklisted(String token, Map<String, String> claims) {
        StringRedisTemplate redis = redisTemplate.getIfAvailable();
        if (redis == null || claims.get("tenantId") == null || claims.get("id") == null) {
            return false;
        }
        String key = BLACK_LIST_PREFIX + claims.get("tenantId") + ":" + claims.get("id");
        Boolean member = redis.opsForSet().isMember(key, Md5Crypt.md5Crypt(token.getBytes(), MD5_SALT));
        return Boolean.TRUE.equals(member);
    }

    private static String read(HttpServletRequest request, String name) {
        String value = request.getHeader(name);
        if (value != null && !value.trim().isEmpty()) {
            return value.trim();
        }
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName()) && cookie.getValue() != null && !cookie.getValue().isEmpty()) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
