/*
 * Runs against the whole application through MockMvc, building each request with the static
 * helpers of TenantTestSupport. Global routes are called with 1L and 1L as tenant and user. Routes
 * under a tenant's own path, and those under /api/current, are called with the tenant's id and the
 * id of the admin user that createTenant answers. Some checks go past HTTP: DAOs read the relation
 * rows the routes wrote, and one moves a user's create time back. Services add and remove a
 * platform default policy directly. The last test builds Excel uploads in memory with xlsx and
 * reads an import's error file back as text with errors, both through Apache POI.
 */
package com.calnelor.tenant;

import com.calnelor.TenantServiceApplication;
import com.calnelor.api.model.TenantPolicyModel;
import com.calnelor.business.tenant.service.TenantPolicyService;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.TenantCompanyRel;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.entity.User;
import com.calnelor.security.strategy.model.UpdateLoginTimeStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.extractor.XSSFExcelExtractor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.calnelor.tenant.TenantTestSupport.as;
import static com.calnelor.tenant.TenantTestSupport.body;
import static com.calnelor.tenant.TenantTestSupport.createTenant;
import static com.calnelor.tenant.TenantTestSupport.json;
import static com.calnelor.tenant.TenantTestSupport.ok;
import static com.calnelor.tenant.TenantTestSupport.rootOrgId;
import static com.calnelor.tenant.TenantTestSupport.unique;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

/**
 * The tenant jobs through the program's routes: create with admin user, account and company, update,
 * read with extensions and manager, page and list, the tenant policies and the users of a tenant.
 */
@SpringBootTest(classes = TenantServiceApplication.class)
@AutoConfigureMockMvc
class TenantJobsTest {

    /**
     * Bound to the full application context, so requests pass the real routes and their
     * validation.
     */
    @Autowired
    private MockMvc mvc;
    /**
     * Handed to each request helper together with the tenant and user ids.
     */
    @Autowired
    private Environment environment;
    /**
     * Used to read the org links of the admin that tenant creation wrote.
     */
    @Autowired
    private OrgUserRelDao orgUserRelDao;
    @Autowired
    private TenantCompanyRelDao tenantCompanyRelDao;
    /**
     * Used to load a member user and save it with an older create time.
     */
    @Autowired
    private UserDao userDao;
    /**
     * This service and the next are called directly, without HTTP, to add a default policy and
     * load it as a strategy.
     */
    @Autowired
    private TenantPolicyService tenantPolicyService;
    @Autowired
    private StrategyService strategyService;

    @Test
    void createsTenantWithAdminUserAccountAndCompany() throws Exception {
        String code = unique("tt");
        JsonNode created = createTenant(mvc, environment, code);
        // The answer nests tenant, user, account and company objects, and JSON pointers pick
        // fields out of them.
        long tenantId = created.at("/tenant/tenantId").asLong();
        long adminId = created.at("/user/id").asLong();

        assertThat(created.at("/tenant/status").asInt()).isEqualTo(1);
        assertThat(created.at("/user/tenantId").asLong()).isEqualTo(tenantId);
        // the login name of the admin's account is qualified with the tenant code
        assertThat(created.at("/account/username").asText()).isEqualTo(code + "adm" + code);
        assertThat(created.at("/company/hostTenantId").asLong()).isEqualTo(tenantId);
        // the admin holds the root org as admin (2) and the company org below it as member (1)
        long rootId = rootOrgId(created);
        // This maps org id to relation type for the admin; Collectors.toMap throws on a duplicate
        // key, so an org listed twice fails here.
        Map<Long, Integer> rels = orgUserRelDao.findOrgsByUserId(adminId).stream()
                .collect(Collectors.toMap(OrgUserRel::getOrgStructId, OrgUserRel::getRelType));
        // There are two entries: the root org maps to 2, and the other org, whose id is not read
        // here, maps to 1.
        assertThat(rels).hasSize(2).containsEntry(rootId, 2).containsValue(1);
        // and so the tenant admin role of its tenant
        assertThat(ok(mvc.perform(as(get("/api/" + tenantId + "/users/" + adminId), environment, tenantId, adminId)))
                .get("isTenantAdmin").asBoolean()).isTrue();
    }

