/*
 * Spring Boot tests drive the role routes through MockMvc, signed in by the helper's token, and
 * check both the JSON answers and the rows left in the database. Fixtures come two ways: rows that
 * no route makes (tenants, users, resourcesets, packages, some relations) are inserted with
 * JdbcTemplate, while roles and orgs are mostly created through the routes under test. Each test
 * starts from a fresh tenant, so tenant-scoped lists can be checked with exact contents, and the
 * tenant's admin token user is created once and cached. Effects that finish after the answer
 * (default roles on joining or leaving an org, the Excel export) are polled with bounded sleeps.
 */
package com.calnelor.org;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Role jobs through HTTP: roles with their users and resourcesets, pre-roles, grading roles, org
 * roles and the role Excel export.
 */
@SpringBootTest
@AutoConfigureMockMvc
class RoleJobsTest extends OrgTestSupport {

    /**
     * Save body of an ordinary role: the name is derived as "role-" plus the code so tests can
     * assert it, and type 0 is a type the create routes accept. The map is a mutable
     * LinkedHashMap, so callers may add or override keys, as the batch test does with type 2.
     */
    private Map<String, Object> role(String code) {
        return map("roleCode", code, "roleName", "role-" + code, "status", 1, "type", 0);
    }

    /**
     * Posts as the tenant's cached admin; ok() throws an AssertionError unless the answer code is
     * "1", so the returned id always belongs to a role that was created.
     */
    private long createRole(long tenant, String code) throws Exception {
        return ok(as(post("/api/current/roles"), tenant), role(code)).get("id").asLong();
    }

    /**
     * Single-column query read as Long: used for ids and also for counts and status values, which
     * is why some assertions compare with 0L or 1L.
     */
    private List<Long> rows(String sql, Object... args) {
        return jdbc.queryForList(sql, Long.class, args);
    }

    @Test
    void createsUpdatesQueriesAndDeletesRoles() throws Exception {
        // A new tenant holds no roles yet, so the lists below can be checked with containsExactly
        // on this one code.
        long tenant = tenant();
        String code = unique("r");
        long roleId = createRole(tenant, code);
        assertThat(jdbc.queryForMap("select role_code, role_name, tenant_id from sys_role where role_id = ?", roleId))
                .containsEntry("role_code", code).containsEntry("role_name", "role-" + code).containsEntry("tenant_id", tenant);
        // A second create with the same code in the same tenant must be refused; the message is
        // checked to tell a duplicate from other refusals.
        assertThat(refused(as(post("/api/current/roles"), tenant), role(code))).contains("角色代码已存在");

        // The update body carries no code; the answer still shows the original code, so a partial
        // update leaves unsent fields as they were. The answer uses the keys code and name rather
        // than roleCode and roleName.
        JsonNode updated = ok(as(put("/api/current/roles/" + roleId), tenant), map("roleName", "renamed", "roleDesc", "desc"));
        assertThat(updated.get("code").asText()).isEqualTo(code);
        assertThat(updated.get("name").asText()).isEqualTo("renamed");
        assertThat(ok(as(get("/api/current/roles"), tenant), null).get("content").findValuesAsText("code")).containsExactly(code);
        assertThat(ok(as(get("/api/current/roles").param("tupleSelection", "true"), tenant), null).get("content").findValuesAsText("code"))
                .containsExactly(code);
        // tenant() makes yet another tenant and as() makes its admin, so this list comes back
        // empty: roles of one tenant never show in another's list.
        assertThat(ok(as(get("/api/current/roles"), tenant()), null).get("content")).isEmpty();

        ok(as(delete("/api/current/roles/" + roleId), tenant), null);
        // After the delete the row is gone from sys_role, not just marked by a status.
        assertThat(rows("select role_id from sys_role where role_id = ?", roleId)).isEmpty();
    }

    @Test
    void aBatchCreateNamesTheEntriesThatFailed() throws Exception {
        long tenant = tenant();
        Map<String, Object> good = role(unique("g"));
        Map<String, Object> bad = role(unique("b"));
        // Type 2 makes this entry invalid for a plain create, while the good entry stays valid.
        bad.put("type", 2);
        for (Map<String, Object> save : List.of(good, bad)) {
            // Each entry gets its own new resourceset so only the type differs between them.
            save.put("bindResourceSets", map("resourcesetIds", List.of(resourceset())));
        }
        // The batch answer is a refusal whose message names the failed entry by its role code.
        assertThat(refused(as(post("/api/" + tenant + "/roles/batch-create"), tenant), List.of(good, bad)))
                .contains(bad.get("roleCode") + ":新增角色的类型不合法");
        // The good entry is still saved, exactly once: the batch does not roll back the entries
        // that succeeded.
        assertThat(rows("select role_id from sys_role where tenant_id = ? and role_code = ?", tenant, good.get("roleCode"))).hasSize(1);
    }

