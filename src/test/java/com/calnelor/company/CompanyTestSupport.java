/*
 * Test helpers for the company tests. unique builds collision-resistant codes, signedIn attaches a
 * user token to a MockMvc request, json parses a response body, tenant stores a new tenant row,
 * and companyJson builds a company request body. tenant relies on unique for its code, and
 * signedIn needs the tenant id that a stored tenant supplies. None of the helpers hold shared
 * state except the ObjectMapper, which is only read through.
 */
package com.calnelor.company;

import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Tenant;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.core.env.Environment;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Shared helpers of the company tests: unique codes, a signed-in user's token, JSON reading and a
 * fresh tenant.
 */
final class CompanyTestSupport {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private CompanyTestSupport() {
    }

    static String unique(String prefix) {
        // The two numbers are joined with no separator: the last eight digits of the clock, then a
        // random 0..9999. For example, prefix "ct" with millis ending 12345678 and random 42 gives
        // "ct1234567842". Length therefore varies, and two calls in the same millisecond collide
        // only if they draw the same random number.
        return prefix + System.currentTimeMillis() % 100_000_000 + ThreadLocalRandom.current().nextInt(10_000);
    }

    static MockHttpServletRequestBuilder signedIn(MockHttpServletRequestBuilder request, Environment environment, long tenantId) {
        AuthorizedUser user = new AuthorizedUser();
        // nextLong(1, Long.MAX_VALUE) yields a positive id below Long.MAX_VALUE, so each call
        // signs in as a different user of the given tenant.
        user.setId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        user.setTenantId(tenantId);
        user.setUserName("company-tester");
        // Signs with the same property the application reads when it is set, so the token
        // verifies; the default is used only when the property is absent.
        String secret = environment.getProperty("xforce.tenant.security.jwt.secret", "JWT_SECRET_PLACEHOLDER");
        return request.header(UserType.USER.tokenKey(), JwtEncoder.encode(user, secret));
    }

    static JsonNode json(MvcResult result) throws Exception {
        // The UTF-8 argument is used only when the response declares no charset, so non-ASCII
        // messages still parse.
        return MAPPER.readTree(result.getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    static Tenant tenant(TenantDao tenantDao) {
        Tenant tenant = new Tenant();
        String code = unique("ct");
        tenant.setTenantCode(code);
        tenant.setTenantName("tenant-" + code);
        tenant.setStatus(1);
        tenant.setCreateTime(new Date());
        // The returned entity is used rather than the argument because saveAndFlush may return a
        // different instance.
        return tenantDao.saveAndFlush(tenant);
    }

    static String companyJson(String taxNum, String name, String extensionValue) {
        // Values are inserted without escaping, so callers must pass text free of quotes and
        // backslashes. The tax number doubles as the company code, and one extension with key k1
        // is always sent.
        return "{\"taxNum\":\"" + taxNum + "\",\"companyName\":\"" + name + "\",\"companyCode\":\"" + taxNum
                + "\",\"taxpayerQualificationType\":1,\"extensions\":[{\"extensionKey\":\"k1\",\"extensionValue\":\""
                + extensionValue + "\"}]}";
    }
}
