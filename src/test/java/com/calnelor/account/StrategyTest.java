/*
 * Integration tests for the password strategies, run through MockMvc against the full Spring
 * context and the real database. The first test reads the global strategy list. Then each test
 * signs up a fresh phone-number account, saves a strategy policy for that account's tenant, pauses
 * briefly, and calls the password-change route to see which new passwords it accepts. The pattern
 * test checks that a short password is refused with the rule descriptions and that a longer
 * password with digits works for a normal login. The repetition test checks that a password used
 * two changes earlier is refused.
 */
package com.calnelor.account;

import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.User;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.test.web.servlet.MockMvc;

import java.util.concurrent.TimeUnit;

import static com.calnelor.account.AcctTestSupport.body;
import static com.calnelor.account.AcctTestSupport.encrypted;
import static com.calnelor.account.AcctTestSupport.json;
import static com.calnelor.account.AcctTestSupport.signedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Starts the whole application and wires MockMvc to it, so each request passes through the real
 * filters, controllers and persistence without opening a network port.
 */
@SpringBootTest
@AutoConfigureMockMvc
class StrategyTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Environment env;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private UserDao userDao;

    @Test
    void strategiesAreListedAndATenantsPasswordPatternRulesTheNewPassword() throws Exception {
        // Only the shape of the answer is checked here: status 200 and an array under result. The
        // entries of the list are not pinned down.
        mvc.perform(signedIn(get("/api/global/strategies"), env))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result").isArray());

        String phone = AcctTestSupport.mobile();
        // createAccount receives null as its last argument. The accountId read from its answer is
        // then used to find the tenant user, and that user's tenant is the one that gets the
        // policy.
        long accountId = AcctTestSupport.createAccount(mvc, env, phone, null).get("accountId").asLong();
        User user = AcctTestSupport.tenantUser(tenantDao, userDao, accountId);
        // The policy value is a JSON string, and its pattern field is itself an escaped JSON
        // string: minLength 14, maxLength 20 and requireNumber true. A custom message sits beside
        // the pattern.
        mvc.perform(signedIn(AcctTestSupport.json(post("/api/global/tenant-policies"), body("name", "PasswordPatternStrategy",
                        "tenantId", user.getTenantId(), "policy",
                        "{\"pattern\":\"{\\\"minLength\\\":14,\\\"maxLength\\\":20,\\\"requireNumber\\\":true}\",\"message\":\"密码太简单\"}")), env))
                .andExpect(status().isOk());
        // The 500 ms pause comes between saving the policy and the first password change. The test
        // waits on this fixed delay, not on any signal that the policy has been applied.
        TimeUnit.MILLISECONDS.sleep(500);

        // Short12345 has 10 characters, which is under the minimum of 14, so the change answers
        // 400. The expected message is the rule descriptions joined by a semicolon, not the
        // message field stored in the policy.
        mvc.perform(signedIn(AcctTestSupport.json(put("/api/global/accounts/password"),
                        body("username", phone, "originalPassword", AcctTestSupport.PASSWORD, "password", "Short12345")), env))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("至少14，至多20个字符;至少包含数字"));

        // LongEnough12345 has 15 characters and contains digits, so it falls inside the 14 to 20
        // range and passes the number rule.
        String strong = "LongEnough12345";
        mvc.perform(signedIn(AcctTestSupport.json(put("/api/global/accounts/password"),
                        body("username", phone, "originalPassword", AcctTestSupport.PASSWORD, "password", strong)), env))
                .andExpect(status().isOk());
        // This login goes without the signed-in wrapper and sends the new password through
        // encrypted(...). A code of 1 in the answer shows that the changed password is now the one
        // that counts.
        JsonNode login = json(mvc.perform(AcctTestSupport.json(post("/api/security/normal/login"),
                body("username", phone, "password", encrypted(strong)))).andReturn());
        assertThat(login.get("code").asInt()).isEqualTo(1);
    }

    @Test
    void aRecentlyUsedPasswordIsRefusedByTheRepetitionStrategy() throws Exception {
        String phone = AcctTestSupport.mobile();
        long accountId = AcctTestSupport.createAccount(mvc, env, phone, null).get("accountId").asLong();
        User user = AcctTestSupport.tenantUser(tenantDao, userDao, accountId);
        // Sets enabled to true and repetition to 2, so each new password is compared with the
        // recent ones for this tenant's users.
        mvc.perform(signedIn(AcctTestSupport.json(post("/api/global/tenant-policies"), body("name", "PasswordRepetitionStrategy",
                        "tenantId", user.getTenantId(), "policy", "{\"enabled\":true,\"repetition\":2}")), env))
                .andExpect(status().isOk());
        TimeUnit.MILLISECONDS.sleep(500);

        String second = "Second1234567";
        // The changes run PASSWORD to second, then back to PASSWORD, then to second again. The
        // third change reuses the password set two changes earlier, which falls within the
        // repetition count of 2.
        changePassword(phone, AcctTestSupport.PASSWORD, second).andExpect(status().isOk());
        // A one-second pause separates each pair of changes, so they are not made back to back.
        TimeUnit.MILLISECONDS.sleep(1000);
        changePassword(phone, second, AcctTestSupport.PASSWORD).andExpect(status().isOk());
        TimeUnit.MILLISECONDS.sleep(1000);
        // The repeated password is refused with 400 and the repetition message. The two changes
        // before it both succeed because neither repeats a recent password.
        changePassword(phone, AcctTestSupport.PASSWORD, second)
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("此密码和最近使用过的密码重复"));
    }

    /**
     * Sends the password change under the signed-in session and returns the ResultActions, so each
     * caller adds its own status and message expectations.
     */
    private org.springframework.test.web.servlet.ResultActions changePassword(String username, String original, String password) throws Exception {
        return mvc.perform(signedIn(AcctTestSupport.json(put("/api/global/accounts/password"),
                body("username", username, "originalPassword", original, "password", password)), env));
    }
}
