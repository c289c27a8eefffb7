/*
 * Drives SMS login and password recovery through the security endpoints. Each send returns a
 * message id, and LocalMessageClient.findCode turns that id into the code that was sent, so the
 * test can finish a flow without a real phone or mailbox. A wrong code is tried first and must
 * fail before the right one succeeds. Recovery is run by phone and then by email on the same
 * account, and each new password is proved by logging in with it.
 */
package com.calnelor.account;

import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.feign.tenant.message.LocalMessageClient;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.test.web.servlet.MockMvc;

import static com.calnelor.account.AcctTestSupport.body;
import static com.calnelor.account.AcctTestSupport.encrypted;
import static com.calnelor.account.AcctTestSupport.json;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class SmsAndFindPasswordTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Environment env;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private UserDao userDao;
    @Autowired
    private LocalMessageClient messageClient;

    private JsonNode postJson(String url, Object body) throws Exception {
        // Only for calls that answer 200; the failing calls below check the code without asserting
        // the status.
        return json(mvc.perform(AcctTestSupport.json(post(url), body)).andExpect(status().isOk()).andReturn());
    }

    @Test
    void smsCodeIsSentAndSignsIn() throws Exception {
        String phone = AcctTestSupport.mobile();
        long accountId = AcctTestSupport.createAccount(mvc, env, phone, null).get("accountId").asLong();
        AcctTestSupport.tenantUser(tenantDao, userDao, accountId);

        // The send answers with the message id in data, and that id is the key for findCode.
        String msgId = json(mvc.perform(get("/api/security/sms/login/" + phone)).andExpect(status().isOk()).andReturn())
                .get("data").asText();
        String code = messageClient.findCode(msgId);
        assertThat(code).isNotBlank();

        // The code with an extra digit is refused.
        JsonNode wrong = postJson("/api/security/sms/login", body("phone", phone, "smsCode", code + "1", "msgId", msgId));
        assertThat(wrong.get("code").asInt()).isNotEqualTo(1);
        // The same message id still works after the wrong try.
        JsonNode ok = postJson("/api/security/sms/login", body("phone", phone, "smsCode", code, "msgId", msgId));
        assertThat(ok.get("code").asInt()).isEqualTo(1);
        assertThat(ok.get("data").get("xforce-saas-token").asText()).isNotBlank();
    }

    @Test
    void anUnregisteredPhoneGetsNoCode() throws Exception {
        // No account has this random phone, so no code is sent and the call's code is not 1.
        JsonNode response = json(mvc.perform(get("/api/security/sms/login/" + AcctTestSupport.mobile())).andReturn());
        assertThat(response.get("code").asInt()).isNotEqualTo(1);
    }

    @Test
    void aPasswordIsFoundBySmsAndByEmailCodeAndReset() throws Exception {
        String phone = AcctTestSupport.mobile();
        String email = AcctTestSupport.unique("f") + "@example.com";
        long accountId = AcctTestSupport.createAccount(mvc, env, phone, email).get("accountId").asLong();
        AcctTestSupport.tenantUser(tenantDao, userDao, accountId);

        String smsMsgId = postJson("/api/security/find-password/send", body("username", phone)).get("data").asText();
        JsonNode badCode = json(mvc.perform(AcctTestSupport.json(post("/api/security/find-password/set-password"),
                body("username", phone, "msgId", smsMsgId, "authCode", "000000x", "password", "NewPass12345"))).andReturn());
        assertThat(badCode.get("code").asInt()).isNotEqualTo(1);
        JsonNode reset = postJson("/api/security/find-password/set-password", body("username", phone, "msgId", smsMsgId,
                "authCode", messageClient.findCode(smsMsgId), "password", "NewPass12345"));
        assertThat(reset.get("code").asInt()).isEqualTo(1);
        // The login with the new password, encrypted, proves the reset took effect.
        assertThat(postJson("/api/security/normal/login", body("username", phone, "password", encrypted("NewPass12345")))
                .get("code").asInt()).isEqualTo(1);

        // The email is used as the username, so the code is sent for the email this time, and the
        // password changes again from NewPass12345.
        String mailMsgId = postJson("/api/security/find-password/send", body("username", email)).get("data").asText();
        // The reply is not checked here; the login that follows shows whether the reset worked.
        postJson("/api/security/find-password/set-password", body("username", email, "msgId", mailMsgId,
                "authCode", messageClient.findCode(mailMsgId), "password", "MailPass12345"));
        assertThat(postJson("/api/security/normal/login", body("username", email, "password", encrypted("MailPass12345")))
                .get("code").asInt()).isEqualTo(1);
    }
}
