/*
 * Drives the org endpoints end to end through MockMvc against a Spring Boot context, and checks
 * their effects both in the JSON answers and directly in the database through jdbc. Each test
 * builds its own tenant and org tree with the inherited helpers, and unique codes keep the tests'
 * rows apart. Private readers and a polling helper inspect sys_org_struct, where parent_ids holds
 * an org's path. Some endpoints rebuild paths or copy user relations in the background, so those
 * checks poll for up to 5 s before asserting. Two more helpers build a tenant with a company and
 * an Excel workbook for the import tests.
 */
package com.calnelor.org;

import com.alibaba.excel.EasyExcel;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * Org jobs through HTTP: the org tree and its parents, moves, updates, status and deletion, org
 * types, org users, virtual org nodes and the org Excel import and export.
 */
@SpringBootTest
@AutoConfigureMockMvc
class OrgJobsTest extends OrgTestSupport {

    /**
     * Reads the stored path straight from the table, so a test sees exactly what the service
     * wrote. The path is the root id followed by '#', then each lower id on the way down followed
     * by '-', ending with the org's own id: root 10, child 11 and grandchild 12 give "10#11-12-".
     */
    private String parentIds(long orgId) {
        return jdbc.queryForObject("select parent_ids from sys_org_struct where org_struct_id = ?", String.class, orgId);
    }

    /** Waits up to 5 s for the org's path, rebuilt in the background, then asserts it. */
    private void awaitParentIds(long orgId, String path) throws InterruptedException {
        // At most 50 reads, 100 ms apart, which is about 5 s. The loop stops early once the path
        // matches and never fails by itself.
        for (int i = 0; i < 50 && !path.equals(parentIds(orgId)); i++) {
            Thread.sleep(100);
        }
        // Reads once more after the loop, so a timeout fails with the actual stored path in the
        // message.
        assertThat(parentIds(orgId)).isEqualTo(path);
    }

    /**
     * Status as stored; the tests below see 0 after a disable and 1 after an enable.
     */
    private Integer status(long orgId) {
        return jdbc.queryForObject("select status from sys_org_struct where org_struct_id = ?", Integer.class, orgId);
    }

    @Test
    void buildsTreeAndReadsParents() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long child = org(tenant, root, unique("c"), 2);
        long grandchild = org(tenant, child, unique("g"), 2);

        // Three levels show the full path format: the root id and '#', then the child and the
        // grandchild, each followed by '-'.
        assertThat(parentIds(grandchild)).isEqualTo(root + "#" + child + "-" + grandchild + "-");
        // The tenant route answers with the root as a single node and nests each lower level under
        // children.
        JsonNode tree = ok(get("/api/" + tenant + "/orgs/tree"), null);
        assertThat(tree.get("orgId").asLong()).isEqualTo(root);
        assertThat(tree.at("/children/0/orgId").asLong()).isEqualTo(child);
        assertThat(tree.at("/children/0/children/0/orgId").asLong()).isEqualTo(grandchild);

