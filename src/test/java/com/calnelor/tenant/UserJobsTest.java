/*
 * Drives the user routes of a freshly created tenant end to end through MockMvc and checks results
 * both in the JSON answers and straight from the DAOs. Before each test, `tenant()` creates a new
 * tenant and keeps its id, admin user, root org and admin login; `asAdmin` uses these to sign
 * requests. Roles are saved directly through the repository, while users and orgs are created
 * through routes, and the tests read bindings back from the relation DAOs. Excel export and import
 * run as background jobs. `awaitDone` polls the file-store route until the job record reaches
 * status 3, and `download` then fetches and parses the result workbook.
 */
package com.calnelor.tenant;

import com.calnelor.TenantServiceApplication;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.StreamSupport;

import static com.calnelor.tenant.TenantTestSupport.as;
import static com.calnelor.tenant.TenantTestSupport.body;
import static com.calnelor.tenant.TenantTestSupport.createTenant;
import static com.calnelor.tenant.TenantTestSupport.json;
import static com.calnelor.tenant.TenantTestSupport.ok;
import static com.calnelor.tenant.TenantTestSupport.rootOrgId;
import static com.calnelor.tenant.TenantTestSupport.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * The user jobs of a tenant through the program's routes: create, update, query, enable/disable and
 * delete with orgs and roles bound, the full info that login loads, and the Excel import and export.
 */
@SpringBootTest(classes = TenantServiceApplication.class)
@AutoConfigureMockMvc
class UserJobsTest {

    /**
     * File-store route whose records `awaitDone` pages through to find a finished job.
     */
    private static final String STORE = "/api/global/excelFileStories";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Environment environment;
    @Autowired
    private UserDao userDao;
    @Autowired
    private RoleDao roleDao;
    @Autowired
    private OrgUserRelDao orgUserRelDao;
    @Autowired
    private RoleUserRelDao roleUserRelDao;
    /**
     * The pool the Excel jobs run on; one test submits its own tasks to it to read the
     * thread-bound user state of its threads.
     */
    @Autowired
    @Qualifier("excelThreadPoolExecutor")
    private ThreadPoolExecutor excelThreadPoolExecutor;

    /**
     * Per-test state, reassigned by `tenant()` before every test, so each test works inside its
     * own tenant.
     */
    private String code;
    private long tenantId;
    private long adminId;
    private long rootOrgId;
    private String adminLogin;

    @BeforeEach
    void tenant() throws Exception {
        // A unique code keeps tenants from different tests apart in the shared database.
        code = unique("ut");
        JsonNode created = createTenant(mvc, environment, code);
        // JSON pointers into the create result: /tenant/tenantId, /user/id and /account/username.
        tenantId = created.at("/tenant/tenantId").asLong();
        adminId = created.at("/user/id").asLong();
        rootOrgId = rootOrgId(created);
        adminLogin = created.at("/account/username").asText();
    }

    private MockHttpServletRequestBuilder asAdmin(MockHttpServletRequestBuilder request) {
        return as(request, environment, tenantId, adminId);
    }

    /**
     * Saved straight through the repository with status 1 and type 0, bypassing the role route.
     * `saveAndFlush` makes the id and row available to the requests that follow.
     */
    private long role(String roleCode) {
        Role role = new Role();
        role.setTenantId(tenantId);
        role.setCode(roleCode);
        role.setName("role " + roleCode);
        role.setStatus(1);
        role.setType(0);
        return roleDao.saveAndFlush(role).getId();
    }

    private long createUser(String userCode, Map<String, Object> extra) throws Exception {
        // The copy is mutable because callers pass immutable `Map.of` maps. The fixed keys put
        // afterwards overwrite any same keys in `extra`, and the account's username is the user
        // code itself.
        Map<String, Object> save = new HashMap<>(extra);
        save.put("userCode", userCode);
        save.put("userName", "user " + userCode);
        save.put("account", Map.of("username", userCode, "password", "Abc@123456"));
        return ok(mvc.perform(body(asAdmin(post("/api/" + tenantId + "/users")), save))).get("id").asLong();
    }

