/*
 * Exposes HTTP endpoints for resource codes: paging and listing, create, update, delete, status
 * change, child append, API binding, and file-based import and export. Query and save calls go
 * straight to ResourceService. Synchronous exports and the synchronous import write a temporary
 * file at a path from BasePathUtils, upload or stream it, then delete it through deleteFile on
 * both success and failure. The asynchronous import and export endpoints only hand work to
 * ImportFileService or ExportFileService and return the id of the resulting ExcelFileStore record.
 * The paging and list endpoints always ask for the appName attribute plus any comma-separated
 * extras the caller names.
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
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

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
import org.springdoc.api.annotations.ParameterObject;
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
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Implements both the global and the tenant ResourceApi interfaces, so one bean serves both route
 * families. The two page overloads are told apart by the extra tenantId parameter.
 */
@Tag(name = "资源码相关接口")
@Validated
@Controller
public class ResourceController implements ResourceApi, com.calnelor.api.tenant.resource.ResourceApi {

    private static final Logger log = LoggerFactory.getLogger(ResourceController.class);

    /**
     * Uploads locally written files and downloads stored files by numeric id.
     */
    private final FileTransferUtilsService fileTransferUtilsService;

    private final ResourceService resourceService;

    /**
     * Builds import and export data (resources, their service APIs, YAML maps) and persists
     * imported data.
     */
    private final ResourcePortService resourcePortService;

    private final ExportFileService exportFileService;

    private final ImportFileService importFileService;

    /**
     * All collaborators come in through this constructor and are final, so each request shares the
     * same service instances.
     */
    public ResourceController(ResourceService resourceService, ResourcePortService resourcePortService,
                              FileTransferUtilsService fileTransferUtilsService, ExportFileService exportFileService,
                              ImportFileService importFileService) {
        this.resourceService = resourceService;
        this.resourcePortService = resourcePortService;
        this.fileTransferUtilsService = fileTransferUtilsService;
        this.exportFileService = exportFileService;
        this.importFileService = importFileService;
    }

