/*
 * Exercises workbook export and import for resources, resourcesets and service packages, both
 * synchronously and in the background. A synchronous export returns a file id that download
 * fetches. A synchronous import posts a multipart file and answers null when all rows pass, or the
 * id of a result workbook when some fail. A background job returns the id of a job record that
 * awaitDone polls through the DAO before the produced file or the imported rows are checked.
 */
package com.calnelor.resource;

import com.alibaba.excel.EasyExcel;
import com.calnelor.dao.ExcelFileStoreDao;
import com.calnelor.dao.RouteDao;
import com.calnelor.dao.ServiceApiDao;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.Route;
import com.fasterxml.jackson.databind.JsonNode;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.bind.annotation.RequestMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * Export to a stored workbook, download it, remove the rows, import the workbook again.
 */
class ExcelJobsTest extends ResourceTestSupport {

    /**
     * Read directly to poll background job records.
     */
    @Autowired
    private ExcelFileStoreDao excelFileStoreDao;
    /**
     * Saves a route directly, for service API rows to refer to by its path.
     */
    @Autowired
    private RouteDao routeDao;
    /**
     * Looked up to confirm that a service API row was created.
     */
    @Autowired
    private ServiceApiDao serviceApiDao;

    /**
     * Signed GET of a stored file. fileId is an Object so that the literal template can take the
     * id's place, and any status other than 200 fails the test.
     */
    private byte[] download(String path, Object fileId) throws Exception {
        return mvc.perform(signed(get(G + "/" + path + "/file/" + fileId))).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
    }

    /**
     * Exports the single id, sent as a string inside a JSON list, then downloads the file whose id
     * the export returns.
     */
    private byte[] exportAndDownload(String path, long id) throws Exception {
        return download(path, ok(post(G + "/" + path + "/export"), Collections.singletonList(String.valueOf(id))).asLong());
    }

    /**
     * The part is named file and has no content type. The raw result is returned so callers can
     * test it for null or for a result file id.
     */
    private JsonNode importFile(String path, byte[] workbook) throws Exception {
        return ok(multipart(G + "/" + path + "/import").file(new MockMultipartFile("file", "import.xlsx", null, workbook)), null);
    }

    /**
     * Total of the paged query filtered by the code parameter; with unique codes it is 0 or 1.
     */
    private long countByCode(String path, String codeParam, String code) throws Exception {
        return ok(get(G + "/" + path).param(codeParam, code), null).get("totalElements").asLong();
    }

    @Test
    void resourcesAreExportedAndImported() throws Exception {
        long appId = newApp();
        String code = unique("rc");
        long id = newResource(appId, code);
        byte[] workbook = exportAndDownload("resources", id);
        ok(delete(G + "/resources/" + id), null);

        assertThat(importFile("resources", workbook).isNull()).isTrue();
        // The row is read back under its old id, so the import restores the exported id.
        assertThat(ok(get(G + "/resources/" + id), null).get("resourceCode").asText()).isEqualTo(code);
        // the same rows again all fail as already present: a result workbook comes back
        assertThat(importFile("resources", workbook).asLong()).isPositive();
    }

    @Test
    void aChildExportedWithItsOwnChildIsWrittenOnce() throws Exception {
        long appId = newApp();
        String[] codes = {unique("rc"), unique("rc"), unique("rc")};
        long id = newResource(appId, codes[0]);
        List<String> ids = new ArrayList<>();
        // Each new child is appended under the one made before, giving the chain codes[0],
        // codes[1], codes[2]; only the ids of codes[1] and codes[2] are exported.
        for (int i = 1; i < codes.length; i++) {
            id = ok(post(G + "/resources/" + id + "/append"), map("appId", appId, "resourceCode", codes[i], "resourceName", "子")).get("resourceId").asLong();
            ids.add(String.valueOf(id));
        }
        byte[] workbook = download("resources", ok(post(G + "/resources/export"), ids).asLong());
        List<Map<Integer, String>> rows = EasyExcel.read(new ByteArrayInputStream(workbook)).sheet(0).doReadSync();
        // Column 3 holds the code. The unselected top ancestor is written too, and codes[2]
        // appears once, although it is both selected and a child of codes[1]. That gives exactly
        // three rows, in order.
        assertThat(rows).extracting(row -> row.get(3)).containsExactly(codes);
    }