        // Read through the /current route, so the tenant comes from the request that as sets up,
        // not from the path.
        JsonNode parents = ok(as(get("/api/current/orgs/" + grandchild + "/parent-list"), tenant), null);
        assertThat(parents.findValuesAsText("orgId")).contains(String.valueOf(root), String.valueOf(child));
        // Every org in the tenant that was created through the API must carry a create_time.
        assertThat(jdbc.queryForObject("select count(*) from sys_org_struct where tenant_id = ? and create_time is null", Long.class, tenant)).isZero();
    }

    @Test
    void filtersOrgsByExactOrPartialName() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        String code = unique("n");
        long named = org(tenant, root, code, 2);
        org(tenant, root, unique("x"), 2);

        // The name check gives false for "org-" plus the code and true for the bare code. The tree
        // filter below still finds the org by that bare code, so the filter matches part of a
        // name.
        assertThat(ok(as(get("/api/current/orgs/check-name").param("orgName", "org-" + code), tenant), null).asBoolean()).isFalse();
        assertThat(ok(as(get("/api/current/orgs/check-name").param("orgName", code), tenant), null).asBoolean()).isTrue();
        JsonNode tree = ok(get("/api/" + tenant + "/orgs/tree").param("orgName", code), null);
        // The sibling created with another code drops out of the filtered children, leaving only
        // the named org.
        assertThat(tree.get("children").findValuesAsText("orgId")).containsExactly(String.valueOf(named));
    }

    @Test
    void listsTheAncestorsOfAnOrgOnly() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long parent = org(tenant, root, unique("p"), 2);
        org(tenant, root, unique("s"), 2);
        long leaf = org(tenant, parent, unique("l"), 2);

        // With scope ANCESTOR and byId, the keys are read as org ids. Neither the sibling branch
        // nor the leaf itself may appear among the leaf's ancestors.
        JsonNode orgs = ok(get("/api/" + tenant + "/orgs/by-org-keys").param("scope", "ANCESTOR").param("byId", "true")
                .param("orgKeys", String.valueOf(leaf)), null);
        assertThat(orgs.get(0).get("ancestors").findValuesAsText("orgId")).containsExactlyInAnyOrder(String.valueOf(root), String.valueOf(parent));
    }

    @Test
    void refusesQueriesWithoutTheParametersTheyNeed() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        // Without scope, the by-org-keys query is refused with this error code instead of being
        // answered.
        assertThat(call(get("/api/" + tenant + "/orgs/by-org-keys").param("byId", "true").param("orgKeys", String.valueOf(root)), null)
                .get("code").asText()).isEqualTo("UCTSCM0003");
        // The complex user query without queryType and rangeType (compare the name search further
        // down) gets the same code.
        assertThat(call(as(get("/api/global/org-users/complex").param("orgId", String.valueOf(root)), tenant), null)
                .get("code").asText()).isEqualTo("UCTSCM0003");
    }

    @Test
    void movesOrgWithItsDescendantsButNeverUnderItself() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long a = org(tenant, root, unique("a"), 2);
        long b = org(tenant, root, unique("b"), 2);
        long leaf = org(tenant, a, unique("l"), 2);

        // Moving a under b rewrites a's own path within the same request.
        ok(as(put("/api/current/orgs/" + a), tenant), map("parentId", b));
        assertThat(parentIds(a)).isEqualTo(root + "#" + b + "-" + a + "-");
        // the descendants' paths are rebuilt asynchronously after the move is committed
        awaitParentIds(leaf, root + "#" + b + "-" + a + "-" + leaf + "-");

        // b may not go under leaf, which lies below b after the move. The refusal mentions "under
        // itself", and b's path stays as it was.
        assertThat(refused(as(put("/api/current/orgs/" + b), tenant), map("parentId", leaf))).contains("自身之下");
        assertThat(parentIds(b)).isEqualTo(root + "#" + b + "-");
    }

    @Test
    void rebuildsTheOrgPathsOfATenantInTheBackground() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long child = org(tenant, root, unique("c"), 2);
        long grandchild = org(tenant, child, unique("g"), 2);
        // Corrupts the child and grandchild paths to just their own id and '-', such as "11-", so
        // only the rebuild can restore them.
        jdbc.update("update sys_org_struct set parent_ids = concat(org_struct_id, '-') where org_struct_id in (?, ?)", child, grandchild);

        // The endpoint answers at once with its success text, and the paths are rewritten
        // afterwards, hence the poll.
        assertThat(ok(post("/api/" + tenant + "/orgs/paths/rebuild"), null).asText()).isEqualTo("重建成功");
        awaitParentIds(grandchild, root + "#" + child + "-" + grandchild + "-");
    }

    @Test
    void updatesAndSwitchesStatusOfLeavesOnly() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long parent = org(tenant, root, unique("p"), 2);
        long leaf = org(tenant, parent, unique("l"), 2);

        // The update body carries the unchanged parentId along with the new name. The path must
        // still end with the leaf's own id.
        ok(as(put("/api/current/orgs/" + leaf), tenant), map("orgName", "renamed", "parentId", parent));
        assertThat(jdbc.queryForObject("select org_name from sys_org_struct where org_struct_id = ?", String.class, leaf)).isEqualTo("renamed");
        assertThat(parentIds(leaf)).endsWith(leaf + "-");

        // A parent that still has a child cannot be disabled; the refusal says child orgs exist.
        assertThat(refused(as(patch("/api/current/orgs/" + parent + "/disable"), tenant), null)).contains("存在子组织");
        ok(as(patch("/api/current/orgs/" + leaf + "/disable"), tenant), null);
        assertThat(status(leaf)).isZero();
        ok(as(patch("/api/current/orgs/" + leaf + "/enable"), tenant), null);
        assertThat(status(leaf)).isOne();
        // The tenant route sets the status value named in the path, here 0.
        ok(patch("/api/" + tenant + "/orgs/" + leaf + "/status/0"), null);
        assertThat(status(leaf)).isZero();
    }

    @Test
    void deletesLeavesButNotOrgsWithChildren() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        String parentCode = unique("p");
        long parent = org(tenant, root, parentCode, 2);
        long leaf = org(tenant, parent, unique("l"), 2);

        // byOrgCode=true makes the path segment an org code rather than an id. The parent still
        // holds leaf, so the delete is refused.
        assertThat(refused(delete("/api/" + tenant + "/orgs/" + parentCode).param("byOrgCode", "true"), null)).contains("存在子组织");
        ok(delete("/api/" + tenant + "/orgs/" + leaf), null);
        // A fresh child under parent, used to check who may delete through the current-tenant
        // route.
        long other = org(tenant, parent, unique("l"), 2);
        // the current-tenant route deletes only under an org that the signed-in user administers
        long admin = orgAdmin(tenant, root);
        // Signed in as a plain user of the tenant, the delete is refused with a not-administrator
        // message.
        assertThat(refused(as(delete("/api/current/orgs/" + other), tenant, user(tenant), false), null)).contains("不是管理员");
        // An admin of the root may delete other, two levels down, so admin rights reach
        // descendants.
        ok(as(delete("/api/current/orgs/" + other), tenant, admin, false), null);
        // With both children gone, the parent can now be deleted by its code.
        ok(delete("/api/" + tenant + "/orgs/" + parentCode).param("byOrgCode", "true"), null);
        assertThat(jdbc.queryForObject("select count(*) from sys_org_struct where org_struct_id in (?, ?, ?)", Long.class, parent, leaf, other)).isZero();
    }

    @Test
    void orgCodesAreUniqueWithinATenantOnly() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        String code = unique("d");
        org(tenant, root, code, 2);
        // A second org with the same code in the same tenant is refused with the code followed by
        // "already exists".
        assertThat(refused(as(post("/api/current/orgs"), tenant),
                map("orgCode", code, "orgName", "dup", "orgType", "2", "parentId", root))).contains(code + "已经存在");

        long other = tenant();
        long otherRoot = org(other, null, unique("r"), 0);
        // Another tenant accepts the same code, and org returns a positive id.
        assertThat(org(other, otherRoot, code, 2)).isPositive();
    }

    @Test
    void importsChildrenIntoTheNamedParent() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long parent = org(tenant, root, unique("p"), 2);
        String code = unique("c");

        // The parent id in the path decides where each listed org lands; the rows themselves carry
        // no parentId.
        ok(post("/api/" + tenant + "/orgs/" + parent + "/batch-import-children-into-parent"),
                List.of(map("orgCode", code, "orgName", "org-" + code, "orgType", "2", "status", 1)));
        assertThat(jdbc.queryForObject("select parent_id from sys_org_struct where tenant_id = ? and org_code = ?", Long.class, tenant, code))
                .isEqualTo(parent);
    }

    @Test
    void managesOrgTypesOfTheTenant() throws Exception {
        long tenant = tenant();
        String code = unique("t");
        int id = ok(as(post("/api/current/org-types"), tenant), map("code", code, "name", "type-" + code, "status", 1))
                .get("orgTypeId").asInt();
        // ids 0..2 are the built-in types (group, company, other org), shared under tenant 0
        assertThat(id).isGreaterThan(2);
        // The stored type row gets a create_time.
        assertThat(jdbc.queryForObject("select count(*) from sys_org_type where org_type_id = ? and create_time is not null", Long.class, id)).isOne();
        // A tenant cannot create the built-in code "company", in lower case, while the list below
        // shows "COMPANY".
        assertThat(refused(as(post("/api/current/org-types"), tenant), map("code", "company", "name", "x-" + code, "status", 1)))
                .contains("不允许创建");
        // A second type with the same code but another name is refused as a duplicate code.
        assertThat(refused(as(post("/api/current/org-types"), tenant), map("code", code, "name", "other-" + code, "status", 1)))
                .contains("重复的组织类型代码");

        ok(as(put("/api/current/org-types/" + id), tenant), map("code", code, "name", "renamed-" + code));
        assertThat(ok(as(get("/api/current/org-types/" + id), tenant), null).get("name").asText()).isEqualTo("renamed-" + code);
        // The tenant sees the two built-ins COMPANY and NORMAL plus its own type, and none created
        // by other tenants.
        assertThat(ok(as(get("/api/current/org-types/list"), tenant), null).findValuesAsText("code")).containsExactlyInAnyOrder("COMPANY", "NORMAL", code);

        // A fresh tenant cannot read this type and gets "not found", so types are scoped by
        // tenant.
        assertThat(refused(as(get("/api/current/org-types/" + id), tenant()), null)).contains("未找到组织类型");
    }

    @Test
    void bindsUsersToOrgAndListsThem() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long org = org(tenant, root, unique("o"), 2);
        long user = user(tenant);
        long stranger = user(tenant());

        // stranger belongs to another tenant. The bind still succeeds, but only the tenant's own
        // user is stored.
        ok(as(post("/api/current/orgs/" + org + "/bind-users"), tenant), map("userIds", List.of(user, stranger)));
        assertThat(jdbc.queryForList("select user_id from sys_org_user_rel where org_struct_id = ?", Long.class, org))
                .containsExactly(user);

        // The tenant route pages the bound users and names each user's field "id".
        JsonNode users = ok(get("/api/" + tenant + "/orgs/" + org + "/users"), null);
        assertThat(users.get("content").findValuesAsText("id")).containsExactly(String.valueOf(user));
    }

    @Test
    void importsAUserIntoEachOrgOfItsCell() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        String o1 = unique("o1");
        String o2 = unique("o2");
        long first = org(tenant, root, o1, 2);
        long second = org(tenant, root, o2, 2);
        long user = user(tenant);
        // The sheet names users by account username, so it is looked up through
        // sys_user.account_id.
        String account = jdbc.queryForObject("select a.username from sys_account a join sys_user u on u.account_id = a.account_id where u.user_id = ?", String.class, user);
        ByteArrayOutputStream book = new ByteArrayOutputStream();
        // One header row of six columns, then one data row. Its last cell lists two org codes
        // separated by '/'.
        EasyExcel.write(book).head(Stream.of("账号", "姓名", "性别", "发票类型", "开票终端", "组织代码").map(List::of).collect(Collectors.toList()))
                .sheet("users").doWrite(List.of(List.of(account, "imported", "男", "s", "t1", o1 + "/" + o2)));
        JsonNode answer = call(as(multipart("/api/" + tenant + "/users/batch-import-from-excel")
                .file(new MockMultipartFile("file", "users.xlsx", null, book.toByteArray())), tenant), null);
        // The exact message reports 1 row imported and 0 failed.
        assertThat(answer.get("message").asText()).isEqualTo("导入成功 1 条, 导入失败 0 条");
        // The user ends up related to both orgs named in the cell.
        assertThat(jdbc.queryForList("select org_struct_id from sys_org_user_rel where user_id = ?", Long.class, user)).contains(first, second);
    }

    @Test
    void pagesTheUsersOfAnOrgForOperators() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long org = org(tenant, root, unique("o"), 2);
        long user = user(tenant);
        ok(as(post("/api/current/orgs/" + org + "/bind-users"), tenant), map("userIds", List.of(user)));

        // The operator route pages the same binding but names the field "userId".
        JsonNode page = ok(as(get("/api/global/org-users").param("orgId", String.valueOf(org)), tenant), null);
        assertThat(page.get("content").findValuesAsText("userId")).containsExactly(String.valueOf(user));
    }

    @Test
    void pagesTheUsersOfAnOrgFoundByName() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        String code = unique("o");
        long org = org(tenant, root, code, 2);
        long user = user(tenant);
        ok(as(post("/api/current/orgs/" + org + "/bind-users"), tenant), map("userIds", List.of(user)));

        // queryType 3 with rangeType 0 and an orgName of "org-" plus the code reaches the org and
        // lists its bound user.
        JsonNode page = ok(as(get("/api/global/org-users/complex").param("queryType", "3").param("rangeType", "0")
                .param("orgName", "org-" + code), tenant), null);
        assertThat(page.get("content").findValuesAsText("userId")).containsExactly(String.valueOf(user));
    }

    @Test
    void answersWhetherTheUserAdministersAnOrg() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long org = org(tenant, root, unique("o"), 2);
        long admin = orgAdmin(tenant, org);

        // admin, set up for org, gets true there and false for root, its parent, so admin rights
        // do not reach upward.
        assertThat(ok(as(get("/api/current/orgs/" + org + "/check-permission"), tenant, admin, false), null).asBoolean()).isTrue();
        assertThat(ok(as(get("/api/current/orgs/" + root + "/check-permission"), tenant, admin, false), null).asBoolean()).isFalse();
    }

    @Test
    void listsTheTaxNumsOfAUserBoundToACompany() throws Exception {
        String code = unique("tc");
        // The tax number is "91" followed by a fresh id, so it differs on every run.
        String taxNum = "91" + id();
        // Creates a tenant with a user and a company through the global route. The answer carries
        // the new user's id at /user/id.
        JsonNode created = ok(as(post("/api/global/tenants"), 1L, 1L, true), map("tenantCode", code, "tenantName", code,
                "user", map("userCode", code, "userName", code, "account", map("username", code, "email", code + "@org.test", "password", "Abc@123456")),
                "company", map("companyName", "company-" + code, "taxNum", taxNum)));

        JsonNode taxNums = ok(as(get("/api/global/users/" + created.at("/user/id").asLong() + "/tax-nums"), 1L, 1L, true), null);
        // The company's tax number must appear among the user's, checked anywhere in the JSON
        // text.
        assertThat(taxNums.toString()).contains(taxNum);
    }

    @Test
    void unbindsUsersFromAnOrgUnderABoundParent() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long org = org(tenant, root, unique("o"), 2);
        // org gets a child of its own before any users are bound.
        org(tenant, org, unique("c"), 2);
        long user = user(tenant);
        ok(as(post("/api/current/orgs/" + org + "/bind-users"), tenant), map("userIds", List.of(user)));
        assertThat(ok(as(get("/api/current/orgs/" + org + "/users"), tenant), null).get("content").findValuesAsText("id"))
                .containsExactly(String.valueOf(user));

        // Unbinding removes the relation row and leaves the user page empty.
        ok(as(post("/api/current/orgs/" + org + "/unbind-users"), tenant), map("userIds", List.of(user)));
        assertThat(jdbc.queryForObject("select count(*) from sys_org_user_rel where org_struct_id = ? and user_id = ?", Long.class, org, user)).isZero();
        assertThat(ok(as(get("/api/current/orgs/" + org + "/users"), tenant), null).get("content")).isEmpty();
    }

    @Test
    void relatesOrgsToAVirtualNodeWithTheirUsers() throws Exception {
        long tenant = tenant();
        long root = org(tenant, null, unique("r"), 0);
        long org = org(tenant, root, unique("o"), 2);
        long user = user(tenant);
        ok(as(post("/api/current/orgs/" + org + "/bind-users"), tenant), map("userIds", List.of(user)));
        long node = virtualNode(tenant);

        // One unknown id, 42, among the org ids makes the relate call fail with "administrative
        // org not found".
        assertThat(refused(as(post("/api/current/orgvirtual-orgstructs/relate"), tenant),
                map("orgVirtualNodeId", node, "orgStructIds", List.of(org, 42L)))).contains("未找到行政组织");
        assertThat(ok(as(post("/api/current/orgvirtual-orgstructs/relate"), tenant),
                map("orgVirtualNodeId", node, "orgStructIds", List.of(org))).asBoolean()).isTrue();

        // The node's page lists exactly the related org.
        JsonNode page = ok(as(get("/api/current/orgvirtual-orgstructs").param("orgVirtualNodeId", String.valueOf(node)), tenant), null);
        assertThat(page.get("content").findValuesAsText("orgStructId")).containsExactly(String.valueOf(org));
        // Another fresh tenant sees an empty page.
        assertThat(ok(as(get("/api/current/orgvirtual-orgstructs"), tenant()), null).get("content")).isEmpty();
        // The org's bound users are copied to the node in the background, so this polls up to 50
        // times, 100 ms apart, for that row.
        for (int i = 0; i < 50 && jdbc.queryForObject("select count(*) from sys_org_virtual_node_user_rel where org_virtual_node_id = ? and user_id = ?",
                Long.class, node, user) == 0; i++) {
            Thread.sleep(100);
        }
        // Exactly one row for the user, so the copy is not duplicated.
        assertThat(jdbc.queryForObject("select count(*) from sys_org_virtual_node_user_rel where org_virtual_node_id = ? and user_id = ?",
                Long.class, node, user)).isOne();
    }

    @Test
    void importsAndExportsOrgsByExcel() throws Exception {
        String rootCode = unique("r");
        // The tax number is "91" followed by the digits of the root code; a code of "r123" would
        // give "91123".
        String taxNum = "91" + rootCode.replaceAll("\\D", "");
        // a tenant with its root org (code: the tenant code) and a company org
        long tenant = tenantWithCompany(rootCode, taxNum);
        String code = unique("x");

        // orgWorkbook puts the sheet name in the first row, so this header row comes second. The
        // data row creates ("新建") an org under the root code with status 1 and type 2.
        MockMultipartFile file = orgWorkbook(Map.of("组织", new String[][]{{"操作", "组织代码", "上级组织代码", "组织名称", "组织状态", "组织类型"},
                {"新建", code, rootCode, "imported", "1", "2"}}));
        // The import answers with a job id and runs later; awaitExcelJob waits for the job to
        // finish.
        long importId = ok(as(multipart("/api/current/orgs/import").file(file), tenant), null).get("id").asLong();
        JsonNode imported = awaitExcelJob(importId, tenant, 1);
        // The job's JSON is attached as the failure description.
        assertThat(imported.get("successSize").asInt()).as(imported.toString()).isOne();
        assertThat(jdbc.queryForList("select org_name from sys_org_struct where tenant_id = ? and org_code = ?", String.class, tenant, code))
                .containsExactly("imported");

        // The export takes an empty body and also answers with a job id. The finished job names
        // the file that holds the workbook.
        long exportId = ok(as(post("/api/current/orgs/export"), tenant), Collections.emptyMap()).get("id").asLong();
        long fileId = awaitExcelJob(exportId, tenant, 2).get("targetFileId").asLong();
        byte[] bytes = mvc.perform(as(get("/api/global/file/" + fileId), tenant)).andReturn().getResponse().getContentAsByteArray();
        Sheet exported = new XSSFWorkbook(new ByteArrayInputStream(bytes)).getSheet("组织");
        StringBuilder cells = new StringBuilder();
        // Appends '|' after every cell, so neighbouring cells show as "a|b|" and the checks below
        // test column order.
        exported.forEach(row -> row.forEach(cell -> cells.append(cell).append('|')));
        // The new org's code must be followed by its parent code, the enabled status by the
        // company org's name, and the company type by its tax number.
        assertThat(cells.toString()).contains(code + "|" + rootCode + "|", "启用|company-" + rootCode + "|", "|公司|" + taxNum + "|");
    }

    @Test
    void updatesACompanyFromItsImportedRow() throws Exception {
        String rootCode = unique("r");
        String taxNum = "91" + rootCode.replaceAll("\\D", "");
        long tenant = tenantWithCompany(rootCode, taxNum);
        // The new tenant's company org is found by org_type 1.
        String companyOrgCode = jdbc.queryForObject("select org_code from sys_org_struct where tenant_id = ? and org_type = 1", String.class, tenant);

        // The company sheet has two modify rows, the second with a tax number that no company has.
        // The org sheet modifies the company org with its tax number.
        MockMultipartFile file = orgWorkbook(Map.of(
                "公司", new String[][]{{"操作", "公司名称", "统一社会信用代码", "公司电话"}, {"修改", "company-" + rootCode, taxNum, "0571-88886666"}, {"修改", "unknown", "91000", "1"}},
                "组织", new String[][]{{"操作", "组织代码", "组织类型", "统一社会信用代码"}, {"修改", companyOrgCode, "1", taxNum}}));
        JsonNode imported = awaitExcelJob(ok(as(multipart("/api/current/orgs/import").file(file), tenant), null).get("id").asLong(), tenant, 1);
        // The message reports per sheet: for the company sheet, 2 rows, 1 imported and 1 failed.
        assertThat(imported.get("message").asText()).contains("【公司】导入的总数为:2条数据，成功导入为：1条数据，失败导入为:1条数据");
        // The job's result file echoes the rows with a reason for each failed row.
        byte[] result = mvc.perform(as(get("/api/global/file/" + imported.get("targetFileId").asLong()), tenant)).andReturn().getResponse().getContentAsByteArray();
        StringBuilder cells = new StringBuilder();
        new XSSFWorkbook(new ByteArrayInputStream(result)).getSheet("公司").forEach(row -> row.forEach(cell -> cells.append(cell).append('|')));
        // The failed row states that tax number 91000 does not exist.
        assertThat(cells.toString()).contains("税号91000不存在");
        // The good row updated the company's phone.
        assertThat(jdbc.queryForObject("select company_phone from bss_company where tax_num = ?", String.class, taxNum)).isEqualTo("0571-88886666");
    }

    @Test
    void findsCompanyOrgsByTaxNumWithTheCompanyNameAndCode() throws Exception {
        String rootCode = unique("r");
        String taxNum = "91" + rootCode.replaceAll("\\D", "");
        tenantWithCompany(rootCode, taxNum);
        // Sets a company code directly, so the query below must return it.
        jdbc.update("update bss_company set company_code = ? where tax_num = ?", "cc-" + rootCode, taxNum);

        // Runs the same query with and without tenantCode; both must return the one company.
        for (JsonNode rows : List.of(ok(as(get("/api/global/orgs/companies-by-tax-num").param("taxNum", taxNum), 1L, 1L, true), null),
                ok(as(get("/api/global/orgs/companies-by-tax-num").param("taxNum", taxNum).param("tenantCode", rootCode), 1L, 1L, true), null))) {
            assertThat(rows).hasSize(1);
            assertThat(rows.at("/0/companyName").asText()).isEqualTo("company-" + rootCode);
            assertThat(rows.at("/0/companyCode").asText()).isEqualTo("cc-" + rootCode);
        }
    }

    /** A tenant (code rootCode) with its admin and the company of tax number taxNum. */
    private long tenantWithCompany(String rootCode, String taxNum) throws Exception {
        // Creates the tenant through the global route with 0L passed to as, and returns the id
        // found at /tenant/tenantId.
        return ok(as(post("/api/global/tenants"), 0L), map("tenantCode", rootCode, "tenantName", "t-" + rootCode,
                "user", map("userCode", rootCode, "userName", rootCode, "account", map("username", rootCode, "email", rootCode + "@org.test", "password", "Abc@123456")),
                "company", map("companyName", "company-" + rootCode, "taxNum", taxNum))).at("/tenant/tenantId").asLong();
    }

    /** An org import workbook: each sheet holds a title row, then its rows. */
    private static MockMultipartFile orgWorkbook(Map<String, String[][]> sheets) throws Exception {
        // A new workbook per call; each map entry becomes one sheet.
        XSSFWorkbook book = new XSSFWorkbook();
        sheets.forEach((name, rows) -> {
            Sheet sheet = book.createSheet(name);
            // Row 0 holds only the sheet name, in its first cell. Table rows start at row 1, so
            // the header lands in row 1 and the first data row in row 2.
            sheet.createRow(0).createCell(0).setCellValue(name);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        });
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        // Sent under the part name "file", the name the import tests post to the import endpoint.
        return new MockMultipartFile("file", "orgs.xlsx", MediaType.APPLICATION_OCTET_STREAM_VALUE, out.toByteArray());
    }
}