    @Test
    void listsRolesCreatedWithoutAType() throws Exception {
        long tenant = tenant();
        String code = unique("n");
        // The body has no "type" key; the list below shows such a role is still listed.
        ok(as(post("/api/current/roles"), tenant), map("roleCode", code, "roleName", "role-" + code, "status", 1));
        assertThat(ok(as(get("/api/current/roles"), tenant), null).get("content").findValuesAsText("code")).containsExactly(code);
    }

    @Test
    void bindsUsersToRolesAndListsThem() throws Exception {
        long tenant = tenant();
        String code = unique("b");
        long roleId = createRole(tenant, code);
        long user = user(tenant);
        long other = user(tenant);

        // Both users are bound in one call; the unbind then removes only one of them.
        ok(as(post("/api/current/roles/" + roleId + "/bind-roles"), tenant), map("userIds", List.of(user, other)));
        assertThat(rows("select user_id from sys_role_user_rel where role_id = ?", roleId)).containsExactlyInAnyOrder(user, other);
        ok(as(post("/api/current/roles/" + roleId + "/unbind-roles"), tenant), map("userIds", List.of(other)));
        assertThat(rows("select user_id from sys_role_user_rel where role_id = ?", roleId)).containsExactly(user);
        // The global list filtered by code reports the bound user count, read as text, after the
        // unbind.
        assertThat(ok(as(get("/api/global/roles").param("roleCode", code), tenant), null).get("content").findValuesAsText("userCnt"))
                .containsExactly("1");

        JsonNode users = ok(as(get("/api/current/roles/" + roleId + "/binded-roles"), tenant), null);
        assertThat(users.get("content").findValuesAsText("id")).containsExactly(String.valueOf(user));
        // The tenant-in-path route lists the same bound users as the current-tenant route above.
        assertThat(ok(as(get("/api/" + tenant + "/roles/" + roleId + "/users"), tenant), null).get("content").findValuesAsText("id"))
                .containsExactly(String.valueOf(user));
        // The same request without the token header must be refused as not signed in.
        assertThat(refused(get("/api/" + tenant + "/roles/" + roleId + "/users"), null)).contains("未登录");
    }

    @Test
    void pagesTheRolesNotBoundToAUser() throws Exception {
        long tenant = tenant();
        long bound = createRole(tenant, unique("b"));
        long free = createRole(tenant, unique("f"));
        long user = user(tenant);
        // Only the first role is bound, so the second is the one expected back below.
        ok(as(post("/api/current/roles/" + bound + "/bind-roles"), tenant), map("userIds", List.of(user)));

        // With userId and excludeBoundCurrent the list drops the roles already bound to that user,
        // leaving only the free role.
        JsonNode page = ok(as(get("/api/current/roles").param("userId", String.valueOf(user)).param("excludeBoundCurrent", "true"), tenant), null);
        assertThat(page.get("content").findValuesAsText("id")).containsExactly(String.valueOf(free));
    }

    @Test
    void loadsAUserWithTwoRoles() throws Exception {
        long tenant = tenant();
        long first = createRole(tenant, unique("a"));
        long second = createRole(tenant, unique("b"));
        long user = user(tenant);
        // One call binds both roles; this route is keyed by the user rather than by the role.
        ok(as(post("/api/current/users/" + user + "/bind-roles"), tenant), map("roleIds", List.of(first, second)));

        // the check loads the user with its roles, sorted by bind date or creation time
        assertThat(ok(as(get("/api/current/orgs/" + id() + "/check-permission"), tenant, user, false), null).asBoolean()).isFalse();
        // Every binding row of the user has a create time, so the sort by bind date has values to
        // work on.
        assertThat(rows("select count(*) from sys_role_user_rel where user_id = ? and create_time is null", user)).containsExactly(0L);
    }

