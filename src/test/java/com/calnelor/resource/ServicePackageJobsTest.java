/*
 * Tests service packages: creating them with bound resourcesets, updating, disabling and deleting
 * them, the uniqueness rules on code and name, and how packages given to a tenant decide what the
 * tenant's resource, resourceset, service-api and package routes list. Packages are created over
 * HTTP by newPackage. Tenants, the role links and one tenant link are written straight through the
 * DAOs with saveAndFlush, so the HTTP calls that follow can see them. bind posts one package id to
 * a tenant's bind-service-packages route, and ids collects one id field from each row of a
 * tenant-scoped page. Each test makes its own app and, where needed, its own tenant, and filters
 * by those ids.
 */
package com.calnelor.resource;

import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.business.resource.service.ServiceApiService;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleServicePackageDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantServiceRelDao;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantServiceRel;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

class ServicePackageJobsTest extends ResourceTestSupport {

    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private TenantServiceRelDao tenantServiceRelDao;
    @Autowired
    private ServiceApiService serviceApiService;
    @Autowired
    private ServiceResourcesetRelDao serviceResourcesetRelDao;
    @Autowired
    private RoleServicePackageDao roleServicePackageDao;
    @Autowired
    private RoleResourcesetRelDao roleResourcesetRelDao;

    /**
     * The resourcesetIds varargs are sent as given, so a call with none creates a package with no
     * sets, and a repeated id is sent twice. Returns the servicePackageId from the answer.
     */
    private long newPackage(long appId, String code, String name, long... resourcesetIds) throws Exception {
        return ok(post(G + "/packages"), map("appId", appId, "servicePackageCode", code, "servicePackageName", name, "status", 1,
                "bindResourceSets", map("resourcesetIds", resourcesetIds))).get("servicePackageId").asLong();
    }

    /**
     * saveAndFlush writes the row at once, so the generated tenantId is known and the HTTP calls
     * that follow can see the tenant.
     */
    private long newTenant() {
        Tenant tenant = new Tenant();
        tenant.setTenantCode(unique("t"));
        tenant.setTenantName(unique("租户"));
        return tenantDao.saveAndFlush(tenant).getTenantId();
    }

    private void bind(long tenantId, long packageId) throws Exception {
        ok(post(G + "/tenants/" + tenantId + "/bind-service-packages"), map("packageIds", new Long[]{packageId}));
    }

    /**
     * path picks the kind of tenant row, and idName the field read from each row; ids keep the
     * page's order.
     */
    private List<Long> ids(long tenantId, String path, String idName) throws Exception {
        List<Long> ids = new ArrayList<>();
        ok(get(G + "/tenants/" + tenantId + "/" + path), null).get("content").forEach(row -> ids.add(row.get(idName).asLong()));
        return ids;
    }

    @Test
    void packageWithItsResourcesetsIsCreatedUpdatedAndDeleted() throws Exception {
        long appId = newApp();
        long set = newResourceset(appId, unique("rs"), newResource(appId, unique("rc")));
        String code = unique("sp");
        long id = newPackage(appId, code, unique("包"), set);
        // The package read nests its bound sets under resourcesets, and its first entry is the set
        // created above.
        assertThat(ok(get(G + "/packages/" + id), null).get("resourcesets").get(0).get("resourcesetId").asLong()).isEqualTo(set);

        // keeping its own code is no conflict with itself
        ok(put(G + "/packages/" + id), map("appId", appId, "servicePackageCode", code, "servicePackageName", "改名", "status", 1));
        // The list filtered by the unchanged code finds the package under its new name.
        JsonNode list = ok(get(G + "/packages/list").param("servicePackageCode", code), null);
        assertThat(list.get(0).get("servicePackageName").asText()).isEqualTo("改名");

        // The delete is refused while status is 1 and succeeds after the patch to 0; a read of the
        // deleted id is then refused.
        assertThat(rejected(delete(G + "/packages/" + id), null)).contains("禁用的服务包才可以被删除");
        ok(patch(G + "/packages/" + id + "/status/0"), null);
        ok(delete(G + "/packages/" + id), null);
        rejected(get(G + "/packages/" + id), null);
    }