    private long org(String orgCode) throws Exception {
        // Each org is created on the current route, signed as the admin, with the root org as its
        // parent.
        return ok(mvc.perform(body(asAdmin(post("/api/current/orgs")), Map.of("orgCode", orgCode, "orgName", "org " + orgCode,
                "orgType", "0", "status", 1, "parentId", rootOrgId)))).get("orgId").asLong();
    }

    private Set<Long> roleIds(long userId) {
        // All role-user rows are scanned and filtered by user id; the set collapses duplicate
        // bindings.
        return roleUserRelDao.findAll().stream().filter(rel -> rel.getUserId() == userId)
                .map(RoleUserRel::getRoleId).collect(Collectors.toSet());
    }

    private Map<Long, Integer> orgRels(long userId) {
        // Maps org struct id to relation type; `toMap` throws `IllegalStateException` if the same
        // org appears twice for the user.
        return orgUserRelDao.findOrgsByUserId(userId).stream()
                .collect(Collectors.toMap(OrgUserRel::getOrgStructId, OrgUserRel::getRelType));
    }

    @Test
    void createsAndUpdatesUserWithOrgsAndRolesBound() throws Exception {
        long firstRole = role(unique("r"));
        long secondRole = role(unique("r"));
        String userCode = unique("u");
        long userId = createUser(userCode, Map.of("orgIds", List.of(rootOrgId), "roleIds", List.of(firstRole)));

        assertThat(roleIds(userId)).containsExactly(firstRole);
        // the root org is bound directly, the company org below it indirectly
        assertThat(orgRels(userId)).containsEntry(rootOrgId, 1).hasSize(2);
        assertThat(userDao.findById(userId).orElseThrow().getStatus()).isEqualTo(1);

        // an update through the tenant route adds roles and never takes bound ones away
        JsonNode updated = ok(mvc.perform(body(asAdmin(put("/api/" + tenantId + "/users/" + userId)),
                Map.of("userName", "renamed", "roleIds", List.of(secondRole), "isRoleOverwrite", true))));
        // The update answer carries the new name and keeps the user code, which the update body
        // did not mention.
        assertThat(updated.get("userName").asText()).isEqualTo("renamed");
        assertThat(updated.get("userCode").asText()).isEqualTo(userCode);
        // Although `isRoleOverwrite` is true, the first role is still bound next to the second.
        assertThat(roleIds(userId)).containsExactlyInAnyOrder(firstRole, secondRole);

        // a user code is unique in its tenant
        assertThat(json(mvc.perform(body(asAdmin(post("/api/" + tenantId + "/users")), Map.of("userCode", userCode,
                "userName", "again", "account", Map.of("username", unique("a"), "password", "Abc@123456")))))
                .get("code").asText()).isNotEqualTo("1");
    }

    @Test
    void savesUserByAccountEmailAsANewUser() throws Exception {
        String email = unique("m") + "@user.test";
        JsonNode saved = ok(mvc.perform(body(asAdmin(post("/api/" + tenantId + "/users")),
                Map.of("userName", "by mail", "account", Map.of("email", email, "password", "Abc@123456")))));
        // Saving with only an account email makes a new user rather than matching the admin, whose
        // name is checked unchanged next.
        assertThat(saved.get("id").asLong()).isNotEqualTo(adminId);
        assertThat(userDao.findById(adminId).orElseThrow().getUserName()).isEqualTo("admin " + code);

        JsonNode page = ok(mvc.perform(asAdmin(get("/api/" + tenantId + "/users")).param("accountEmail", email)));
        // `findValues` collects every "id" at any depth, so the page must hold exactly one id
        // anywhere, the new user's.
        assertThat(page.findValues("id").stream().map(JsonNode::asLong)).containsExactly(saved.get("id").asLong());
    }

