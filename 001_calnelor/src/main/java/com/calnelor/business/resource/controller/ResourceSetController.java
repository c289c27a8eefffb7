/*
 * Serves the HTTP endpoints for resource sets (功能集). Queries, create, update, status change,
 * lookup and delete each hand their input to ResourcesetService and wrap the result in
 * ResponseEntity. Synchronous Excel export and import go through ResourcesetPortService. They
 * write workbooks to local temporary paths from BasePathUtils.ensureFilePath and move them through
 * FileTransferUtilsService, calling deleteFile on both the success and the failure branches.
 * Asynchronous export and import only register a job with ExportFileService or ImportFileService
 * and return the stored record's id. Download either serves the packaged template or fetches a
 * stored file into a temporary path, streams it to the response, and then deletes it.
 */
package com.calnelor.business.resource.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.resource.ResourcesetApi;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.tenant.resource.ResourceSetApi;
import com.calnelor.bo.ResourceQueryBo;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.resource.service.ResourcesetPortService;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.Resourceset;
import com.calnelor.tenant.core.exception.UnknownException;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.utils.BasePathUtils;
import com.calnelor.utils.DownloadUtils;
import com.calnelor.utils.FileUtils;
import com.calnelor.utils.excel.ResourcesetExcelUtils;
import com.calnelor.utils.excel.ResourcesetWrapper;
import com.calnelor.utils.filetransfer.FileTransferUtilsService;

import io.geewit.core.jackson.view.View;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.SearchFilter;
import io.geewit.data.jpa.essential.web.servlet.Servlets;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;

/**
 * 功能集相关接口.
 */
@Tag(name = "功能集相关接口")
@Validated
@Controller
public class ResourceSetController implements ResourcesetApi, ResourceSetApi {
    private static final Logger log = LoggerFactory.getLogger(ResourceSetController.class);
    /**
     * download compares the path value against this case-sensitively through StringUtils.equals;
     * on a match it serves the packaged resourceset.xlsx template instead of treating the value as
     * a stored file id.
     */
    public static final String TEMPLATE = "template";

    /**
     * Handles queries and persistence of resource sets, while the port service below builds and
     * saves the workbook-shaped ResourcesetWrapper data used by export and import.
     */
    private final ResourcesetService resourcesetService;
    private final ResourcesetPortService resourcesetPortService;

    /**
     * Moves files between local temporary paths and the remote file store; upload returns the
     * numeric id that the client later passes back to download.
     */
    private final FileTransferUtilsService fileTransferUtilsService;

    private final ExportFileService exportFileService;

    private final ImportFileService importFileService;