    /**
     * 异步导出资源码列表
     *
     * @return
     */
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @Operation(description = "异步导出资源码列表", summary = "异步导出资源码列表")
    @RequestMapping(name = "异步导出资源码列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/async/export", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<ImportFileRespVo> asyncExport(@RequestBody ResourceModel.Request.Query query, @ParameterObject Sort sort) {
        // A null or empty sheet array is rejected before anything else runs.
        if (ArrayUtils.isEmpty(query.getSheets())) {
            throw new IllegalArgumentException("请选择SheetName");
        }
        // Requires a user context, unlike asyncImport, which falls back to zero ids when none is
        // present.
        if (null == UserInfoHolder.get()) {
            throw new IllegalArgumentException("请登录");
        }
        // The query and sort reach the export service only inside this map, under the keys P_QUERY
        // and P_SORT.
        QueryParam queryParam =  QueryParam.builder()
                .param("P_QUERY", query)
                .param("P_SORT", sort)
                .build();
        ResourceQueryBo queryBo = new ResourceQueryBo();
        BeanUtils.copyProperties(query, queryBo);
        // The response carries only the store record's id and business name, not file content.
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), ExcelConfigBusinessType.RESOURCE_EXCEL_FILE);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(excelFileStore.getId());
        // The business type here is getBusinessName(), while asyncImport returns the enum's
        // name(); clients may see different strings for the same type.
        respVo.setBusinessType(ExcelConfigBusinessType.RESOURCE_EXCEL_FILE.getBusinessName());
        return ResponseEntity.ok(respVo);
    }

    /**
     * 导出资源码列表
     *
     * @param resourceIds
     * @param request
     * @param response
     * @return
     */
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @Operation(description = "导出资源码列表", summary = "导出资源码列表")
    @RequestMapping(name = "导出资源码列表", value = "/api/global/resources/export", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Long> export(@RequestBody List<String> resourceIds, HttpServletRequest request, HttpServletResponse response) {
        // A null or empty id list is rejected before any file is created.
        if (CollectionUtils.isEmpty(resourceIds)) {
            throw new IllegalArgumentException("id记录不能为空。");
        }
        // Each id is parsed with Long.valueOf, so a non-numeric entry such as "12a" throws
        // NumberFormatException before any data is read.
        List<Long> list = resourceIds.stream().map(Long::valueOf).collect(Collectors.toList());
        List<ResourceExtendDto> extendList = resourcePortService.getExportData(list);
        // The service-API rows are derived from the resource rows just loaded, so this call must
        // follow getExportData.
        List<ServiceApiExtendDto> serviceApiList = resourcePortService.getServiceApiData(extendList);
        ResourceWrapper wrapper = new ResourceWrapper();
        wrapper.setResources(extendList);
        wrapper.setServiceApis(serviceApiList);

        // A fresh temporary path is obtained per request; the workbook is written there and must
        // be removed on every exit path below.
        String filePath = BasePathUtils.ensureFilePath(request);
        ResourceExcelUtils.writeV2007(filePath, wrapper);
        try {
            // The uploaded file's id is the response body. The local copy is deleted after the
            // upload succeeds or fails, and any upload exception is reported as an
            // IllegalArgumentException.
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
     * 通过yaml文件（模结构)导出资源码文件
     * @param request
     * @param response
     */
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @ResponseBody
    @Operation(description = "导出资源码yaml文件", summary = "导出资源码yaml文件")
    @RequestMapping(name = "导出资源码yaml文件", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/yaml-export", method = RequestMethod.GET)
    public void exportYaml(@RequestParam("appId") Long appId, HttpServletRequest request, HttpServletResponse response) {
        // Only a positive appId proceeds; null, 0 or negative values fall through to the error at
        // the end.
        if (appId != null && appId > 0) {
            List<ResourceExtendDto> extendList = resourcePortService.getExportDataByAppId(appId);
            // An app with no resource codes is an error rather than an empty YAML download.
            if (CollectionUtils.isEmpty(extendList)) {
                throw new IllegalArgumentException("没有查询到资源码记录。");
            }
            Map<String, Object> yamlMap = resourcePortService.getYamlMapByResources(extendList);
            String filePath = BasePathUtils.ensureFilePath(request);
            // Swaps the extension when the generated path contains .xlsx, for example /tmp/a.xlsx
            // becomes /tmp/a.yml; a path without .xlsx is used unchanged.
            filePath = filePath.replace(".xlsx", ".yml");
            ResourceYamlUtils.writeYmlResource(filePath, yamlMap);
            try {
                // The client sees the file under the fixed name resourcecode.yml whatever the
                // local path is; the local file is deleted whether streaming succeeds or fails.
                DownloadUtils.fileToDownload(request, response, filePath, "resourcecode.yml");
                deleteFile(filePath);
            } catch (Exception e) {
                deleteFile(filePath);
                log.error("下载文件失败", e);
                throw new IllegalArgumentException("下载文件失败。");
            }
        } else {
            throw new IllegalArgumentException("appId不能为空或者负值。");
        }
    }



    /**
     * 下载文件。废弃
     *
     * @param fileId
     * @param request
     * @param response
     */
    @Deprecated
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @Operation(description = "下载文件", summary = "下载文件")
    @RequestMapping(name = "下载文件", value = "/api/global/resources/file/{fileId}", method = RequestMethod.GET)
    public void download(@PathVariable String fileId, HttpServletRequest request, HttpServletResponse response) {
        String filePath;
        // The literal id "template" selects the bundled import template; any other value is
        // treated as a stored file id.
        if (StringUtils.equals("template", fileId)) {
            filePath = BasePathUtils.getTemplatePath(request, "resourceImport.xlsx");
        } else {
            filePath = BasePathUtils.ensureFilePath(request);
            try {
                // Long.valueOf sits inside the try, so a non-numeric id is also reported as a
                // download failure after the temporary path is cleaned up.
                fileTransferUtilsService.download(filePath, Long.valueOf(fileId));
            } catch (Exception e) {
                deleteFile(filePath);
                log.error("下载文件失败", e);
                throw new IllegalArgumentException("下载文件失败。");
            }
        }
        try {
            // Both branches stream under the name resourceImport.xlsx.
            DownloadUtils.fileToDownload(request, response, filePath, "resourceImport.xlsx");
        } finally {
            // The template file is never deleted, because it is shared across requests. Only the
            // temporary copy fetched by id is removed once streaming ends, whether or not it succeeded.
            if (!StringUtils.equals("template", fileId) && StringUtils.isNotBlank(filePath)) {
                deleteFile(filePath);
            }
        }
    }

    /**
     * 异步导入资源码列表
     *
     * @param file
     * @return
     */
    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @Operation(description = "异步导入资源码列表", summary = "异步导入资源码列表")
    @RequestMapping(name = "异步导入资源码列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/async/import", consumes = "multipart/form-data", produces = "application/json", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<ImportFileRespVo> asyncImport(@RequestPart(name = "file", required = false) MultipartFile file) {
        // Without a user context the import is recorded with tenant and user id 0.
        Long tenantId = 0L;
        Long userId = 0L;

        if (null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        // The multipart part is optional, so file may be null here; this method passes it on
        // without checking.
        ExcelFileStore excelFileStore = importFileService.create(file, ExcelConfigBusinessType.RESOURCE_EXCEL_FILE, userId, tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(ExcelConfigBusinessType.RESOURCE_EXCEL_FILE.name());
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }


    /**
     * 导入资源码，废弃
     *
     * @param file
     * @param request
     * @param response
     * @return
     */
    @Deprecated
    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @Operation(description = "导入资源码列表", summary = "导入资源码列表")
    @RequestMapping(name = "导入资源码列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/import", consumes = "multipart/form-data", produces = "application/json", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<Long> importData(@RequestPart(name = "file", required = false) MultipartFile file, HttpServletRequest request, HttpServletResponse response) {
        // Unlike asyncImport, a missing file is rejected immediately.
        if (file == null) {
            throw new IllegalArgumentException("请选择导入文件。");
        }
        FileUtils.checkFileSize(file, 15L);
        String filePath = BasePathUtils.ensureFilePath(request);
        ResourceWrapper result;
        // Saving, parsing and persisting share one try, so any runtime failure in these steps
        // removes the local copy before the exception propagates unchanged.
        try {
            saveFileToLocal(file, filePath);
            ResourceWrapper resourceWrapper = ResourceExcelUtils.extract(filePath);
            result = resourcePortService.saveResourceData(resourceWrapper);
        } catch (RuntimeException e) {
            deleteFile(filePath);
            throw e;
        }
        Long fileId = null;
        // A result workbook is produced only when the returned wrapper still holds resources;
        // otherwise the response body is a null file id.
        if (CollectionUtils.isNotEmpty(result.getResources())) {
            // A second temporary path keeps the result workbook separate from the uploaded copy,
            // which is still on disk at this point.
            String filePath2 = BasePathUtils.ensureFilePath(request);
            // The wrapper's skip-reason flag is cleared before it is written back out.
            result.setSkipReason(false);
            ResourceExcelUtils.writeV2007(filePath2, result);
            try {
                fileId = fileTransferUtilsService.upload(filePath2);
                deleteFile(filePath2);
            } catch (Exception e) {
                // On upload failure both temporary files are removed, because the final cleanup
                // below is never reached.
                deleteFile(filePath);
                deleteFile(filePath2);
                log.error("上传文件失败", e);
                throw new IllegalArgumentException("上传文件失败。");
            }
        }
        ResponseEntity<Long> responseEntity = ResponseEntity.ok(fileId);
        // The uploaded copy is deleted only after every earlier step has finished.
        deleteFile(filePath);
        return responseEntity;
    }

    /**
     * Copies the multipart content to the given path and returns that same path; an IOException
     * becomes an IllegalArgumentException with a generic message.
     */
    private String saveFileToLocal(MultipartFile file, String basePath){
        File newFile = new File(basePath);
        try {
            file.transferTo(newFile);
            return basePath;
        } catch (IOException e) {
            log.error("导入文件失败", e);
            throw new IllegalArgumentException("导入文件失败");
        }
    }



    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:resource:read", "xforce:operation:user-resource:read"})
    @Operation(description = "获取资源码分页", summary = "通过分页参数，获取资源码分页")
    public ResponseEntity<Page<Resource>> page(@ParameterObject ResourceModel.Request.Query query, @ParameterObject Pageable pageable) {
        // Passes createTime descending to PageableFactory.ofDefaultSort as the default order for
        // this page request.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // appName is always requested. Extra names come from withExtendParams split on commas, so
        // "roles,,apis" adds roles and apis; empty tokens are dropped and repeats collapse in the
        // set.
        Set<String> attributes = Stream.of("appName").collect(Collectors.toSet());
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            attributes.addAll(Arrays.stream(StringUtils.split(query.getWithExtendParams(), ",")).collect(Collectors.toSet()));
        }
        // The attribute set is stored on the query object itself, so the service reads it from
        // there.
        query.setAttributes(attributes);
        Page<Resource> page = resourceService.page(query, currentPageable);
        return ResponseEntity.ok(page);
    }


    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @Operation(description = "获取资源码列表", summary = "通过参数，获取资源码列表", hidden = true)
    @ResponseBody
    @RequestMapping(name = "资源码列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/resources/list", method = RequestMethod.GET)
    public ResponseEntity<List<Resource>> list(@ParameterObject ResourceModel.Request.Query query, @ParameterObject Sort sort) {
        // A query without resourceId is rejected before the attribute set is built.
        if (null == query.getResourceId()) {
            throw new IllegalArgumentException("功能集id不能为空");

        }
        Set<String> attributes = Stream.of("appName").collect(Collectors.toSet());
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            attributes.addAll(Arrays.stream(StringUtils.split(query.getWithExtendParams(), ",")).collect(Collectors.toSet()));
        }
        query.setAttributes(attributes);
        // createTime descending is appended only when the sort does not already name createTime in
        // any direction. For example, name,asc becomes name asc then createTime desc, while
        // createTime,asc is left as given.
        if (sort.stream().noneMatch(order -> "createTime".equals(order.getProperty()))) {
            sort = sort.and(Sort.by(Sort.Direction.DESC, "createTime"));
        }
        List<Resource> result = resourceService.list(query, sort);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @Operation(description = "新增资源码")
    @Override
    public ResponseEntity<Resource> create(@Validated(ValidationGroup.OnCreate.class) ResourceModel.Request.Save model) {
        Resource result = resourceService.save(model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @Operation(description = "修改资源码详情")
    @Override
    public ResponseEntity<Resource> update(@Parameter(required = true) long id, ResourceModel.Request.Save model) {
        Resource result = resourceService.update(id, model);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @Operation(description = "获取资源码详情")
    public ResponseEntity<Resource> info(@Parameter(required = true) long id) {
        Resource result = resourceService.findById(id);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @Operation(description = "删除资源码")
    @Override
    public ResponseEntity<String> delete(@Parameter(required = true) long id) {
        resourceService.deleteById(id);
        return ResponseEntity.ok("删除成功");
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @Operation(description = "更新资源码状态")
    @Override
    public ResponseEntity<String> updateStatus(long id, int status) {
        // The status value goes to the service unchecked here; any range rules live in
        // ResourceService.
        resourceService.updateStatus(id, status);
        return ResponseEntity.ok("更新成功");
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @Operation(description = "在父资源码下添加资源码")
    @Override
    public ResponseEntity<Resource> append(@Parameter(required = true) long id, ResourceModel.Request.Save model) {
        // id is the parent resource; the new resource is built from the model under it.
        Resource result = resourceService.append(id, model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:save")
    @Operation(description = "资源码批量绑定接口")
    @Override
    public ResponseEntity<String> bindApis(long id, ResourceModel.Request.BindApis bindApis) {
        // Binds the APIs described by bindApis to the resource with this id in one service call.
        resourceService.bindApis(id, bindApis);
        return ResponseEntity.ok("绑定成功");
    }

    /**
     * A missing file is ignored. A failed delete is only logged at info level with the boolean
     * result and never throws, so cleanup cannot hide the error that triggered it.
     */
    private void deleteFile(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleteResult = file.delete();
            log.info("删除文件结果:{}", deleteResult);
        }
    }

    @Override
    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @Operation(description = "获取租户关联的资源码分页", summary = "通过分页参数，获取租户关联的资源码分页")
    public ResponseEntity<Page<Resource>> page(@Parameter(required = true) long tenantId, @ParameterObject ResourceModel.Request.Query query, @ParameterObject Pageable pageable) {
        // Same default createTime-descending order as the global page endpoint.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // The path tenant overrides the query's tenantId only when positive; with 0 or a negative
        // value, whatever tenantId the query already holds is kept.
        if (tenantId > 0) {
            query.setTenantId(tenantId);
        }
        // Builds the same attribute set as the global page endpoint: appName plus the
        // comma-separated extras.
        Set<String> attributes = Stream.of("appName").collect(Collectors.toSet());
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            attributes.addAll(Arrays.stream(StringUtils.split(query.getWithExtendParams(), ",")).collect(Collectors.toSet()));
        }
        query.setAttributes(attributes);
        Page<Resource> page = resourceService.page(query, currentPageable);
        return ResponseEntity.ok(page);
    }

    @AuthorizedDefinition(resources = "xforce:operation:resource:read")
    @Operation(description = "根据用户ID 获取用户role 关联的资源码", summary = "根据用户ID 获取用户role 关联的资源码")
    public ResponseEntity<List<ResourceDto>> getUserRoleResource(Long userId) {

        // Each service ResourceDTO is copied property by property into a ResourceDto; properties
        // whose names do not match stay unset.
        List<ResourceDTO> resourceDTOList = resourceService.getUserRoleResourceCode(userId);
        List<ResourceDto> resultList = resourceDTOList.stream().map(l -> {
            ResourceDto resourceDto = new ResourceDto();
            BeanUtils.copyProperties(l, resourceDto);
            return resourceDto;
        }).collect(Collectors.toList());

        return ResponseEntity.ok(resultList);
    }
}