    @Test
    void simpleCreateAndUpdateStoreTheUser() throws Exception {
        String userCode = unique("s");
        long userId = ok(mvc.perform(body(asAdmin(post("/api/" + tenantId + "/users/simple-create")), Map.of("userCode", userCode,
                "userName", "simple", "account", Map.of("username", userCode, "password", "Abc@123456"))))).get("id").asLong();
        ok(mvc.perform(body(asAdmin(post("/api/" + tenantId + "/users/" + userId + "/simple-update")), Map.of("userName", "renamed"))));

        User user = userDao.findById(userId).orElseThrow();
        assertThat(user.getUserCode()).isEqualTo(userCode);
        assertThat(user.getUserName()).isEqualTo("renamed");
        // The account given in the create body was stored and linked to the user.
        assertThat(user.getAccountId()).isNotNull();
    }

    @Test
    void strictUpdateRefusesAnUnknownRoleCode() throws Exception {
        long userId = createUser(unique("u"), Map.of());
        // The answer's message names the unknown role code.
        assertThat(json(mvc.perform(body(asAdmin(put("/api/" + tenantId + "/users/" + userId)),
                Map.of("roleCodes", List.of("no-such-role"))))).get("message").asText()).contains("no-such-role");
    }

    @Test
    void updateWithOrgIdsUnbindsTheOrgsNotGiven() throws Exception {
        long first = org(unique("o"));
        long second = org(unique("o"));
        long userId = createUser(unique("u"), Map.of("orgIds", List.of(first)));

        ok(mvc.perform(body(asAdmin(put("/api/" + tenantId + "/users/" + userId)), Map.of("orgIds", List.of(second)))));
        // Binding only the second org drops the first one the user was created with.
        assertThat(orgRels(userId)).containsKey(second).doesNotContainKey(first);
    }

    @Test
    void treesTheOrgsOfAUserInTwoOrgs() throws Exception {
        long first = org(unique("o"));
        long second = org(unique("o"));
        long userId = createUser(unique("u"), Map.of("orgIds", List.of(first, second)));

        // The tree comes from a POST on the global route, and both orgs are searched for at any
        // depth.
        JsonNode tree = ok(mvc.perform(asAdmin(post("/api/global/users/" + userId + "/orgs"))));
        assertThat(tree.findValuesAsText("orgId")).contains(String.valueOf(first), String.valueOf(second));
    }

    @Test
    void aUserWhoManagesNoOrgCannotBindAnotherUserToAnOrg() throws Exception {
        long org = org(unique("o"));
        long member = createUser(unique("u"), Map.of());
        long other = createUser(unique("u"), Map.of());
        // Signed as `member`, who was bound to no org; the call still succeeds but reports the org
        // as not bindable.
        JsonNode result = ok(mvc.perform(body(as(post("/api/current/users/" + other + "/bind-orgs"), environment, tenantId, member),
                Map.of("orgIds", List.of(org)))));
        // The array's text must be exactly "[id]": one refused org, nothing else.
        assertThat(result.get("noPermissionBind").toString()).isEqualTo("[" + org + "]");
        assertThat(orgRels(other)).doesNotContainKey(org);
    }

    @Test
    void pagesTheAdminsOfTwoTenantsEachAsTheLastAdminOfItsTenant() throws Exception {
        long otherAdmin = createTenant(mvc, environment, unique("ut")).at("/user/id").asLong();
        // The global route is signed as tenant 1, user 1, and takes both admin ids joined by a
        // comma.
        JsonNode page = ok(mvc.perform(as(get("/api/global/users"), environment, 1L, 1L).param("userIdSet", adminId + "," + otherAdmin)));
        // Exactly two flags, both "true": each admin is the only admin of its own tenant.
        assertThat(page.findValuesAsText("isLastTenantAdmin")).containsExactly("true", "true");
    }

