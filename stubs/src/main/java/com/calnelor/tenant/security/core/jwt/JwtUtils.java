/*
 * Stand-in for the shared sign-in library's JwtUtils (outside code), on jjwt: reads the claims of
 * a token issued by JwtEncoder, as strings.
 */
package com.calnelor.tenant.security.core.jwt;

import com.calnelor.tenant.security.token.encoder.JwtEncoder;
import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class JwtUtils {

    private JwtUtils() {
    }

    /**
     * The claims of the token without checking its signature (the caller made the token).
     */
    public static Map<String, String> decodeToken(String token) {
        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Not a JWT");
        }
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        Map<?, ?> raw = io.geewit.web.utils.JsonUtils.fromJson(payload, Map.class);
        return toStrings(raw);
    }

    /**
     * The claims of the token after checking its signature with the secret and its expiry;
     * throws io.jsonwebtoken.JwtException when either fails.
     */
    public static Map<String, String> verifyToken(String token, String secret) {
        Claims claims = Jwts.parserBuilder().setSigningKey(JwtEncoder.key(secret)).build()
                .parseClaimsJws(token).getBody();
        return toStrings(claims);
    }

    private static Map<String, String> toStrings(Map<?, ?> raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw != null) {
            raw.forEach((k, v) -> result.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        return result;
    }
}
