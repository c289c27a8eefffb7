/*
 * Exposes service-package management over HTTP: paging, listing, creating, updating, status
 * changes, deletion, Excel import and export, file download, and tenant-scoped views. Each handler
 * does only light request shaping, such as default sorts, forced attributes and id parsing, and
 * then delegates to ServicePackageService, ServicePackagePortService, the async import/export
 * services or FileTransferUtilsService. The synchronous Excel paths share a temp-file routine: get
 * a local path from the request, write or receive a workbook there, upload or stream it, then
 * delete it with deleteFile. Each handler is stateless apart from the injected collaborators.
 */
package com.calnelor.business.resource.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.resource.ServicePackageApi;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.resource.service.ServicePackagePortService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.domain.TreeNode;
import com.calnelor.domain.resource.view.ServicePackageView;
import com.calnelor.domain.validation.ValidationGroup;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.ServicePackage;
import com.calnelor.tenant.core.exception.UnknownException;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.BasePathUtils;
import com.calnelor.utils.DownloadUtils;
import com.calnelor.utils.excel.ServicePackageExcelUtils;
import com.calnelor.utils.excel.ServicePackageWrapper;
import com.calnelor.utils.filetransfer.FileTransferUtilsService;

import io.geewit.core.jackson.view.View;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Tag(name = "服务包相关接口")
@Validated
@Controller
public class ServicePackageController implements ServicePackageApi, com.calnelor.api.tenant.resource.ServicePackageApi {

    private static final Logger log = LoggerFactory.getLogger(ServicePackageController.class);

    /**
     * These are injected once through the constructor and never reassigned. No handler keeps any
     * other state between requests.
     */
    private final ServicePackageService servicePackageService;
    private final ServicePackagePortService servicePackagePortService;
    private final FileTransferUtilsService fileTransferUtilsService;
    private final ExportFileService exportFileService;
    private final ImportFileService importFileService;