    @Test
    void listsTheRolesOfAUserNewestBoundFirst() throws Exception {
        long tenant = tenant();
        long first = createRole(tenant, unique("a"));
        long second = createRole(tenant, unique("b"));
        long third = createRole(tenant, unique("c"));
        long user = user(tenant);
        // One role per call, in the order second, third, first, so the newest binding is of the
        // first role.
        for (long roleId : List.of(second, third, first)) {
            ok(as(post("/api/current/users/" + user + "/bind-roles"), tenant), map("roleIds", List.of(roleId)));
        }
        // extraInfoDimension 4 asks the user detail for its roles; newest bound first gives first,
        // third, second.
        JsonNode roles = ok(as(get("/api/global/users/" + user).param("extraInfoDimension", "4"), tenant), null).get("roles");
        assertThat(roles.findValuesAsText("id")).containsExactly(String.valueOf(first), String.valueOf(third), String.valueOf(second));
        // Each listed role carries a bind date taken from its binding row.
        assertThat(roles.findValues("bindDate")).noneMatch(JsonNode::isNull);
    }

    @Test
    void bindsResourcesetsToRolesWithOrWithoutOverwrite() throws Exception {
        long tenant = tenant();
        String code = unique("s");
        long roleId = createRole(tenant, code);
        long first = resourceset();
        long second = resourceset();

        // A bind without overwrite adds both resourcesets to the role.
        ok(as(post("/api/global/roles/" + roleId + "/bind-resource-sets"), tenant), map("resourcesetIds", List.of(first, second)));
        assertThat(rows("select resourceset_id from sys_role_resourceset_rel where role_id = ?", roleId)).containsExactlyInAnyOrder(first, second);
        // With overwrite true the role keeps only the sent list, so first is dropped.
        ok(as(post("/api/global/roles/" + roleId + "/bind-resource-sets"), tenant), map("resourcesetIds", List.of(second), "overwrite", true));
        assertThat(rows("select resourceset_id from sys_role_resourceset_rel where role_id = ?", roleId)).containsExactly(second);

        // call() rather than ok() because one entry fails. Entries name the role by code; the
        // second code exists nowhere, so only the first entry can bind.
        JsonNode answer = call(as(post("/api/" + tenant + "/roles/bind-resource-sets"), tenant), List.of(
                map("tenantId", tenant, "roleCode", code, "resourceSetId", first),
                map("tenantId", tenant, "roleCode", unique("none"), "resourceSetId", first)));
        // Each entry reports a msg in the "data" array: the successful entry's msg is JSON null,
        // read as the text "null", and the unknown code gets a refusal message.
        assertThat(answer.get("data").findValuesAsText("msg")).containsExactlyInAnyOrder("null", "没有返现角色");
        // The first entry bound first again, so the role holds both resourcesets once more.
        assertThat(rows("select resourceset_id from sys_role_resourceset_rel where role_id = ?", roleId)).containsExactlyInAnyOrder(first, second);
    }

    @Test
    void listsOnlyTheResourcesOfTheRolesResourcesets() throws Exception {
        long tenant = tenant();
        long roleId = createRole(tenant, unique("rr"));
        long bound = resourceset();
        long other = resourceset();
        // Three resources: i < 2 puts resources 0 and 1 in the bound set and resource 2 in the
        // other set.
        long[] resources = {id(), id(), id()};
        for (int i = 0; i < 3; i++) {
            jdbc.update("insert into sys_resource(resource_id, app_id, resource_code, resource_name, status) values (?, 1, ?, 'res', 1)", resources[i], unique("rc"));
            jdbc.update("insert into sys_resourceset_resource_rel(id, resourceset_id, resource_id) values (?, ?, ?)", id(), i < 2 ? bound : other, resources[i]);
        }
        // The tenant gets a package holding both sets, so resource 2 is available to the tenant
        // but not bound to the role.
        ok(as(post("/api/global/tenants/" + tenant + "/bind-service-packages"), tenant), map("packageIds", List.of(servicePackage(bound, other))));
        ok(as(post("/api/global/roles/" + roleId + "/bind-resource-sets"), tenant), map("resourcesetIds", List.of(bound)));
        // The global route and the tenant-in-path route must give the same answer.
        for (String role : List.of("/api/global/roles/" + roleId, "/api/" + tenant + "/roles/" + roleId)) {
            // Only the resources of the role's own resourceset are listed, not everything in the
            // tenant's packages.
            assertThat(ok(as(get(role + "/resources"), tenant), null).get("content").findValuesAsText("resourceId"))
                    .containsExactlyInAnyOrder(String.valueOf(resources[0]), String.valueOf(resources[1]));
        }
    }

