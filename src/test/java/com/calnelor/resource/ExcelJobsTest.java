package com.calnelor.resource;

import com.alibaba.excel.EasyExcel;
import com.calnelor.dao.ExcelFileStoreDao;
import com.calnelor.entity.ExcelFileStore;
import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

/**
 * Export to a stored workbook, download it, remove the rows, import the workbook again.
 */
class ExcelJobsTest extends ResourceTestSupport {

    @Autowired
    private ExcelFileStoreDao excelFileStoreDao;

    private byte[] exportAndDownload(String path, long id) throws Exception {
        long fileId = ok(post(G + "/" + path + "/export"), Collections.singletonList(String.valueOf(id))).asLong();
        return mvc.perform(signed(get(G + "/" + path + "/file/" + fileId))).andReturn().getResponse().getContentAsByteArray();
    }

    private JsonNode importFile(String path, byte[] workbook) throws Exception {
        return ok(multipart(G + "/" + path + "/import").file(new MockMultipartFile("file", "import.xlsx", null, workbook)), null);
    }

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
        assertThat(ok(get(G + "/resources/" + id), null).get("resourceCode").asText()).isEqualTo(code);
        // the same rows again all fail as already present: a result workbook comes back
        assertThat(importFile("resources", workbook).asLong()).isPositive();
    }

    @Test
    void resourcesetsAreExportedAndImported() throws Exception {
        long appId = newApp();
        String code = unique("rs");
        long id = newResourceset(appId, code, newResource(appId, unique("rc")));
        byte[] workbook = exportAndDownload("resourcesets", id);
        ok(patch(G + "/resourcesets/" + id + "/status/0"), null);
        ok(delete(G + "/resourcesets/" + id), null);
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
        long newId = imported.get(0).get("servicePackageId").asLong();
        assertThat(ok(get(G + "/packages/" + newId), null).get("resourcesets").get(0).get("resourcesetId").asLong()).isEqualTo(set);
    }

    @Test
    void resourcesetsAreExportedAsyncByQueryWithoutIds() throws Exception {
        long appId = newApp();
        String code = unique("rs");
        newResourceset(appId, code, newResource(appId, unique("rc")));
        long storeId = ok(post(G + "/resourcesets/async/export"), map("sheets", new String[]{"功能集"}, "appId", appId)).get("id").asLong();
        ExcelFileStore store = null;
        for (int i = 0; i < 60 && (store == null || !Integer.valueOf(3).equals(store.getStatus())); i++) {
            Thread.sleep(500);
            store = excelFileStoreDao.findById(storeId).orElse(null);
        }
        assertThat(store).isNotNull();
        byte[] workbook = mvc.perform(signed(get(G + "/file/" + store.getTargetFileId()))).andReturn().getResponse().getContentAsByteArray();
        // no ids in the query: every set of the app is written
        List<Object> rows = EasyExcel.read(new ByteArrayInputStream(workbook)).sheet("功能集").doReadSync();
        assertThat(rows.toString()).contains(code);
    }

    @Test
    void exportWithoutIdsAndImportWithoutFileAreRejected() throws Exception {
        assertThat(rejected(post(G + "/resources/export"), Collections.emptyList())).isEqualTo("id记录不能为空。");
        assertThat(rejected(multipart(G + "/resources/import"), null)).isEqualTo("请选择导入文件。");
    }
}