    @Test
    void updatedCustomTagReadsTheNewValue() throws Exception {
        long userId = createUser(unique("u"), Map.of("tags", Map.of("color", "red")));
        ok(mvc.perform(body(asAdmin(put("/api/" + tenantId + "/users/" + userId)), Map.of("tags", Map.of("color", "blue")))));
        // The tag is read back by name on the global route, and the answer's result is the tag's
        // value itself.
        assertThat(ok(mvc.perform(asAdmin(post("/api/global/users/" + userId + "/tag")).param("tagName", "color"))).asText())
                .isEqualTo("blue");
    }

    @Test
    void queriesEnablesDisablesAndDeletesUser() throws Exception {
        String userCode = unique("u");
        long userId = createUser(userCode, Map.of("orgIds", List.of(rootOrgId)));

        JsonNode page = ok(mvc.perform(asAdmin(get("/api/" + tenantId + "/users")).param("userCode", userCode)));
        // The user code is unique, so the filter must match exactly one user.
        assertThat(page.get("totalElements").asInt()).isEqualTo(1);
        assertThat(page.at("/content/0/id").asLong()).isEqualTo(userId);
        JsonNode list = ok(mvc.perform(asAdmin(get("/api/" + tenantId + "/users/list"))));
        // The fresh tenant holds only its admin and this user.
        assertThat(list.findValues("id").stream().map(JsonNode::asLong)).containsExactlyInAnyOrder(adminId, userId);

        // Disabled through the tenant route and enabled again through the global one, both signed
        // as the admin.
        ok(mvc.perform(asAdmin(patch("/api/" + tenantId + "/users/" + userId + "/status/0"))));
        assertThat(userDao.findById(userId).orElseThrow().getStatus()).isZero();
        ok(mvc.perform(asAdmin(patch("/api/global/users/" + userId + "/status/1"))));
        assertThat(userDao.findById(userId).orElseThrow().getStatus()).isEqualTo(1);

        ok(mvc.perform(asAdmin(delete("/api/" + tenantId + "/users/" + userId))));
        assertThat(userDao.findById(userId)).isEmpty();
        // Deleting the user also removes its org bindings.
        assertThat(orgRels(userId)).isEmpty();
        // a user of another tenant is not found under this one
        assertThat(json(mvc.perform(asAdmin(delete("/api/" + tenantId + "/users/1"))))
                .get("code").asText()).isNotEqualTo("1");
    }

    @Test
    void deletingAUserUnderAnOrgItIsNotInKeepsItsOrgsAndRoles() throws Exception {
        long roleId = role(unique("r"));
        long first = org(unique("o"));
        long second = org(unique("o"));
        long userId = createUser(unique("u"), Map.of("orgIds", List.of(first), "roleIds", List.of(roleId)));

        // The user is bound only to `first`, so deleting it under `second` must leave the user and
        // all its bindings in place.
        ok(mvc.perform(asAdmin(delete("/api/current/orgs/" + second + "/user/" + userId))));
        assertThat(userDao.findById(userId)).isPresent();
        assertThat(orgRels(userId)).containsKey(first);
        assertThat(roleIds(userId)).containsExactly(roleId);
        // under its own org the user goes with its relations
        ok(mvc.perform(asAdmin(delete("/api/current/orgs/" + first + "/user/" + userId))));
        assertThat(userDao.findById(userId)).isEmpty();
        assertThat(orgRels(userId)).isEmpty();
    }

    @Test
    void exportedUserSheetHoldsTheAccountsLoginNameAsUsername() throws Exception {
        // An export job for one sheet; export records are polled with file type 2.
        long id = ok(mvc.perform(asAdmin(post("/api/current/users/batch-export")).param("sheets", "员工基本信息"))).get("id").asLong();
        XSSFSheet sheet = download(awaitDone(id, 2).get("targetFileId").asLong()).getSheet("员工基本信息");
        // The admin's row is found by column 5 holding its user code. A missing cell turns into
        // the text "null" and never matches.
        Row admin = StreamSupport.stream(sheet.spliterator(), false)
                .filter(row -> ("adm" + code).equals(String.valueOf(row.getCell(5)))).findFirst().orElseThrow();
        // username holds the account's login name, and 姓名 (name) the person's
        assertThat(List.of(admin.getCell(0).toString(), admin.getCell(3).toString())).containsExactly(adminLogin, "admin " + code);
    }

