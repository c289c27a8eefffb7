/*
 * Tests service API routes. APIs are saved directly through ServiceApiService rather than over
 * HTTP, bound to a resource with the bind-apis route, and read back through the tenant-scoped
 * service-api routes. newApi fills a name, a url, GET and status 1 for the given app and returns
 * the generated id. resourceOf returns totalElements of tenant 0's resources page for an API, that
 * is, how many resources it is bound to. The second test checks that the skipAuth and skipCheck
 * flags of a save request come back as skipAuthentication and skipAuthorization.
 */
package com.calnelor.resource;

import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.business.resource.service.ServiceApiService;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMethod;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class ServiceApiJobsTest extends ResourceTestSupport {

    @Autowired
    private ServiceApiService serviceApiService;

    private long newApi(long appId) {
        ServiceApiModel.Request.Save save = new ServiceApiModel.Request.Save();
        save.setAppId(appId);
        save.setServiceApiName(unique("api"));
        save.setServiceApiUrl("/" + unique("api"));
        save.setRequestMethod(RequestMethod.GET);
        save.setStatus(1);
        return serviceApiService.save(save).getServiceApiId();
    }

    private long resourceOf(long apiId) throws Exception {
        return ok(get(G + "/tenants/0/service-apis/" + apiId + "/resources"), null).get("totalElements").asLong();
    }

    @Test
    void serviceApisAreBoundToAResourceAndRebound() throws Exception {
        long appId = newApp();
        long resource = newResource(appId, unique("rc"));
        long api1 = newApi(appId);
        long api2 = newApi(appId);

        ok(post(G + "/resources/" + resource + "/bind-apis"), map("apiIds", new Long[]{api1}));
        // The first bind has no overwrite, so api1's resources page holds this resource as its
        // first row.
        assertThat(ok(get(G + "/tenants/0/service-apis/" + api1 + "/resources"), null).get("content").get(0).get("resourceId").asLong())
                .isEqualTo(resource);
        // Read under tenant 1, the API still reports the appId it was saved with.
        assertThat(ok(get(G + "/tenants/1/service-apis/" + api1), null).get("appId").asLong()).isEqualTo(appId);

        // Rebinding with overwrite true and only api2 replaces the resource's API list, so api1
        // ends with 0 resources and api2 with 1.
        ok(post(G + "/resources/" + resource + "/bind-apis"), map("apiIds", new Long[]{api2}, "overwrite", true));
        assertThat(resourceOf(api1)).isZero();
        assertThat(resourceOf(api2)).isEqualTo(1);
    }

    @Test
    void theSkipFlagsOfAServiceApiAreSaved() throws Exception {
        // This request sets only a url and the two flags, and no app, name or method.
        ServiceApiModel.Request.Save save = new ServiceApiModel.Request.Save();
        save.setServiceApiUrl("/" + unique("api"));
        save.setSkipAuth(true);
        save.setSkipCheck(true);
        JsonNode api = ok(get(G + "/tenants/0/service-apis/" + serviceApiService.save(save).getServiceApiId()), null);
        assertThat(api.get("skipAuthentication").asBoolean()).isTrue();
        assertThat(api.get("skipAuthorization").asBoolean()).isTrue();
    }
}
