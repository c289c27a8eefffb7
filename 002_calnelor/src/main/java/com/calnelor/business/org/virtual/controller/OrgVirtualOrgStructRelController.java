/*
 * REST controller for links between business (virtual) organizations and administrative
 * organizations. It offers an Excel export and import, and paged query and relate methods. The
 * export and import only register an Excel file record through the export or import service and
 * return its ids to the client. The page and relate methods each come in two overloads: one works
 * on the logged-in user's tenant, and the other resolves a tenant from a tenant key. Both
 * overloads set the tenant id on the request model themselves before calling
 * OrgVirtualOrgStructService.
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
 * Implements two API interfaces that share a simple name, one referenced by import and one by full
 * package path, and overrides page and relate from them.
 */
@Api(value = "虚拟组织行政组织关联控制器")
@Controller
public class OrgVirtualOrgStructRelController extends AbstractController
    implements OrgVirtualOrgStructRelApi, com.calnelor.api.tenant.org.virtual.OrgVirtualOrgStructRelApi {

  private final static Logger log = LoggerFactory.getLogger(OrgVirtualOrgStructRelController.class);

  /**
   * Serves the paged reads and the creation of relations, always with a tenant id already set on
   * the request.
   */
  @Autowired
  private OrgVirtualOrgStructService orgVirtualOrgStructService;

  /**
   * Creates the export record; the file is produced by the export service under the given business
   * type, not inside this controller.
   */
  @Autowired
  private ExportFileService exportFileService;

  /**
   * Stores uploaded files for import under a business type, user and tenant.
   */
  @Autowired
  private ImportFileService importFileService;
  /**
   * 批量导出excel(业务组织关联行政组织)
   *
   * @param query 导出组织配置request
   * @return ImportFileRespVo
   */
  @ResponseBody
  @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:save")
  @ApiOperation(value = "业务组织关联行政组织批量导出excel", notes = "业务组织关联行政组织批量导出excel")
  @RequestMapping(
      name = "业务组织关联行政组织批量导出excel",
      value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgvirtual-orgstructs/orgvirtual-orgstructs/export",
      method = RequestMethod.POST)

  public ResponseEntity<ImportFileRespVo> batchExportBind(@ApiParam("request") @RequestBody
      OrgVirtualOrgStructRelModel.Request.ExcelExportQuery query) {
    // ArrayUtils.isEmpty treats a null array like an empty one, so both are rejected here before
    // any export record is created.
    if(ArrayUtils.isEmpty(query.getSheets())) {
      throw new IllegalArgumentException("请选择SheetName");
    }

    // The whole request object is passed under the single key P_QUERY, so the export receives the
    // selected sheets and filters as one parameter.
    QueryParam queryParam = QueryParam.builder().param("P_QUERY", query).build();

    // Only the id of the returned store record goes back to the client, which uses it to find the
    // export file later.
    final ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(),
        ExcelConfigBusinessType.ORG_VIRTUAL_ORG_STRUCT_CONFIG_EXCEL_FILE);

    ImportFileRespVo respVo = new ImportFileRespVo();
    respVo.setId(excelFileStore.getId());
    // The export response carries the business type's getBusinessName() value, while the import
    // response below carries the enum constant's name().
    respVo.setBusinessType(ExcelConfigBusinessType.ORG_VIRTUAL_ORG_STRUCT_CONFIG_EXCEL_FILE.getBusinessName());

    return ResponseEntity.ok(respVo);
  }

  @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:save")
  @ApiOperation(value = "业务组织关联行政组织批量导入excel")
  @ResponseBody
  @RequestMapping(
      name = "业务组织关联行政组织批量导入excel",
      value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgvirtual-orgstructs/orgvirtual-orgstructs/import",
      produces = {"application/json"},
      method = RequestMethod.POST)
  public ResponseEntity<ImportFileRespVo> batchImportBind(
      @RequestParam(value = "file") MultipartFile file) {
    // Tenant and user come from the security context, so the stored import file is owned by the
    // caller and never by ids sent in the request.
    IAuthorizedUser currentUser = UserInfoHolder.currentUser();
    Long tenantId = currentUser.getTenantId();
    Long userId = currentUser.getId();

    String businessType = ExcelConfigBusinessType.ORG_VIRTUAL_ORG_STRUCT_CONFIG_EXCEL_FILE.name();
    // The response returns both the store record id and the id of the saved source file, so the
    // client can refer to either.
    ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, businessType, userId, tenantId);

    ImportFileRespVo respVo = new ImportFileRespVo();
    respVo.setBusinessType(businessType);
    respVo.setFileId(excelFileStore.getSourceFileId());
    respVo.setId(excelFileStore.getId());
    return ResponseEntity.ok(respVo);
  }


  @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:read")
  @ApiOperation(value = "当前租户下业务组织关联的行政组织分页查询")
  @Override
  public ResponseEntity<Page<OrgVirtualOrgStructRel>> page(OrgVirtualOrgStructRelModel.Request.Query query, Pageable pageable) {
    // 默认按创建时间倒序排列
    Pageable currentPageable = PageableFactory.ofDefaultSort(pageable,
        Sort.by(Sort.Direction.DESC, "createTime"));

    // The tenant id from the current user overwrites any tenantId the client put in the query,
    // which keeps the search inside the caller's own tenant.
    query.setTenantId(UserInfoHolder.currentUser().getTenantId());
    Page<OrgVirtualOrgStructRel> page = orgVirtualOrgStructService.page(query, currentPageable);
    return ResponseEntity.ok(page);
  }

  @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:save")
  @ApiOperation(value = "当前租户下业务组织增加行政组织关联")
  @Override
  public ResponseEntity<Boolean> relate(@RequestBody OrgVirtualOrgStructRelModel.Request.Relate model) {
    // As in the current-tenant page method, the model's tenant id is replaced with the caller's
    // tenant before the relation is saved.
    model.setTenantId(UserInfoHolder.currentUser().getTenantId());
    return ResponseEntity.ok(orgVirtualOrgStructService.relate(model));
  }

  @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:read")
  @ApiOperation(value = "指定租户下业务组织关联的行政组织分页查询")
  @Override
  public ResponseEntity<Page<OrgVirtualOrgStructRel>> page(@PathVariable("tenantKey") String tenantKey,
                                                           OrgVirtualOrgStructRelModel.Request.Query query,
                                                           Pageable pageable) {
    // 默认按创建时间倒序排列
    Pageable currentPageable = PageableFactory.ofDefaultSort(pageable,
        Sort.by(Sort.Direction.DESC, "createTime"));

    // toTenant from AbstractController turns the path key into a tenant, with the query's
    // byTenantCode flag passed as the second argument.
    Long tenantId = super.toTenant(tenantKey, query.getByTenantCode()).getTenantId();

    query.setTenantId(tenantId);

    Page<OrgVirtualOrgStructRel> page = orgVirtualOrgStructService.page(query, currentPageable);

    return ResponseEntity.ok(page);
  }

  @AuthorizedDefinition(resources = "xforce:ucenter:org-virtual:org:save")
  @ApiOperation(value = "指定租户下业务组织增加行政组织关联")
  @Override
  public ResponseEntity<Boolean> relate(String tenantKey,
                                        Boolean byTenantCode,
                                        OrgVirtualOrgStructRelModel.Request.Relate model) {
    // The byTenantCode argument is passed with the key so toTenant can resolve the tenant, and the
    // result replaces the model's tenant id.
    Long tenantId = super.toTenant(tenantKey, byTenantCode).getTenantId();
    model.setTenantId(tenantId);
    return ResponseEntity.ok(orgVirtualOrgStructService.relate(model));
  }
}