    @Test
    void bindsSeveralCompaniesToATenant() throws Exception {
        // Two more tenants are created only for their companies, which are then bound to the first
        // tenant in one call.
        long tenantId = createTenant(mvc, environment, unique("tb")).at("/tenant/tenantId").asLong();
        List<Long> companyIds = List.of(createTenant(mvc, environment, unique("tb")).at("/company/companyId").asLong(),
                createTenant(mvc, environment, unique("tb")).at("/company/companyId").asLong());
        assertThat(ok(mvc.perform(body(as(post("/api/global/tenants/" + tenantId + "/companies/bind"), environment, 1L, 1L), companyIds)))
                .asText()).isEqualTo("绑定成功");
        for (long companyId : companyIds) {
            // The check uses contains rather than containsExactly, so any other tenant links a
            // company has do not fail it.
            assertThat(tenantCompanyRelDao.findByCompanyId(companyId)).extracting(TenantCompanyRel::getTenantId).contains(tenantId);
        }
    }

    @Test
    void updatesTenantAndReadsItWithExtensionsAndManager() throws Exception {
        String code = unique("tu");
        JsonNode created = createTenant(mvc, environment, code);
        long tenantId = created.at("/tenant/tenantId").asLong();

        Map<String, Object> update = new HashMap<>();
        update.put("tenantName", "renamed " + code);
        update.put("extensions", List.of(Map.of("extensionKey", "k1", "extensionValue", "v2")));
        // The update sends only a new name and one extension, with no code.
        JsonNode updated = ok(mvc.perform(body(as(put("/api/global/tenants/" + tenantId), environment, 1L, 1L), update)));
        // an update keeps the code and id of the tenant
        assertThat(updated.get("tenantId").asLong()).isEqualTo(tenantId);
        assertThat(updated.get("tenantCode").asText()).isEqualTo(code);

        JsonNode info = ok(mvc.perform(as(get("/api/global/tenants/" + tenantId), environment, 1L, 1L)
                .param("withExtendParams", "extensions").param("withManager", "true")));
        assertThat(info.get("tenantName").asText()).isEqualTo("renamed " + code);
        assertThat(info.at("/extensions/0/extensionValue").asText()).isEqualTo("v2");
        assertThat(info.at("/tenantManager/userId").asLong()).isEqualTo(created.at("/user/id").asLong());
        assertThat(info.at("/tenantManager/identifier").asText()).isEqualTo(code + "adm" + code);

        // Without those params, both fields come back as JSON null rather than being left out.
        JsonNode plain = ok(mvc.perform(as(get("/api/global/tenants/" + tenantId), environment, 1L, 1L)));
        assertThat(plain.get("extensions").isNull()).isTrue();
        assertThat(plain.get("tenantManager").isNull()).isTrue();
    }

    @Test
    void pagesAndListsTenants() throws Exception {
        String code = unique("tp");
        long tenantId = createTenant(mvc, environment, code).at("/tenant/tenantId").asLong();

        // The code is created in this test, so filtering by it gives a page of exactly 1.
        JsonNode page = ok(mvc.perform(as(get("/api/global/tenants"), environment, 1L, 1L).param("tenantCode", code)));
        assertThat(page.get("totalElements").asInt()).isEqualTo(1);
        assertThat(page.at("/content/0/tenantId").asLong()).isEqualTo(tenantId);

        JsonNode list = ok(mvc.perform(as(get("/api/global/tenants/list"), environment, 1L, 1L).param("tenantCode", code)));
        assertThat(list.findValuesAsText("tenantCode")).containsExactly(code);

        // The name looked up is "tenant " plus the code, the name the tenant created above must
        // carry for the id to match.
        JsonNode exists = ok(mvc.perform(as(get("/api/global/tenants/exists"), environment, 1L, 1L).param("tenantName", "tenant " + code)));
        assertThat(exists.get("tenantId").asLong()).isEqualTo(tenantId);
    }

