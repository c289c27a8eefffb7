/*
 * Exercises the password, internal and proxied logins and the tenant policies that shape them. It
 * checks the token a login issues, the login log, the tenant shown for the token, and the admin
 * claim, including when a login is repeated straight away. signUp fills the phone, accountId and
 * user fields, and login posts with that phone, so each test calls signUp, or at least sets phone,
 * before logging in. Several tests save a tenant policy first and pause before logging in. Failure
 * counting, captcha demands, account locking and the password-expiry tip are read back from the
 * response code, the message and the Redis keys.
 */
package com.calnelor.account;

import com.calnelor.dao.AccountDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Account;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.jwt.JwtUtils;
import com.calnelor.tenant.security.token.domain.UserType;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import static com.calnelor.account.AcctTestSupport.body;
import static com.calnelor.account.AcctTestSupport.encrypted;
import static com.calnelor.account.AcctTestSupport.json;
import static com.calnelor.account.AcctTestSupport.signedIn;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class LoginTest {

    private static final String LOGIN = "/api/security/normal/login";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Environment env;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private AccountDao accountDao;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private RoleUserRelDao roleUserRelDao;

    /**
     * JUnit makes a new test instance per method by default, so these fields hold only the current
     * test's account.
     */
    private String phone;
    private long accountId;
    private User user;

    private void signUp() throws Exception {
        phone = AcctTestSupport.mobile();
        // The account goes through the API first, because the tenant user needs its id.
        accountId = AcctTestSupport.createAccount(mvc, env, phone, null).get("accountId").asLong();
        user = AcctTestSupport.tenantUser(tenantDao, userDao, accountId);
    }

    private JsonNode login(String password, String captcha) throws Exception {
        // The HTTP status is 200 even when a login fails, so callers judge the result by the
        // body's code. A null captcha is sent as JSON null.
        return json(mvc.perform(AcctTestSupport.json(post(LOGIN),
                        body("username", phone, "password", encrypted(password), "captcha", captcha)))
                .andExpect(status().isOk()).andReturn());
    }

    @Test
    void passwordLoginIssuesATokenThatSignsInAndIsLogged() throws Exception {
        signUp();
        JsonNode response = login(AcctTestSupport.PASSWORD, null);
        // A code of 1 marks a successful login, and the token sits under the data node.
        assertThat(response.get("code").asInt()).isEqualTo(1);
        String token = response.get("data").get("xforce-saas-token").asText();
        assertThat(token).isNotBlank();

        // The issued token is used directly, with no signedIn, to show it is accepted by the
        // global API.
        mvc.perform(get("/api/global/accounts/" + accountId).header(UserType.USER.tokenKey(), token))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result.telPhone").value(phone));
        Tenant tenant = tenantDao.findById(user.getTenantId()).orElseThrow(IllegalStateException::new);
        // The token must point at the user's own tenant, not at tenant 1 that signedIn uses.
        mvc.perform(get("/api/current/tenants/info").header(UserType.USER.tokenKey(), token))
                .andExpect(jsonPath("$.result.tenantCode").value(tenant.getTenantCode()))
                .andExpect(jsonPath("$.result.tenantName").value(tenant.getTenantName()));

        JsonNode logs = null;
        // The log may appear after the login response, so the list is polled up to 50 times, 100
        // ms apart, about 5 s in total.
        for (int i = 0; i < 50; i++) {
            logs = json(mvc.perform(signedIn(get("/api/global/login-logs").param("accountId", String.valueOf(accountId)), env))
                    .andExpect(status().isOk()).andReturn()).get("result").get("content");
            if (logs.size() > 0) {
                break;
            }
            TimeUnit.MILLISECONDS.sleep(100);
        }
        // Exactly one entry is expected, since the account is new and logged in once.
        assertThat(logs).hasSize(1);
        assertThat(logs.get(0).get("userId").asLong()).isEqualTo(user.getId());
        assertThat(logs.get(0).get("loginName").asText()).isEqualTo(phone);
        // Adding loginName phone+"0" leaves nothing, which shows the name filter is applied.
        mvc.perform(signedIn(get("/api/global/login-logs").param("accountId", String.valueOf(accountId)).param("loginName", phone + "0"), env))
                .andExpect(jsonPath("$.result.totalElements").value(0));
    }

    @Test
    void aTenantAdminsTenantCodeLoginSucceedsAgainWithTheCachedUser() throws Exception {
        signUp();
        RoleUserRel admin = new RoleUserRel();
        admin.setTenantId(user.getTenantId());
        admin.setRoleId(1L);
        admin.setUserId(user.getId());
        // The user is linked to role 1 in its own tenant, which the token below is expected to
        // mark as admin.
        roleUserRelDao.saveAndFlush(admin);
        String tenantCode = tenantDao.findById(user.getTenantId()).orElseThrow(IllegalStateException::new).getTenantCode();
        // The same body, with the tenant code, is posted in both iterations.
        Object request = body("tenantCode", tenantCode, "username", phone, "password", encrypted(AcctTestSupport.PASSWORD));
        // the second login, right after the first, reads the user from the cache
        for (int i = 0; i < 2; i++) {
            JsonNode response = json(mvc.perform(AcctTestSupport.json(post(LOGIN), request)).andReturn());
            assertThat(response.get("code").asInt()).isEqualTo(1);
            // The decoded claims hold "admin" as the string "true" on both the first and the
            // cached login.
            assertThat(JwtUtils.decodeToken(response.get("data").get("xforce-saas-token").asText())).containsEntry("admin", "true");
        }
    }

    @Test
    void aLoginAnsweredFromTheCacheCarriesTheTenant() throws Exception {
        signUp();
        Tenant tenant = tenantDao.findById(user.getTenantId()).orElseThrow(IllegalStateException::new);
        // the second login, right after the first, reads the user from the cache
        for (int i = 0; i < 2; i++) {
            // A new token is taken each time, and both must show the user's tenant.
            String token = login(AcctTestSupport.PASSWORD, null).get("data").get("xforce-saas-token").asText();
            mvc.perform(get("/api/current/tenants/info").header(UserType.USER.tokenKey(), token))
                    .andExpect(jsonPath("$.result.tenantCode").value(tenant.getTenantCode()))
                    .andExpect(jsonPath("$.result.tenantName").value(tenant.getTenantName()));
        }
    }

    @Test
    void theInternalLoginIssuesAToken() throws Exception {
        signUp();
        // The internal login takes the same body and also returns a token under data.
        mvc.perform(AcctTestSupport.json(post("/api/security/internal/login"), body("username", phone, "password", encrypted(AcctTestSupport.PASSWORD))))
                .andExpect(status().isOk()).andExpect(jsonPath("$.data['xforce-saas-token']").isNotEmpty());
    }

    @Test
    void aLoginBehindAProxyIssuesAToken() throws Exception {
        signUp();
        // A forwarded client address must not stop the token from being issued.
        mvc.perform(AcctTestSupport.json(post(LOGIN), body("username", phone, "password", encrypted(AcctTestSupport.PASSWORD)))
                        .header("X-Forwarded-For", "10.1.2.3"))
                .andExpect(jsonPath("$.data['xforce-saas-token']").isNotEmpty());
    }

    @Test
    void theTenantsCookieStrategySetsTheCookieLifetime() throws Exception {
        signUp();
        // A maxAge of 2 is expected to give a cookie with Max-Age=7200, that is 2 × 3600 seconds.
        mvc.perform(signedIn(AcctTestSupport.json(post("/api/global/tenant-policies"), body("name", "ResponseCookieStrategy",
                        "tenantId", user.getTenantId(), "policy", "{\"maxAge\":2}")), env))
                .andExpect(status().isOk());
        // The pause gives the saved policy time to take effect before the login reads it.
        TimeUnit.MILLISECONDS.sleep(500);
        mvc.perform(AcctTestSupport.json(post(LOGIN), body("username", phone, "password", encrypted(AcctTestSupport.PASSWORD))))
                .andExpect(header().string("Set-Cookie", containsString("Max-Age=7200")));
    }

    @Test
    void aWrongPasswordIsCountedAndTheNextLoginNeedsACaptcha() throws Exception {
        signUp();
        // The failure counter is kept in Redis under the login name, here the phone.
        String failKey = "ACCOUNT_LOGIN_FAILS_" + phone;
        JsonNode wrong = login("Wrong1234567", null);
        assertThat(wrong.get("code").asInt()).isEqualTo(5);
        // The counter reads "1" after one failure, and the message reports 9 attempts left, so by
        // default 10 failures are allowed.
        assertThat(wrong.get("message").asText()).contains("还有9次机会");
        assertThat(redis.opsForValue().get(failKey)).isEqualTo("1");

        // After a failure, even the right password is refused until a captcha is given, and the
        // made-up "zz99" is rejected.
        JsonNode noCaptcha = login(AcctTestSupport.PASSWORD, null);
        assertThat(noCaptcha.get("code").asInt()).isEqualTo(5);
        assertThat(noCaptcha.get("message").asText()).isEqualTo("请输入验证码");
        assertThat(login(AcctTestSupport.PASSWORD, "zz99").get("message").asText()).isEqualTo("验证码错误！");

        // the captcha service gives a code; it is entered in any case and used once
        String captcha = mvc.perform(get("/api/security/captcha")).andReturn().getResponse().getContentAsString();
        // A lower-cased code is accepted, so the comparison ignores case. Success also deletes the
        // captcha key and the failure counter.
        assertThat(login(AcctTestSupport.PASSWORD, captcha.toLowerCase()).get("code").asInt()).isEqualTo(1);
        assertThat(redis.hasKey("LOGIN_CAPTCHA_" + captcha)).isFalse();
        assertThat(redis.hasKey(failKey)).isFalse();
    }

    @Test
    void anUnknownUserAndADisabledAccountCannotSignIn() throws Exception {
        // Only phone is set and no account exists, so login() posts a name that matches nothing.
        phone = AcctTestSupport.mobile();
        // an unknown name is answered as a wrong password, so names cannot be probed
        JsonNode unknown = login(AcctTestSupport.PASSWORD, null);
        assertThat(unknown.get("code").asInt()).isNotEqualTo(1);
        assertThat(unknown.get("message").asText()).startsWith("用户名/密码错误");
        // The failed login carries a null data node, so no token comes back.
        assertThat(unknown.get("data").isNull()).isTrue();

        signUp();
        Account account = accountDao.findById(accountId).orElseThrow(IllegalStateException::new);
        // Status 0 makes the account disabled, and the message reports it as not enabled.
        account.setStatus(0);
        accountDao.saveAndFlush(account);
        assertThat(login(AcctTestSupport.PASSWORD, null).get("message").asText()).isEqualTo("账号未启用");
    }

    @Test
    void theTenantsFailStrategyLocksTheAccountAndTheExpiryStrategyAsksForANewPassword() throws Exception {
        signUp();
        // With a threshold of 2, the first failure leaves 1 attempt and the second locks the
        // account.
        mvc.perform(signedIn(AcctTestSupport.json(post("/api/global/tenant-policies"), body("name", "AccountLoginFailStrategy",
                        "tenantId", user.getTenantId(), "policy", "{\"enabled\":true,\"threshold\":2,\"timeout\":5}")), env))
                .andExpect(status().isOk());
        // The captcha policy is turned off so that the repeated failures are not stopped by a
        // captcha demand first.
        mvc.perform(signedIn(AcctTestSupport.json(post("/api/global/tenant-policies"), body("name", "CaptchaStrategy",
                        "tenantId", user.getTenantId(), "policy", "{\"enabled\":false}")), env))
                .andExpect(status().isOk());
        TimeUnit.MILLISECONDS.sleep(500);

        assertThat(login("Wrong1234567", null).get("message").asText()).contains("还有1次机会");
        assertThat(login("Wrong1234567", null).get("message").asText()).contains("账户已锁定");
        // While locked, even the right password is refused.
        assertThat(login(AcctTestSupport.PASSWORD, null).get("message").asText()).contains("账户已锁定");
        // Deleting the counter lifts the lock, since the next login succeeds.
        redis.delete("ACCOUNT_LOGIN_FAILS_" + phone);

        Account account = accountDao.findById(accountId).orElseThrow(IllegalStateException::new);
        // A password last changed 100 days ago still signs in, but with modifyPasswordTip set.
        account.setPwdLastUpdateTime(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(100)));
        accountDao.saveAndFlush(account);
        JsonNode expired = login(AcctTestSupport.PASSWORD, null);
        assertThat(expired.get("code").asInt()).isEqualTo(1);
        assertThat(expired.get("data").get("modifyPasswordTip").asBoolean()).isTrue();
    }

    @Test
    void aOneMinuteLockHoldsAgainstTheRightPassword() throws Exception {
        signUp();
        mvc.perform(signedIn(AcctTestSupport.json(post("/api/global/tenant-policies"), body("name", "AccountLoginFailStrategy",
                        "tenantId", user.getTenantId(), "policy", "{\"enabled\":true,\"threshold\":1,\"timeout\":1}")), env))
                .andExpect(status().isOk());
        TimeUnit.MILLISECONDS.sleep(500);
        // With a threshold of 1 the first wrong password locks the account at once.
        assertThat(login("Wrong1234567", null).get("message").asText()).contains("账户已锁定");
        assertThat(login(AcctTestSupport.PASSWORD, null).get("message").asText()).contains("账户已锁定");
    }
}