    public ServicePackageController(ServicePackageService servicePackageService,
        ServicePackagePortService servicePackagePortService,
        ExportFileService exportFileService,
        FileTransferUtilsService fileTransferUtilsService,
        ImportFileService importFileService) {
        this.servicePackageService = servicePackageService;
        this.servicePackagePortService = servicePackagePortService;
        this.fileTransferUtilsService = fileTransferUtilsService;
        this.exportFileService = exportFileService;
        this.importFileService = importFileService;
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:read"})
    @JsonView(ServicePackageView.ServicePackageInfo.class)
    @Operation(description = "获取服务包分页", summary = "通过分页参数，获取服务包分页")
    public ResponseEntity<Page<ServicePackage>> page(@ParameterObject final ServicePackageModel.Request.Query query, @ParameterObject final Pageable pageable) {

        // Passes createTime descending to PageableFactory.ofDefaultSort as the fallback order for
        // the page request built from the caller's pageable.
        final Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // "root" and "appName" are always added to the requested attributes. The set merges them
        // with the caller's attributes without duplicates, so ["appName","x"] becomes {root,
        // appName, x}.
        final Set<String> attributes = Stream.of("root", "appName").collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(query.getAttributes())) {
            attributes.addAll(query.getAttributes());
        }
        // The query object is changed in place, so the service sees the merged attribute set
        // rather than the caller's original list.
        query.setAttributes(attributes);
        final Page<ServicePackage> result = servicePackageService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:read"})
    @JsonView(View.Page.class)
    @Operation(summary = "获取服务包列表", description = "通过参数，获取服务包列表", hidden = true)
    @ResponseBody
    @RequestMapping(
        name = "服务包分页列表",
        value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/list",
        method = RequestMethod.GET)
    public ResponseEntity<List<ServicePackage>> list(@ParameterObject final ServicePackageModel.Request.Query query, @ParameterObject final Sort sort) {
        Sort currentSort = sort;
        // createTime descending is put in front unless the caller already sorts on createTime. So
        // "name,asc" becomes createTime desc, then name asc. An unsorted Sort has no orders, so
        // noneMatch is true and the result is createTime desc alone.
        if (sort.stream().noneMatch(order -> "createTime".equals(order.getProperty()))) {
            currentSort = Sort.by(Sort.Direction.DESC, "createTime").and(sort);
        }
        final Set<String> attributes = Stream.of("root", "appName").collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(query.getAttributes())) {
            attributes.addAll(query.getAttributes());
        }
        query.setAttributes(attributes);
        final List<ServicePackage> result = servicePackageService.list(query, currentSort);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:save"})
    @Operation(description = "新建服务包")
    public ResponseEntity<ServicePackage> create(final ServicePackageModel.Request.Save model) {
        final ServicePackage result = servicePackageService.create(model);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:save"})
    @JsonView(ServicePackageView.ServicePackageInfo.class)
    @Operation(description = "根据id更新服务包")
    public ResponseEntity<ServicePackage> update(@Parameter(required = true) final long id, @Validated(ValidationGroup.OnUpdate.class) final ServicePackageModel.Request.Save model) {
        final ServicePackage result = servicePackageService.update(id, model);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:read"})
    @JsonView(ServicePackageView.ServicePackageInfo.class)
    @Operation(description = "获取服务包详情")
    public ResponseEntity<ServicePackage> info(@Parameter(required = true) final long id) {
        final ServicePackage result = servicePackageService.findById(id);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:save"})
    @Operation(description = "根据id更新服务包状态")
    public ResponseEntity<String> updateStatus(@Parameter(required = true) final long id, @Parameter(required = true) final int status) {
        // The status number is passed to the service unchanged. This layer does not restrict its
        // range.
        servicePackageService.updateStatus(id, status);
        return ResponseEntity.ok("更新成功");
    }

    @Override
    public ResponseEntity<Map<Long, Boolean>> validResourcesetsBound(final long id, String resourcesetIds) {
        Set<Long> resourcesetIdSet = new HashSet<>();
        // StringUtils.split treats adjacent commas as one separator, so "1,,2" yields the tokens
        // "1" and "2" with no empty token.
        for (String resourcesetIdStr : StringUtils.split(resourcesetIds, ",")) {
            try {
                // A token that is not a number is skipped and a repeated id collapses in the set,
                // so "3,a,3,4" becomes {3, 4}.
                Long resourcesetId = Long.parseLong(resourcesetIdStr);
                resourcesetIdSet.add(resourcesetId);
            } catch (NumberFormatException e) {
                // 忽略非数字的id
            }
        }
        // The returned map is keyed by the resourceset ids that survived parsing.
        final Map<Long, Boolean> result = servicePackageService.validResourcesetsBound(id, resourcesetIdSet);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:save"})
    @Operation(description = "根据id删除服务包")
    public ResponseEntity<String> delete(@Parameter(required = true) final long id) {
        servicePackageService.deleteById(id);
        return ResponseEntity.ok("删除成功");
    }

    @Deprecated
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:save"})
    @Operation(description = "导出服务包列表", summary = "导出服务包列表")
    @RequestMapping(
            name = "导出服务包列表",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/export",
            method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Long> export (@RequestBody List<String> servicePackageIds, HttpServletRequest request) {
        // Synchronous export. A null or empty id list is rejected with IllegalArgumentException. A
        // non-numeric id makes Long.valueOf throw NumberFormatException before any file is
        // written.
        if (servicePackageIds != null && servicePackageIds.size() > 0) {
            List<Long> list = servicePackageIds.stream().map(Long::valueOf).collect(Collectors.toList());
            ServicePackageWrapper servicePackageWrapper = servicePackagePortService.getExportData(list);
            // The workbook is written to a request-derived local path and then uploaded. The local
            // copy is deleted on both the success and the failure path, so only the uploaded file
            // id outlives the request.
            String filePath = BasePathUtils.ensureFilePath(request);
            ServicePackageExcelUtils.writeV2007(filePath, servicePackageWrapper);
            try {
                Long fileId = fileTransferUtilsService.upload(filePath);
                // The response is built before the local file is deleted, and the delete result is
                // only logged, so a failed delete does not change what the client receives.
                ResponseEntity<Long> responseEntity = ResponseEntity.ok(fileId);
                deleteFile(filePath);
                return responseEntity;
            } catch (Exception e) {
                deleteFile(filePath);
                log.error("上传文件失败", e);
                // The upload failure is logged with its cause, and the client sees only a generic
                // UnknownException.
                throw new UnknownException("上传文件失败。");
            }
        } else {
            throw new IllegalArgumentException("id记录不能为空。");
        }
    }

    @AuthorizedDefinition(resources = {"xforce:operation:service-package:save"})
    @Operation(description = "异步导出服务包列表", summary = "异步导出服务包列表")
    @RequestMapping(
        name = "异步导出服务包列表",
        value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/async/export",
        method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<ImportFileRespVo> asyncExport(@RequestBody ServicePackageModel.Request.Query query, @ParameterObject Sort sort) {
        //验证表单sheet
        if (ArrayUtils.isEmpty(query.getSheets())) {
            // At least one sheet must be chosen. A null or empty sheets array stops the export
            // before anything is stored.
            throw new UnknownException("请选择SheetName");
        }
        // The query and sort travel to the export service as named parameters under "P_QUERY" and
        // "P_SORT" instead of as typed arguments.
        QueryParam queryParam = QueryParam.builder()
            .param("P_QUERY", query)
            .param("P_SORT", sort)
            .build();

        // The handler returns as soon as the store record exists. The client gets its id and
        // business name to identify the export.
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), ExcelConfigBusinessType.SERVICE_PACKAGE_EXCEL_FILE);
        ImportFileRespVo respVo = new ImportFileRespVo();
        //存储后，返回id
        respVo.setId(excelFileStore.getId());
        // The export reply carries getBusinessName(), while the async import reply below uses the
        // enum's name(), so the two endpoints report the business type in different forms.
        respVo.setBusinessType(ExcelConfigBusinessType.SERVICE_PACKAGE_EXCEL_FILE.getBusinessName());
        return ResponseEntity.ok(respVo);
    }

    @AuthorizedDefinition(resources = {"xforce:operation:service-package:save"})
    @Operation(description = "异步导入服务包列表", summary = "异步导入服务包列表")
    @RequestMapping(
        name = "异步导入服务包列表",
        value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/async/import",
        consumes = {MediaType.MULTIPART_FORM_DATA_VALUE},
        produces = {MediaType.APPLICATION_JSON_VALUE},
        method = RequestMethod.POST
    )
    @ResponseBody
    public ResponseEntity<ImportFileRespVo> asyncImport(@RequestPart(name = "file", required = false) MultipartFile file) {
        // When no user is bound to the current context, the tenant and user ids both default to 0
        // and are passed on as such.
        Long tenantId = 0L, userId = 0L;
        if(null != UserInfoHolder.get()){
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        // The file part is optional in the mapping, so a null file reaches
        // importFileService.create unchecked here.
        ExcelFileStore excelFileStore = importFileService.create(file, ExcelConfigBusinessType.SERVICE_PACKAGE_EXCEL_FILE, userId, tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(ExcelConfigBusinessType.SERVICE_PACKAGE_EXCEL_FILE.name());
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:save"})
    @Operation(description = "导入服务包列表", summary = "导入服务包列表")
    @RequestMapping(
        name = "导入服务包列表",
        value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/packages/import",
        consumes = { MediaType.MULTIPART_FORM_DATA_VALUE },
        produces = { MediaType.APPLICATION_JSON_VALUE },
        method = RequestMethod.POST
    )
    @ResponseBody
    public ResponseEntity<Long> importData(@RequestPart(name = "file", required = false) MultipartFile file, HttpServletRequest request) {
        // Synchronous import. A missing file part is rejected at once with UnknownException.
        if (file == null) {
            throw new UnknownException("请选择导入文件。");
        } else {
            // Integer division truncates to whole megabytes, so any file of 15 × 1024 × 1024 bytes
            // or more is rejected. A 14.99 MB file gives 14 and passes, while a 15.2 MB file gives
            // 15 and is refused.
            long size = file.getSize() / (1024 * 1024);
            if (size >= 15) {
                throw new UnknownException("导入文件不能超过15M");
            }
            // The upload is copied to this local path so that ServicePackageExcelUtils can read it
            // by path.
            String filePath = BasePathUtils.ensureFilePath(request);
            ServicePackageWrapper result;
            // Saving, parsing and persisting share one guard. Any unchecked failure, including the
            // UnknownException raised by saveFileToLocal, removes the local copy and is rethrown
            // unchanged.
            try {
                saveFileToLocal(file, filePath);
                ServicePackageWrapper servicePackageWrapper = ServicePackageExcelUtils.extract(filePath);
                result = servicePackagePortService.saveData(servicePackageWrapper);
            } catch (RuntimeException e) {
                deleteFile(filePath);
                throw e;
            }
            Long fileId = null;
            // A result workbook is written and uploaded only when saveData returns packages or
            // resourcesets. Otherwise fileId stays null, and the response body is null.
            if (CollectionUtils.isNotEmpty(result.getServicePackages()) || CollectionUtils.isNotEmpty(result.getResourcesets())) {
                // The result workbook gets a second temp path, so the received file and the
                // generated one are deleted separately.
                String filePath2 = BasePathUtils.ensureFilePath(request);
                result.setSkipReason(false);
                ServicePackageExcelUtils.writeV2007(filePath2, result);
                try {
                    fileId = fileTransferUtilsService.upload(filePath2);
                    deleteFile(filePath2);

                } catch (Exception e) {
                    deleteFile(filePath);
                    deleteFile(filePath2);
                    log.error("上传文件失败", e);
                    throw new UnknownException("上传文件失败。");
                }
            }
            // The received upload is deleted only after the response is built, once the result
            // workbook has been handled.
            ResponseEntity<Long> responseEntity = ResponseEntity.ok(fileId);
            deleteFile(filePath);
            return responseEntity;
        }
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:read"})
    @Operation(description = "下载文件", summary = "下载文件")
    @RequestMapping(
            name = "下载文件",
            value = "/api/global/packages/file/{fileId}",
            method = RequestMethod.GET
    )
    public void download(@PathVariable("fileId") String fileId, HttpServletRequest request, HttpServletResponse
            response) {
        String filePath;
        // The literal id "template" serves the bundled servicepackage.xlsx from the template path.
        // Any other id is fetched from file transfer into a temp path.
        if (StringUtils.equals("template", fileId)) {
            filePath = BasePathUtils.getTemplatePath(request, "servicepackage.xlsx");
        } else {
            filePath = BasePathUtils.ensureFilePath(request);
            try {
                // A non-numeric fileId makes Long.valueOf throw inside this try, so it surfaces as
                // the same "download failed" UnknownException as a transfer error.
                fileTransferUtilsService.download(filePath, Long.valueOf(fileId));
            } catch (Exception e) {
                deleteFile(filePath);
                log.error("下载文件失败", e);
                throw new UnknownException("下载文件失败。");
            }
        }
        // The file is streamed under the fixed name servicepackage.xlsx. Whether streaming
        // succeeds or throws, filePath is deleted afterwards.
        try {
            DownloadUtils.fileToDownload(request, response, filePath, "servicepackage.xlsx");
        } finally {
            deleteFile(filePath);
        }
    }


    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:service-package:read"})
    @JsonView(ServicePackageView.ServicePackageInfo.class)
    @Operation(description = "获取租户相关的服务包分页", summary = "通过分页参数，获取租户相关的服务包分页")
    public ResponseEntity<Page<ServicePackage>> page(@Parameter(required = true) final long tenantId,
        @ParameterObject final ServicePackageModel.Request.Query query,
        @ParameterObject final Pageable pageable) {
        // Tenant-scoped paging forces the same root and appName attributes as the global page. It
        // passes the caller's pageable unchanged, with no createTime default sort.
        final Set<String> attributes = Stream.of("root", "appName").collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(query.getAttributes())) {
            attributes.addAll(query.getAttributes());
        }
        query.setAttributes(attributes);
        // This call goes through the service's tenant overload, so results are limited to the
        // given tenantId rather than the whole catalogue.
        final Page<ServicePackage> result = servicePackageService.page(tenantId, query, pageable);
        return ResponseEntity.ok(result);
    }

    @JsonView(ServicePackageView.ServicePackageInfo.class)
    @Operation(description = "获取当前租户相关的服务包分页", summary = "通过分页参数，获取租户相关的服务包分页")
    @ResponseBody
    @RequestMapping(
        name = "获取当前租户相关的服务包分页",
        value = "/api/current/packages",
        method = RequestMethod.GET)
    public ResponseEntity<Page<ServicePackage>> currentPage(
        @ParameterObject final ServicePackageModel.Request.Query query,
        @ParameterObject final Pageable pageable) {
        // The tenant comes from the authenticated user instead of the request. The query is passed
        // through without the forced root and appName attributes.
        final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        final Page<ServicePackage> result = servicePackageService.page(authorizedUser.getTenantId(), query, pageable);
        return ResponseEntity.ok(result);
    }

    /**
     * A path that does not exist is a no-op. A failed delete is only logged as false and never
     * raises, so cleanup cannot mask the real outcome of a handler.
     */
    private void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleteResult = file.delete();
            log.info("删除文件结果:{}", deleteResult);
        }
    }

    /**
     * Copies the multipart upload to basePath. An IOException is logged and turned into an
     * unchecked UnknownException, which the import guard catches to clean up.
     */
    private void saveFileToLocal(MultipartFile file, String basePath) {
        File newFile = new File(basePath);
        try {
            file.transferTo(newFile);
        } catch (IOException e) {
            log.error("导入文件失败", e);
            throw new UnknownException("导入文件失败");
        }
    }

    @Operation(description = "获取当前租户相关的服务包-功能集-资源码-tree", summary = "获取当前租户相关的服务包-功能集-资源码-tree")
    @ResponseBody
    @RequestMapping(
        name = "获取当前租户相关的服务包-功能集-资源码-tree",
        value = "/api/current/packages/tree",
        method = RequestMethod.GET)
    public ResponseEntity<List<TreeNode>> currentTree(
        @ParameterObject final ServicePackageModel.Request.Query query) {
        // Builds the tree for the authenticated user's tenant only. The caller's query can narrow
        // the result but cannot choose another tenant.
        final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        final List<TreeNode> result = servicePackageService.tree(authorizedUser.getTenantId(), query);
        return ResponseEntity.ok(result);
    }


}