    @Test
    void loadsFullInfoOfTheAdminAsLoginDoes() throws Exception {
        // The dimension value "7" is passed to the route as it stands.
        JsonNode info = ok(mvc.perform(asAdmin(post("/api/global/users/info"))
                .param("username", adminLogin).param("extraInfoDimension", "7")));
        assertThat(info.get("id").asLong()).isEqualTo(adminId);
        assertThat(info.get("tenantId").asLong()).isEqualTo(tenantId);
        assertThat(info.get("accountUserName").asText()).isEqualTo(adminLogin);
        assertThat(info.findValues("orgId").stream().map(JsonNode::asLong)).contains(rootOrgId);
        // the admin holds the tenant admin role (1)
        assertThat(roleIds(adminId)).contains(1L);

        JsonNode byTenant = ok(mvc.perform(asAdmin(get("/api/" + tenantId + "/users/" + adminId)).param("extraInfoDimension", "7")));
        // The same dimension on the tenant route answers `hasFullOrgs` true for the admin.
        assertThat(byTenant.get("hasFullOrgs").asBoolean()).isTrue();
        // Without a username the route answers an error whose message starts with "错误的参数".
        assertThat(json(mvc.perform(asAdmin(post("/api/global/users/info")))).get("message").asText())
                .startsWith("错误的参数");
    }

    @Test
    void currentInfoListsTheBoundRoles() throws Exception {
        long roleId = role(unique("r"));
        // The role is bound to the admin through the current route before the admin's own info is
        // read.
        ok(mvc.perform(body(asAdmin(post("/api/current/users/" + adminId + "/bind-roles")), Map.of("roleIds", List.of(roleId)))));
        JsonNode info = ok(mvc.perform(asAdmin(get("/api/current/users/info"))));
        assertThat(info.get("roles").findValuesAsText("id")).contains(String.valueOf(roleId));
    }

    @Test
    void currentInfoOfAUserReadAgainAnswersTheAccountsLoginNameAsUsername() throws Exception {
        // the token names the user alone, so the user is read again from the database
        assertThat(ok(mvc.perform(asAdmin(get("/api/current/users/info")))).get("username").asText()).isEqualTo(adminLogin);
    }

    @Test
    void userPageAndLookUpByUsernameCarryTheAccountValuesAsCurrentInfoDoes() throws Exception {
        JsonNode info = ok(mvc.perform(asAdmin(get("/api/current/users/info"))));
        // The same admin is read three ways: current info, the page filtered by user code, and the
        // look-up by login name.
        JsonNode page = ok(mvc.perform(asAdmin(get("/api/current/users")).param("userCode", "adm" + code)));
        JsonNode byUsername = ok(mvc.perform(asAdmin(post("/api/current/users/info")).param("username", adminLogin)));
        for (String field : List.of("username", "accountUserName", "accountEmail", "accountTelPhone")) {
            // `containsOnly` holds when the page and look-up values both equal current info's. If
            // all three lack a field, they are equal missing nodes, so the line below pins the
            // email's actual value.
            assertThat(List.of(page.at("/content/0/" + field), byUsername.path(field))).as(field).containsOnly(info.path(field));
        }
        assertThat(info.path("accountEmail").asText()).isEqualTo("adm" + code + "@tenant.test");
    }

