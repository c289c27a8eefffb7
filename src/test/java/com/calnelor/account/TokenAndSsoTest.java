/*
 * Integration tests for token issuing and single sign-on, run through MockMvc against the full
 * context. Each test signs up a fresh account and looks up its tenant. The token test posts to the
 * tenant's auth route twice: as a user, with the phone and encrypted password, and as a tenant
 * client, with a Client row saved straight to the database. It checks that correct credentials get
 * a token and wrong ones are refused. The SSO test starts a local JDK HttpServer to act as the
 * identity provider's userinfo endpoint, then runs an SSO configuration through create, read,
 * update, status change and delete. Along the way it checks the login redirect and the callback
 * cookie, and a finally block stops the server.
 */
package com.calnelor.account;

import com.calnelor.dao.ClientDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Client;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static com.calnelor.account.AcctTestSupport.body;
import static com.calnelor.account.AcctTestSupport.json;
import static com.calnelor.account.AcctTestSupport.signedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Runs against the full application context, with MockMvc sending requests through the real web
 * layer.
 */
@SpringBootTest
@AutoConfigureMockMvc
class TokenAndSsoTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Environment env;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private ClientDao clientDao;

    /**
     * Signs up through the account route and returns the User of the tenant made with that
     * account. Both tests build their tenant from this.
     */
    private User signUp(String phone) throws Exception {
        long accountId = AcctTestSupport.createAccount(mvc, env, phone, null).get("accountId").asLong();
        return AcctTestSupport.tenantUser(tenantDao, userDao, accountId);
    }

    /**
     * Posts the body to /ucenter/{tenantCode}/token/v1/auth without the signed-in wrapper and
     * parses the answer whatever its status. Callers judge success by its code and data fields.
     */
    private JsonNode auth(String tenantCode, Object body) throws Exception {
        return json(mvc.perform(AcctTestSupport.json(post("/ucenter/" + tenantCode + "/token/v1/auth"), body)).andReturn());
    }

    @Test
    void userAndTenantTokensAreIssued() throws Exception {
        String phone = AcctTestSupport.mobile();
        User user = signUp(phone);
        // The auth path takes the tenant code rather than the id. If the tenant cannot be found,
        // the test fails with IllegalStateException.
        String tenantCode = tenantDao.findById(user.getTenantId()).map(Tenant::getTenantCode).orElseThrow(IllegalStateException::new);

        // For a user token, appId is the phone number used at sign-up, and appSecret is the
        // sign-up password encrypted with the key passed to encrypted(...).
        JsonNode userToken = auth(tenantCode, body("type", "user", "appId", phone,
                "appSecret", AcctTestSupport.encrypted("AES_KEY_PLACEHOLDER", AcctTestSupport.PASSWORD)));
        assertThat(userToken.get("data").get("accessToken").asText()).isNotBlank();
        // expire is compared with the current epoch milliseconds, so it has to be an absolute
        // moment in the future, not a length of time.
        assertThat(userToken.get("data").get("expire").asLong()).isGreaterThan(System.currentTimeMillis());

        JsonNode wrong = auth(tenantCode, body("type", "user", "appId", phone,
                "appSecret", AcctTestSupport.encrypted("AES_KEY_PLACEHOLDER", "Wrong1234567")));
        // A wrong password must give a code other than "1" and no accessToken under data. The
        // exact error code is not pinned down for this case.
        assertThat(wrong.get("code").asText()).isNotEqualTo("1");
        assertThat(wrong.has("data") && wrong.get("data").has("accessToken")).isFalse();

        // The client is written straight through the DAO, not the API, with status true and a
        // known secret. saveAndFlush writes it to the database before the auth request that
        // follows.
        Client client = new Client();
        client.setClientId(AcctTestSupport.unique("c"));
        client.setClientName("token test");
        client.setSecret("s3cret");
        client.setStatus(true);
        clientDao.saveAndFlush(client);
        // A tenant token uses the client id and the plain, unencrypted secret. This differs from
        // the user case, where the secret is encrypted.
        JsonNode tenantToken = auth(tenantCode, body("type", "tenant", "appId", client.getClientId(), "appSecret", "s3cret"));
        assertThat(tenantToken.get("data").get("accessToken").asText()).isNotBlank();
        // A wrong client secret must give exactly this error code, unlike the user case, which
        // only requires a code other than "1".
        assertThat(auth(tenantCode, body("type", "tenant", "appId", client.getClientId(), "appSecret", "other"))
                .get("code").asText()).isEqualTo("UCTRAU0001");
    }

    @Test
    void ssoConfigurationIsCreatedReadUpdatedAndDeletedAndItsCallbackIssuesAToken() throws Exception {
        String phone = AcctTestSupport.mobile();
        User user = signUp(phone);
        Tenant tenant = tenantDao.findById(user.getTenantId()).orElseThrow(IllegalStateException::new);

        // Binding to port 0 lets the system choose a free port. The port is read back below to
        // build the userinfo URL.
        HttpServer provider = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        provider.createContext("/userinfo", exchange -> {
            // The fake provider answers with the signed-up phone as username only when the query
            // contains code=good. Any other code gets an empty object, so the callback finds no
            // user.
            boolean known = exchange.getRequestURI().getQuery().contains("code=good");
            byte[] answer = (known ? "{\"username\":\"" + phone + "\"}" : "{}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The declared length is the byte count of the UTF-8 answer, which matches exactly
            // what is written next. Closing the exchange ends the response.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        provider.start();
        try {
            String userInfoUrl = "http://127.0.0.1:" + provider.getAddress().getPort() + "/userinfo";
            String url = "/api/global/sso-conf";
            String name = AcctTestSupport.unique("sso");
            // The configuration is created enabled (status 1) with protocol CUSTOM. authorizeUrl
            // uses the reserved .invalid domain, which is never contacted because only the
            // redirect header is checked. userInfoUrl points at the local server.
            mvc.perform(signedIn(AcctTestSupport.json(post(url), body("tenantId", tenant.getTenantId(), "status", 1, "name", name,
                    "protocolType", "CUSTOM", "authorizeUrl", "http://idp.invalid/authorize", "userInfoUrl", userInfoUrl)), env))
                    .andExpect(status().isOk());
            MvcResult page = mvc.perform(signedIn(get(url).param("tenantId", String.valueOf(tenant.getTenantId())), env))
                    .andExpect(status().isOk()).andReturn();
            // The list is a page under result.content. Its first entry is taken as the
            // configuration just made, which holds only while this fresh tenant has no other
            // configuration.
            JsonNode conf = json(page).get("result").get("content").get(0);
            long id = conf.get("id").asLong();
            assertThat(conf.get("name").asText()).isEqualTo(name);
            // The same list, queried by tenantCode instead of tenantId, must return the same
            // configuration id first.
            mvc.perform(signedIn(get(url).param("tenantCode", tenant.getTenantCode()), env))
                    .andExpect(jsonPath("$.result.content[0].id").value(id));

            // The update sends only status and loginOffUrl. The read that follows still shows
            // protocolType CUSTOM, so fields left out of the body keep their stored values.
            mvc.perform(signedIn(AcctTestSupport.json(put(url + "/" + id), body("status", 1, "loginOffUrl", "http://idp.invalid/logout")), env))
                    .andExpect(status().isOk());
            mvc.perform(signedIn(get(url + "/" + id), env)).andExpect(status().isOk())
                    .andExpect(jsonPath("$.result.loginOffUrl").value("http://idp.invalid/logout"))
                    .andExpect(jsonPath("$.result.protocolType").value("CUSTOM"));

            // The public login route needs no sign-in. It answers 302 with the configured
            // authorizeUrl as Location.
            mvc.perform(get("/api/login/" + tenant.getTenantCode()))
                    .andExpect(status().isFound()).andExpect(header().string("Location", "http://idp.invalid/authorize"));
            // With code=good, the callback gets userinfo from the local server, matches the
            // username to the account, redirects to redirect_uri and sets a cookie.
            mvc.perform(get("/api/sso/" + tenant.getTenantCode() + "/callback").param("redirect_uri", "http://app.invalid/home").param("code", "good"))
                    .andExpect(status().isFound())
                    .andExpect(header().string("Location", "http://app.invalid/home"))
                    .andExpect(header().exists("Set-Cookie"));
            // With code=bad, the provider returns an empty object and no cookie is set. The status
            // of this answer is not checked.
            mvc.perform(get("/api/sso/" + tenant.getTenantCode() + "/callback").param("redirect_uri", "http://app.invalid/home").param("code", "bad"))
                    .andExpect(header().doesNotExist("Set-Cookie"));

            // Deleting the configuration while it is enabled is refused with 400. The deletion
            // below succeeds only after the status has been set to 0.
            mvc.perform(signedIn(delete(url + "/" + id), env)).andExpect(status().isBadRequest());
            // Status 2 fails the route's parameter validation. The message begins with the method
            // and parameter name, changeStatus.status, followed by the constraint text.
            mvc.perform(signedIn(patch(url + "/" + id + "/status/2"), env)).andExpect(status().isBadRequest())
                    .andExpect(jsonPath("$.message").value(startsWith("changeStatus.status:")));
            mvc.perform(signedIn(patch(url + "/" + id + "/status/0"), env)).andExpect(status().isOk());
            mvc.perform(signedIn(delete(url + "/" + id), env)).andExpect(status().isOk());
            // Once the configuration is deleted, reading it by id answers 400, not an empty 200.
            mvc.perform(signedIn(get(url + "/" + id), env)).andExpect(status().isBadRequest());
        } finally {
            // stop(0) shuts the provider down without waiting for open exchanges to finish. It
            // runs even when an assertion above has failed.
            provider.stop(0);
        }
    }
}
