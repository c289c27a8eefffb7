/*
 * Walks one app through its whole life over the global API: created by the shared helper, updated
 * in full, switched to status 0, read back, found by its code in the paged query and in the plain
 * list, then deleted.
 */
package com.calnelor.resource;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

class AppJobsTest extends ResourceTestSupport {

    @Test
    void appIsCreatedUpdatedQueriedAndDeleted() throws Exception {
        long appId = newApp();
        String code = unique("app");
        ok(put(G + "/apps/" + appId), map("appName", "改名", "appCode", code, "status", 1));
        ok(patch(G + "/apps/" + appId + "/status/0"), null);
        JsonNode info = ok(get(G + "/apps/" + appId), null);
        assertThat(info.get("appName").asText()).isEqualTo("改名");
        assertThat(info.get("status").asInt()).isZero();
        // The code is unique per test, so exactly one hit in the page shows that the code filter
        // matches.
        assertThat(ok(get(G + "/apps").param("appCode", code), null).get("totalElements").asLong()).isEqualTo(1);
        assertThat(ok(get(G + "/apps/list"), null)).extracting(a -> a.get("appId").asLong()).contains(appId);

        ok(delete(G + "/apps/" + appId), null);
        // After deletion, reading the app answers 400 rather than an empty result.
        rejected(get(G + "/apps/" + appId), null);
    }
}
