/*
 * Exposes company and service-package operations under the CompanyServiceApi contract: binding and
 * unbinding packages to companies, changing package status, reading a company's package detail and
 * audit history, and moving package data in and out through Excel. Each handler checks only what
 * it needs itself, then hands the work to CompanyServicePackageService or to the organisation,
 * package, Excel and file services injected through the constructor. The controller keeps no state
 * beyond these collaborators and a logger. The Excel export and upload handlers return ids of
 * stored file records rather than file content.
 */
package com.calnelor.business.company.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.company.CompanyServiceApi;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.CompnayResourceSetModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.company.service.CompanyServicePackageService;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.FileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.domain.company.CompanyPackageExportDto;
import com.calnelor.domain.company.CompanyServicePackageAuditDto;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.ServicePackage;
import com.calnelor.tenant.core.exception.UnknownException;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.geewit.core.jackson.view.View;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.web.utils.JsonUtils;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Only batchImport and uploadExcelFile declare request mappings here; the other handlers implement
 * CompanyServiceApi methods. The AuthorizedDefinition resources split them into read and save
 * permissions.
 */
@Api(value = "公司服务包相关接口", description = "公司服务包相关接口")
@Controller
public class CompanyServiceController implements CompanyServiceApi {

    /**
     * Serves every bind, unbind, status and delete handler, the histories query and the export
     * data lookup; each other collaborator is used by a single handler.
     */
    private final CompanyServicePackageService companyServicePackageService;
    private final OrgService orgService;
    private final ServicePackageService servicePackageService;
    private final ExcelService excelService;
    private final FileService fileService;
    private final ImportFileService importFileService;
    private final CompanyService companyService;
    private final ExportFileService exportFileService;

    /**
     * Used by bindCompanyPackages to log each request as JSON and by export to record failures
     * while writing the Excel file.
     */
    Logger logger = LoggerFactory.getLogger(CompanyServiceController.class);

