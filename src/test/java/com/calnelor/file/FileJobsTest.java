/*
 * Runs Excel imports and exports end to end and follows each job on the file-store page until it
 * finishes. signedIn puts on every request a token for this instance's random userId and a given
 * tenant, so the page lists only this test's records. A route starts a job and answers with its
 * record id. awaitDone then polls for that id until status 3. download opens a stored file with
 * POI, and text flattens a sheet for contains checks. Upload workbooks are built either from
 * scratch with workbook and fill, or from downloaded templates with fillRow.
 */
package com.calnelor.file;

import com.calnelor.TenantServiceApplication;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.tenant.security.core.domain.AuthorizedUser;
import com.calnelor.tenant.security.token.domain.UserType;
import com.calnelor.tenant.security.token.encoder.JwtEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.poi.ss.usermodel.Row;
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
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The Excel file jobs through the program's routes: an import processed in the background with
 * its failed rows (two business types), an export with its file-store record and download, the
 * file-store page and rerun, and the list of business types.
 */
@SpringBootTest(classes = TenantServiceApplication.class)
@AutoConfigureMockMvc
class FileJobsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String STORE = "/api/global/excelFileStories";
    /**
     * Used as the sheet name of both the uploaded and the downloaded role-account workbook, and
     * expected among the listed business names.
     */
    private static final String BIND_SHEET = "批量角色授权账号";

    @Autowired
    private MockMvc mvc;
    @Autowired
    private Environment environment;
    @Autowired
    private TenantDao tenantDao;
    @Autowired
    private RoleDao roleDao;
    @Autowired
    private OrgStructDao orgStructDao;

    /**
     * JUnit Jupiter makes a new instance for each test method, so each test signs in as a fresh
     * random user whose file-store page starts empty.
     */
    private final long userId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    /**
     * Codes for this test's tenant, role and org. The last eight millisecond digits 12345678 and a
     * random 42 give f1234567842.
     */
    private final String code = "f" + System.currentTimeMillis() % 100_000_000 + ThreadLocalRandom.current().nextInt(1000);

    @Test
    void businessTypesAreListed() throws Exception {
        // Read without sign-in. The list carries enum names under businessType and display names
        // under businessName.
        JsonNode result = body(mvc.perform(get(STORE + "/businessType"))).get("result");
        assertThat(result.findValuesAsText("businessType"))
                .contains("ROLE_BIND_ACCOUNT_IMPORT", "RESOURCE_EXCEL_FILE", "TENANT_EXCEL_FILE", "USER_IMPORT");
        assertThat(result.findValuesAsText("businessName")).contains(BIND_SHEET, "租户信息");
    }

    @Test
    void roleAccountImportIsProcessedAndReportsEveryRow() throws Exception {
        Tenant tenant = tenant();
        Role role = new Role();
        role.setTenantId(tenant.getTenantId());
        role.setCode(code);
        role.setName("role-" + code);
        role.setStatus(1);
        role.setType(0);
        // The role is written straight through RoleDao so its code exists before the upload. The
        // account goes through the route so it belongs to the tenant.
        roleDao.saveAndFlush(role);
        String email = code + "@file.test";
        mvc.perform(signedIn(post("/api/global/accounts"), tenant.getTenantId()).contentType(MediaType.APPLICATION_JSON)
                .content("{\"email\":\"" + email + "\",\"password\":\"Pass1234word\",\"status\":1}")).andExpect(status().isOk());

        // Row 0 is a title cell and row 1 the headers. Three data rows follow: a valid bind, a
        // bind with a blank account (fill leaves that cell absent) and an unbind naming a role
        // code that does not exist.
        byte[] xlsx = workbook(BIND_SHEET, new String[]{BIND_SHEET}, new String[]{"操作", "账号", "角色代码"},
                new String[]{"绑定", email, code}, new String[]{"绑定", "", code}, new String[]{"解绑", email, "no-" + code});
        // The start reply gives the enum business type, the job id and the uploaded file's id,
        // while the job itself runs in the background.
        JsonNode created = body(mvc.perform(signedIn(multipart("/api/current/roles/account/import")
                .file(file("bind.xlsx", xlsx)), tenant.getTenantId()))).get("result");
        assertThat(created.get("businessType").asText()).isEqualTo("ROLE_BIND_ACCOUNT_IMPORT");
        assertThat(created.get("fileId").asLong()).isPositive();

        // Imports are listed under excelFileType 1 and exports under 2.
        JsonNode record = awaitDone(created.get("id").asLong(), tenant.getTenantId(), 1);
        // On the page the business type reads as the display name plus the import suffix, not as
        // the enum name.
        assertThat(record.get("businessType").asText()).isEqualTo(BIND_SHEET + "导入");
        assertThat(record.get("totalSize").asInt()).isEqualTo(3);
        assertThat(record.get("successSize").asInt()).isEqualTo(1);
        // resultState is 2 for this partly failed run. The finished export shows 1 and the import
        // whose only row fails shows 3.
        assertThat(record.get("resultState").asInt()).isEqualTo(2);
        assertThat(record.get("message").asText()).contains("成功导入为：1条数据", "失败导入为:2条数据");

        // The result workbook repeats each row with a status and a reason, so the good row reads
        // email|code|成功|.
        String result = text(download(record.get("targetFileId").asLong(), tenant.getTenantId()).getSheet(BIND_SHEET));
        assertThat(result).contains(email + "|" + code + "|成功|", "账号不能为空", "角色代码[no-" + code + "]不存在");
    }

    @Test
    void resourceImportReportsTheBadRow() throws Exception {
        long tenantId = tenant().getTenantId();
        // This sheet has no title row: the headers are in row 0 and a single update row follows
        // with an empty name, so that only row fails.
        byte[] xlsx = workbook("资源码", new String[]{"操作", "资源码名称", "资源码Code", "应用ID", "上级资源码"},
                new String[]{"修改", "", code, "1", ""});
        long id = body(mvc.perform(signedIn(multipart("/api/global/resources/async/import")
                .file(file("resources.xlsx", xlsx)), tenantId))).at("/result/id").asLong();

        JsonNode record = awaitDone(id, tenantId, 1);
        assertThat(record.get("businessType").asText()).isEqualTo("资源码导入");
        assertThat(record.get("resultState").asInt()).isEqualTo(3);
        assertThat(record.get("successSize").asInt()).isZero();
        assertThat(text(download(record.get("targetFileId").asLong(), tenantId).getSheet("资源码")))
                .contains("失败", "资源码名称不能为空");
    }

    @Test
    void uploadsThatAreNoExcelWorkbookAreRejectedWithoutRecord() throws Exception {
        long tenantId = tenant().getTenantId();
        // Two bad uploads: bytes that are no workbook under an xlsx name, and a real workbook
        // under a csv name. Both get the same 400 message, so both the name and the content are
        // checked.
        for (MockMultipartFile upload : new MockMultipartFile[]{file("bind.xlsx", "not excel".getBytes(StandardCharsets.UTF_8)),
                file("bind.csv", workbook(BIND_SHEET, new String[]{"x"}))}) {
            String answer = mvc.perform(signedIn(multipart("/api/current/roles/account/import").file(upload), tenantId))
                    .andExpect(status().isBadRequest()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
            assertThat(MAPPER.readTree(answer).get("message").asText()).isEqualTo("您上传的文件类型错误，请重新下载模板文件");
        }
        // Neither refused upload made a file-store record.
        assertThat(page(tenantId, 1).get("totalElements").asInt()).isZero();
    }

    @Test
    void exportIsStoredAndDownloaded() throws Exception {
        Tenant tenant = tenant();
        // The export is filtered by tenantCode, so the file holds this tenant's row.
        long id = startTenantExport(tenant);
        JsonNode record = awaitDone(id, tenant.getTenantId(), 2);
        assertThat(record.get("businessType").asText()).isEqualTo("租户信息导出");
        assertThat(record.get("resultState").asInt()).isEqualTo(1);
        assertThat(record.get("targetFileName").asText()).isEqualTo("租户信息导出.xlsx");
        assertThat(record.get("expired").asBoolean()).isFalse();
        // Tenant name and code sit in adjacent columns of the exported row.
        assertThat(text(download(record.get("targetFileId").asLong(), tenant.getTenantId()).getSheet("租户信息")))
                .contains("|" + tenant.getTenantName() + "|" + code + "|");
    }

    @Test
    void pageShowsOnlyTheUsersRecordsAndRerunStopsAtTheLimit() throws Exception {
        Tenant tenant = tenant();
        long id = startTenantExport(tenant);
        awaitDone(id, tenant.getTenantId(), 2);
        // The first run counts as readTime 1, so two reruns take it to 2 and then 3.
        for (int run = 2; run <= 3; run++) {
            // Rerun answers HTTP 200 in every case, because body requires it. Acceptance shows as
            // code 1, and a refusal only in the message.
            assertThat(body(mvc.perform(signedIn(get(STORE + "/rerun/" + id), tenant.getTenantId()))).get("code").asText())
                    .isEqualTo("1");
            // Waiting for the new readTime, not just status 3, keeps the check from passing on the
            // previous run's finished state.
            awaitReadTime(id, tenant.getTenantId(), run);
        }
        // A third rerun is refused once readTime has reached 3.
        JsonNode refused = body(mvc.perform(signedIn(get(STORE + "/rerun/" + id), tenant.getTenantId())));
        assertThat(refused.get("message").asText()).isEqualTo("已超过重试3次数");
        // id+1 is expected to be none of this user's records, so it reads as missing.
        JsonNode missing = body(mvc.perform(signedIn(get(STORE + "/rerun/" + (id + 1)), tenant.getTenantId())));
        assertThat(missing.get("message").asText()).isEqualTo("数据不存在");

        // The single export shows under type 2 and nothing shows under type 1. Filtering by
        // USER_IMPORT finds none of it.
        assertThat(page(tenant.getTenantId(), 2).get("totalElements").asInt()).isEqualTo(1);
        assertThat(page(tenant.getTenantId(), 1).get("totalElements").asInt()).isZero();
        JsonNode byType = body(mvc.perform(signedIn(get(STORE).param("businessType", "USER_IMPORT"), tenant.getTenantId())))
                .get("result");
        assertThat(byType.get("totalElements").asInt()).isZero();
    }

    @Test
    void batchImportTemplateIsDownloaded() throws Exception {
        // The template download needs no sign-in. RESOURCE_SET yields a workbook with a
        // feature-set sheet and a resource sheet.
        byte[] bytes = mvc.perform(get("/api/global/file/batchImportTemplate").param("template", "RESOURCE_SET"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(bytes));
        assertThat(text(book.getSheet("功能集"))).contains("功能集名称|功能集代码|");
        assertThat(book.getSheet("资源码")).isNotNull();
    }

    @Test
    void filledBatchTemplatesOfOrgsAndServicePackagesAreImported() throws Exception {
        // A tenant made through the route, so it has the root org whose code the org rows give as
        // their parent.
        long tenantId = createdTenant();
        // The tax number is 91 followed by the code's digits, so f1234567842 gives 911234567842.
        String taxNum = "91" + code.replaceAll("\\D", "");
        XSSFWorkbook orgs = batchTemplate("ORG");
        // In the ORG template each sheet keeps its headers in row 1, so values go to row 2. The
        // org's parent code is the tenant code.
        fillRow(orgs.getSheet("公司"), 1, "操作", "新建", "公司名称", "company-" + code, "公司代码", code, "统一社会信用代码", taxNum);
        fillRow(orgs.getSheet("组织"), 1, "操作", "新建", "组织代码", "o" + code, "上级组织代码", code, "组织名称", "org-" + code,
                "组织状态", "1", "组织类型", "1", "统一社会信用代码", taxNum);
        // The package row needs an existing app id, so one is created here through the route.
        long appId = body(mvc.perform(signedIn(post("/api/global/apps"), tenantId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"appName\":\"app-" + code + "\",\"appCode\":\"app-" + code + "\",\"status\":1}"))).at("/result/appId").asLong();
        XSSFWorkbook packages = batchTemplate("SERVICE_PACKAGE");
        // The package template keeps its headers in row 0.
        fillRow(packages.getSheet("产品服务包"), 0, "操作", "新建", "产品服务包名称", "sp-" + code, "产品服务包代码", "sp-" + code,
                "应用ID", String.valueOf(appId), "状态", "1");
        // Each entry holds a route, a filled workbook and the expected success count: 2 for the
        // orgs upload (company and org) and 1 for the package upload.
        for (Object[] upload : new Object[][]{{"/api/current/orgs/import", orgs, 2}, {"/api/global/packages/async/import", packages, 1}}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ((XSSFWorkbook) upload[1]).write(out);
            long id = body(mvc.perform(signedIn(multipart((String) upload[0]).file(file("filled.xlsx", out.toByteArray())), tenantId)))
                    .at("/result/id").asLong();
            JsonNode record = awaitDone(id, tenantId, 1);
            // The record text is attached so a failure shows the job's message.
            assertThat(record.get("successSize").asInt()).as(record.toString()).isEqualTo(upload[2]);
        }
    }

    /**
     * Downloads the named batch template and opens it for filling.
     */
    private XSSFWorkbook batchTemplate(String template) throws Exception {
        return new XSSFWorkbook(new ByteArrayInputStream(mvc.perform(get("/api/global/file/batchImportTemplate").param("template", template))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray()));
    }

    /** Puts each value under its header (in the given header row) in the row below it. */
    private static void fillRow(XSSFSheet sheet, int headRow, String... headersAndValues) {
        // The value row is created fresh just below the header row.
        Row row = sheet.createRow(headRow + 1);
        for (int i = 0; i < headersAndValues.length; i += 2) {
            int c = 0;
            // Scans the header row for the cell whose text equals the header. If none matches, c
            // ends at the last cell number and the value lands just right of the headers. With
            // headers 操作 and 公司名称, the pair for 公司名称 goes to column 1.
            while (c < sheet.getRow(headRow).getLastCellNum() && !headersAndValues[i].equals(sheet.getRow(headRow).getCell(c).toString())) {
                c++;
            }
            row.createCell(c).setCellValue(headersAndValues[i + 1]);
        }
    }

    @Test
    void importTemplatesAreDownloadedAndTheFilledOrgOneIsImported() throws Exception {
        XSSFWorkbook book = null;
        // Each template must have a header row of at least two cells, and the loop leaves book
        // holding the last one, ORG.
        for (String template : new String[]{"USER", "COMPANY", "ROLE", "ORG"}) {
            byte[] bytes = mvc.perform(get("/api/global/file/template").param("template", template))
                    .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
            book = new XSSFWorkbook(new ByteArrayInputStream(bytes));
            assertThat(book.getSheetAt(0).getRow(0).getLastCellNum()).as(template).isGreaterThan((short) 1);
        }
        long tenantId = createdTenant();
        // Org code, parent code (the tenant's root org) and name, then 2 and 1 in the next two
        // columns, written from column 0 into row 1.
        String[] cells = {"o" + code, code, "org-" + code, "2", "1"};
        Row row = book.getSheetAt(0).createRow(1);
        for (int c = 0; c < cells.length; c++) {
            row.createCell(c).setCellValue(cells[c]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        // This org route takes the tenant id in its path and answers at once with a count message
        // instead of a job.
        JsonNode answer = body(mvc.perform(signedIn(multipart("/api/" + tenantId + "/orgs/excel").file(file("orgs.xlsx", out.toByteArray())), tenantId)));
        assertThat(answer.get("message").asText()).as(answer.toString()).isEqualTo("导入成功 1 条");
    }

    @Test
    void anOrgRowIsImportedUnderItsParentRowListedAfterIt() throws Exception {
        XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(mvc.perform(get("/api/global/file/template").param("template", "ORG"))
                .andReturn().getResponse().getContentAsByteArray()));
        long tenantId = createdTenant();
        // Child row b comes first and names a as its parent. Row a hangs under the root org and
        // also fills a company name and tax number.
        String[][] rows = {{"b" + code, "a" + code, "b-" + code, "2", "1"},
                {"a" + code, code, "a-" + code, "1", "1", "company-" + code, "91" + code.replaceAll("\\D", "")}};
        for (int r = 0; r < rows.length; r++) {
            Row row = book.getSheetAt(0).createRow(r + 1);
            for (int c = 0; c < rows[r].length; c++) {
                row.createCell(c).setCellValue(rows[r][c]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        JsonNode answer = body(mvc.perform(signedIn(multipart("/api/" + tenantId + "/orgs/excel").file(file("orgs.xlsx", out.toByteArray())), tenantId)));
        assertThat(answer.get("message").asText()).as(answer.toString()).isEqualTo("导入成功 2 条");
        // b's parent id equals a's org id, so the parent is found even though it is listed after
        // the child.
        assertThat(orgStructDao.findByTenantIdAndOrgCode(tenantId, "b" + code).get(0).getParentId())
                .isEqualTo(orgStructDao.findByTenantIdAndOrgCode(tenantId, "a" + code).get(0).getOrgId());
    }

    @Test
    void orgImportTakesCompanyRowsAndItsUploadIsDownloaded() throws Exception {
        long tenantId = createdTenant();
        String taxNum = "91" + code.replaceAll("\\D", "");
        XSSFWorkbook book = new XSSFWorkbook();
        // Built from scratch: each sheet gets a title row, a header row and one data row, so the
        // headers sit in row 1.
        fill(book, "公司", new String[]{"公司"}, new String[]{"操作", "公司名称", "公司代码", "统一社会信用代码"},
                new String[]{"新建", "company-" + code, code, taxNum});
        fill(book, "组织", new String[]{"组织"}, new String[]{"操作", "组织代码", "上级组织代码", "组织名称", "组织状态", "组织类型", "统一社会信用代码"},
                new String[]{"新建", "o" + code, code, "org-" + code, "1", "1", taxNum});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        JsonNode created = body(mvc.perform(signedIn(multipart("/api/current/orgs/import").file(file("orgs.xlsx", out.toByteArray())), tenantId)))
                .get("result");

        JsonNode record = awaitDone(created.get("id").asLong(), tenantId, 1);
        assertThat(record.get("successSize").asInt()).as(record.toString()).isEqualTo(2);
        // fileId is the uploaded file, not the result, so its company sheet still holds the tax
        // number.
        assertThat(text(download(created.get("fileId").asLong(), tenantId).getSheet("公司"))).contains(taxNum);
    }

    /** The id of a tenant with its root org (code: the tenant code), created through the route. */
    private long createdTenant() throws Exception {
        // Signed in with tenant 0, it creates a tenant together with a user and that user's
        // account. The new id is read from result.tenant.tenantId.
        return body(mvc.perform(signedIn(post("/api/global/tenants"), 0L).contentType(MediaType.APPLICATION_JSON)
                .content("{\"tenantCode\":\"" + code + "\",\"tenantName\":\"file-" + code + "\",\"user\":{\"userCode\":\"" + code
                        + "\",\"userName\":\"" + code + "\",\"account\":{\"username\":\"" + code + "\",\"email\":\"" + code
                        + "@file.test\",\"password\":\"Abc@123456\"}}}"))).at("/result/tenant/tenantId").asLong();
    }

    /**
     * Saved straight through TenantDao, skipping the route, for tests that need only a tenant row
     * with this code.
     */
    private Tenant tenant() {
        Tenant tenant = new Tenant();
        tenant.setTenantCode(code);
        tenant.setTenantName("file-" + code);
        tenant.setStatus(1);
        tenant.setCreateTime(new Date());
        return tenantDao.saveAndFlush(tenant);
    }

    /**
     * Starts an export of the tenant-info sheet filtered to this tenant's code and returns the job
     * record id.
     */
    private long startTenantExport(Tenant tenant) throws Exception {
        return body(mvc.perform(signedIn(get("/api/global/tenants/export").param("sheets", "租户信息")
                .param("tenantCode", tenant.getTenantCode()), tenant.getTenantId()))).at("/result/id").asLong();
    }

    /**
     * The record of the job once it is finished (status 3), read from the file-store page.
     */
    private JsonNode awaitDone(long id, long tenantId, int excelFileType) throws Exception {
        // Polls at most 100 times, 200 ms apart (about 20 seconds), before failing. record is null
        // until the job shows on the page.
        for (int i = 0; i < 100; i++) {
            JsonNode record = record(id, tenantId, excelFileType);
            if (record != null && record.get("status").asInt() == 3) {
                return record;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("job " + id + " not finished");
    }

    private void awaitReadTime(long id, long tenantId, int readTime) throws Exception {
        for (int i = 0; i < 100; i++) {
            // Looks only among exports, type 2.
            JsonNode record = record(id, tenantId, 2);
            if (record.get("status").asInt() == 3 && record.get("readTime").asInt() == readTime) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("rerun " + readTime + " of " + id + " not finished");
    }

    /**
     * Searches only the first page of 50 records and returns null when the id is not there.
     */
    private JsonNode record(long id, long tenantId, int excelFileType) throws Exception {
        for (JsonNode record : page(tenantId, excelFileType).get("content")) {
            if (record.get("id").asLong() == id) {
                return record;
            }
        }
        return null;
    }

    private JsonNode page(long tenantId, int excelFileType) throws Exception {
        // One page of the signed-in user's records of one file type, with totalElements and
        // content.
        return body(mvc.perform(signedIn(get(STORE).param("excelFileType", String.valueOf(excelFileType))
                .param("size", "50"), tenantId))).get("result");
    }

    private XSSFWorkbook download(long fileId, long tenantId) throws Exception {
        // Fetches a stored file by id as the given tenant. It must answer 200 and hold a readable
        // xlsx workbook.
        byte[] bytes = mvc.perform(signedIn(get("/api/global/file/" + fileId), tenantId)).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        return new XSSFWorkbook(new ByteArrayInputStream(bytes));
    }

    private MockHttpServletRequestBuilder signedIn(MockHttpServletRequestBuilder request, long tenantId) {
        AuthorizedUser user = new AuthorizedUser();
        user.setId(userId);
        user.setTenantId(tenantId);
        user.setUserName("file-tester");
        // The secret comes from the environment, with a default when the property is unset, so the
        // token is signed with the application's configured secret.
        String secret = environment.getProperty("xforce.tenant.security.jwt.secret", "JWT_SECRET_PLACEHOLDER");
        // The token goes in the header whose name UserType.USER supplies.
        return request.header(UserType.USER.tokenKey(), JwtEncoder.encode(user, secret));
    }

    private static MockMultipartFile file(String name, byte[] content) {
        // Part name file with a generic octet-stream type, so the type gives no hint and only the
        // name and content decide.
        return new MockMultipartFile("file", name, MediaType.APPLICATION_OCTET_STREAM_VALUE, content);
    }

    private static JsonNode body(org.springframework.test.web.servlet.ResultActions actions) throws Exception {
        // Requires HTTP 200 and decodes as UTF-8, so the Chinese messages compare correctly.
        return MAPPER.readTree(actions.andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** The cells of the sheet, each followed by "|" (blank cells included up to the last one of a row). */
    private static String text(XSSFSheet sheet) {
        StringBuilder text = new StringBuilder();
        for (Row row : sheet) {
            // A row without cells reports getLastCellNum -1 and adds only the newline. Cells a,
            // blank, c give a||c|.
            for (int c = 0; c < row.getLastCellNum(); c++) {
                text.append(row.getCell(c) == null ? "" : row.getCell(c).toString()).append('|');
            }
            text.append('\n');
        }
        return text.toString();
    }

    private static byte[] workbook(String sheetName, String[]... rows) throws Exception {
        // Both the workbook and the stream are closed when the method returns.
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            fill(book, sheetName, rows);
            book.write(out);
            return out.toByteArray();
        }
    }

    /**
     * Writes the rows from row 0 into a new sheet. An empty string leaves its cell absent, which
     * is how a blank account is uploaded.
     */
    private static void fill(XSSFWorkbook book, String sheetName, String[]... rows) {
        XSSFSheet sheet = book.createSheet(sheetName);
        for (int r = 0; r < rows.length; r++) {
            Row row = sheet.createRow(r);
            for (int c = 0; c < rows[r].length; c++) {
                if (!rows[r][c].isEmpty()) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
        }
    }
}
