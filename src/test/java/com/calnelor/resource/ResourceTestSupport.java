/*
 * Base for every resource test. It boots the whole program with mock MVC, and its helpers sign
 * each request with a newly built user token, send bodies as JSON, check the HTTP status and
 * unwrap the answer envelope. ok, rejected and the new-record factories all go through call, so
 * every request they make is signed.
 */
package com.calnelor.resource;

import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Shared setup of the resource-area tests: the program started through its start class, requests
 * signed with a user token that the program's own token code issues, unique codes per test.
 */
@SpringBootTest
@AutoConfigureMockMvc
abstract class ResourceTestSupport {

    /**
     * Common prefix of all routes under test.
     */
    static final String G = "/api/global";

    @Autowired
    protected MockMvc mvc;

    @Autowired
    protected ObjectMapper mapper;

    /**
     * Signing key for the tokens, read from configuration with a fallback when the property is
     * absent.
     */
    @Value("${xforce.tenant.security.jwt.secret:JWT_SECRET_PLACEHOLDER}")
    private String secret;

    static String unique(String prefix) {
        // The prefix, a dash and the first 8 hex digits of a random UUID, for example rc-1a2b3c4d,
        // so that codes do not clash between tests or runs.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments are key, value pairs, and an odd count throws on the missing value.
        // LinkedHashMap keeps the JSON fields in the order given.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    String token() {
        // User 1 of tenant 1; a new token is encoded for every signed request.
        AuthorizedUser user = new AuthorizedUser();
        user.setId(1L);
        user.setTenantId(1L);
        user.setLoginId("resource-test");
        user.setUserName("resource-test");
        return JwtEncoder.encode(user, secret);
    }

    MockHttpServletRequestBuilder signed(MockHttpServletRequestBuilder request) {
        // The header name comes from the user token type.
        return request.header(UserType.USER.tokenKey(), token());
    }

    /** The JSON body of the answer, after checking the HTTP status. */
    JsonNode call(MockHttpServletRequestBuilder request, Object body, int expectedStatus) throws Exception {
        // header() changes this builder in place, so the returned builder can be ignored.
        signed(request);
        // Only a non-null body is sent, as JSON; multipart calls and calls without a body pass
        // null.
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(mapper.writeValueAsString(body));
        }
        String text = mvc.perform(request).andExpect(status().is(expectedStatus)).andReturn()
                .getResponse().getContentAsString(StandardCharsets.UTF_8);
        // An empty answer body gives null rather than a parse error.
        return text.isEmpty() ? null : mapper.readTree(text);
    }

    /** The result of a successful answer. */
    JsonNode ok(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode answer = call(request, body, 200);
        // A 200 answer whose code is anything other than 1 still fails the test.
        assertThat(answer.get("code").asText()).isEqualTo("1");
        return answer.get("result");
    }

    /** The message of a rejected (400) answer. */
    String rejected(MockHttpServletRequestBuilder request, Object body) throws Exception {
        return call(request, body, 400).get("message").asText();
    }

    long newApp() throws Exception {
        return ok(post(G + "/apps"), map("appName", unique("应用"), "appCode", unique("app"), "status", 1)).get("appId").asLong();
    }

    long newResource(long appId, String code) throws Exception {
        return ok(post(G + "/resources"), map("appId", appId, "resourceCode", code, "resourceName", "名" + code, "status", 1))
                .get("resourceId").asLong();
    }

    long newResourceset(long appId, String code, Long... resourceIds) throws Exception {
        return ok(post(G + "/resourcesets"), map("appId", appId, "resourcesetCode", code, "resourcesetName", "名" + code,
                "status", 1, "bindResources", map("resourceIds", resourceIds))).get("resourcesetId").asLong();
    }
}
