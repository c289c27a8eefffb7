/*
 * Exercises the global account API end to end with forged signed-in tokens, together with
 * registration, password checks and password change, which run through the login endpoints. The
 * lifecycle test creates an account and reads it back by phone. It then updates it, disables it,
 * unlocks it and deletes it, checking the stored status after each step. Registration is driven by
 * a Redis entry written ahead of the call, and its effect is read back from the role-user table.
 * Other tests refuse a duplicate phone and anonymous callers. A last test rewrites an account's
 * stored password without salt and checks that it can still be changed and used to sign in.
 */
package com.calnelor.account;

import com.calnelor.dao.AccountDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Account;
import com.calnelor.entity.Role;
import com.calnelor.tenant.security.core.utils.CryptUtils;
import com.calnelor.tenant.security.token.domain.UserType;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;

import static com.calnelor.account.AcctTestSupport.body;
import static com.calnelor.account.AcctTestSupport.json;
import static com.calnelor.account.AcctTestSupport.signedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class AccountTest {

    private static final String URL = "/api/global/accounts";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Environment env;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private RoleDao roleDao;
    @Autowired
    private RoleUserRelDao roleUserRelDao;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private AccountDao accountDao;
    @Autowired
    private UserDao userDao;

    @Test
    void accountIsCreatedQueriedUpdatedDisabledEnabledAndDeleted() throws Exception {
        String phone = AcctTestSupport.mobile();
        String email = AcctTestSupport.unique("a") + "@example.com";
        // The account gets both a phone and an email; the email is replaced later by the update.
        JsonNode created = AcctTestSupport.createAccount(mvc, env, phone, email);
        long accountId = created.get("accountId").asLong();
        assertThat(created.get("telPhone").asText()).isEqualTo(phone);

        // The phone is random, so the first row of the phone filter is this account.
        mvc.perform(signedIn(get(URL).param("telPhone", phone), env))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.content[0].accountId").value(accountId));

        String newEmail = AcctTestSupport.unique("b") + "@example.com";
        // The update sends the same phone and status with a new email; the response echoes the
        // stored email.
        mvc.perform(signedIn(json(put(URL + "/" + accountId), body("telPhone", phone, "email", newEmail, "status", 1)), env))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result.email").value(newEmail));

        // Status 0 in the path disables the account, and the read that follows confirms it.
        mvc.perform(signedIn(patch(URL + "/" + accountId + "/status/0"), env)).andExpect(status().isOk());
        mvc.perform(signedIn(get(URL + "/" + accountId), env)).andExpect(jsonPath("$.result.status").value(0));
        // Phone plus status 1 now matches nothing, so a 0 total shows the status filter is
        // applied.
        mvc.perform(signedIn(get(URL).param("telPhone", phone).param("status", "1"), env))
                .andExpect(jsonPath("$.result.totalElements").value(0));
        // Unlock returns the account to status 1, as the next read shows.
        mvc.perform(signedIn(patch(URL + "/" + accountId + "/unlock"), env)).andExpect(status().isOk());
        mvc.perform(signedIn(get(URL + "/" + accountId), env)).andExpect(jsonPath("$.result.status").value(1));

        mvc.perform(signedIn(delete(URL + "/" + accountId), env)).andExpect(status().isOk());
        // Once the account is deleted, a read by its id answers 400, not 200.
        mvc.perform(signedIn(get(URL + "/" + accountId), env)).andExpect(status().isBadRequest());
    }

    @Test
    void aRegisteredUserHasTheBoundTenantAndRoleAndSignsInWithItsPassword() throws Exception {
        long tenantId = AcctTestSupport.tenant(tenantDao).getTenantId();
        Role role = new Role();
        role.setTenantId(tenantId);
        role.setCode(AcctTestSupport.unique("r"));
        role.setName("registered");
        role.setStatus(1);
        role.setType(0);
        // saveAndFlush writes the role to the database before the HTTP call that must find it.
        long roleId = roleDao.saveAndFlush(role).getId();
        String openId = AcctTestSupport.unique("o");
        String email = AcctTestSupport.unique("r") + "@example.com";
        // The key is the prefix plus the open id. Its value is the tenant id and role id joined by
        // '#', so tenant 7 and role 12 give "7#12". Registering with this open id is expected to
        // read the entry and bind the new user to that tenant and role.
        redis.opsForValue().set("BIND_WX_MP_" + openId, tenantId + "#" + roleId);

        // Registration takes the password in plain text, while the login below needs it
        // AES-encrypted.
        mvc.perform(signedIn(json(post(URL + "/register"), body("email", email, "telPhone", AcctTestSupport.mobile(),
                        "openId", openId, "password", AcctTestSupport.PASSWORD)), env))
                .andExpect(jsonPath("$.code").value("1"));
        // Exactly one role-user link for this role and tenant shows that the registration used the
        // Redis entry.
        assertThat(roleUserRelDao.findByRoleIdAndTenantId(roleId, tenantId)).hasSize(1);
        mvc.perform(json(post("/api/security/normal/login"), body("username", email, "password", AcctTestSupport.encrypted(AcctTestSupport.PASSWORD))))
                .andExpect(jsonPath("$.code").value(1));
    }

    @Test
    void aSignedInUserChecksThePasswordThatThePageSendsEncryptedAsTheLoginPageDoes() throws Exception {
        String email = AcctTestSupport.unique("k") + "@example.com";
        long accountId = AcctTestSupport.createAccount(mvc, env, AcctTestSupport.mobile(), email).get("accountId").asLong();
        // Without an enabled tenant user the account could not sign in to get the token below.
        AcctTestSupport.tenantUser(tenantDao, userDao, accountId);
        String token = AcctTestSupport.json(mvc.perform(json(post("/api/security/normal/login"),
                        body("username", email, "password", AcctTestSupport.encrypted(AcctTestSupport.PASSWORD)))).andReturn())
                .get("data").get("xforce-saas-token").asText();

        // The token comes from a real login rather than signedIn, whose random user id names no
        // account. That lets the server know whose password to check, and the password is sent
        // encrypted as the login page sends it.
        mvc.perform(json(post("/api/current/accounts/check-password"), body("password", AcctTestSupport.encrypted(AcctTestSupport.PASSWORD)))
                        .header(UserType.USER.tokenKey(), token))
                .andExpect(jsonPath("$.code").value("1"));
    }

    @Test
    void aSecondAccountWithTheSamePhoneIsRefused() throws Exception {
        String phone = AcctTestSupport.mobile();
        AcctTestSupport.createAccount(mvc, env, phone, null);
        // Creating a second account with a phone that is already taken is refused with 400.
        mvc.perform(signedIn(AcctTestSupport.json(post(URL),
                        body("telPhone", phone, "password", AcctTestSupport.PASSWORD, "status", 1)), env))
                .andExpect(status().isBadRequest());
    }

    @Test
    void anAnonymousCallerIsRefused() throws Exception {
        // With no token header the list endpoint answers 401.
        mvc.perform(get(URL)).andExpect(status().isUnauthorized());
    }

    @Test
    void anAnonymousCallerQueriesNoAccounts() throws Exception {
        // The query endpoint with a search parameter is also closed to callers without a token.
        mvc.perform(get(URL + "/query").param("search_EQ_status", "1")).andExpect(status().isUnauthorized());
    }

    @Test
    void anAccountWithAnUnsaltedOldPasswordSignsInWithTheNewOne() throws Exception {
        String email = AcctTestSupport.unique("m") + "@example.com";
        long accountId = AcctTestSupport.createAccount(mvc, env, AcctTestSupport.mobile(), email).get("accountId").asLong();
        AcctTestSupport.tenantUser(tenantDao, userDao, accountId);
        // The stored account is rewritten directly: no salt and a hash from CryptUtils.encode of
        // the plain password.
        Account account = accountDao.findById(accountId).orElseThrow();
        account.setSalt(null);
        account.setPassword(CryptUtils.encode(AcctTestSupport.PASSWORD));
        accountDao.saveAndFlush(account);

        // The change is made by username with no token, and both passwords are sent in plain text.
        mvc.perform(json(put("/api/current/accounts/password"),
                        body("username", email, "originalPassword", AcctTestSupport.PASSWORD, "password", "NewPass12345")))
                .andExpect(status().isOk());
        // Signing in with the new password, encrypted, must succeed after the change from the
        // unsalted hash.
        mvc.perform(json(post("/api/security/normal/login"), body("username", email, "password", AcctTestSupport.encrypted("NewPass12345"))))
                .andExpect(jsonPath("$.code").value(1));
    }
}