    @Test
    void currentInfoListsTheRolesAlikeFromTheDatabaseAndFromTheUserCache() throws Exception {
        long roleId = role(unique("r"));
        long userId = createUser(unique("c"), Map.of("roleIds", List.of(roleId)));
        // a login id newer than any cached one: the first answer loads the user and caches it, the next ones read the cache
        String loginId = "9999999999999";
        // Three rounds cover the first, loading answer and the cached ones after it. The two users
        // alternate under one login id, so one user's cached answer must never be returned for the
        // other: the admin's roles stay empty and the user's hold only its role.
        for (int i = 0; i < 3; i++) {
            assertThat(ok(mvc.perform(asAdmin(get("/api/current/users/info")).param("loginId", loginId))).get("roles").toString()).isEqualTo("[]");
            assertThat(ok(mvc.perform(as(get("/api/current/users/info"), environment, tenantId, userId).param("loginId", loginId)))
                    .get("roles").findValuesAsText("id")).containsExactly(String.valueOf(roleId));
        }
    }

    @Test
    void importsUsersFromExcelAndReportsBadRows() throws Exception {
        String userCode = unique("i");
        // A title row, a header row and three data rows. The first row is complete, the second
        // leaves the 账号 column empty and the third leaves 密码 empty; empty strings make no cell at
        // all.
        byte[] xlsx = workbook("员工基本信息", new String[]{"员工基本信息"},
                new String[]{"操作", "账号", "手机", "邮箱", "密码", "姓名", "员工代码"},
                new String[]{"新建", userCode, "", "", "Abc@123456", "imported", userCode},
                new String[]{"新建", "", "", "", "Abc@123456", "no account", unique("i")},
                new String[]{"新建", unique("i"), "", "", "", "no password", unique("i")});
        JsonNode created = ok(mvc.perform(asAdmin(multipart("/api/current/users/batch-import-data")
                .file(new MockMultipartFile("file", "users.xlsx", MediaType.APPLICATION_OCTET_STREAM_VALUE, xlsx)))));
        // The upload answers at once with the job record, before the rows are processed.
        assertThat(created.get("businessType").asText()).isEqualTo("USER_IMPORT");

        JsonNode record = awaitDone(created.get("id").asLong(), 1);
        // Only the three data rows count, not the title and header rows, and only the complete one
        // succeeds.
        assertThat(record.get("totalSize").asInt()).isEqualTo(3);
        assertThat(record.get("successSize").asInt()).isEqualTo(1);
        String result = text(download(record.get("targetFileId").asLong()).getSheet("员工基本信息"));
        // The result workbook carries a message for each bad row.
        assertThat(result).contains("账号不能为空", "密码不能为空");

        JsonNode page = ok(mvc.perform(asAdmin(get("/api/" + tenantId + "/users")).param("userCode", userCode)));
        assertThat(page.at("/content/0/userName").asText()).isEqualTo("imported");
    }