    /**
     * Spring injects the collaborators through this constructor. Its parameter order differs from
     * the field order (exportFileService comes before companyService), so direct callers must
     * follow this signature.
     */
    public CompanyServiceController(
            final CompanyServicePackageService companyServicePackageService,
            final OrgService orgService,
            final ServicePackageService servicePackageService,
            final ExcelService excelService,
            final FileService fileService,
            final ImportFileService importFileService,
            final ExportFileService exportFileService,
            final CompanyService companyService) {
        this.companyServicePackageService = companyServicePackageService;
        this.orgService = orgService;
        this.servicePackageService = servicePackageService;
        this.excelService = excelService;
        this.fileService = fileService;
        this.importFileService = importFileService;
        this.exportFileService = exportFileService;
        this.companyService = companyService;
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation(value = "绑定公司和服务包2.0-7", notes = "如果服务包不存在就用功能集合创建服务包")
    @JsonView(View.Page.class)
    public ResponseEntity<String> bindCompanyResourceSet(List<CompnayResourceSetModel.Request.CompanyPackageBind> companyPackageBindRequest) {
        // Creating any package missing for a resource set and binding it both happen inside this
        // one service call. Failure shows up only as an exception; on success the reply is always
        // the fixed message.
        companyServicePackageService.createServicePackageAndBindCompanyFromResourceSet(companyPackageBindRequest);
        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("公司绑定服务包")
    @JsonView(View.Page.class)
    public ResponseEntity<String> bindPackages(Long tenantId, CompanyModel.Request.BindTaxNumAndPackage bindPackage) {
        // The tenant comes as a separate argument, not from the bind request, and both go to the
        // service unchanged.
        companyServicePackageService.bindCompanyAndPackage(tenantId, bindPackage);
        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("公司绑定服务包")
    public ResponseEntity<String> bindCompanyPackages(CompanyModel.Request.BindCompanyPackages bindCompanyPackages) {
        // Logging happens before validation, so requests rejected below are still logged.
        logger.info("bindCompanyPackages==={}", JsonUtils.toJson(bindCompanyPackages));
        // Rejects only when both the single id and the id list are missing.
        // CollectionUtils.isEmpty treats a null list as empty. Example: companyId=null with
        // companyIds=[5] passes, and companyId=7 with an empty list also passes.
        if (bindCompanyPackages.getCompanyId() == null && CollectionUtils.isEmpty(bindCompanyPackages.getCompanyIds())) {
            throw new IllegalArgumentException("公司id不能为空");
        }
        companyServicePackageService.bindCompanyPackages(bindCompanyPackages);
        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:read")
    @ApiOperation("获取公司服务包详情")
    public ResponseEntity<CompanyModel.Request.CompanyPackageDetail> info(long tenantId, long companyId) {
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(tenantId);
        orgQuery.setCompanyId(companyId);
        // The named entity graph "Org.graph.full" loads the org so its company and tenant names
        // are available below. If no org matches the tenant and company pair, the handler fails
        // here, before packages are queried.
        OrgStruct org = orgService.findOne(orgQuery, EntityGraphs.named("Org.graph.full"))
                .orElseThrow(() -> new IllegalArgumentException("找不到对应的组织信息"));

        ServicePackageModel.Request.Query packageQuery = new ServicePackageModel.Request.Query();
        packageQuery.setTenantId(tenantId);
        packageQuery.setCompanyId(companyId);
        // The service is asked to include resource sets as extended parameters, filtered by the
        // attribute set {root, app} and by status 1.
        packageQuery.setWithExtendParams("resourcesets");
        packageQuery.setAttributes(Stream.of("root", "app").collect(Collectors.toSet()));
        packageQuery.setStatus(1);
        // Sort.unsorted leaves the order to the service. If no package matches, the detail still
        // returns, with an empty package list.
        List<ServicePackage> packages = servicePackageService.list(packageQuery, Sort.unsorted());
        CompanyModel.Request.CompanyPackageDetail<ServicePackage> companyPackageDetail = new CompanyModel.Request.CompanyPackageDetail<>();
        companyPackageDetail.setCompanyId(companyId);
        companyPackageDetail.setCompanyName(org.getCompanyName());
        companyPackageDetail.setTenantId(tenantId);
        companyPackageDetail.setTenantName(org.getTenantName());
        companyPackageDetail.setPackages(packages);
        return ResponseEntity.ok(companyPackageDetail);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("修改公司服务包状态")
    public ResponseEntity<String> changeCompanyServiceStatus(Long companyId,
                                                             Long tenantId,
                                                             CompanyModel.Request.ChangeCompanyPackageStatus changePackageStatus) {
        // The tenant and company arrive as separate parameters; the package ids, new status and
        // reason come from the body and pass through unchanged.
        companyServicePackageService.changeCompanyServiceStatus(
                tenantId,
                companyId,
                changePackageStatus.getServicePackageIds(),
                changePackageStatus.getStatus(),
                changePackageStatus.getOperateReason()
        );

        return ResponseEntity.ok("修改成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("根据租户id和公司id批量修改公司服务包状态")
    public ResponseEntity<String> changeStatus(CompanyModel.Request.ChangePackageStatus changePackageStatus) {
        // Unlike changeCompanyServiceStatus, no package id list is sent. The tenant and company
        // pair in the body decides which packages the service changes.
        companyServicePackageService.changeStatusByTenantIdAndCompanyId(
                changePackageStatus.getTenantId(),
                changePackageStatus.getCompanyId(),
                changePackageStatus.getStatus(),
                changePackageStatus.getOperateReason()
        );

        return ResponseEntity.ok("修改成功");
    }

    @ResponseBody
    @ApiOperation("解绑公司服务包")
    public ResponseEntity<String> delete(long id) {
        // The id is passed straight to unbindCompanyPackages, and the reply is a fixed message.
        companyServicePackageService.unbindCompanyPackages(id);
        return ResponseEntity.ok("解绑成功");
    }

    @ResponseBody
    @ApiOperation("删除公司服务包")
    public ResponseEntity<String> deleteByCompanyIdAndTenantId(Long companyId, Long tenantId) {
        companyServicePackageService.deleteByCompanyIdAndTenantId(companyId, tenantId);
        // Returns an ok response with no body, unlike the other handlers, which return a message.
        return ResponseEntity.ok();
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("导入公司服务包excel")
    @RequestMapping(name = "导入公司服务包excel",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/packages/import",
            produces = "application/json",
            method = RequestMethod.POST)
    @ResponseBody
    @Deprecated
    public ResponseEntity batchImport(@RequestParam("file") MultipartFile file) {
        // ExcelService handles the whole import, including the response that goes back to the
        // caller.
        return excelService.batchImportCompanyPackages(file);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:read")
    @Deprecated
    public ResponseEntity export(@RequestBody CompanyServiceRelModel.Request.CompanyPackageExport export) {
        // Both the company list and the tenant list must be non-empty. They are checked before any
        // data is fetched, and the company check comes first.
        if (CollectionUtils.isEmpty(export.getCompanyIds())) {
            throw new UnknownException("未选择公司");
        }
        if (CollectionUtils.isEmpty(export.getTenantIds())) {
            throw new UnknownException("未选择租户");
        }

        List<CompanyPackageExportDto> companyPackageExportDtos = companyServicePackageService.getExportData(export.getCompanyIds(),
                export.getTenantIds());
        // An empty result is an error rather than an empty file, so no file is written when
        // nothing matches.
        if (CollectionUtils.isEmpty(companyPackageExportDtos)) {
            throw new UnknownException("导出失败，没有获取到公司");
        }
        // LinkedHashMap keeps insertion order, so the columns come out as tenant code, tax number,
        // package codes, then status. Each key is a JSON property name read from the rows, and
        // each value is its header.
        LinkedHashMap<String, String> rules = new LinkedHashMap<>();
        rules.put("tenantCode", "租户代码");
        rules.put("taxNum", "公司税号");
        rules.put("packageCodes", "产品服务包代码");
        rules.put("statusName", "状态");
        Long fileId;
        try {
            // WriteMapNullValue keeps null-valued properties in the JSON, so every row carries all
            // four keys even when a value is missing.
            String json = JSON.toJSONString(companyPackageExportDtos, SerializerFeature.WriteMapNullValue);
            fileId = fileService.exportDataExcel(json, rules, "公司服务包导出列表");
        } catch (Exception e) {
            logger.error("上传文件失败", e);
            throw new UnknownException("公司服务包导出失败");
        }
        return ResponseEntity.ok(fileId);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:read")
    @ApiOperation(value = "公司服务包批量异步导出", notes = "公司服务包批量异步导出")
    public ResponseEntity batchAsyncExport(@RequestBody CompanyServiceRelModel.Request.CompanyPackageExport export) {
        // Sheets are checked first, then companies, then tenants; the first empty one ends the
        // request.
        if (ArrayUtils.isEmpty(export.getSheets())) {
            throw new UnknownException("请选择SheetName");
        }
        if (CollectionUtils.isEmpty(export.getCompanyIds())) {
            throw new UnknownException("未选择公司");
        }
        if (CollectionUtils.isEmpty(export.getTenantIds())) {
            throw new UnknownException("未选择租户");
        }
        // The whole request object goes into the parameter map under the key "P_QUERY", which is
        // the only parameter passed to the export.
        QueryParam queryParam = QueryParam.builder().param("P_QUERY", export).build();
        BusinessType businessType = ExcelConfigBusinessType.COMPANY_PACKAGE_IMPORT;
        // The response carries the id of the returned file-store record and the business type's
        // display name, not the exported data.
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), businessType);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(excelFileStore.getId());
        respVo.setBusinessType(businessType.getBusinessName());
        return ResponseEntity.ok(respVo);

    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("公司服务包批量导入上传")
    @ResponseBody
    @RequestMapping(name = "公司服务包批量导入上传", value = "/api/global/companypackage/file/excel", produces = "application/json", method = RequestMethod.POST)
    public ResponseEntity<ImportFileRespVo> uploadExcelFile(@RequestParam("file") MultipartFile file) {
        // With no user in context, the file is stored with tenantId and userId both left at 0.
        Long tenantId = 0L;
        Long userId = 0L;
        // UserInfoHolder.get() is read three times, so the tenant and user both come from whatever
        // it returns on each call.
        if (null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        // The enum constant's name() is stored and returned as the business type, whereas
        // batchAsyncExport returns getBusinessName().
        String businessTypeName = ExcelConfigBusinessType.COMPANY_PACKAGE_IMPORT.name();
        ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, businessTypeName, userId, tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(businessTypeName);
        // The response carries both the source file id and the id of the file-store record that
        // wraps it.
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }

    @Override
    public ResponseEntity<Page<CompanyServicePackageAuditDto>> histories(Long companyId, Pageable pageable) {
        // The paging and sort in pageable pass through to the service unchanged, and the resulting
        // page is returned as is.
        Page<CompanyServicePackageAuditDto> page = companyServicePackageService.findCompanyServiceRelHistories(companyId, pageable);
        return ResponseEntity.ok(page);
    }

    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("公司解绑服务包")
    @JsonView(View.Page.class)
    public ResponseEntity<String> unBindPackages(Long tenantId, CompanyModel.Request.UnBindPackages unBindPackages) {
        // The tenant comes from a separate parameter and the packages to unbind from the body; on
        // success the reply is a fixed message.
        companyServicePackageService.unBindCompanyAndPackage(tenantId, unBindPackages);
        return ResponseEntity.ok("解绑成功");
    }
}