    @Test
    void preRolesNeedAPackageAndAreListedAndSwitched() throws Exception {
        long tenant = tenant();
        long resourceset = resourceset();
        long servicePackage = servicePackage(resourceset);
        Map<String, Object> save = map("roleCode", unique("p"), "roleName", unique("pre"), "status", 1,
                "bindResourceSets", map("resourcesetIds", List.of(resourceset)));
        // A pre-role without service packages is refused with the message checked here.
        assertThat(refused(as(post("/api/global/pre-roles"), tenant), save)).contains("产品服务包不能为空");
        save.put("servicePackageIds", List.of(servicePackage));
        JsonNode created = ok(as(post("/api/global/pre-roles"), tenant), save);
        long roleId = created.get("id").asLong();
        // Created pre-roles come back with type 3 and tenant id -1, not the creating tenant's id.
        assertThat(created.get("type").asInt()).isEqualTo(3);
        assertThat(created.get("tenantId").asLong()).isEqualTo(-1L);

        // Pre-roles are not tied to this test's tenant, so other tests' pre-roles may be listed
        // too; a large page and a search by id find this one.
        JsonNode page = ok(as(get("/api/global/pre-roles").param("size", "500"), tenant), null);
        JsonNode listed = null;
        for (JsonNode row : page.get("content")) {
            if (row.get("id").asLong() == roleId) {
                listed = row;
            }
        }
        assertThat(listed).isNotNull();
        // The listed row carries the packages the pre-role was saved with.
        assertThat(listed.get("servicePackageDtos").findValuesAsText("servicePackageId")).containsExactly(String.valueOf(servicePackage));

        // Disable and enable write status 0 and 1 straight to the sys_role row, read back below.
        ok(as(patch("/api/global/pre-roles/" + roleId + "/disable"), tenant), null);
        assertThat(rows("select status from sys_role where role_id = ?", roleId)).containsExactly(0L);
        ok(as(patch("/api/global/pre-roles/" + roleId + "/enable"), tenant), null);
        assertThat(rows("select status from sys_role where role_id = ?", roleId)).containsExactly(1L);
        long ordinary = createRole(tenant, unique("o"));
        // The pre-role disable route refuses an ordinary role of the tenant.
        assertThat(refused(as(patch("/api/global/pre-roles/" + ordinary + "/disable"), tenant), null)).contains("只能禁用预置角色");

        // contains rather than containsExactly, since the current-tenant list may hold other
        // pre-roles as well.
        assertThat(ok(as(get("/api/current/pre-roles").param("size", "500"), tenant), null).get("content").findValuesAsText("id"))
                .contains(String.valueOf(roleId));
        save.put("roleName", unique("renamed"));
        // The full save body is sent again with only the name changed; the answer reflects the new
        // name.
        assertThat(ok(as(put("/api/global/pre-roles/" + roleId), tenant), save).get("name").asText()).isEqualTo(save.get("roleName"));
    }

    @Test
    void preRolesOfADisabledOrUnboundPackageAreNotUsable() throws Exception {
        long tenant = tenant();
        long resourceset = resourceset();
        long servicePackage = servicePackage(resourceset);
        long roleId = ok(as(post("/api/global/pre-roles"), tenant), map("roleCode", unique("p"), "roleName", unique("pre"), "status", 1,
                "servicePackageIds", List.of(servicePackage), "bindResourceSets", map("resourcesetIds", List.of(resourceset)))).get("id").asLong();
        Map<String, Object> packages = map("packageIds", List.of(servicePackage));
        ok(as(post("/api/global/tenants/" + tenant + "/bind-service-packages"), tenant), packages);
        // With the package bound to the tenant the detail can be read.
        ok(as(get("/api/current/pre-roles/" + roleId + "/detail-info"), tenant), null);

        // Setting the tenant's package status to 0 makes the pre-role unusable for the tenant,
        // though the package stays bound.
        ok(as(put("/api/global/tenants/" + tenant + "/change-tenant-service-package-status"), tenant), map("packageIds", List.of(servicePackage), "status", 0));
        assertThat(refused(as(get("/api/current/pre-roles/" + roleId + "/detail-info"), tenant), null)).contains("该租户无产品服务包");
        // After the package is unbound outright, binding users to the pre-role is refused with the
        // same message.
        ok(as(post("/api/global/tenants/" + tenant + "/unbind-service-packages"), tenant), packages);
        assertThat(refused(as(post("/api/current/pre-roles/" + roleId + "/bind-users"), tenant), map("userIds", List.of(user(tenant)))))
                .contains("该租户无产品服务包");
    }