    @Test
    void importLeavesNoPoolThreadRunningAsTheImportingUser() throws Exception {
        byte[] xlsx = workbook("员工基本信息", new String[]{"员工基本信息"}, new String[]{"操作", "账号", "手机", "邮箱", "密码", "姓名", "员工代码"},
                new String[]{"新建", unique("p"), "", "", "Abc@123456", "pooled", unique("p")});
        JsonNode created = ok(mvc.perform(asAdmin(multipart("/api/current/users/batch-import-data")
                .file(new MockMultipartFile("file", "users.xlsx", MediaType.APPLICATION_OCTET_STREAM_VALUE, xlsx)))));
        assertThat(awaitDone(created.get("id").asLong(), 1).get("successSize").asInt()).isEqualTo(1);

        // one task on each core thread of the pool at once reads the user that thread runs as
        int threads = excelThreadPoolExecutor.getCorePoolSize();
        CyclicBarrier barrier = new CyclicBarrier(threads);
        List<CompletableFuture<Long>> tenants = IntStream.range(0, threads).mapToObj(i -> CompletableFuture.supplyAsync(() -> {
            try {
                barrier.await(30, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // A thread with no user yields null, which the check below accepts.
            return UserInfoHolder.get() == null ? null : UserInfoHolder.get().getTenantId();
        }, excelThreadPoolExecutor)).collect(Collectors.toList());
        CompletableFuture.allOf(tenants.toArray(new CompletableFuture[0])).get(60, TimeUnit.SECONDS);
        // No pool thread still carries the importing tenant after the job finished.
        assertThat(tenants.stream().map(CompletableFuture::join)).doesNotContain(tenantId);
    }

    @Test
    void importModifyRowChangesTheUserOfItsAccountAndNotTheAdmin() throws Exception {
        String userCode = unique("m");
        // one import each, since the rows of one import run in parallel chunks
        for (String[] row : new String[][]{{"新建", userCode, "", "", "Abc@123456", "imported", userCode}, {"修改", userCode, "", "", "", "renamed", ""}}) {
            // Each round builds its own workbook with that single row, and each import is awaited
            // before the next starts.
            byte[] xlsx = workbook("员工基本信息", new String[]{"员工基本信息"}, new String[]{"操作", "账号", "手机", "邮箱", "密码", "姓名", "员工代码"}, row);
            JsonNode created = ok(mvc.perform(asAdmin(multipart("/api/current/users/batch-import-data")
                    .file(new MockMultipartFile("file", "users.xlsx", MediaType.APPLICATION_OCTET_STREAM_VALUE, xlsx)))));
            assertThat(awaitDone(created.get("id").asLong(), 1).get("successSize").asInt()).isEqualTo(1);
        }
        JsonNode page = ok(mvc.perform(asAdmin(get("/api/" + tenantId + "/users")).param("userCode", userCode)));
        assertThat(page.at("/content/0/userName").asText()).isEqualTo("renamed");
        // The modify row matched the imported user by its account, and the admin's name stayed as
        // created.
        assertThat(userDao.findById(adminId).orElseThrow().getUserName()).isEqualTo("admin " + code);
    }

    @Test
    void importFromExcelByTheColumnRulesStoresNameAndCodesOfTheAccountsUser() throws Exception {
        String userCode = unique("x");
        // This route expects the header on the first row of a sheet named "users". The account
        // column holds the admin's email, so the row updates the admin user.
        byte[] xlsx = workbook("users", new String[]{"账号", "姓名", "员工代码", "工号", "性别", "联系地址", "发票类型", "开票终端"},
                new String[]{"adm" + code + "@tenant.test", "imported admin", userCode, "N1", "男", "road 1", "s", "t1"});
        assertThat(json(mvc.perform(asAdmin(multipart("/api/" + tenantId + "/users/batch-import-from-excel")
                .file(new MockMultipartFile("file", "users.xlsx", MediaType.APPLICATION_OCTET_STREAM_VALUE, xlsx)))))
                .get("message").asText()).isEqualTo("导入成功 1 条, 导入失败 0 条");
        // Properties are read by name from the stored admin and compared in the order listed.
        assertThat(userDao.findById(adminId).orElseThrow()).extracting("userName", "userCode", "userNumber", "contactAddr")
                .containsExactly("imported admin", userCode, "N1", "road 1");
    }

    @Test
    void importFromExcelCreatesANewAccountWithThePasswordColumn() throws Exception {
        String userCode = unique("n");
        // the shipped template, filled in by its header names
        byte[] template = mvc.perform(get("/api/global/file/template").param("template", "USER")).andReturn().getResponse().getContentAsByteArray();
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(template));
        Map<String, String> cells = Map.of("账号", userCode + "@tenant.test", "密码", "Abc@123456", "姓名", "new user",
                "员工代码", userCode, "性别", "女", "发票类型", "s", "开票终端", "t1");
        Row row = book.getSheetAt(0).createRow(1);
        // Row 1 is filled under each header cell by the header's text; headers not in the map get
        // an empty-string cell.
        book.getSheetAt(0).getRow(0).forEach(head -> row.createCell(head.getColumnIndex()).setCellValue(cells.getOrDefault(head.getStringCellValue(), "")));
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        book.write(xlsx);
        assertThat(json(mvc.perform(asAdmin(multipart("/api/" + tenantId + "/users/batch-import-from-excel")
                .file(new MockMultipartFile("file", "users.xlsx", MediaType.APPLICATION_OCTET_STREAM_VALUE, xlsx.toByteArray())))))
                .get("message").asText()).isEqualTo("导入成功 1 条, 导入失败 0 条");
        JsonNode page = ok(mvc.perform(asAdmin(get("/api/" + tenantId + "/users")).param("userCode", userCode)));
        // The account column's email ends up as the new user's email address.
        assertThat(page.at("/content/0/userEmailAddr").asText()).isEqualTo(userCode + "@tenant.test");
    }

    @Test
    void exportsUsersToExcel() throws Exception {
        String userCode = unique("e");
        // a role created through the route without a status is an enabled one, and the roles sheet shows it
        String roleCode = unique("er");
        // Only code and name are sent, with no status.
        long roleId = ok(mvc.perform(body(asAdmin(post("/api/current/roles")), Map.of("roleCode", roleCode, "roleName", "role " + roleCode)))).get("id").asLong();
        createUser(userCode, Map.of("roleIds", List.of(roleId)));
        // Two sheets are requested at once, so one job fills both.
        long id = ok(mvc.perform(asAdmin(post("/api/current/users/batch-export")).param("sheets", "员工基本信息", "员工和角色"))).get("id").asLong();
        JsonNode record = awaitDone(id, 2);
        // The finished record reports result state 1.
        assertThat(record.get("resultState").asInt()).isEqualTo(1);
        XSSFWorkbook book = download(record.get("targetFileId").asLong());
        assertThat(text(book.getSheet("员工基本信息"))).contains(userCode, "admin " + code);
        assertThat(text(book.getSheet("员工和角色"))).contains(userCode, roleCode);

        // An export without sheets is refused with a message and starts no job.
        assertThat(json(mvc.perform(asAdmin(post("/api/current/users/batch-export")))).get("message").asText())
                .isEqualTo("请选择SheetName");
    }

    /** The file-store record of the job once it is finished (status 3). */
    private JsonNode awaitDone(long id, int excelFileType) throws Exception {
        // At most 150 polls 200 ms apart, roughly 30 s plus request time, before the job counts as
        // unfinished. Only the first page of up to 50 records of the given file type is searched.
        for (int i = 0; i < 150; i++) {
            JsonNode page = ok(mvc.perform(asAdmin(get(STORE)).param("excelFileType", String.valueOf(excelFileType)).param("size", "50")));
            for (JsonNode record : page.get("content")) {
                // A record matches only by id and status 3; any other status, including a failed
                // one, keeps the loop polling.
                if (record.get("id").asLong() == id && record.get("status").asInt() == 3) {
                    return record;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("job " + id + " not finished");
    }

    private XSSFWorkbook download(long fileId) throws Exception {
        // The file is fetched on the global route signed as the admin, and its bytes are parsed as
        // XLSX.
        byte[] bytes = mvc.perform(asAdmin(get("/api/global/file/" + fileId))).andReturn().getResponse().getContentAsByteArray();
        return new XSSFWorkbook(new ByteArrayInputStream(bytes));
    }

    private static String text(XSSFSheet sheet) {
        StringBuilder text = new StringBuilder();
        for (Row row : sheet) {
            // Only cells that exist are iterated, each written by its text and followed by '|', so
            // blank columns leave no separator behind.
            row.forEach(cell -> text.append(cell).append('|'));
            text.append('\n');
        }
        return text.toString();
    }

    /**
     * Row r of the sheet is `rows[r]`, starting at row 0. Empty strings create no cell, so the
     * reader sees them as blank. The bytes are taken before try-with-resources closes the book and
     * stream.
     */
    private static byte[] workbook(String sheetName, String[]... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            XSSFSheet sheet = book.createSheet(sheetName);
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    if (!rows[r][c].isEmpty()) {
                        row.createCell(c).setCellValue(rows[r][c]);
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }
}