    @Test
    void refusesBadExtensionsAndUnknownTenant() throws Exception {
        String code = unique("tx");
        Map<String, Object> request = TenantTestSupport.tenantRequest(code);
        // A blank extension value fails the whole create.
        request.put("extensions", List.of(Map.of("extensionKey", "k1", "extensionValue", " ")));
        assertThat(json(mvc.perform(body(as(post("/api/global/tenants"), environment, 1L, 1L), request)))
                .get("message").asText()).isEqualTo("扩展标签字段不能为空");
        // nothing of the refused tenant is saved
        assertThat(ok(mvc.perform(as(get("/api/global/tenants"), environment, 1L, 1L).param("tenantCode", code)))
                .get("totalElements").asInt()).isZero();

        // a new tenant needs a code and a name
        assertThat(json(mvc.perform(body(as(post("/api/global/tenants"), environment, 1L, 1L), Map.of())))
                .get("message").asText()).contains("租户编码不能为空").contains("租户名称不能为空");

        // A put to tenant id 1 with only a name is expected to fail with a not-found message
        // naming that id.
        assertThat(json(mvc.perform(body(as(put("/api/global/tenants/1"), environment, 1L, 1L), Map.of("tenantName", "x"))))
                .get("message").asText()).contains("未找到租户实体(tenantId:1)");

        // a tenant code is taken once
        String taken = unique("tx");
        createTenant(mvc, environment, taken);
        // A second create with a code that is already taken is refused, and the message quotes the
        // code.
        assertThat(json(mvc.perform(body(as(post("/api/global/tenants"), environment, 1L, 1L), TenantTestSupport.tenantRequest(taken))))
                .get("message").asText()).isEqualTo("租户编码(" + taken + ")已存在");
    }

    /**
     * Posts body to the global path as tenant 1 and user 1, and returns the idField value of the
     * answer as a long.
     */
    private long global(String path, Map<String, Object> body, String idField) throws Exception {
        return ok(mvc.perform(body(as(post("/api/global/" + path), environment, 1L, 1L), body))).get(idField).asLong();
    }

    @Test
    void bindsPackagesToNewTenantAndGivesUsersTheResourcesOfTheirRoles() throws Exception {
        String code = unique("tp");
        // Builds, in order, an app, a resource, a set holding it and a package holding the set,
        // each with status 1, so the tenant below can name the package by its code.
        long appId = global("apps", Map.of("appName", code, "appCode", code, "status", 1), "appId");
        long resourceId = global("resources", Map.of("appId", appId, "resourceCode", "rc" + code, "resourceName", code, "status", 1), "resourceId");
        long setId = global("resourcesets", Map.of("appId", appId, "resourcesetCode", "rs" + code, "resourcesetName", code,
                "status", 1, "bindResources", Map.of("resourceIds", List.of(resourceId))), "resourcesetId");
        long packageId = global("packages", Map.of("appId", appId, "servicePackageCode", "sp" + code, "servicePackageName", code,
                "status", 1, "bindResourceSets", Map.of("resourcesetIds", List.of(setId))), "servicePackageId");
        Map<String, Object> request = TenantTestSupport.tenantRequest(code);
        // packageCodes binds the package at creation by its code, not its id.
        request.put("packageCodes", List.of("sp" + code));
        JsonNode created = ok(mvc.perform(body(as(post("/api/global/tenants"), environment, 1L, 1L), request)));
        long tenantId = created.at("/tenant/tenantId").asLong();
        long adminId = created.at("/user/id").asLong();
        JsonNode packages = ok(mvc.perform(as(get("/api/global/tenants/" + tenantId + "/packages"), environment, 1L, 1L)));
        assertThat(packages.findValues("servicePackageId").stream().map(JsonNode::asLong)).contains(packageId);

        // The tenant's admin creates a role holding the set, then a member user with that role and
        // an account.
        long roleId = ok(mvc.perform(body(as(post("/api/current/roles"), environment, tenantId, adminId), Map.of("roleCode", "r" + code,
                "roleName", code, "status", 1, "bindResourceSets", Map.of("resourcesetIds", List.of(setId)))))).get("id").asLong();
        long userId = ok(mvc.perform(body(as(post("/api/" + tenantId + "/users"), environment, tenantId, adminId),
                Map.of("userCode", "m" + code, "userName", code, "roleIds", List.of(roleId),
                        "account", Map.of("username", "m" + code, "password", "Abc@123456"))))).get("id").asLong();
        // extraInfoDimension 128: the resources
        JsonNode info = ok(mvc.perform(as(get("/api/" + tenantId + "/users/" + userId), environment, tenantId, adminId)
                .param("extraInfoDimension", "128")));
        // resourceCodes holds exactly the resource reached through role, set and package.
        assertThat(info.get("resourceCodes")).extracting(JsonNode::asText).containsExactly("rc" + code);
    }