    @Test
    void resourcesetsAreExportedAndImported() throws Exception {
        long appId = newApp();
        String code = unique("rs");
        long id = newResourceset(appId, code, newResource(appId, unique("rc")));
        byte[] workbook = exportAndDownload("resourcesets", id);
        ok(patch(G + "/resourcesets/" + id + "/status/0"), null);
        ok(delete(G + "/resourcesets/" + id), null);
        // After deletion the code finds nothing, so the count of 1 after the import comes from the
        // workbook.
        assertThat(countByCode("resourcesets", "resourcesetCode", code)).isZero();

        importFile("resourcesets", workbook);
        assertThat(countByCode("resourcesets", "resourcesetCode", code)).isEqualTo(1);
    }

    @Test
    void servicePackagesAreExportedAndImported() throws Exception {
        long appId = newApp();
        long set = newResourceset(appId, unique("rs"), newResource(appId, unique("rc")));
        String code = unique("sp");
        long id = ok(post(G + "/packages"), map("appId", appId, "servicePackageCode", code, "servicePackageName", unique("包"), "status", 1,
                "bindResourceSets", map("resourcesetIds", new Long[]{set}))).get("servicePackageId").asLong();
        byte[] workbook = exportAndDownload("packages", id);
        ok(patch(G + "/packages/" + id + "/status/0"), null);
        ok(delete(G + "/packages/" + id), null);

        importFile("packages", workbook);
        JsonNode imported = ok(get(G + "/packages/list").param("servicePackageCode", code), null);
        assertThat(imported).hasSize(1);
        // The import gives the package a new id, found through the list by its code. Its bound
        // resourceset is still the original set, which was never deleted.
        long newId = imported.get(0).get("servicePackageId").asLong();
        assertThat(ok(get(G + "/packages/" + newId), null).get("resourcesets").get(0).get("resourcesetId").asLong()).isEqualTo(set);
    }

