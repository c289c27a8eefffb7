/*
 * Sends verification codes by SMS and by e-mail through the message routes, then checks them back,
 * reading each sent code from LocalMessageClient by its message id. send returns the message id
 * from the reply, and check asserts the boolean that the check route gives for a code, target and
 * type. A wrong code, or a code checked under another type than the one it was sent with, must
 * come back false. An unknown type, a missing type or a blank target is refused with status 400.
 */
package com.calnelor.conf;

import com.calnelor.feign.tenant.message.LocalMessageClient;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class MessageTest {

    private static final String URL = "/api/global/messages";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private LocalMessageClient messageClient;

    /**
     * Requires HTTP 200 and business code "1" before returning the result text, which is the
     * message id that check needs.
     */
    private String send(String target, int type) throws Exception {
        return ConfTestSupport.json(mvc.perform(post(URL + "/send-auth-code").param("phoneOrEmail", target).param("type", String.valueOf(type)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("1")).andReturn()).get("result").asText();
    }

    private void check(String msgId, String captcha, String target, int type, boolean expected) throws Exception {
        mvc.perform(get(URL + "/check-auth-code").param("msgId", msgId).param("captcha", captcha)
                        .param("phoneOrEmail", target).param("type", String.valueOf(type)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result").value(expected));
    }

    @Test
    void smsAndEmailCodesAreSentAndChecked() throws Exception {
        // A random mobile number made of 139 and eight zero-padded digits: nextInt giving 42 makes
        // 13900000042, so runs seldom reuse a number.
        String mobile = String.format("139%08d", java.util.concurrent.ThreadLocalRandom.current().nextInt(100_000_000));
        String msgId = send(mobile, 0);
        // Prefixing x gives a code that cannot match, so the first check must fail, while the same
        // message id passes with the real code.
        check(msgId, "x" + messageClient.findCode(msgId), mobile, 0, false);
        check(msgId, messageClient.findCode(msgId), mobile, 0, true);

        String email = ConfTestSupport.unique("m") + "@example.com";
        // Type 1 sends to the e-mail address built just above.
        String mailMsgId = send(email, 1);
        // an e-mail code is no SMS code
        check(mailMsgId, messageClient.findCode(mailMsgId), email, 0, false);
        check(mailMsgId, messageClient.findCode(mailMsgId), email, 1, true);
    }

    @Test
    void anUnknownTypeOrAFailedSendingIsRefused() throws Exception {
        // Type 2 is refused when sending and type 3 when checking, each message quoting the value
        // given.
        mvc.perform(post(URL + "/send-auth-code").param("phoneOrEmail", "13900000000").param("type", "2"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("UCTSCM0003"))
                .andExpect(jsonPath("$.message").value("type = [2] 不支持"));
        mvc.perform(get(URL + "/check-auth-code").param("msgId", "m").param("captcha", "1")
                        .param("phoneOrEmail", "13900000000").param("type", "3"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.message").value("type = [3] 不支持"));
        // A blank target is refused with the same code as a missing parameter.
        mvc.perform(post(URL + "/send-auth-code").param("phoneOrEmail", " ").param("type", "0"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("UCTSCM0003"));
        // Without type both routes answer 400 with UCTSCM0003.
        mvc.perform(post(URL + "/send-auth-code").param("phoneOrEmail", "13900000000"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("UCTSCM0003"));
        mvc.perform(get(URL + "/check-auth-code").param("msgId", "m").param("captcha", "1").param("phoneOrEmail", "13900000000"))
                .andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("UCTSCM0003"));
    }
}