    @Test
    void readsAndChangesTenantPolicies() throws Exception {
        long tenantId = createTenant(mvc, environment, unique("tq")).at("/tenant/tenantId").asLong();
        String policies = "/api/global/tenants/" + tenantId + "/policies";

        // a tenant without policies of its own gets the default password length
        assertThat(ok(mvc.perform(as(get(policies), environment, 1L, 1L))).at("/passwordLength/policy").asText()).isEqualTo("8");

        // overwrite true with one passwordLength entry of 10 gives the tenant its own value, and
        // the saved entry then carries the tenant's id.
        Map<String, Object> change = Map.of("overwrite", true,
                "policies", List.of(Map.of("name", "passwordLength", "policy", "10")));
        ok(mvc.perform(body(as(post("/api/global/tenants/" + tenantId + "/policy"), environment, 1L, 1L), change)));
        JsonNode saved = ok(mvc.perform(as(get(policies), environment, 1L, 1L))).get("passwordLength");
        assertThat(saved.get("policy").asText()).isEqualTo("10");
        assertThat(saved.get("tenantId").asLong()).isEqualTo(tenantId);

        long policyId = saved.get("id").asLong();
        // the id of the policy is the one of the path
        ok(mvc.perform(body(as(put("/api/global/tenant-policies/" + policyId), environment, 1L, 1L),
                Map.of("name", "passwordLength", "policy", "12"))));
        // Read by id after the put, the policy holds 12, and the page filtered by tenant holds
        // only passwordLength.
        assertThat(ok(mvc.perform(as(get("/api/global/tenant-policies/" + policyId), environment, 1L, 1L)))
                .get("policy").asText()).isEqualTo("12");
        JsonNode page = ok(mvc.perform(as(get("/api/global/tenant-policies"), environment, 1L, 1L).param("tenantId", String.valueOf(tenantId))));
        assertThat(page.findValuesAsText("name")).containsExactly("passwordLength");
    }

    @Test
    void aNewPlatformDefaultPolicyIsLoadedAsTheDefaultStrategy() {
        // The policy is saved through the service, and loadStrategy for tenant 0 must then find
        // it. The finally block deletes the saved policy even when the check fails, so the added
        // default does not stay behind.
        TenantPolicyModel.Request.BaseSecurityModel<UpdateLoginTimeStrategy> request = new TenantPolicyModel.Request.BaseSecurityModel<>();
        request.setName("UpdateLoginTimeStrategy");
        request.setStrategy(new UpdateLoginTimeStrategy());
        TenantPolicy saved = tenantPolicyService.addDefaultPolicy(request);
        try {
            assertThat(strategyService.loadStrategy(0L, UpdateLoginTimeStrategy.class)).isNotNull();
        } finally {
            tenantPolicyService.deleteById(saved.getId());
        }
    }

