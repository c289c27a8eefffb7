/*
 * Test helpers for the conf tests: unique codes, a token header for a user of tenant 1, and
 * response-body parsing. They match the company helpers except that the random suffix of unique is
 * 0..999 and the tenant is fixed.
 */
package com.calnelor.conf;

import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.core.env.Environment;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Shared helpers of the conf tests: unique codes, a signed-in user's token and JSON reading.
 */
final class ConfTestSupport {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ConfTestSupport() {
    }

    static String unique(String prefix) {
        // For example, prefix "grey" with millis ending 12345678 and random 7 gives
        // "grey123456787", with no separator between the two numbers.
        return prefix + System.currentTimeMillis() % 100_000_000 + ThreadLocalRandom.current().nextInt(1000);
    }

    /**
     * Sends the request as a signed-in user, with a token as the program's login issues it.
     */
    static MockHttpServletRequestBuilder signedIn(MockHttpServletRequestBuilder request, Environment environment) {
        AuthorizedUser user = new AuthorizedUser();
        user.setId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        // Every signed-in conf request acts for tenant 1, whatever tenants a test creates.
        user.setTenantId(1L);
        user.setUserName("conf-tester");
        String secret = environment.getProperty("xforce.tenant.security.jwt.secret", "JWT_SECRET_PLACEHOLDER");
        return request.header(UserType.USER.tokenKey(), JwtEncoder.encode(user, secret));
    }

    static JsonNode json(MvcResult result) throws Exception {
        // UTF-8 applies when the response declares no charset, so non-ASCII error messages compare
        // correctly.
        return MAPPER.readTree(result.getResponse().getContentAsString(StandardCharsets.UTF_8));
    }
}