    @Test
    void templatesAreDownloadedTwiceAndAFilledOneIsImported() throws Exception {
        byte[] template = null;
        // the resource template last: it is the one filled below
        for (String path : new String[]{"resourcesets", "packages", "resources"}) {
            // Each template is fetched twice, so a repeated request must also succeed; only the
            // bytes of the last download are kept.
            download(path, "template");
            template = download(path, "template");
        }
        byte[] filled;
        long appId = newApp();
        String[] codes = {unique("rc"), unique("rc")};
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(template));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.getSheetAt(0);
            List<String> titles = new ArrayList<>();
            // Header titles from row 0 locate the columns, so filling the rows does not depend on
            // column order. A missing title gives index -1, and createCell then throws.
            sheet.getRow(0).forEach(cell -> titles.add(cell.getStringCellValue()));
            for (int r = 1; r <= codes.length; r++) {
                Row row = sheet.createRow(r);
                row.createCell(titles.indexOf("应用ID")).setCellValue(String.valueOf(appId));
                row.createCell(titles.indexOf("资源码代码")).setCellValue(codes[r - 1]);
                row.createCell(titles.indexOf("资源码名称")).setCellValue("名");
            }
            book.write(out);
            filled = out.toByteArray();
        }
        // A null result means every row was taken, and each code then counts exactly once.
        assertThat(importFile("resources", filled).isNull()).isTrue();
        for (String code : codes) {
            assertThat(countByCode("resources", "resourceCode", code)).isOne();
        }
    }

    @Test
    void resourcesetsAreExportedAsyncByQueryWithoutIds() throws Exception {
        long appId = newApp();
        String code = unique("rs");
        newResourceset(appId, code, newResource(appId, unique("rc")));
        // The query carries a sheet name and the app id. The result id is that of the job record,
        // not of a file.
        long storeId = ok(post(G + "/resourcesets/async/export"), map("sheets", new String[]{"功能集"}, "appId", appId)).get("id").asLong();
        ExcelFileStore store = awaitDone(storeId);
        // The finished record names the produced file, which is fetched through the general file
        // route rather than a path-scoped one.
        byte[] workbook = mvc.perform(signed(get(G + "/file/" + store.getTargetFileId()))).andReturn().getResponse().getContentAsByteArray();
        // no ids in the query: every set of the app is written
        List<Object> rows = EasyExcel.read(new ByteArrayInputStream(workbook)).sheet("功能集").doReadSync();
        assertThat(rows.toString()).contains(code);
    }

    /** The job's record once it is finished (status 3). */
    private ExcelFileStore awaitDone(long storeId) throws Exception {
        ExcelFileStore store = null;
        // Polls at most 60 times, 500 ms apart (about 30 s), and stops once a record with status 3
        // is read. The last record read is returned, and the test fails only when none was found.
        for (int i = 0; i < 60 && (store == null || !Integer.valueOf(3).equals(store.getStatus())); i++) {
            Thread.sleep(500);
            store = excelFileStoreDao.findById(storeId).orElse(null);
        }
        assertThat(store).isNotNull();
        return store;
    }

    /** Imports the workbook in the background, through the route of the path, and waits for the job. */
    private void importAsync(String path, byte[] workbook) throws Exception {
        // The result of the import answer holds the job record id, which is awaited before
        // returning.
        awaitDone(ok(multipart(G + "/" + path + "/async/import").file(new MockMultipartFile("file", "import.xlsx", null, workbook)), null)
                .get("id").asLong());
    }

    /** A workbook of the sheets: each is its name and its rows (the header first), one a line, cells split by ",". */
    private static byte[] workbook(String... sheets) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String sheet : sheets) {
                // The first line names the sheet. Text row r is written at sheet row r-1, so the
                // header lands on row 0.
                String[] rows = sheet.split("\n");
                Sheet created = book.createSheet(rows[0]);
                for (int r = 1; r < rows.length; r++) {
                    // The limit -1 keeps trailing empty cells, and empty cells are left uncreated.
                    // For example, the lines S, a,b and 1, give sheet S with a and b in row 0 and
                    // only a 1 in column 0 of row 1.
                    String[] cells = rows[r].split(",", -1);
                    Row row = created.createRow(r - 1);
                    for (int c = 0; c < cells.length; c++) {
                        if (!cells[c].isEmpty()) {
                            row.createCell(c).setCellValue(cells[c]);
                        }
                    }
                }
            }
            book.write(out);
            return out.toByteArray();
        }
    }

    @Test
    void asyncResourceImportTakesNewAppsAndCreatesServiceApis() throws Exception {
        long appId = newApp();
        String parent = unique("rc");
        String child = unique("rc");
        Route route = new Route();
        route.setPath("/" + unique("rt") + "/**");
        route.setStatus(1);
        // saveAndFlush assigns the route id that is checked at the end; the service API row refers
        // to the route by its path.
        routeDao.saveAndFlush(route);

        // The parent row comes before the child row that names it as parent. The second sheet
        // creates a service API bound to the child code under the route path.
        importAsync("resources", workbook("资源码\n操作,资源码名称,资源码Code,应用ID,上级资源码\n新建,p," + parent + "," + appId + ",\n新建,c," + child + "," + appId + "," + parent,
                "服务API\n操作,API名称,服务ApiPath,路由Path,服务URL,应用ID,请求方式,关联资源码\n新建并绑定,api,/a," + route.getPath() + ",/b," + appId + ",GET," + child));
        assertThat(ok(get(G + "/resources").param("appId", String.valueOf(appId)).param("resourceCode", child), null).get("totalElements").asLong()).isOne();
        assertThat(serviceApiDao.findByRouteIdAndServiceApiUrlAndRequestMethod(route.getRouteId(), "/b", RequestMethod.GET)).hasSize(1);
    }

    @Test
    void anUpdateRowPutsAResourceUnderNeitherASecondLevelResourceNorItself() throws Exception {
        long appId = newApp();
        String child = unique("rc");
        String moved = unique("rc");
        // child is made under a fresh parent, so it sits on the second level, while moved starts
        // at the top.
        ok(post(G + "/resources"), map("appId", appId, "resourceCode", child, "resourceName", "c", "status", 1, "parentId", newResource(appId, unique("rc"))));
        long movedId = newResource(appId, moved);

        // The first row would put moved under child, and the second would put it under itself.
        importAsync("resources", workbook("资源码\n操作,资源码名称,资源码Code,应用ID,上级资源码\n修改,m," + moved + "," + appId + "," + child
                + "\n修改,m," + moved + "," + appId + "," + moved));
        // There is no parentId afterwards, so neither row moved the resource.
        assertThat(ok(get(G + "/resources/" + movedId), null).hasNonNull("parentId")).isFalse();
    }

    @Test
    void asyncPackageImportCreatesPackagesOfNewApps() throws Exception {
        String code = unique("sp");
        // The single row names a freshly created app and status 1; one package with the code is
        // expected afterwards.
        importAsync("packages", workbook("产品服务包\n操作,产品服务包名称,产品服务包代码,应用ID,状态\n新建,包," + code + "," + newApp() + ",1"));
        assertThat(ok(get(G + "/packages/list").param("servicePackageCode", code), null)).hasSize(1);
    }

    @Test
    void exportWithoutIdsAndImportWithoutFileAreRejected() throws Exception {
        // An empty id list and a multipart request with no file part are each refused with 400.
        assertThat(rejected(post(G + "/resources/export"), Collections.emptyList())).isEqualTo("id记录不能为空。");
        assertThat(rejected(multipart(G + "/resources/import"), null)).isEqualTo("请选择导入文件。");
    }
}