    @Test
    void holdsOneGradingRoleBesideItsOrgRoles() throws Exception {
        long tenant = tenant();
        long user = user(tenant);
        long orgRole = id();
        // An org role (role_type 2) inserted and bound directly, so the user already holds one
        // role before any grading role.
        jdbc.update("insert into sys_role(role_id, tenant_id, role_code, role_name, role_type, status) values (?, ?, ?, 'org role', 2, 1)", orgRole, tenant, unique("o"));
        jdbc.update("insert into sys_role_user_rel(id, tenant_id, role_id, user_id) values (?, ?, ?, ?)", id(), tenant, orgRole, user);
        long resourceset = resourceset();
        // The first grading role carries a description, checked in the table below; the second has
        // none.
        long first = ok(as(post("/api/current/grading-roles"), tenant), map("roleCode", unique("g"), "roleName", unique("grading"),
                "roleDesc", "first grading", "status", 1, "resourcesetIds", List.of(resourceset))).get("id").asLong();
        long second = ok(as(post("/api/current/grading-roles"), tenant), map("roleCode", unique("g"), "roleName", unique("grading"),
                "status", 1, "resourcesetIds", List.of(resourceset))).get("id").asLong();
        assertThat(jdbc.queryForObject("select role_desc from sys_role where role_id = ?", String.class, first)).isEqualTo("first grading");

        // The user holds the org role and may still take one grading role.
        ok(as(post("/api/current/grading-roles/" + first + "/bind-roles"), tenant), map("userIds", List.of(user)));
        // A second grading role for the same user is refused; the org role held earlier does not
        // count against this limit.
        assertThat(refused(as(post("/api/current/grading-roles/" + second + "/bind-roles"), tenant), map("userIds", List.of(user))))
                .contains("一个用户只能绑定一个分级管理员角色");
    }

    @Test
    void gradingRolesAreForAdminsAndBindOrgsUsersAndResourcesets() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long org = org(tenant, root, unique("o"), 2);
        long resourceset = resourceset();
        Map<String, Object> save = map("roleCode", unique("g"), "roleName", unique("grading"), "status", 1,
                "resourcesetIds", List.of(resourceset), "orgIds", List.of(org));
        // Signed in as user 1 without the admin flag, creating a grading role is refused.
        assertThat(refused(as(post("/api/current/grading-roles"), tenant, 1L, false), save)).contains("操作受限");

        long roleId = ok(as(post("/api/current/grading-roles"), tenant), save).get("id").asLong();
        // Creating the role with orgIds writes its id into the org's grading_role_id column.
        assertThat(rows("select grading_role_id from sys_org_struct where org_struct_id = ?", org)).containsExactly(roleId);
        assertThat(rows("select resourceset_id from sys_role_resourceset_rel where role_id = ?", roleId)).containsExactly(resourceset);
        // A fresh code and name, so the only thing wrong with the next save is the org already
        // taken.
        save.put("roleCode", unique("g"));
        save.put("roleName", unique("grading"));
        // An org can carry one grading role; a second role naming the same org is refused.
        assertThat(refused(as(post("/api/current/grading-roles"), tenant), save)).contains("一个组织只能绑定一个分级管理角色");

        long user = user(tenant);
        // An extra unbound user of the tenant, so the bound-user list below shows that only the
        // bound user is returned.
        user(tenant);
        ok(as(post("/api/current/grading-roles/" + roleId + "/bind-roles"), tenant), map("userIds", List.of(user)));
        JsonNode info = ok(as(get("/api/current/grading-roles/" + roleId), tenant), null);
        assertThat(info.get("orgs").findValuesAsText("orgId")).containsExactly(String.valueOf(org));
        assertThat(ok(as(get("/api/current/grading-roles/" + roleId + "/binded-users"), tenant), null).get("content").findValuesAsText("id"))
                .containsExactly(String.valueOf(user));