    @Test
    void listsTheUsersOfATenant() throws Exception {
        String code = unique("tl");
        JsonNode created = createTenant(mvc, environment, code);
        long tenantId = created.at("/tenant/tenantId").asLong();
        long adminId = created.at("/user/id").asLong();
        long userId = ok(mvc.perform(body(as(post("/api/" + tenantId + "/users"), environment, tenantId, adminId),
                Map.of("userCode", "m" + code, "userName", "member " + code,
                        "account", Map.of("username", "m" + code, "password", "Abc@123456"))))).get("id").asLong();
        User member = userDao.findById(userId).orElseThrow();
        // Moving the member's create time back 3 days lets the date filters below tell it apart
        // from the admin, who was created just now.
        member.setCreateTime(Date.from(Instant.now().minus(3, ChronoUnit.DAYS)));
        userDao.saveAndFlush(member);

        // by tenant id: the admin is left out
        JsonNode byId = ok(mvc.perform(as(get("/api/global/tenant-users"), environment, 1L, 1L).param("tenantId", String.valueOf(tenantId))));
        // Only the member is returned; its username is the tenant code followed by the account
        // name, so code plus "m" plus code.
        assertThat(byId.findValues("userId").stream().map(JsonNode::asLong)).containsExactly(userId);
        assertThat(byId.at("/content/0/username").asText()).isEqualTo(code + "m" + code);
        assertThat(byId.at("/content/0/tenantCode").asText()).isEqualTo(code);

        // by tenant code, with no creation-date range: admin and the member created days ago
        JsonNode byCode = ok(mvc.perform(as(get("/api/global/tenant-users/complex"), environment, 1L, 1L)
                .param("queryType", "2").param("tenantCode", code)));
        assertThat(byCode.findValues("userId").stream().map(JsonNode::asLong)).containsExactlyInAnyOrder(adminId, userId);
        // only an end date, two days ago: the member alone
        JsonNode byEnd = ok(mvc.perform(as(get("/api/global/tenant-users/complex"), environment, 1L, 1L).param("queryType", "2")
                .param("tenantCode", code).param("createdDateEnd", LocalDate.now().minusDays(2).toString().replace('-', '/'))));
        assertThat(byEnd.findValues("userId").stream().map(JsonNode::asLong)).containsExactly(userId);
        // the signed-in user's own tenant is left out
        JsonNode own = ok(mvc.perform(as(get("/api/global/tenant-users/complex"), environment, tenantId, adminId)
                .param("queryType", "1").param("tenantId", String.valueOf(tenantId))));
        // The caller signs in as the admin of this same tenant and asks for it, so totalElements
        // is 0.
        assertThat(own.get("totalElements").asInt()).isZero();

        // queryType 2 without tenantCode is refused, and so is a page size of 101, one over the
        // limit of 100.
        assertThat(json(mvc.perform(as(get("/api/global/tenant-users/complex"), environment, 1L, 1L).param("queryType", "2")))
                .get("message").asText()).isEqualTo("查询类型为：租户Code查询时，租户Code为必填");
        assertThat(json(mvc.perform(as(get("/api/global/tenant-users"), environment, 1L, 1L)
                .param("tenantId", String.valueOf(tenantId)).param("size", "101")))
                .get("message").asText()).isEqualTo("每页记录数不能大于100条");
    }

