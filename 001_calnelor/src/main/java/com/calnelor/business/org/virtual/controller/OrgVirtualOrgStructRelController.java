/*
 * Exposes endpoints for linking business (virtual) organizations to administrative organization
 * structures, in two forms taken from the two implemented interfaces: one takes the tenant from
 * the logged-in user through UserInfoHolder, the other resolves it from a tenantKey path value
 * through AbstractController.toTenant. Paging and relating set the tenant id on the request model
 * and then delegate to OrgVirtualOrgStructService. Excel export and import are handed to
 * ExportFileService and ImportFileService. Each returns a stored ExcelFileStore record whose id
 * goes back to the client in an ImportFileRespVo.
 */
package com.calnelor.business.org.virtual.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.current.org.virtual.OrgVirtualOrgStructRelApi;
import com.calnelor.api.model.OrgVirtualOrgStructRelModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.org.virtual.service.OrgVirtualOrgStructService;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.OrgVirtualOrgStructRel;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * <p>
 * 虚拟组织行政组织关联  前端控制器
 * </p>
 */
@Api("虚拟组织行政组织关联控制器")
@Controller
public class OrgVirtualOrgStructRelController extends AbstractController implements OrgVirtualOrgStructRelApi, com.calnelor.api.tenant.org.virtual.OrgVirtualOrgStructRelApi {

    private static final Logger log = LoggerFactory.getLogger(OrgVirtualOrgStructRelController.class);
    @Autowired
    private OrgVirtualOrgStructService orgVirtualOrgStructService;
    @Autowired
    private ExportFileService exportFileService;
    @Autowired
    private ImportFileService importFileService;

    @ResponseBody
    @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:save")
    @ApiOperation(value = "业务组织关联行政组织批量导出excel", notes = "业务组织关联行政组织批量导出excel")
    @RequestMapping(name = "业务组织关联行政组织批量导出excel", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgvirtual-orgstructs/orgvirtual-orgstructs/export", method = RequestMethod.POST)
    @Override
    public ResponseEntity<ImportFileRespVo> batchExportBind(@ApiParam("request") @RequestBody OrgVirtualOrgStructRelModel.Request.ExcelExportQuery request) {
        // An export must name at least one sheet; ArrayUtils.isEmpty treats both a null and an
        // empty sheets array as empty, so either is rejected before any export is requested.
        if (ArrayUtils.isEmpty(request.getSheets())) {
            throw new IllegalArgumentException("请选择SheetName");
        }

        // The whole request object goes in under the single key P_QUERY, so the export side reads
        // all filters and sheet choices from that one parameter.
        QueryParam queryParam = QueryParam.builder()
                .param("P_QUERY", request)
                .build();

        // The file record comes back from asyncExcelExport and its id is what the client receives
        // to follow this export.
        ExcelFileStore exportFile = exportFileService.asyncExcelExport(queryParam.params(), ExcelConfigBusinessType.ORG_VIRTUAL_ORG_STRUCT_CONFIG_EXCEL_FILE);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(exportFile.getId());
        // Export responses carry the display name from getBusinessName, while the import endpoint
        // uses the enum constant name. The two responses therefore hold different businessType
        // strings for the same configuration.
        respVo.setBusinessType(ExcelConfigBusinessType.ORG_VIRTUAL_ORG_STRUCT_CONFIG_EXCEL_FILE.getBusinessName());

        return ResponseEntity.ok(respVo);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:save")
    @ApiOperation(value = "业务组织关联行政组织批量导入excel")
    @ResponseBody
    @RequestMapping(name = "业务组织关联行政组织批量导入excel", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgvirtual-orgstructs/orgvirtual-orgstructs/import", produces = "application/json", method = RequestMethod.POST)
    @Override
    public ResponseEntity<ImportFileRespVo> batchImportBind(@RequestParam(value = "file") MultipartFile file) {
        // Tenant and user ids come from the authenticated session rather than the request, so the
        // upload is stored under the caller's own tenant and user.
        IAuthorizedUser user = UserInfoHolder.currentUser();
        Long tenantId = user.getTenantId();
        Long userId = user.getId();
        String businessType = ExcelConfigBusinessType.ORG_VIRTUAL_ORG_STRUCT_CONFIG_EXCEL_FILE.name();

        // The uploaded file is saved as a record tagged with the business type. The response
        // returns both the record id and the source file id.
        ExcelFileStore excelFile = importFileService.createAndSaveFile(file, businessType, userId, tenantId);

        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(businessType);
        respVo.setFileId(excelFile.getSourceFileId());
        respVo.setId(excelFile.getId());

        return ResponseEntity.ok(respVo);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:read")
    @ApiOperation("当前租户下业务组织关联的行政组织分页查询")
    @Override
    public ResponseEntity<Page<OrgVirtualOrgStructRel>> page(OrgVirtualOrgStructRelModel.Request.Query query, Pageable pageable) {

        // A createTime descending sort is passed to PageableFactory as the default ordering, which
        // makes newest links the preferred order for pages.
        Pageable pageRequest = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // Any tenantId the client put in the query is replaced by the session tenant before the
        // service runs.
        query.setTenantId(UserInfoHolder.currentUser().getTenantId());

        Page<OrgVirtualOrgStructRel> page = orgVirtualOrgStructService.page(query, pageRequest);

        return ResponseEntity.ok(page);
    }


    @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:save")
    @ApiOperation("当前租户下业务组织增加行政组织关联")
    @Override
    public ResponseEntity<Boolean> relate(@RequestBody OrgVirtualOrgStructRelModel.Request.Relate model) {
        // As in paging, the tenant on the relate model is overwritten from the session, so the
        // link is created under the caller's tenant.
        model.setTenantId(UserInfoHolder.currentUser().getTenantId());
        return ResponseEntity.ok(orgVirtualOrgStructService.relate(model));
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:read")
    @ApiOperation("指定租户下业务组织关联的行政组织分页查询")
    @Override
    public ResponseEntity<Page<OrgVirtualOrgStructRel>> page(@PathVariable("tenantKey") String tenantKey, OrgVirtualOrgStructRelModel.Request.Query query, Pageable pageable) {

        Pageable pageRequest = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // Here the tenant comes from the tenantKey path value instead of the session, so the same
        // query model can target a named tenant. The resolved id replaces any tenantId in the
        // query.
        Long tenantId = super.toTenant(tenantKey, false).getTenantId();
        query.setTenantId(tenantId);

        Page<OrgVirtualOrgStructRel> page = orgVirtualOrgStructService.page(query, pageRequest);

        return ResponseEntity.ok(page);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:save")
    @ApiOperation("指定租户下业务组织增加行政组织关联")
    @Override
    public ResponseEntity<Boolean> relate(@PathVariable("tenantKey") String tenantKey, @RequestBody OrgVirtualOrgStructRelModel.Request.Relate model) {
        // The tenant is resolved from tenantKey and forced onto the model before relate is called,
        // mirroring the session-based overload above.
        Long tenantId = super.toTenant(tenantKey, false).getTenantId();
        model.setTenantId(tenantId);
        return ResponseEntity.ok(orgVirtualOrgStructService.relate(model));
    }
}
