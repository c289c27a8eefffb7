/*
 * Builds the requests and reads the answers shared by the tenant and user tests. `as` signs a
 * request with a JWT for a given tenant and user, and `body` attaches a JSON body written by the
 * shared `MAPPER`. `json` parses the answer and `ok` also insists on code "1" before returning its
 * "result". `createTenant` chains these: it posts `tenantRequest` to the global tenants route as
 * tenant 1, user 1. `rootOrgId` then picks, from the returned orgs, the one without a parent.
 */
package com.calnelor.tenant;

import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Shared helpers of the tenant and user tests: unique codes, a signed-in user's token, JSON bodies
 * and a tenant created through the program's own route.
 */
final class TenantTestSupport {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private TenantTestSupport() {
    }

    static String unique(String prefix) {
        // The remainder keeps at most eight digits of the clock and the random 0..9999 is appended
        // as text, not added. For example, prefix "ut", clock remainder 12345678 and random 42
        // give "ut1234567842". Two calls in the same millisecond differ only when their random
        // parts do.
        return prefix + System.currentTimeMillis() % 100_000_000 + ThreadLocalRandom.current().nextInt(10_000);
    }

    /** Sends the request as a user of the tenant, with a token as the program's login issues it. */
    static MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, Environment environment, long tenantId, long userId) {
        AuthorizedUser user = new AuthorizedUser();
        user.setId(userId);
        user.setTenantId(tenantId);
        user.setUserName("tenant-tester");
        // The secret is read from the same property key the running context is configured with;
        // the given default is used only when that key is absent.
        String secret = environment.getProperty("xforce.tenant.security.jwt.secret", "JWT_SECRET_PLACEHOLDER");
        // Only id, tenant id and user name are set before encoding, and the token travels under
        // the header named by the USER token key.
        return request.header(UserType.USER.tokenKey(), JwtEncoder.encode(user, secret));
    }

    static MockHttpServletRequestBuilder body(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return request.contentType(MediaType.APPLICATION_JSON).content(MAPPER.writeValueAsString(body));
    }

    static JsonNode json(ResultActions actions) throws Exception {
        // UTF-8 is the fallback charset when the response declares none, so the Chinese messages
        // some tests compare decode intact.
        return MAPPER.readTree(actions.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** The "result" of an answer that must be successful. */
    static JsonNode ok(ResultActions actions) throws Exception {
        JsonNode node = json(actions);
        // The code is compared as text, so a numeric 1 and a string "1" both pass; an absent
        // "code" yields a missing node whose text is empty and fails.
        if (!"1".equals(node.path("code").asText())) {
            throw new AssertionError("not successful: " + node);
        }
        return node.get("result");
    }

    static Map<String, Object> tenantRequest(String code) {
        Map<String, Object> account = new HashMap<>();
        account.put("username", "adm" + code);
        account.put("email", "adm" + code + "@tenant.test");
        account.put("password", "Abc@123456");
        Map<String, Object> user = new HashMap<>();
        user.put("userCode", "adm" + code);
        user.put("userName", "admin " + code);
        user.put("account", account);
        Map<String, Object> company = new HashMap<>();
        company.put("companyName", "company " + code);
        // The tax number is "91", then the digits of the code with all non-digits dropped, then a
        // random number from 100000 to 999999. For example, code "ut1234567842" with random 345678
        // gives "911234567842345678".
        company.put("taxNum", "91" + code.replaceAll("\\D", "") + ThreadLocalRandom.current().nextInt(100_000, 999_999));
        Map<String, Object> request = new HashMap<>();
        request.put("tenantCode", code);
        request.put("tenantName", "tenant " + code);
        request.put("extensions", List.of(Map.of("extensionKey", "k1", "extensionValue", "v1")));
        request.put("user", user);
        request.put("company", company);
        return request;
    }

    /** The root org among the orgs of a CreateResult (the company org sits below it). */
    static long rootOrgId(JsonNode created) {
        for (JsonNode org : created.get("orgs")) {
            // An org counts as the root whether "parentId" is JSON null or absent, and the first
            // such org in the list wins.
            if (org.path("parentId").isNull() || org.path("parentId").isMissingNode()) {
                return org.get("orgId").asLong();
            }
        }
        throw new AssertionError("no root org in " + created.get("orgs"));
    }

    /** A new tenant with its admin user, account and company (the CreateResult). */
    static JsonNode createTenant(MockMvc mvc, Environment environment, String code) throws Exception {
        // Tenants are created on the global route, signed as tenant 1, user 1, rather than as any
        // user of the new tenant.
        return ok(mvc.perform(body(as(post("/api/global/tenants"), environment, 1L, 1L), tenantRequest(code))));
    }
}
