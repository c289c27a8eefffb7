/*
 * Covers the client endpoints: creating a client through the v2 route with tenant ids, reading and
 * checking its secret, updating, deleting, and the resource codes a client gets through its bound
 * resourcesets. Most calls are signed through the shared helpers. The anonymous test calls mock
 * MVC directly, so its unsigned writes can be seen refused. Resourceset bindings are made through
 * the injected service rather than over HTTP.
 */
package com.calnelor.resource;

import com.calnelor.business.client.service.ClientResourcesetRelService;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.Collections;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class ClientJobsTest extends ResourceTestSupport {

    /**
     * Used to bind and unbind a client's resourcesets directly, outside the HTTP calls.
     */
    @Autowired
    private ClientResourcesetRelService clientResourcesetRelService;

    @Test
    void clientWithSecretAndTenantsIsCreatedValidatedUpdatedAndDeleted() throws Exception {
        String clientId = unique("cli");
        // The secret comes back in the create answer, and the later get-secret call must return
        // the same value.
        JsonNode created = ok(post(G + "/clients/v2"), map("clientId", clientId, "clientName", "客户端", "status", true, "tenantIds", new Long[]{11L, 12L}));
        String secret = ok(get(G + "/clients/" + clientId + "/get-secret"), null).asText();
        assertThat(secret).isNotBlank().isEqualTo(created.get("secret").asText());

        JsonNode checked = ok(get(G + "/clients/" + clientId + "/check").param("secret", secret), null);
        // A valid check returns the tenant ids in the order they were given, 11 then 12.
        assertThat(checked.get("tenantIds")).extracting(JsonNode::asLong).containsExactly(11L, 12L);
        // A wrong secret gives 404, not 400, with the message in the body.
        assertThat(call(get(G + "/clients/" + clientId + "/check").param("secret", "wrong"), null, 404).get("message").asText())
                .isEqualTo("client不合法。");

        ok(put(G + "/clients/v2/" + clientId), map("clientId", clientId, "clientName", "改名", "status", true, "tenantIds", new Long[]{13L}));
        JsonNode info = ok(get(G + "/clients/" + clientId + "/get-v2"), null);
        assertThat(info.get("clientName").asText()).isEqualTo("改名");
        // The update replaces the tenant list: only 13 is left, not 11, 12 and 13.
        assertThat(info.get("tenantIds")).extracting(JsonNode::asLong).containsExactly(13L);

        ok(delete(G + "/clients/" + clientId), null);
        call(get(G + "/clients/" + clientId + "/get-v2"), null, 404);
    }

    @Test
    void disabledClientAndTakenClientIdAreRejected() throws Exception {
        String clientId = unique("cli");
        ok(post(G + "/clients/v2"), map("clientId", clientId, "status", false));
        String secret = ok(get(G + "/clients/" + clientId + "/get-secret"), null).asText();
        // A client created with status false fails the check even with its own secret.
        call(get(G + "/clients/" + clientId + "/check").param("secret", secret), null, 404);
        // A second create with the same clientId is refused with 400.
        assertThat(rejected(post(G + "/clients/v2"), map("clientId", clientId))).isEqualTo("重复的clientId");
    }

    @Test
    void anAnonymousCallerNeitherCreatesNorDeletesAClient() throws Exception {
        String clientId = unique("cli");
        // The request goes straight to mock MVC instead of through call(), so no token header is
        // added, and the older create route answers 401.
        mvc.perform(post(G + "/clients").contentType("application/json").content("{\"clientId\":\"" + clientId + "\"}"))
                .andExpect(status().isUnauthorized());
        ok(post(G + "/clients/v2"), map("clientId", clientId, "status", true));
        mvc.perform(delete(G + "/clients/" + clientId)).andExpect(status().isUnauthorized());
        // The client made in between still reads back, so the unsigned delete removed nothing.
        ok(get(G + "/clients/" + clientId + "/get-v2"), null);
    }

    @Test
    void clientResourcesComeFromItsResourcesets() throws Exception {
        long appId = newApp();
        String code = unique("rc");
        long set = newResourceset(appId, unique("rs"), newResource(appId, code));
        String clientId = unique("cli");
        ok(post(G + "/clients/v2"), map("clientId", clientId, "status", true));
        clientResourcesetRelService.createBatch(clientId, Collections.singletonList(set));

        // The resources endpoint lists the codes of the resources in the client's sets, here the
        // single code bound through the set.
        assertThat(ok(get(G + "/clients/" + clientId + "/resources"), null)).extracting(JsonNode::asText).containsExactly(code);

        // clearing the sets, or deleting the client's relations, drops the cached codes
        clientResourcesetRelService.createBatch(clientId, Collections.emptyList());
        assertThat(ok(get(G + "/clients/" + clientId + "/resources"), null)).isEmpty();

        // Rebinding restores the code, so that removing the relations the other way can be seen to
        // clear it again.
        clientResourcesetRelService.createBatch(clientId, Collections.singletonList(set));
        assertThat(ok(get(G + "/clients/" + clientId + "/resources"), null)).extracting(JsonNode::asText).containsExactly(code);
        clientResourcesetRelService.deleteByClientId(clientId);
        assertThat(ok(get(G + "/clients/" + clientId + "/resources"), null)).isEmpty();
    }
}
