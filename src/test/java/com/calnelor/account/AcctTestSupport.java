/*
 * Builds the requests and fixtures that the account tests share. Calls meant to act as a signed-in
 * caller go through signedIn, which forges a JWT with a random user id and the configured secret.
 * Accounts are created through the HTTP API, while tenants and users are saved straight through
 * the DAOs with saveAndFlush, so they are in the database before the next request. One
 * ObjectMapper both writes request bodies and parses responses, and unique and mobile vary their
 * values between runs.
 */
package com.calnelor.account;

import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Shared helpers of the account tests: unique data, a signed-in caller, the password as the login
 * page sends it, and a tenant user that an account signs in as.
 */
final class AcctTestSupport {

    /**
     * One mapper serves both directions; Jackson's ObjectMapper can be shared across threads once
     * it is configured.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * The plain password that every account is created with; logins send it through encrypted().
     */
    static final String PASSWORD = "Pass1234word";

    private AcctTestSupport() {
    }

    static String unique(String prefix) {
        // The string concatenation runs left to right, so the numbers are appended, not added. A
        // clock at ...12345678 ms and a random 42 give "t" + "12345678" + "42" = "t1234567842".
        return prefix + System.currentTimeMillis() % 100_000_000 + ThreadLocalRandom.current().nextInt(1000);
    }

    static String mobile() {
        // The random value is padded to 8 digits after "139", so 4321 gives "13900004321", always
        // 11 digits.
        return String.format("139%08d", ThreadLocalRandom.current().nextInt(100_000_000));
    }

    static MockHttpServletRequestBuilder signedIn(MockHttpServletRequestBuilder request, Environment environment) {
        AuthorizedUser user = new AuthorizedUser();
        // The id is drawn from 1 to Long.MAX_VALUE - 1, and the tenant is fixed at 1. The token is
        // signed with the configured secret when the property is set, and with the given default
        // otherwise.
        user.setId(ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE));
        user.setTenantId(1L);
        user.setUserName("acct-tester");
        String secret = environment.getProperty("xforce.tenant.security.jwt.secret", "JWT_SECRET_PLACEHOLDER");
        return request.header(UserType.USER.tokenKey(), JwtEncoder.encode(user, secret));
    }

    static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, Object body) throws Exception {
        // A null value in the map is written as JSON null, as with the email that createAccount
        // may pass.
        return request.contentType(MediaType.APPLICATION_JSON).content(MAPPER.writeValueAsString(body));
    }

    static JsonNode json(MvcResult result) throws Exception {
        // The body is read with UTF-8 as the fallback charset, so non-ASCII messages compare as
        // text.
        return MAPPER.readTree(result.getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * The password as the login page sends it: AES/ECB/PKCS5, Base64, with the default of the
     * setting tenant.security.password.aes-key.
     */
    static String encrypted(String password) throws Exception {
        return encrypted("<PASSWORD_AES_KEY>", password);
    }

    static String encrypted(String keyText, String password) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // Arrays.copyOf truncates or zero-pads the key bytes to exactly 16, which selects AES-128.
        byte[] key = Arrays.copyOf(keyText.getBytes(StandardCharsets.UTF_8), 16);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        // PKCS5 pads to whole 16-byte blocks, so the 12-byte PASSWORD gives one block and 24
        // Base64 characters.
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    static Map<String, Object> body(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments alternate key and value, and insertion order is kept. Keys must be Strings,
        // and an odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Creates an enabled account through the account API and returns it.
     */
    static JsonNode createAccount(MockMvc mvc, Environment env, String telPhone, String email) throws Exception {
        MvcResult result = mvc.perform(signedIn(json(post("/api/global/accounts"),
                        body("telPhone", telPhone, "email", email, "password", PASSWORD, "status", 1)), env))
                .andExpect(status().isOk()).andReturn();
        // Only the response's "result" node is returned, which carries fields such as accountId
        // and telPhone.
        return json(result).get("result");
    }

    /**
     * A tenant with one enabled user of the account, so that the account can sign in.
     */
    static User tenantUser(TenantDao tenantDao, UserDao userDao, long accountId) {
        // Each call makes a fresh tenant, so the user never shares a tenant with another test.
        Tenant tenant = tenant(tenantDao);
        User user = new User();
        user.setTenantId(tenant.getTenantId());
        user.setAccountId(accountId);
        user.setUserCode(unique("u"));
        user.setUserName(unique("user"));
        user.setStatus(1);
        return userDao.saveAndFlush(user);
    }

    /**
     * The tenant is saved enabled, with unique code and name, and flushed so HTTP calls can see
     * it.
     */
    static Tenant tenant(TenantDao tenantDao) {
        Tenant tenant = new Tenant();
        tenant.setTenantCode(unique("t"));
        tenant.setTenantName(unique("tenant"));
        tenant.setStatus(1);
        return tenantDao.saveAndFlush(tenant);
    }
}