        // Disabling does not clear the binding: the delete is still refused while a user is bound.
        ok(as(patch("/api/current/grading-roles/" + roleId + "/disable"), tenant), null);
        assertThat(refused(as(delete("/api/current/grading-roles/" + roleId), tenant), null)).contains("已经关联用户的角色");
        ok(as(post("/api/current/grading-roles/" + roleId + "/unbind-roles"), tenant), map("userIds", List.of(user)));
        // After the unbind the delete succeeds and the row leaves sys_role.
        ok(as(delete("/api/current/grading-roles/" + roleId), tenant), null);
        assertThat(rows("select role_id from sys_role where role_id = ?", roleId)).isEmpty();
    }

    @Test
    void orgRolesBelongToTheirOrg() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long org = org(tenant, root, unique("o"), 2);
        // The org role is created for the child org (type 2) under a root org (type 0).
        JsonNode created = ok(as(post("/api/current/org-roles"), tenant),
                map("orgId", org, "roleCode", unique("or"), "roleName", unique("org-role"), "status", 1));
        // The answer gives type 2 and the org the role was made for.
        assertThat(created.get("type").asInt()).isEqualTo(2);
        assertThat(created.get("orgId").asLong()).isEqualTo(org);
    }

    @Test
    void usesOrgRolesCreatedThroughTheRoleRoutes() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long org = org(tenant, root, unique("o"), 2);
        // The org admin is a new user with an org relation of type 2 on this org.
        long admin = orgAdmin(tenant, org);
        long roleId = orgRole(tenant, org, admin);

        // The org admin, signed in with the admin flag, binds itself to the org's role.
        ok(as(post("/api/current/orgs/" + org + "/role-bind-users/" + roleId), tenant, admin, true), map("userIds", List.of(admin)));
        assertThat(rows("select user_id from sys_role_user_rel where role_id = ?", roleId)).containsExactly(admin);
        long plain = user(tenant);
        // A plain user without the admin flag who is not the org's admin is refused; the binding
        // rows stay unchanged.
        assertThat(refused(as(post("/api/current/orgs/" + org + "/bind-roles/" + plain), tenant, plain, false), map("roleIds", List.of(roleId))))
                .contains("不是组织管理员");
        assertThat(rows("select user_id from sys_role_user_rel where role_id = ?", roleId)).containsExactly(admin);
        // The role is made the org's default before being deleted through the org route.
        ok(as(patch("/api/current/orgs/" + org + "/role-default-enable/" + roleId), tenant, admin, true), null);
        ok(as(delete("/api/current/orgs/" + org + "/role-delete/" + roleId), tenant, admin, true), null);
        // Deleting through the org route also removes the role's links to orgs.
        assertThat(rows("select id from sys_role_org_rel where role_id = ?", roleId)).isEmpty();
    }

    @Test
    void aLaterMemberOfAnOrgHoldsItsDefaultRoleUntilItLeaves() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long org = org(tenant, root, unique("o"), 2);
        long admin = orgAdmin(tenant, org);
        long roleId = orgRole(tenant, org, admin);
        // From here on the role is given by default to users who join the org.
        ok(as(patch("/api/current/orgs/" + org + "/role-default-enable/" + roleId), tenant, admin, true), null);
        long user = user(tenant);
        String held = "select id from sys_role_user_rel where role_id = ? and user_id = ?";

        // The tenant admin adds the user to the org; the default role arrives after the answer, so
        // the loop polls up to 50 times every 100 ms.
        ok(as(post("/api/current/orgs/" + org + "/bind-users"), tenant), map("userIds", List.of(user)));
        for (int i = 0; i < 50 && rows(held, roleId, user).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertThat(rows(held, roleId, user)).hasSize(1);
        // Leaving the org removes the default role, again polled, here until the row disappears.
        ok(as(post("/api/current/orgs/" + org + "/unbind-users"), tenant), map("userIds", List.of(user)));
        for (int i = 0; i < 50 && !rows(held, roleId, user).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertThat(rows(held, roleId, user)).isEmpty();
    }

    @Test
    void leavingAnOrgKeepsTheRolesAnotherOrgGivesByDefaultAndThoseGivenByHand() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long[] orgs = {org(tenant, root, unique("a"), 2), org(tenant, root, unique("b"), 2)};
        long onlyHere = createRole(tenant, unique("h"));
        long shared = createRole(tenant, unique("s"));
        long byHand = createRole(tenant, unique("m"));
        long user = user(tenant);
        // Role-to-org links are inserted by hand: onlyHere is a default of org a, byHand is linked
        // to org a without default binding, shared is a default of both orgs.
        String roleOrg = "insert into sys_role_org_rel(id, tenant_id, role_id, org_struct_id, default_bind_user) values (?, ?, ?, ?, ?)";
        jdbc.update(roleOrg, id(), tenant, onlyHere, orgs[0], true);
        jdbc.update(roleOrg, id(), tenant, byHand, orgs[0], false);
        for (long org : orgs) {
            jdbc.update(roleOrg, id(), tenant, shared, org, true);
            // The user is a member (relation type 1) of both orgs and, below, holds all three
            // roles.
            jdbc.update("insert into sys_org_user_rel(id, tenant_id, org_struct_id, user_id, rel_type) values (?, ?, ?, ?, 1)", id(), tenant, org, user);
        }
        for (long role : new long[]{onlyHere, shared, byHand}) {
            jdbc.update("insert into sys_role_user_rel(id, tenant_id, role_id, user_id) values (?, ?, ?, ?)", id(), tenant, role, user);
        }
        String held = "select role_id from sys_role_user_rel where user_id = ?";

        // The user leaves only org a; the loop waits until onlyHere has been removed.
        ok(as(post("/api/current/orgs/" + orgs[0] + "/unbind-users"), tenant), map("userIds", List.of(user)));
        for (int i = 0; i < 50 && rows(held, user).contains(onlyHere); i++) {
            Thread.sleep(100);
        }
        // shared is still given by org b and byHand was never a default, so both remain.
        assertThat(rows(held, user)).containsExactlyInAnyOrder(shared, byHand);
    }

    @Test
    void exportsRolesWithTheirUsersByExcel() throws Exception {
        long tenant = tenant();
        String code = unique("e");
        long roleId = createRole(tenant, code);
        long user = user(tenant);
        ok(as(post("/api/current/roles/" + roleId + "/bind-roles"), tenant), map("userIds", List.of(user)));
        ok(as(post("/api/global/roles/" + roleId + "/bind-resource-sets"), tenant), map("resourcesetIds", List.of(resourceset())));

        // An export with no sheets chosen is refused with the message checked here.
        assertThat(refused(as(post("/api/global/roles/export-roles"), tenant), map())).contains("请先选择导出模板");
        // The answer is the id of an export job; the two sheet names select the sheets written
        // into the workbook.
        long exportId = ok(as(post("/api/global/roles/export-roles"), tenant), map("sheets", List.of("角色授权列表", "角色功能对照表"))).get("id").asLong();
        // Waits for the job's record in the file store (file type 2) to reach status 3.
        JsonNode record = awaitExcelJob(exportId, tenant, 2);
        assertThat(record.get("targetFileId").isNull()).as(record.toString()).isFalse();
        // The finished record points to a stored file, downloaded here as the workbook's raw
        // bytes.
        byte[] bytes = mvc.perform(as(get("/api/global/file/" + record.get("targetFileId").asLong()), tenant))
                .andReturn().getResponse().getContentAsByteArray();
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(bytes));
        // Joins every cell of a sheet, row after row, with '|' after each cell, so a run of
        // adjacent cells can be matched as one string.
        Function<String, String> cells = name -> {
            StringBuilder text = new StringBuilder();
            book.getSheet(name).forEach(row -> row.forEach(cell -> text.append(cell).append('|')));
            return text.toString();
        };
        // the ids as stored (as text: a number cell would round an 18-digit id)
        assertThat(cells.apply("角色授权列表")).contains(roleId + "|" + code + "|role-" + code + "|" + user + "|");
        // The second sheet also starts its row with the role id, code and name.
        assertThat(cells.apply("角色功能对照表")).contains(roleId + "|" + code + "|role-" + code + "|");
    }

    @Test
    void importBindsTheRoleOfEachCodeInACell() throws Exception {
        long tenant = tenant();
        String r1 = unique("r1");
        String r2 = unique("r2");
        long first = createRole(tenant, r1);
        long second = createRole(tenant, r2);
        long user = user(tenant);
        // The account name of the user is the value the import looks users up by.
        String account = jdbc.queryForObject("select a.username from sys_account a join sys_user u on u.account_id = a.account_id where u.user_id = ?", String.class, user);
        ByteArrayOutputStream book = new ByteArrayOutputStream();
        // One row under two header columns: the account and both role codes joined by '/', all in
        // one cell.
        EasyExcel.write(book).head(List.of(List.of("账号"), List.of("角色代码"))).sheet("角色").doWrite(List.of(List.of(account, r1 + "/" + r2)));
        JsonNode answer = call(as(multipart("/api/" + tenant + "/roles/batch-import-bind")
                .file(new MockMultipartFile("file", "roles.xlsx", null, book.toByteArray())), tenant), null);
        // The import answer counts one row imported and none failed.
        assertThat(answer.get("message").asText()).isEqualTo("导入成功 1 条, 导入失败 0 条");
        // The one row bound the user to both roles named in its cell.
        assertThat(rows("select role_id from sys_role_user_rel where user_id = ?", user)).containsExactlyInAnyOrder(first, second);
    }

    @Test
    void theRoleImportsMessageFileIsDownloaded() throws Exception {
        long tenant = tenant();
        ByteArrayOutputStream book = new ByteArrayOutputStream();
        // A row whose account and role code do not exist, so the row must fail.
        EasyExcel.write(book).head(List.of(List.of("账号"), List.of("角色代码"))).sheet("角色").doWrite(List.of(List.of("nobody", unique("none"))));
        JsonNode answer = call(as(multipart("/api/" + tenant + "/roles/batch-import-bind")
                .file(new MockMultipartFile("file", "roles.xlsx", null, book.toByteArray())), tenant), null);
        // The answer's result is the id of a message file, which must download with HTTP 200.
        byte[] bytes = mvc.perform(as(get("/api/global/file/" + answer.get("result").asLong()), tenant))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        // The first sheet of the message file holds the reason the row failed.
        assertThat(EasyExcel.read(new ByteArrayInputStream(bytes)).sheet(0).doReadSync().toString()).contains("当前角色不存在");
    }

    /** A role of the org, made by its admin through the role routes. */
    private long orgRole(long tenant, long org, long admin) throws Exception {
        // Posted as the org's admin with the admin flag; the org is sent as orgStructId.
        return ok(as(post("/api/current/roles/org-role-create"), tenant, admin, true),
                map("orgStructId", org, "roleCode", unique("or"), "roleName", unique("org-role"), "status", 1)).get("id").asLong();
    }

    @Test
    void preRolesTakeOnlyTheirPackagesResourcesetsAndListEachTenantsOwnBoundUsers() throws Exception {
        long resourceset = resourceset();
        long servicePackage = servicePackage(resourceset);
        Map<String, Object> save = map("roleCode", unique("p"), "roleName", unique("pre"), "status", 1, "servicePackageIds", List.of(servicePackage),
                "bindResourceSets", map("resourcesetIds", List.of(resourceset())));
        // A resourceset outside the chosen package is refused; each tenant() call here makes a
        // separate signed-in tenant.
        assertThat(refused(as(post("/api/global/pre-roles"), tenant()), save)).contains("所选功能集不属于所选产品服务包");
        // With the package's own resourceset the same body creates the pre-role.
        save.put("bindResourceSets", map("resourcesetIds", List.of(resourceset)));
        long roleId = ok(as(post("/api/global/pre-roles"), tenant()), save).get("id").asLong();
        long[] tenants = {tenant(), tenant()};
        long[] users = new long[2];
        for (int i = 0; i < 2; i++) {
            // Each of two new tenants binds the package and then binds its own user to the shared
            // pre-role.
            ok(as(post("/api/global/tenants/" + tenants[i] + "/bind-service-packages"), tenants[i]), map("packageIds", List.of(servicePackage)));
            users[i] = user(tenants[i]);
            ok(as(post("/api/current/pre-roles/" + roleId + "/bind-users"), tenants[i]), map("userIds", List.of(users[i])));
        }
        // The bound-user list of the first tenant shows only its own user, though both tenants
        // bound users to the same pre-role.
        assertThat(ok(as(get("/api/current/pre-roles/" + roleId + "/binded-roles"), tenants[0]), null).get("content").findValuesAsText("id"))
                .containsExactly(String.valueOf(users[0]));
    }
}
