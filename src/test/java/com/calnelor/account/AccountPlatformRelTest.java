/*
 * Exercises the HTTP API that links an outside platform identity to an account and one of its
 * users. Each test builds its own account, and where needed a tenant user, with random phone
 * numbers and unique ids, so that queries against the shared database match only that test's rows.
 * One test walks a link from creation through lookup by user and by platform id, to disabling it
 * and checking the paged list's filters. The other checks that a user id that names no user, or is
 * not a number, is refused with 400.
 */
package com.calnelor.account;

import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.User;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.test.web.servlet.MockMvc;

import static com.calnelor.account.AcctTestSupport.body;
import static com.calnelor.account.AcctTestSupport.signedIn;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

@SpringBootTest
@AutoConfigureMockMvc
class AccountPlatformRelTest {

    /**
     * Base path of the link API; the tests append the sub-paths for query, info and state.
     */
    private static final String URL = "/api/global/account-platform-rels";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Environment env;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private UserDao userDao;

    @Test
    void aPlatformAccountIsBoundQueriedAndDisabled() throws Exception {
        // The account has a random mobile and no email; only its id is needed for the link.
        long accountId = AcctTestSupport.createAccount(mvc, env, AcctTestSupport.mobile(), null).get("accountId").asLong();
        // The link names a user as well as an account, so a tenant and an enabled user owned by
        // the account are saved first.
        User user = AcctTestSupport.tenantUser(tenantDao, userDao, accountId);
        // A unique platform id makes the later lookup by platform type 1 and this id match this
        // link alone.
        String platformId = AcctTestSupport.unique("wx");

        // The userId goes in as a string and the accountId as a number; a status of 1 in the
        // result shows the new link starts enabled.
        mvc.perform(signedIn(AcctTestSupport.json(post(URL), body("accountId", accountId, "userId", String.valueOf(user.getId()),
                        "platformType", 1, "platformId", platformId)), env))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result.status").value(1));
        mvc.perform(signedIn(get(URL + "/" + user.getId() + "/query-by-user-id").param("platformType", "1"), env))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.result[0].platformId").value(platformId));
        mvc.perform(signedIn(get(URL + "/info").param("platformType", "1").param("platformId", platformId), env))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result.accountId").value(accountId));

        // State is changed by user id and platform type, not by a link id, and status 0 disables
        // the link.
        mvc.perform(signedIn(AcctTestSupport.json(patch(URL + "/state"), body("userId", String.valueOf(user.getId()),
                        "platformType", 1, "status", 0)), env))
                .andExpect(status().isOk());
        mvc.perform(signedIn(get(URL).param("userId", String.valueOf(user.getId())), env))
                .andExpect(status().isOk()).andExpect(jsonPath("$.result.content[0].status").value(0));
        // each filter of the page is read: another platform id, another account or the enabled links find nothing
        for (String[] filter : new String[][]{{"platformId", platformId + "x"}, {"accountId", "1"}, {"status", "1"}}) {
            // userId stays in every request, so the only link in scope is this one; a total of 0
            // then shows the extra filter was applied.
            mvc.perform(signedIn(get(URL).param("userId", String.valueOf(user.getId())).param(filter[0], filter[1]), env))
                    .andExpect(jsonPath("$.result.totalElements").value(0));
        }
    }

    @Test
    void anUnknownUserCannotBeBound() throws Exception {
        long accountId = AcctTestSupport.createAccount(mvc, env, AcctTestSupport.mobile(), null).get("accountId").asLong();
        // 12345 is expected to match no saved user, so the bind is refused with 400 rather than
        // saved.
        mvc.perform(signedIn(AcctTestSupport.json(post(URL), body("accountId", accountId, "userId", "12345",
                        "platformType", 1, "platformId", "x")), env))
                .andExpect(status().isBadRequest());
        // A userId that is not a number is also answered with 400.
        mvc.perform(signedIn(AcctTestSupport.json(post(URL), body("accountId", accountId, "userId", "abc",
                        "platformType", 1, "platformId", "x")), env))
                .andExpect(status().isBadRequest());
    }
}
