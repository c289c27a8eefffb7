/*
 * Stand-in for the shared sign-in library's JwtEncoder (outside code), on jjwt: a signed (HS256)
 * token holding the user's (or client's) identity as string claims, plus "userType" and
 * "expireTime" (epoch milliseconds, 10 hours after issue). The HMAC key is the SHA-256 digest
 * of the secret, so secrets of any length work. TenantSecurityFilter reads these tokens back.
 */
package com.calnelor.tenant.security.token.encoder;

import com.calnelor.tenant.security.token.domain.UserType;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;
import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

import javax.crypto.SecretKey;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class JwtEncoder {

    public static final long EXPIRE_MILLIS = TimeUnit.HOURS.toMillis(10);

    /**
     * The user properties copied into a user token, when the user object has them.
     */
    private static final String[] USER_CLAIMS = {"id", "tenantId", "tenantCode", "tenantName", "accountId", "loginId",
            "username", "userName", "loginName", "email", "mobile", "modules", "admin", "gradingManager"};

    private JwtEncoder() {
    }

    public static SecretKey key(String secret) {
        return Keys.hmacShaKeyFor(DigestUtils.sha256((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * A user token for the given user object (an entity or DTO with the usual user properties).
     */
    public static String encode(Object user, String secret) {
        Map<String, String> claims = new LinkedHashMap<>();
        BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(user);
        for (String name : USER_CLAIMS) {
            if (wrapper.isReadableProperty(name)) {
                Object value = wrapper.getPropertyValue(name);
                if (value != null) {
                    claims.put(name, String.valueOf(value));
                }
            }
        }
        claims.put("userType", UserType.USER.name());
        return sign(claims, secret);
    }

    /**
     * As {@link #encode(Object, String)}; the tenants' own secrets (tenant id -> secret) are not
     * used by this stand-in, the token is signed with the default secret.
     */
    public static String encode(Object user, String secret, Map<Long, String> tenantAndSecret) {
        return encode(user, secret);
    }

    /**
     * An app (client) token.
     */
    public static String encode(String clientId, String secret) {
        Map<String, String> claims = new LinkedHashMap<>();
        claims.put("clientId", clientId);
        claims.put("userType", UserType.APPID.name());
        return sign(claims, secret);
    }

    private static String sign(Map<String, String> claims, String secret) {
        long now = System.currentTimeMillis();
        long expireTime = now + EXPIRE_MILLIS;
        Map<String, Object> body = new LinkedHashMap<>(claims);
        body.put("expireTime", String.valueOf(expireTime));
        return Jwts.builder()
                .setClaims(body)
                .setIssuedAt(new Date(now))
                .setExpiration(new Date(expireTime))
                .signWith(key(secret), SignatureAlgorithm.HS256)
                .compact();
    }
}