    @Test
    void refusesRequestsThatLeaveOutAFieldTheJobNeeds() throws Exception {
        JsonNode created = createTenant(mvc, environment, unique("tr"));
        long tenantId = created.at("/tenant/tenantId").asLong();
        // Each call below leaves out a field and must get a 400, and badRequest returns the
        // message for a substring check.
        assertThat(badRequest(mvc.perform(as(get("/api/global/tenant-users/complex"), environment, 1L, 1L)))).isEqualTo("查询类型不能为空");
        assertThat(badRequest(mvc.perform(as(get("/api/global/packages/1/valid-resourcesets-bound"), environment, 1L, 1L)))).contains("resourcesetIds");
        // Both greyscale save routes refuse an empty body with the same message.
        for (String path : List.of("save", "save/batch")) {
            assertThat(badRequest(mvc.perform(body(as(post("/api/global/greyscale-configs/" + path), environment, 1L, 1L), Map.of()))))
                    .contains("类型不能为空");
        }
        assertThat(badRequest(mvc.perform(body(as(put("/api/global/tenants/" + tenantId + "/change-tenant-service-package-status"),
                environment, 1L, 1L), Map.of())))).contains("服务包ID不能为空", "状态不能为空");
        assertThat(badRequest(mvc.perform(body(as(post("/api/global/apps"), environment, 1L, 1L), Map.of("appCode", unique("a"))))))
                .contains("应用名称不能为空");

        long adminId = created.at("/user/id").asLong();
        // The bind-roles check runs on both the global path and the tenant path of the same admin.
        for (String path : List.of("/api/global/users/" + adminId, "/api/" + tenantId + "/users/" + adminId)) {
            assertThat(badRequest(mvc.perform(body(as(post(path + "/bind-roles"), environment, 1L, 1L), Map.of()))))
                    .contains("角色ID不能为空");
        }
        assertThat(badRequest(mvc.perform(body(as(post("/api/global/users/batch-sync"), environment, 1L, 1L), Map.of("users", List.of())))))
                .contains("租户ID不能为空");

        // a body that leaves out the list or the field that the job reads; the current routes act for the tenant's admin
        String[][] routes = {{"/api/global/users/" + adminId + "/bind-orgs", "组织ID不能为空"},
                {"/api/" + tenantId + "/users/" + adminId + "/bind-orgs", "组织ID不能为空"},
                {"/api/current/users/" + adminId + "/bind-orgs", "组织ID不能为空"},
                {"/api/" + tenantId + "/users/" + adminId + "/unbind-orgs", "组织ID不能为空"},
                {"/api/current/users/" + adminId + "/unbind-orgs", "组织ID不能为空"},
                {"/api/current/users/copy-privilege", "受让人ID不能为空"},
                {"/api/global/tenants/" + tenantId + "/unbind-service-packages", "服务包ID不能为空"},
                {"/api/global/tenants/" + tenantId + "/batch-detelec-service-packages", "服务包ID不能为空"},
                {"/api/global/tenant-policies", "策略名称不能为空"},
                {"/api/current/accounts/user-update-password", "账号不能为空"}};
        // Routes under /api/current are called as the tenant and its admin, and the rest as tenant
        // 1 and user 1.
        for (String[] route : routes) {
            boolean current = route[0].startsWith("/api/current");
            assertThat(badRequest(mvc.perform(body(as(post(route[0]), environment, current ? tenantId : 1L, current ? adminId : 1L), Map.of()))))
                    .contains(route[1]);
        }
        assertThat(badRequest(mvc.perform(body(as(put("/api/global/accounts/password-ciphertext"), environment, 1L, 1L), Map.of()))))
                .contains("账号ID不能为空");

        // an Excel user row without 性别, without 开票终端 or without 账号 fails with the column's message
        long fileId = json(mvc.perform(as(multipart("/api/" + tenantId + "/users/batch-import-from-excel").file(xlsx(
                new String[][]{{"账号", "姓名", "员工代码", "性别", "发票类型", "开票终端"},
                        {unique("s") + "@tenant.test", "no sex", unique("s"), "", "s", "t1"},
                        {unique("t") + "@tenant.test", "no terminal", unique("t"), "男", "s", ""},
                        {"", "no account", unique("a"), "男", "s", "t1"}})), environment, tenantId, adminId)))
                .get("result").asLong();
        assertThat(errors(fileId, tenantId, adminId)).contains("导入第 1 行失败,性别不能为空", "导入第 2 行失败,开票终端不能为空", "导入第 3 行失败,账号不能为空");
        // a company import row without 统一社会信用代码 (税号) fails with its message, the other row is imported
        String tenantCode = created.at("/tenant/tenantCode").asText();
        // The second data row has a blank code. Its message says row 3, which counts the header as
        // row 1, unlike the user import above.
        JsonNode imported = json(mvc.perform(as(multipart("/api/global/companies/import").file(xlsx(new String[][]{
                {"租户代码", "公司名称", "统一社会信用代码"}, {tenantCode, unique("c"), unique("91")}, {tenantCode, unique("c"), ""}})), environment, 1L, 1L)));
        // Of the two data rows, 1 is imported and 1 fails.
        assertThat(imported.get("message").asText()).isEqualTo("导入成功 1 条, 导入失败 1 条");
        assertThat(errors(imported.get("result").asLong(), 1L, 1L)).contains("第3行，统一社会信用代码不能为空");
    }

    /** An uploaded sheet of these rows, the first one the header. */
    private static MockMultipartFile xlsx(String[][] rows) throws Exception {
        ByteArrayOutputStream xlsx = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            XSSFSheet sheet = book.createSheet("sheet");
            // Row and cell indexes follow the array, so rows[0] lands in sheet row 0 as the
            // header.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            // The workbook is written out before try closes it, so the buffer holds the whole
            // file.
            book.write(xlsx);
        }
        // The sheet is sent as the multipart part named file, with a generic binary content type.
        return new MockMultipartFile("file", "rows.xlsx", MediaType.APPLICATION_OCTET_STREAM_VALUE, xlsx.toByteArray());
    }

    /** The text of an import's error file. */
    private String errors(long fileId, long tenantId, long userId) throws Exception {
        // The file is fetched by id as the given tenant and user. All its cell text is extracted,
        // so callers can check the messages by substring.
        byte[] errors = mvc.perform(as(get("/api/global/file/" + fileId), environment, tenantId, userId)).andReturn().getResponse().getContentAsByteArray();
        try (XSSFExcelExtractor extractor = new XSSFExcelExtractor(new XSSFWorkbook(new ByteArrayInputStream(errors)))) {
            return extractor.getText();
        }
    }

    /** The message of an answer that must be a 400. */
    private static String badRequest(ResultActions actions) throws Exception {
        // The status is checked before the message is read, so a success answer fails here and not
        // on a missing message field.
        assertThat(actions.andReturn().getResponse().getStatus()).isEqualTo(400);
        return json(actions).get("message").asText();
    }
}