    @Test
    void codeIsUniqueEverywhereAndNameWithinTheApp() throws Exception {
        long appId = newApp();
        String code = unique("sp");
        String name = unique("包");
        newPackage(appId, code, name);

        // The same code under a second, new app is still refused with 400, so the code check is
        // not limited to one app.
        assertThat(call(post(G + "/packages"), map("appId", newApp(), "servicePackageCode", code, "servicePackageName", unique("包")), 400)
                .get("message").asText()).contains("已存在该服务包代码");
        // The same name within the first app is refused, while the next line shows that the name
        // is accepted in another app.
        assertThat(call(post(G + "/packages"), map("appId", appId, "servicePackageCode", unique("sp"), "servicePackageName", name), 400)
                .get("message").asText()).contains("已存在该服务包名称");
        newPackage(newApp(), unique("sp"), name);
    }

    @Test
    void packageGivenToATenantIsListedForThatTenantOnly() throws Exception {
        long appId = newApp();
        long id = newPackage(appId, unique("sp"), unique("包"));
        Tenant tenant = new Tenant();
        tenant.setTenantCode(unique("t"));
        tenant.setTenantName(unique("租户"));
        tenant = tenantDao.saveAndFlush(tenant);
        // The tenant-package link is written through the DAO with status 1, not through the bind
        // route.
        TenantServiceRel rel = new TenantServiceRel();
        rel.setTenantId(tenant.getTenantId());
        rel.setServicePackageId(id);
        rel.setStatus(1);
        tenantServiceRelDao.saveAndFlush(rel);

        JsonNode page = ok(get(G + "/tenants/" + tenant.getTenantId() + "/packages"), null);
        assertThat(page.get("content")).extracting(p -> p.get("servicePackageId").asLong()).containsExactly(id);
        // The next id, tenantId + 1, gets an empty page, so the package is not listed for any
        // other tenant id.
        assertThat(ok(get(G + "/tenants/" + (tenant.getTenantId() + 1) + "/packages"), null).get("totalElements").asLong()).isZero();
    }

    @Test
    void aPackageIsBoundToATenantAgain() throws Exception {
        long tenantId = newTenant();
        long id = newPackage(newApp(), unique("sp"), unique("包"));
        // Binding the same package twice leaves a single link row for the tenant, with status 1.
        bind(tenantId, id);
        bind(tenantId, id);
        assertThat(tenantServiceRelDao.findAllByTenantId(tenantId)).extracting(TenantServiceRel::getStatus).containsExactly(1);
    }

    @Test
    void resourcesSetsAndApisOfATenantAreThoseOfItsPackages() throws Exception {
        long appId = newApp();
        long resource = newResource(appId, unique("rc"));
        long set = newResourceset(appId, unique("rs"), resource);
        // The chain is one API bound to one resource, in one set, in one package bound to the
        // tenant, so each tenant route below must list exactly the one id at its level.
        ServiceApiModel.Request.Save save = new ServiceApiModel.Request.Save();
        save.setServiceApiUrl("/" + unique("api"));
        long api = serviceApiService.save(save).getServiceApiId();
        ok(post(G + "/resources/" + resource + "/bind-apis"), map("apiIds", new Long[]{api}));
        long tenantId = newTenant();
        bind(tenantId, newPackage(appId, unique("sp"), unique("包"), set));

        assertThat(ids(tenantId, "resources", "resourceId")).containsExactly(resource);
        assertThat(ids(tenantId, "resourcesets", "resourcesetId")).containsExactly(set);
        assertThat(ids(tenantId, "service-apis", "serviceApiId")).containsExactly(api);
        // The next tenant id sees no rows on any of the three routes.
        for (String path : new String[]{"resources", "resourcesets", "service-apis"}) {
            assertThat(ok(get(G + "/tenants/" + (tenantId + 1) + "/" + path), null).get("totalElements").asLong()).isZero();
        }
    }

    @Test
    void newRowsCarryTheirCreateTime() throws Exception {
        long appId = newApp();
        long resource = newResource(appId, unique("rc"));
        long set = newResourceset(appId, unique("rs"), resource);
        long id = newPackage(appId, unique("sp"), unique("包"), set);
        long tenantId = newTenant();
        bind(tenantId, id);
        String clientId = unique("cli");
        // A client made through the v2 client route is checked along with the resource, set and
        // package.
        ok(post(G + "/clients/v2"), map("clientId", clientId, "status", true));

        // Each of the four reads must carry a non-null createTime field.
        assertThat(Stream.of(ok(get(G + "/resources/" + resource), null), ok(get(G + "/resourcesets/" + set), null),
                ok(get(G + "/packages/" + id), null), ok(get(G + "/clients/" + clientId + "/get-v2"), null)))
                .allSatisfy(row -> assertThat(row.hasNonNull("createTime")).isTrue());
        // The link made by bind is a single row, and its create time is set.
        assertThat(tenantServiceRelDao.findAllByTenantId(tenantId)).extracting(TenantServiceRel::getCreateTime).hasSize(1).doesNotContainNull();
    }

