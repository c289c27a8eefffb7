/*
 * Exercises the resourceset routes end to end: a set is created bound to one resource, then
 * updated with and without overwrite of its bindings, paged and listed by app, and deleted only
 * once its status is patched to 0. The resourceIds helper reads a set back and collects the
 * resourceId of each entry in its resources array. Binding assertions therefore check what the
 * read route reports, not what the write answer says. Each test creates its own app through
 * newApp, so lists filtered by that app hold only the rows made in the test.
 */
package com.calnelor.resource;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

class ResourcesetJobsTest extends ResourceTestSupport {

    /**
     * Ids come back in the order the read route lists them, so callers with more than one id use
     * containsExactlyInAnyOrder.
     */
    private List<Long> resourceIds(long resourcesetId) throws Exception {
        List<Long> ids = new ArrayList<>();
        ok(get(G + "/resourcesets/" + resourcesetId), null).get("resources").forEach(r -> ids.add(r.get("resourceId").asLong()));
        return ids;
    }

    @Test
    void resourcesetWithItsResourcesIsCreatedRebound() throws Exception {
        long appId = newApp();
        long r1 = newResource(appId, unique("rc"));
        long r2 = newResource(appId, unique("rc"));
        String code = unique("rs");
        String name = unique("改名");
        long id = newResourceset(appId, code, r1);
        assertThat(resourceIds(id)).containsExactly(r1);

        // without overwrite the new resource is added, with overwrite the others are removed
        ok(put(G + "/resourcesets/" + id), map("appId", appId, "resourcesetCode", code, "resourcesetName", name,
                "bindResources", map("resourceIds", new Long[]{r2})));
        assertThat(resourceIds(id)).containsExactlyInAnyOrder(r1, r2);
        ok(put(G + "/resourcesets/" + id), map("appId", appId, "resourcesetCode", code, "resourcesetName", name,
                "bindResources", map("resourceIds", new Long[]{r2}, "overwrite", true)));
        // After the two puts the bindings went from {r1} to {r1, r2} to {r2}.
        assertThat(resourceIds(id)).containsExactly(r2);

        // The list route filtered by appId answers a plain array, so hasSize counts its rows; the
        // app is new, so its one row is this set, carrying the name sent in the puts.
        JsonNode list = ok(get(G + "/resourcesets/list").param("appId", String.valueOf(appId)), null);
        assertThat(list).hasSize(1);
        assertThat(list.get(0).get("resourcesetName").asText()).isEqualTo(name);
    }

    @Test
    void onlyADisabledResourcesetIsDeleted() throws Exception {
        long appId = newApp();
        long id = newResourceset(appId, unique("rs"), newResource(appId, unique("rc")));
        // While the set still has its initial status, the delete is refused and the refusal text
        // is checked by substring.
        assertThat(rejected(delete(G + "/resourcesets/" + id), null)).contains("禁用的功能集才可以被删除");

        // Patching status to 0 lets the same delete succeed, after which a read of that id is
        // refused.
        ok(patch(G + "/resourcesets/" + id + "/status/0"), null);
        ok(delete(G + "/resourcesets/" + id), null);
        rejected(get(G + "/resourcesets/" + id), null);
    }

    @Test
    void theGlobalPageLeavesOutTheSetsThatRolesCustomized() throws Exception {
        long appId = newApp();
        long set = newResourceset(appId, unique("rs"), newResource(appId, unique("rc")));
        // A second set is posted with a roleId of 1; the paged route for the app must then list
        // only the first set in its content.
        ok(post(G + "/resourcesets"), map("appId", appId, "resourcesetCode", unique("rs"), "resourcesetName", unique("名"), "roleId", 1L));

        assertThat(ok(get(G + "/resourcesets").param("appId", String.valueOf(appId)), null).get("content"))
                .extracting(s -> s.get("resourcesetId").asLong()).containsExactly(set);
    }
}