    public ResourceSetController(ResourcesetService resourcesetService, ResourcesetPortService resourcesetPortService, ExportFileService exportFileService, FileTransferUtilsService fileTransferUtilsService, ImportFileService importFileService) {
        this.resourcesetService = resourcesetService;
        this.resourcesetPortService = resourcesetPortService;
        this.exportFileService = exportFileService;
        this.fileTransferUtilsService = fileTransferUtilsService;
        this.importFileService = importFileService;
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:read")
    @Operation(description = "获取功能集分页", summary = "通过分页参数，获取功能集分页", hidden = true)
    @ResponseBody
    @RequestMapping(name = "功能集分页列表查询", value = {
            "/api/global/resourcesset/query"
    }, method = RequestMethod.GET)
    public Page<Resourceset> page(WebRequest request, @ParameterObject Pageable pageable) {
        // Request parameters whose names start with search_ are collected and parsed into search
        // filters, which DynamicSpecifications combines into one JPA Specification for the page
        // query.
        Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
        Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
        Specification<Resourceset> specification = DynamicSpecifications.bySearchFilter(filters);
        Page<Resourceset> page = resourcesetService.page(specification, pageable);
        return page;
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:read")
    @JsonView(View.Page.class)
    @Operation(description = "获取功能集分页", summary = "通过分页参数，获取功能集分页")
    public ResponseEntity<Page<Resourceset>> page(@ParameterObject ResourcesetModel.Request.Query query, @ParameterObject Pageable pageable) {
        // Descending createTime is supplied as the default sort for the client's pageable before
        // the service query runs.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // Overwrites whatever contain-custom flag the client sent with false, so this page query
        // never passes true to the service.
        query.setContainCustomFlag(false);
        Page<Resourceset> result = resourcesetService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:read")
    @JsonView(View.Info.class)
    @Operation(description = "获取功能集列表", summary = "通过参数，获取功能集列表")
    @ResponseBody
    @RequestMapping(name = "功能集列表", value = {
            "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets/list"
    }, method = RequestMethod.GET)
    public ResponseEntity<List<Resourceset>> list(@ParameterObject ResourcesetModel.Request.Query query, @ParameterObject Sort sort) {
        // Adds createTime descending as the last, lowest-priority order only when the client's
        // sort doesn't name createTime already, so an explicit createTime ascending is kept; e.g.
        // sort=name,asc becomes name asc then createTime desc.
        if (sort.stream().noneMatch(order -> "createTime".equals(order.getProperty()))) {
            sort = sort.and(Sort.by(Sort.Direction.DESC, "createTime"));
        }
        List<Resourceset> result = resourcesetService.list(query, sort);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:save")
    @JsonView(View.Page.class)
    @Operation(description = "新增功能集")
    public ResponseEntity<Resourceset> create(ResourcesetModel.Request.Save model) {
        Resourceset result = resourcesetService.create(model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:save")
    @JsonView(View.Page.class)
    @Operation(description = "更新功能集")
    public ResponseEntity<Resourceset> update(@Parameter(required = true) long id, ResourcesetModel.Request.Save model) {
        Resourceset result = resourcesetService.update(id, model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:save")
    @Operation(description = "修改功能集状态")
    public ResponseEntity<String> updateStatus(long id, int status) {

        // The status is passed through unchanged; no range check happens here, so any int value
        // reaches the service.
        resourcesetService.updateStatus(id, status);
        return ResponseEntity.ok("修改成功");
    }


    @AuthorizedDefinition(resources = "xforce:operation:resourceset:read")
    @Operation(description = "获取功能集详情")
    public ResponseEntity<Resourceset> info(@Parameter(required = true) long id) {
        Resourceset result = resourcesetService.findById(id);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:save")
    @Operation(description = "删除功能集")
    public ResponseEntity<String> delete(@Parameter(required = true) long id) {
        resourcesetService.deleteById(id);
        return ResponseEntity.ok("删除成功");
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:read")
    @Operation(description = "导出功能集列表", summary = "导出功能集列表")
    @RequestMapping(name = "导出功能集列表", value = {
            "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets/export"
    }, method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Long> export(@RequestBody List<String> resourceSetIds, HttpServletRequest request, HttpServletResponse response) {
        // A null or empty body is rejected before any file work, so no temporary path is allocated
        // for it.
        if (CollectionUtils.isEmpty(resourceSetIds)) {
            throw new UnknownException("id记录不能为空。");
        }
        // Ids arrive as strings; Long.valueOf throws NumberFormatException for any non-numeric
        // entry, which escapes before a file path is allocated.
        List<Long> list = resourceSetIds.stream().map(Long::valueOf).collect(Collectors.toList());
        ResourcesetWrapper resourcesetWrapper = resourcesetPortService.getExportData(list);
        // The workbook is written to this request-derived local path; the try block below deletes
        // it after the upload, whether the upload succeeds or fails.
        String filePath = BasePathUtils.ensureFilePath(request);
        ResourcesetExcelUtils.writeV2007(filePath, resourcesetWrapper);
        //上传文件到文件服务器
        try {
            Long fileId = fileTransferUtilsService.upload(filePath);
            // The response is built before the local copy is removed, and deleteFile only logs its
            // outcome, so cleanup cannot change the returned file id.
            ResponseEntity<Long> responseEntity = ResponseEntity.ok(fileId);
            deleteFile(filePath);
            return responseEntity;
        } catch (Exception e) {
            deleteFile(filePath);
            log.error("上传文件失败", e);
            throw new UnknownException("上传文件失败。");
        }
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:read")
    @Operation(description = "异步导出功能集列表", summary = "异步导出功能集列表")
    @RequestMapping(name = "异步导出功能集列表", value = {
            "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets/async/export"
    }, method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<ImportFileRespVo> asyncExport(@RequestBody ResourcesetModel.Request.Query query, @ParameterObject Sort sort) {
        // At least one sheet name is required; a null or empty sheets array is rejected before any
        // export job is registered.
        if (ArrayUtils.isEmpty(query.getSheets())) {
            throw new UnknownException("请选择SheetName");
        }
        // Packs the query and sort into the parameter map handed to the async export, under the
        // keys P_QUERY and P_SORT.
        QueryParam queryParam = QueryParam.builder().param("P_QUERY", query).param("P_SORT", sort).build();
        ResourceQueryBo queryBo = new ResourceQueryBo();
        BeanUtils.copyProperties(query, queryBo);
        // Only registers the export job and returns its store record; the response carries that
        // record's id together with the business name.
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), ExcelConfigBusinessType.RESOURCE_SET_EXCEL_FILE);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(excelFileStore.getId());
        // This reports getBusinessName of the enum constant, whereas asyncImport reports name() of
        // the same constant.
        respVo.setBusinessType(ExcelConfigBusinessType.RESOURCE_SET_EXCEL_FILE.getBusinessName());
        return ResponseEntity.ok(respVo);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:save")
    @Operation(description = "异步导入功能集列表", summary = "异步导入功能集列表")
    @RequestMapping(name = "异步导入功能集列表", value = {
            "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets/async/import"
    }, consumes = "multipart/form-data", produces = "application/json", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<ImportFileRespVo> asyncImport(@RequestPart(name = "file", required = false) MultipartFile file) {
        // Tenant and user default to 0 when UserInfoHolder has no current user, so the import is
        // still registered, just with zero ids.
        Long tenantId = 0L;
        Long userId = 0L;
        if (null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        // The part is optional at binding, so file can be null when it reaches the import service
        // here.
        ExcelFileStore excelFileStore = importFileService.create(file, ExcelConfigBusinessType.RESOURCE_SET_EXCEL_FILE, userId, tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(ExcelConfigBusinessType.RESOURCE_SET_EXCEL_FILE.name());
        // The response returns both the import record id and the id of the stored source file.
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());

        return ResponseEntity.ok(respVo);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:read")
    @Operation(description = "下载文件", summary = "下载文件")
    @RequestMapping(name = "下载文件", value = {
            "/api/global/resourcesets/file/{fileId}"
    }, method = RequestMethod.GET)
    public void download(@PathVariable String fileId, HttpServletRequest request, HttpServletResponse response) {
        String filePath;
        // The literal value template serves the packaged workbook. Any other value must parse as a
        // Long file id, and a non-numeric value makes Long.valueOf throw inside the try, where it
        // is reported as a download failure.
        if (StringUtils.equals(TEMPLATE, fileId)) {
            filePath = BasePathUtils.getTemplatePath(request, "resourceset.xlsx");
        } else {
            filePath = BasePathUtils.ensureFilePath(request);
            try {
                fileTransferUtilsService.download(filePath, Long.valueOf(fileId));
            } catch (Exception e) {
                // Removes any partial download at the temporary path before raising the failure.
                deleteFile(filePath);
                log.error("下载文件失败", e);
                throw new UnknownException("下载文件失败。");
            }
        }
        // Whichever branch set filePath, that file is deleted after streaming, even if streaming
        // throws.
        try {
            DownloadUtils.fileToDownload(request, response, filePath, "resourceset.xlsx");
        } finally {
            deleteFile(filePath);
        }
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:save")
    @Operation(description = "导入功能集列表", summary = "导入功能集列表")
    @RequestMapping(name = "导入功能集列表", value = {
            "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resourcesets/import"
    }, consumes = "multipart/form-data", produces = "application/json", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Long> importData(@RequestPart(name = "file", required = false) MultipartFile file,HttpServletRequest request, HttpServletResponse response) {
        // The part is optional at binding, so a missing file is caught here with a readable
        // message instead of reaching the extractor.
        if (file == null) {
            throw new UnknownException("请选择导入文件。");
        }
        // The size is checked against a limit of 15, in whatever unit FileUtils.checkFileSize
        // uses, before anything is written to disk.
        FileUtils.checkFileSize(file, 15L);
        String filePath = BasePathUtils.ensureFilePath(request);
        // The upload is copied to a local path because ResourcesetExcelUtils.extract reads from a
        // file path, not from a stream.
        saveFileToLocal(file, filePath);

        ResourcesetWrapper result;
        // Parsing and saving share one catch, so the local copy is removed on any runtime failure
        // and the exception is rethrown unchanged.
        try {
            ResourcesetWrapper resourcesetWrapper = ResourcesetExcelUtils.extract(filePath);
            result = resourcesetPortService.saveResourcesetData(resourcesetWrapper);
        } catch (RuntimeException e) {
            deleteFile(filePath);
            throw e;
        }
        Long fileId = null;
        // A result workbook is written and uploaded only when the saved result holds resource
        // sets; otherwise fileId stays null and the response body is null.
        if (CollectionUtils.isNotEmpty(result.getResourcesets())) {
            String resultFilePath = BasePathUtils.ensureFilePath(request);
            // The skip-reason flag on the result is set to false before the result is written back
            // as a workbook.
            result.setSkipReason(false);
            ResourcesetExcelUtils.writeV2007(resultFilePath, result);
            //上传文件到文件服务器
            try {
                fileId = fileTransferUtilsService.upload(resultFilePath);
                deleteFile(resultFilePath);
            } catch (Exception e) {
                // On upload failure, both the source copy and the result workbook are removed
                // before the error is raised.
                deleteFile(filePath);
                deleteFile(resultFilePath);
                log.error("上传文件失败", e);
                throw new UnknownException("上传文件失败。");
            }
        }
        ResponseEntity<Long> responseEntity = ResponseEntity.ok(fileId);
        // On the success path the source copy is deleted only after the response has been built.
        deleteFile(filePath);
        return responseEntity;
    }

    /**
     * Writes the multipart content to basePath with transferTo and returns that same path; an
     * IOException is logged and becomes UnknownException.
     */
    private String saveFileToLocal(MultipartFile file, String basePath) {
        File newFile = new File(basePath);
        try {
            file.transferTo(newFile);
            return basePath;
        } catch (IOException e) {
            log.error("导入文件失败", e);
            throw new UnknownException("导入文件失败");
        }
    }

    /**
     * Opens a stream on a local file that the caller must close; a missing file is logged and
     * becomes UnknownException.
     */
    private InputStream getInputStreamByFile(String newFilePath) {
        try {
            InputStream in = new FileInputStream(new File(newFilePath));
            return in;
        } catch (FileNotFoundException e) {
            log.error("读取文件失败,文件没有找到", e);
            throw new UnknownException("读取文件失败，文件没有找到。");
        }
    }

    /**
     * Deletes only when the file exists and logs the boolean result; a false result is not raised,
     * so cleanup never makes a request fail.
     */
    private void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleteResult = file.delete();
            log.info("删除文件结果:{}", deleteResult);
        }
    }

    @AuthorizedDefinition(resources = "xforce:operation:resourceset:read")
    @JsonView(View.Page.class)
    @Operation(description = "获取租户关联功能集分页", summary = "通过分页参数，获取租户关联功能集分页")
    public ResponseEntity<Page<Resourceset>> page(@Parameter(required = true) Long tenantId,
                                                  @ParameterObject ResourcesetModel.Request.Query query, @ParameterObject Pageable pageable) {
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // A tenant id of zero or below leaves the query's own tenant filter untouched, while a
        // positive id overrides it; e.g. tenantId 7 pages only that tenant's sets.
        if (tenantId > 0) {
            query.setTenantId(tenantId);
        }
        Page<Resourceset> result = resourcesetService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }
}
