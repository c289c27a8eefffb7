/*
 * Serves resource-code endpoints: create, update, read, delete, status change, parent append, API
 * binding, paging and listing go to ResourceService, while Excel and YAML import/export go through
 * ResourcePortService. Synchronous file flows write a temporary file at a per-request path from
 * BasePathUtils, then upload it through FileTransferUtilsService or stream it to the response, and
 * call deleteFile on both success and failure paths so local copies do not pile up. Asynchronous
 * import/export only register work with ImportFileService or ExportFileService and return the
 * ExcelFileStore id. Paging and listing share one rule: the query's attributes always include
 * "appName" plus any comma-separated withExtendParams, and createTime descending is the default
 * order.
 */
package com.calnelor.business.resource.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.resource.ResourceApi;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.bo.ResourceQueryBo;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.resource.service.ResourcePortService;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourceExtendDto;
import com.calnelor.domain.resource.ServiceApiExtendDto;
import com.calnelor.domain.validation.ValidationGroup;
import com.calnelor.dto.resource.ResourceDTO;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.Resource;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.utils.BasePathUtils;
import com.calnelor.utils.DownloadUtils;
import com.calnelor.utils.FileUtils;
import com.calnelor.utils.excel.ResourceExcelUtils;
import com.calnelor.utils.excel.ResourceWrapper;
import com.calnelor.utils.filetransfer.FileTransferUtilsService;
import com.calnelor.utils.yaml.ResourceYamlUtils;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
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
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

import springfox.documentation.annotations.ApiIgnore;

/**
 * Implements both the global and the tenant ResourceApi, which is why page has two overloads: one
 * takes a tenantId that can narrow the query, the other does not. All collaborators arrive through
 * the constructor and are held in final fields, so the controller keeps no per-request state of
 * its own.
 */
@Api(value = "资源码相关接口", tags = {
        "resources",
        "resource"
})
@Validated
@Controller
public class ResourceController implements ResourceApi, com.calnelor.api.tenant.resource.ResourceApi {
    private static final Logger log = LoggerFactory.getLogger(ResourceController.class);

    // Moves generated files out to storage, with upload returning a numeric file id, and fetches
    // stored files back by that id into a local path.
    private final FileTransferUtilsService fileTransferUtilsService;

    private final ResourceService resourceService;

    // Builds export data (resources and their service APIs, or a YAML map) and persists data
    // extracted from an imported workbook.
    private final ResourcePortService resourcePortService;

    private final ExportFileService exportFileService;

    private final ImportFileService importFileService;

    public ResourceController(ResourceService resourceService, ResourcePortService resourcePortService,
                              FileTransferUtilsService fileTransferUtilsService, ExportFileService exportFileService,
                              ImportFileService importFileService) {
        this.resourceService = resourceService;
        this.resourcePortService = resourcePortService;
        this.fileTransferUtilsService = fileTransferUtilsService;
        this.exportFileService = exportFileService;
        this.importFileService = importFileService;
    }

