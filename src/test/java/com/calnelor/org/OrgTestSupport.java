package com.calnelor.org;

import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

/**
 * Shared helpers of the org and role tests: unique codes and ids, a signed-in user's token, JSON
 * bodies and answers, and rows the jobs need but no route creates (tenants, users with accounts,
 * resourcesets, service packages, virtual org nodes).
 */
abstract class OrgTestSupport {

    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<Long, Long> ADMINS = new ConcurrentHashMap<>();

    @Autowired
    MockMvc mvc;
    @Autowired
    Environment environment;
    @Autowired
    JdbcTemplate jdbc;

    static String unique(String prefix) {
        return prefix + System.currentTimeMillis() % 100_000_000 + ThreadLocalRandom.current().nextInt(10_000);
    }

    static long id() {
        return ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000_000L);
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** Sends the request as the user, with a token as the program's own encoder signs it. */
    MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, long tenantId, long userId, boolean admin) {
        AuthorizedUser user = new AuthorizedUser();
        user.setId(userId);
        user.setTenantId(tenantId);
        user.setUserName("org-tester");
        user.setAdmin(admin);
        String secret = environment.getProperty("xforce.tenant.security.jwt.secret", "JWT_SECRET_PLACEHOLDER");
        return request.header(UserType.USER.tokenKey(), JwtEncoder.encode(user, secret));
    }

    /** Sends the request as the tenant's admin, a real user of the tenant (created once). */
    MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, long tenantId) {
        return as(request, tenantId, ADMINS.computeIfAbsent(tenantId, this::user), true);
    }

    /** The whole answer ({code, message, result}) of a request with an optional JSON body. */
    JsonNode call(MockHttpServletRequestBuilder request, Object body) throws Exception {
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(MAPPER.writeValueAsString(body));
        }
        ResultActions actions = mvc.perform(request);
        return MAPPER.readTree(actions.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** The result of a request that must succeed (code "1"). */
    JsonNode ok(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode answer = call(request, body);
        if (!"1".equals(answer.path("code").asText())) {
            throw new AssertionError("refused: " + answer);
        }
        return answer.get("result");
    }

    /** The message of a request that must be refused. */
    String refused(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode answer = call(request, body);
        if ("1".equals(answer.path("code").asText())) {
            throw new AssertionError("accepted: " + answer);
        }
        return answer.path("message").asText();
    }

    long tenant() {
        long tenantId = id();
        String code = unique("ot");
        jdbc.update("insert into bss_tenant(tenant_id, tenant_code, tenant_name, status, create_time) values (?, ?, ?, 1, ?)",
                tenantId, code, "tenant-" + code, new Date());
        return tenantId;
    }

    /** An enabled user of the tenant with its own account. */
    long user(long tenantId) {
        long accountId = id();
        long userId = id();
        String code = unique("u");
        jdbc.update("insert into sys_account(account_id, username, status, tenant_id) values (?, ?, 1, ?)", accountId, "acc-" + code, tenantId);
        jdbc.update("insert into sys_user(user_id, tenant_id, account_id, user_code, user_name, status) values (?, ?, ?, ?, ?, 1)",
                userId, tenantId, accountId, code, "user-" + code);
        return userId;
    }

    /** A new user of the tenant who administers the org. */
    long orgAdmin(long tenantId, long orgId) {
        long admin = user(tenantId);
        jdbc.update("insert into sys_org_user_rel(id, tenant_id, org_struct_id, user_id, rel_type) values (?, ?, ?, ?, 2)", id(), tenantId, orgId, admin);
        return admin;
    }

    long resourceset() {
        long id = id();
        String code = unique("rs");
        jdbc.update("insert into sys_resourceset(resourceset_id, app_id, resourceset_code, resourceset_name, status) values (?, 1, ?, ?, 1)",
                id, code, "rs-" + code);
        return id;
    }

    /** A service package holding the resourcesets. */
    long servicePackage(long... resourcesetIds) {
        long id = id();
        String code = unique("sp");
        jdbc.update("insert into bss_service_package(service_package_id, service_package_code, service_package_name, status) values (?, ?, ?, 1)",
                id, code, "sp-" + code);
        for (long resourcesetId : resourcesetIds) {
            jdbc.update("insert into bss_service_resourceset_rel(id, resourceset_id, service_package_id) values (?, ?, ?)", id(), resourcesetId, id);
        }
        return id;
    }

    /** A virtual org of the tenant with its root node; returns the node id. */
    long virtualNode(long tenantId) {
        long typeId = id();
        long orgVirtualId = id();
        long nodeId = id();
        String code = unique("v");
        jdbc.update("insert into sys_org_virtual_node_type(node_type_id, node_type_code, node_type_name, status, tenant_id) values (?, ?, ?, 1, ?)",
                typeId, code, code, tenantId);
        jdbc.update("insert into sys_org_virtual(org_virtual_id, org_code, org_name, status, tenant_id) values (?, ?, ?, 1, ?)",
                orgVirtualId, code, code, tenantId);
        jdbc.update("insert into sys_org_virtual_node(org_virtual_node_id, node_type_id, org_code, org_name, org_virtual_id, parent_ids, status, tenant_id) values (?, ?, ?, ?, ?, ?, 1, ?)",
                nodeId, typeId, code, code, orgVirtualId, nodeId + "#", tenantId);
        return nodeId;
    }

    /** Creates an org of the tenant through the current-tenant route. */
    long org(long tenantId, Long parentId, String code, int orgType) throws Exception {
        Map<String, Object> save = map("orgCode", code, "orgName", "org-" + code, "orgType", String.valueOf(orgType), "status", 1);
        if (parentId != null) {
            save.put("parentId", parentId);
        }
        return ok(as(org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post("/api/current/orgs"), tenantId), save)
                .get("orgId").asLong();
    }

    /** The file-store record of an Excel job once it is done (status 3). */
    JsonNode awaitExcelJob(long id, long tenantId, int excelFileType) throws Exception {
        for (int i = 0; i < 100; i++) {
            JsonNode page = ok(as(get("/api/global/excelFileStories").param("excelFileType", String.valueOf(excelFileType))
                    .param("size", "50"), tenantId), null);
            for (JsonNode record : page.get("content")) {
                if (record.get("id").asLong() == id && record.get("status").asInt() == 3) {
                    return record;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("excel job " + id + " not finished");
    }
}
