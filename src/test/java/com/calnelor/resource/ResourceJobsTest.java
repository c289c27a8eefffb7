/*
 * Tests single resources over the API: the full life of one resource, its description, code
 * uniqueness within an app, the required app id, a change of code that only alters case, and
 * refusals to delete a resource that has children or belongs to a resourceset.
 */
package com.calnelor.resource;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

class ResourceJobsTest extends ResourceTestSupport {

    @Test
    void resourceIsCreatedUpdatedQueriedAndDeleted() throws Exception {
        long appId = newApp();
        String code = unique("rc");
        long id = newResource(appId, code);

        // The update sends no status; the status change goes through its own patch route.
        ok(put(G + "/resources/" + id), map("appId", appId, "resourceCode", code, "resourceName", "改名"));
        ok(patch(G + "/resources/" + id + "/status/0"), null);
        JsonNode info = ok(get(G + "/resources/" + id), null);
        assertThat(info.get("resourceName").asText()).isEqualTo("改名");
        assertThat(info.get("status").asInt()).isZero();
        // Filtered by app and by the unique code, the page must hold exactly this resource.
        JsonNode page = ok(get(G + "/resources").param("appId", String.valueOf(appId)).param("resourceCode", code), null);
        assertThat(page.get("totalElements").asLong()).isEqualTo(1);

        ok(delete(G + "/resources/" + id), null);
        // A deleted id reads back as 400.
        rejected(get(G + "/resources/" + id), null);
    }

    @Test
    void descriptionIsSavedAndReadBack() throws Exception {
        long appId = newApp();
        String code = unique("rc");
        long id = ok(post(G + "/resources"), map("appId", appId, "resourceCode", code, "resourceName", "名", "resourceDesc", "描述"))
                .get("resourceId").asLong();
        // The description is kept on create and replaced on update.
        assertThat(ok(get(G + "/resources/" + id), null).get("resourceDesc").asText()).isEqualTo("描述");

        ok(put(G + "/resources/" + id), map("appId", appId, "resourceCode", code, "resourceName", "名", "resourceDesc", "新描述"));
        assertThat(ok(get(G + "/resources/" + id), null).get("resourceDesc").asText()).isEqualTo("新描述");
    }

    @Test
    void codeMustBeUniqueWithinItsAppAndAppIdIsRequired() throws Exception {
        long appId = newApp();
        String code = unique("rc");
        newResource(appId, code);

        // The same code in the same app is refused.
        assertThat(rejected(post(G + "/resources"), map("appId", appId, "resourceCode", code, "resourceName", "x")))
                .contains("已经存在同名的资源码");
        // Without appId the create is refused with its own message.
        assertThat(rejected(post(G + "/resources"), map("resourceCode", unique("rc"), "resourceName", "x")))
                .contains("appId不能为空");
        // The same code in a different app is accepted; newResource fails the test otherwise.
        newResource(newApp(), code);
    }

    @Test
    void aResourceKeepsItsOwnCodeWhenOnlyTheCaseChanges() throws Exception {
        long appId = newApp();
        // The prefix is upper case while the UUID part is lower case hex, so lowering the code
        // changes only its case.
        String code = unique("RC");
        long id = newResource(appId, code);

        ok(put(G + "/resources/" + id), map("appId", appId, "resourceCode", code.toLowerCase(), "resourceName", "改名"));
        // The update of the resource's own record is accepted, and the lowered code is stored.
        assertThat(ok(get(G + "/resources/" + id), null).get("resourceCode").asText()).isEqualTo(code.toLowerCase());
    }

    @Test
    void resourceWithChildrenOrInAResourcesetIsNotDeleted() throws Exception {
        long appId = newApp();
        long parent = newResource(appId, unique("rc"));
        // Appended under parent, so its parentId is parent.
        long child = ok(post(G + "/resources/" + parent + "/append"), map("appId", appId, "resourceCode", unique("rc"), "resourceName", "子"))
                .get("resourceId").asLong();
        assertThat(ok(get(G + "/resources/" + child), null).get("parentId").asLong()).isEqualTo(parent);
        assertThat(rejected(delete(G + "/resources/" + parent), null)).contains("子资源码");

        // Binding the child into a set blocks its deletion, even though it has no children.
        newResourceset(appId, unique("rs"), child);
        assertThat(rejected(delete(G + "/resources/" + child), null)).contains("已经关联功能集合");
    }
}