    // Starts an export without building the file in this request: the query and sort are packed
    // into a QueryParam under the keys P_QUERY and P_SORT and handed to asyncExcelExport with the
    // RESOURCE_EXCEL_FILE type. The caller gets back the store record's id and the type's business
    // name.
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @ApiOperation(value = "异步导出资源码列表", notes = "异步导出资源码列表")
    @RequestMapping(name = "异步导出资源码列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/async/export", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<ImportFileRespVo> asyncExport(@ApiParam("request") @RequestBody ResourceModel.Request.Query query,
                                                        @ApiParam("sort") Sort sort) {
        // ArrayUtils.isEmpty is true for both a null and a zero-length sheets array, so either is
        // rejected before any work is queued.
        if (ArrayUtils.isEmpty(query.getSheets())) {
            throw new IllegalArgumentException("请选择SheetName");
        }
        // Export requires a user context; with none, the request fails here rather than inside the
        // export service.
        if (null == UserInfoHolder.get()) {
            throw new IllegalArgumentException("请登录");
        }
        final QueryParam queryParam = QueryParam.builder()
                .param("P_QUERY", query)
                .param("P_SORT", sort)
                .build();
        ResourceQueryBo queryBo = new ResourceQueryBo();
        BeanUtils.copyProperties(query, queryBo);
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), ExcelConfigBusinessType.RESOURCE_EXCEL_FILE);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(excelFileStore.getId());
        respVo.setBusinessType(ExcelConfigBusinessType.RESOURCE_EXCEL_FILE.getBusinessName());
        return ResponseEntity.ok(respVo);
    }

    // Builds the workbook inside the request. String ids become Longs, resources and their service
    // APIs are loaded, an .xlsx file is written locally and uploaded, and the uploaded file's id
    // is returned.
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @ApiOperation(value = "导出资源码列表", notes = "导出资源码列表")
    @RequestMapping(name = "导出资源码列表", value = "/api/global/resources/export", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Long> export(@RequestBody List<String> resourceIds, HttpServletRequest request, HttpServletResponse response) {
        if (CollectionUtils.isEmpty(resourceIds)) {
            throw new IllegalArgumentException("id记录不能为空。");
        }
        // Long.valueOf throws NumberFormatException for a non-numeric id such as "abc", so one bad
        // element fails the whole export before anything is loaded.
        List<Long> list = resourceIds.stream().map(Long::valueOf).collect(Collectors.toList());
        List<ResourceExtendDto> extendList = resourcePortService.getExportData(list);
        // Service API rows are derived from the resources already loaded, so they must be fetched
        // after getExportData.
        List<ServiceApiExtendDto> serviceApiList = resourcePortService.getServiceApiData(extendList);
        ResourceWrapper wrapper = new ResourceWrapper();
        wrapper.setResources(extendList);
        wrapper.setServiceApis(serviceApiList);
        String filePath = BasePathUtils.ensureFilePath(request);
        ResourceExcelUtils.writeV2007(filePath, wrapper);
        // Whether or not the upload succeeds, the local workbook is deleted. On failure the cause
        // is only logged, and the caller sees a plain IllegalArgumentException.
        try {
            Long fileId = fileTransferUtilsService.upload(filePath);
            ResponseEntity<Long> responseEntity = ResponseEntity.ok(fileId);
            deleteFile(filePath);
            return responseEntity;
        } catch (Exception e) {
            deleteFile(filePath);
            log.error("上传文件失败", e);
            throw new IllegalArgumentException("上传文件失败。");
        }
    }

    /**
     * 导出资源码yaml文件
     *
     * @param appId    应用ID
     */
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @ResponseBody
    @ApiOperation(value = "导出资源码yaml文件", notes = "导出资源码yaml文件")
    @RequestMapping(name = "导出资源码yaml文件", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/yaml-export", method = RequestMethod.GET)
    public void exportYaml(@RequestParam("appId") Long appId, HttpServletRequest request, HttpServletResponse response) {
        // A null or non-positive appId skips this block and reaches the final throw. For example,
        // appId=0 yields the "不能为空或者负值" error.
        if (appId != null && appId > 0) {
            List<ResourceExtendDto> extendList = resourcePortService.getExportDataByAppId(appId);
            // An app with no resource codes is rejected before any file is created, so there is
            // nothing to clean up on this path.
            if (CollectionUtils.isEmpty(extendList)) {
                throw new IllegalArgumentException("没有查询到资源码记录。");
            }
            Map<String, Object> yamlMap = resourcePortService.getYamlMapByResources(extendList);
            String filePath = BasePathUtils.ensureFilePath(request);
            // The per-request path carries an .xlsx suffix, so it is reused for YAML by swapping
            // that suffix; for example ".../x.xlsx" becomes ".../x.yml". String.replace changes
            // every occurrence of ".xlsx", and a path without it is left unchanged.
            filePath = filePath.replace(".xlsx", ".yml");
            ResourceYamlUtils.writeYmlResource(filePath, yamlMap);
            try {
                // The client always receives the file as resourcecode.yml, regardless of the local
                // name, and the local copy is removed after streaming or on failure.
                DownloadUtils.fileToDownload(response, filePath, "resourcecode.yml");
                deleteFile(filePath);
                return;
            } catch (Exception e) {
                deleteFile(filePath);
                log.error("下载文件失败", e);
                throw new IllegalArgumentException("下载文件失败。");
            }
        }
        throw new IllegalArgumentException("appId不能为空或者负值。");
    }

    @Deprecated
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @ApiOperation(value = "下载文件", notes = "下载文件")
    @RequestMapping(name = "下载文件", value = "/api/global/resources/file/{fileId}", method = RequestMethod.GET)
    public void download(@PathVariable String fileId, HttpServletRequest request, HttpServletResponse response) {
        // The literal id "template" serves the bundled import template. Any other value is treated
        // as a stored file id and downloaded into a fresh per-request path before being streamed
        // as resourceImport.xlsx.
        String filePath;
        if (StringUtils.equals("template", fileId)) {
            filePath = BasePathUtils.getTemplatePath(request, "resourceImport.xlsx");
        } else {
            filePath = BasePathUtils.ensureFilePath(request);
            try {
                // Long.valueOf runs inside this try, so a non-numeric fileId such as "abc" is
                // caught here and reported as a download failure, and the temporary path is
                // cleaned up.
                fileTransferUtilsService.download(filePath, Long.valueOf(fileId));
            } catch (Exception e) {
                deleteFile(filePath);
                log.error("下载文件失败", e);
                throw new IllegalArgumentException("下载文件失败。");
            }
        }
        try {
            DownloadUtils.fileToDownload(response, filePath, "resourceImport.xlsx");
        } finally {
            // The template file is never deleted, because it is the shared original. Only the
            // per-request downloaded copy is removed, whether or not streaming succeeded.
            if (!StringUtils.equals("template", fileId) && StringUtils.isNotBlank(filePath)) {
                deleteFile(filePath);
            }
        }
    }

    // Registers an uploaded workbook for background import. When no user context exists, tenantId
    // and userId stay 0 rather than failing. The file parameter is optional and is passed on even
    // when null. The response reports the business type as the enum constant's name(), unlike
    // asyncExport, which sends getBusinessName().
    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @ApiOperation(value = "异步导入资源码列表", notes = "异步导入资源码列表")
    @RequestMapping(name = "异步导入资源码列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/async/import", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<ImportFileRespVo> asyncImport(@RequestParam(name = "file", required = false) MultipartFile file) {
        Long tenantId = 0L;
        Long userId = 0L;
        if (null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        ExcelFileStore excelFileStore = importFileService.create(file, ExcelConfigBusinessType.RESOURCE_EXCEL_FILE, userId, tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(ExcelConfigBusinessType.RESOURCE_EXCEL_FILE.name());
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }

    // Imports in the request: the upload is saved to a temporary path, parsed with
    // ResourceExcelUtils.extract, and saved through saveResourceData. If the returned wrapper
    // holds resources, a result workbook is written, uploaded, and its id returned; otherwise the
    // body is null.
    @Deprecated
    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @ApiOperation(value = "导入资源码列表", notes = "导入资源码列表")
    @RequestMapping(name = "导入资源码列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/import", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Long> importData(HttpServletRequest request, HttpServletResponse response, @RequestParam(name = "file", required = false) MultipartFile file) {
        if (file != null) {
            // The size check runs before anything touches disk, so an oversized upload leaves no
            // temporary file behind.
            FileUtils.checkFileSize(file, 15L);
            String filePath = BasePathUtils.ensureFilePath(request);
            saveFileToLocal(file, filePath);
            ResourceWrapper resourceWrapper;
            ResourceWrapper result;
            // If parsing or saving throws a RuntimeException, the saved upload is deleted and the
            // original exception is rethrown unchanged, so callers see the service's own error.
            try {
                resourceWrapper = ResourceExcelUtils.extract(filePath);
                result = resourcePortService.saveResourceData(resourceWrapper);
            } catch (RuntimeException e) {
                deleteFile(filePath);
                throw e;
            }
            Long fileId = null;
            // With an empty or null resources list, no result file is produced and fileId stays
            // null, giving a successful response with a null body.
            if (CollectionUtils.isNotEmpty(result.getResources())) {
                String filePath2 = BasePathUtils.ensureFilePath(request);
                result.setSkipReason(false);
                ResourceExcelUtils.writeV2007(filePath2, result);
                try {
                    fileId = fileTransferUtilsService.upload(filePath2);
                    deleteFile(filePath2);
                } catch (Exception e) {
                    // An upload failure removes both the saved upload and the result workbook
                    // before throwing, because the normal cleanup at the end of the method is
                    // never reached.
                    deleteFile(filePath);
                    deleteFile(filePath2);
                    log.error("上传文件失败", e);
                    throw new IllegalArgumentException("上传文件失败。");
                }
            }
            ResponseEntity<Long> responseEntity = ResponseEntity.ok(fileId);
            // The response is built before the original upload is deleted; deleteFile never
            // throws, so this step cannot turn a successful import into an error.
            deleteFile(filePath);
            return responseEntity;
        }
        throw new IllegalArgumentException("请选择导入文件。");
    }

    // Copies the multipart content to the given path and returns that same path. An IOException is
    // logged and rethrown as IllegalArgumentException, so callers only ever see the generic
    // import-failed message.
    private String saveFileToLocal(MultipartFile file, String basePath) {
        File newFile = new File(basePath);
        try {
            file.transferTo(newFile);
            return basePath;
        } catch (IOException e) {
            log.error("导入文件失败", e);
            throw new IllegalArgumentException("导入文件失败");
        }
    }

    // Pages resource codes, passing createTime descending to PageableFactory.ofDefaultSort as the
    // default order. Attributes always include "appName"; withExtendParams "a,b,a" adds a and b
    // once each, because the set drops duplicates.
    @AuthorizedDefinition(resources = {"xforce:operation:resource:read","xforce:operation:user-resource:read"})
    @ApiOperation(value = "获取资源码分页", notes = "通过分页参数，获取资源码分页")
    public ResponseEntity<Page<Resource>> page(
            @ApiParam("request") ResourceModel.Request.Query query,
            @ApiParam("pageable") final Pageable pageable) {
        final Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Set<String> attributes = Stream.of("appName").collect(Collectors.toSet());
        // StringUtils.split treats adjacent commas as one separator and drops empty tokens, so
        // "a,,b" adds only a and b; a blank value adds nothing.
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            attributes.addAll(Arrays.stream(StringUtils.split(query.getWithExtendParams(), ",")).collect(Collectors.toSet()));
        }
        query.setAttributes(attributes);
        Page<Resource> page = resourceService.page(query, currentPageable);
        return ResponseEntity.ok(page);
    }

    // Lists all matching resource codes without paging. A resourceId is required, and attributes
    // are built the same way as in page.
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @ApiIgnore
    @ApiOperation(value = "获取资源码列表", notes = "通过参数，获取资源码列表")
    @ResponseBody
    @RequestMapping(name = "资源码列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/list", method = RequestMethod.GET)
    public ResponseEntity<List<Resource>> list(
            ResourceModel.Request.Query query,
            Sort sort) {
        if (null == query.getResourceId()) {
            throw new IllegalArgumentException("功能集id不能为空");
        }
        Set<String> attributes = Stream.of("appName").collect(Collectors.toSet());
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            attributes.addAll(Arrays.stream(StringUtils.split(query.getWithExtendParams(), ",")).collect(Collectors.toSet()));
        }
        query.setAttributes(attributes);
        // createTime descending is appended only when the caller's sort does not already order by
        // createTime. For example, name ASC becomes name ASC, createTime DESC, while createTime
        // ASC is left as given.
        if (sort.stream().noneMatch(order -> "createTime".equals(order.getProperty()))) {
            sort = sort.and(Sort.by(Sort.Direction.DESC, "createTime"));
        }
        List<Resource> result = resourceService.list(query, sort);
        return ResponseEntity.ok(result);
    }

    // Validation uses the OnCreate group here; update binds its model without that group, so
    // create-only constraints are not applied on update.
    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @ApiOperation("新增资源码")
    public ResponseEntity<Resource> create(
            @ApiParam(value = "model", required = true)
            @Validated(ValidationGroup.OnCreate.class)
                    ResourceModel.Request.Save model) {
        Resource result = resourceService.save(model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @ApiOperation("修改资源码详情")
    public ResponseEntity<Resource> update(
            @ApiParam(value = "id", required = true) final long id,
            @ApiParam(value = "model", required = true) ResourceModel.Request.Save model) {
        Resource result = resourceService.update(id, model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @ApiOperation("获取资源码详情")
    public ResponseEntity<Resource> info(
            @ApiParam(value = "id", required = true) final long id) {
        Resource result = resourceService.findById(id);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @ApiOperation("删除资源码")
    public ResponseEntity<String> delete(
            @ApiParam(value = "id", required = true) final long id) {
        resourceService.deleteById(id);
        return ResponseEntity.ok("删除成功");
    }

    // The status value is passed through without any range check in this layer.
    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @ApiOperation("更新资源码状态")
    public ResponseEntity<String> updateStatus(final long id, final int status) {
        resourceService.updateStatus(id, status);
        return ResponseEntity.ok("更新成功");
    }

    // id names the parent resource code under which the new one is created from the model.
    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @ApiOperation("在父资源码下添加资源码")
    public ResponseEntity<Resource> append(@ApiParam(value = "id", required = true) long id,
                                           @ApiParam(value = "model", required = true) ResourceModel.Request.Save model) {
        Resource result = resourceService.append(id, model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @ApiOperation("资源码批量绑定接口")
    public ResponseEntity<String> bindApis(long id, ResourceModel.Request.BindApis bindApis) {
        resourceService.bindApis(id, bindApis);
        return ResponseEntity.ok("绑定成功");
    }

    // Removes a temporary file if it exists. A failed delete is only logged with its boolean
    // result, never thrown, so cleanup can safely run in catch blocks without hiding the original
    // error.
    private void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleteResult = file.delete();
            log.info("删除文件结果:{}", deleteResult);
        }
    }

    // Tenant-scoped paging: a positive tenantId overrides the query's tenantId, while 0 or a
    // negative value leaves whatever the query already carries. Default sort and attributes follow
    // the other page overload.
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @ApiOperation(value = "获取租户关联的资源码分页", notes = "通过分页参数，获取租户关联的资源码分页")
    public ResponseEntity<Page<Resource>> page(
            long tenantId,
            ResourceModel.Request.Query query,
            final Pageable pageable) {
        final Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // A tenantId of 0 is therefore not treated as a tenant filter at all.
        if (tenantId > 0L) {
            query.setTenantId(tenantId);
        }
        Set<String> attributes = Stream.of("appName").collect(Collectors.toSet());
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            attributes.addAll(Arrays.stream(StringUtils.split(query.getWithExtendParams(), ",")).collect(Collectors.toSet()));
        }
        query.setAttributes(attributes);
        Page<Resource> page = resourceService.page(query, currentPageable);
        return ResponseEntity.ok(page);
    }

    // Converts each ResourceDTO returned by the service into a ResourceDto by property copy,
    // preserving the service's order; an empty service result yields an empty list.
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @ApiOperation(value = "根据用户ID 获取用户role 关联的资源码", notes = "根据用户ID 获取用户role 关联的资源码")
    public ResponseEntity<List<ResourceDto>> getUserRoleResource(Long userId) {
        List<ResourceDTO> resourceDTOList = resourceService.getUserRoleResourceCode(userId);
        List<ResourceDto> resultList = resourceDTOList.stream().map(l -> {
            ResourceDto resourceDto = new ResourceDto();
            BeanUtils.copyProperties(l, resourceDto);
            return resourceDto;
        }).collect(Collectors.toList());
        return ResponseEntity.ok(resultList);
    }
}