    @Test
    void tenantZeroListsTheRowsOfEveryTenant() throws Exception {
        long appId = newApp();
        newResourceset(appId, unique("rs"), newResource(appId, unique("rc")));
        ServiceApiModel.Request.Save save = new ServiceApiModel.Request.Save();
        save.setAppId(appId);
        serviceApiService.save(save);
        // With tenant 0 and the new app's id as filter, each route counts exactly 1 row: the
        // resource, the set and the API saved with that appId.
        for (String path : new String[]{"resources", "resourcesets", "service-apis"}) {
            assertThat(ok(get(G + "/tenants/0/" + path).param("appId", String.valueOf(appId)), null).get("totalElements").asLong()).isEqualTo(1);
        }
    }

    @Test
    void anUnboundOrDisabledPackageNoLongerCountsAsTheTenants() throws Exception {
        long appId = newApp();
        long id = newPackage(appId, unique("sp"), unique("包"), newResourceset(appId, unique("rs"), newResource(appId, unique("rc"))));
        long disabledId = newPackage(appId, unique("sp"), unique("包"), newResourceset(appId, unique("rs"), newResource(appId, unique("rc"))));
        long tenantId = newTenant();
        bind(tenantId, id);
        bind(tenantId, disabledId);
        // One package is unbound, and the other keeps its link but gets status 0. After that, the
        // tenant's resources, resourcesets and packages pages hold no rows, so ids returns an
        // empty list for each.
        ok(post(G + "/tenants/" + tenantId + "/unbind-service-packages"), map("packageIds", new Long[]{id}));
        ok(put(G + "/tenants/" + tenantId + "/change-tenant-service-package-status"), map("packageIds", new Long[]{disabledId}, "status", 0));
        for (String path : new String[]{"resources", "resourcesets", "packages"}) {
            assertThat(ids(tenantId, path, "appId")).isEmpty();
        }
    }

    @Test
    void theTenantsPackageListHoldsItsPackages() throws Exception {
        long id = newPackage(newApp(), unique("sp"), unique("包"));
        long tenantId = newTenant();
        bind(tenantId, id);
        // Each row of this page nests the package under servicePackage.
        JsonNode page = ok(get(G + "/tenants/get-tenant-package-list").param("tenantId", String.valueOf(tenantId)), null);
        assertThat(page.get("content").get(0).get("servicePackage").get("servicePackageId").asLong()).isEqualTo(id);
    }

    @Test
    void aSetListedTwiceIsBoundOnceAndDroppingASetThatARoleUsesIsReported() throws Exception {
        long appId = newApp();
        long used = newResourceset(appId, unique("rs"));
        long kept = newResourceset(appId, unique("rs"));
        // kept is passed twice, yet only 2 relation rows are saved, one per distinct set.
        long id = newPackage(appId, unique("sp"), unique("包"), used, kept, kept);
        assertThat(serviceResourcesetRelDao.findByServicePackageId(id)).hasSize(2);

        // The role exists here only as two link rows written through the DAOs: one holds the
        // package and one holds the set used.
        long roleId = System.nanoTime();
        RoleServicePackage rolePackage = new RoleServicePackage();
        rolePackage.setRoleId(roleId);
        rolePackage.setServicePackageId(id);
        roleServicePackageDao.saveAndFlush(rolePackage);
        RoleResourcesetRel roleSet = new RoleResourcesetRel();
        roleSet.setRoleId(roleId);
        roleSet.setResousesetId(used);
        roleResourcesetRelDao.saveAndFlush(roleSet);
        // the package is to keep only "kept": "used", which the role uses, is reported
        JsonNode valid = ok(get(G + "/packages/" + id + "/valid-resourcesets-bound").param("resourcesetIds", String.valueOf(kept)), null);
        // The answer is keyed by set id as text, and the entry for used is true.
        assertThat(valid.get(String.valueOf(used)).asBoolean()).isTrue();
    }
}
