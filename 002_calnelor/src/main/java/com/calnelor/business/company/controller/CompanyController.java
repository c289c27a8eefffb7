/*
 * Serves the company REST endpoints of three API contracts: global administration, tenant-scoped
 * access and the current user's own tenant. Most handlers resolve the tenant and company keys to
 * numeric ids with helpers from the parent controller. They then hand the work to the company
 * service or to the org-save, move, extension, Excel or import/export file services, and wrap the
 * result in an ok response. Excel import and export requests register a stored file record and
 * return that record's id and business type, not the processed data. Identity comes from
 * UserInfoHolder, and the two company-move endpoints are refused before a configured hour.
 */
package com.calnelor.business.company.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.company.CompanyApi;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.company.context.PersistenceMoveCompanyContext;
import com.calnelor.business.company.controller.vo.CompanyImportExcelRespVo;
import com.calnelor.business.company.dto.CompanyTaxwareDto;
import com.calnelor.business.company.service.CompanyExtensionService;
import com.calnelor.business.company.service.CompanyProcess;
import com.calnelor.business.company.service.MoveCompanyService;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.domain.company.CompanyPackage;
import com.calnelor.domain.validation.ValidationGroup;
import com.calnelor.entity.Company;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.Tenant;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.DateUtils;

import io.geewit.core.jackson.view.View;
import io.geewit.data.jpa.envers.domain.ComparedRevision;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.geewit.data.jpa.essential.domain.SortFactory;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.SearchFilter;
import io.geewit.data.jpa.essential.web.servlet.Servlets;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;

import springfox.documentation.annotations.ApiIgnore;

/**
 * <pre>Class: CompanyController</pre>
 * <pre>功能描述：公司API</pre>
 *
 */
@Api(value = "公司相关接口", description = "公司相关接口")
@Validated
@Controller
public class CompanyController extends AbstractController implements CompanyApi,
        com.calnelor.api.tenant.company.CompanyApi,
        com.calnelor.api.current.company.CompanyApi {
    /**
     * Written to only by the taxware callback, when callbacks are switched off.
     */
    private static final Logger log = LoggerFactory.getLogger(CompanyController.class);

    /**
     * Creates the organisation and company together in the tenant-scoped create endpoint; the
     * created company is read back from the context passed to it.
     */
    private final SaveOrgService saveOrgService;
    private final TenantService tenantService;
    private final ExcelService excelService;
    private final CompanyExtensionService companyExtensionService;
    private final CompanyProcess companyProcess;

    /**
     * Registers uploaded Excel files (company import, service configuration, name/tax-number
     * update, org company number) and returns the stored record that each upload endpoint reports
     * back.
     */
    private final ImportFileService importFileService;
    private final ExportFileService exportFileService;
    /**
     * Performs the single-company move to another tenant; moveAll goes through the company service
     * instead.
     */
    private final MoveCompanyService moveCompanyService;

    /**
     * Earliest hour of the day at which move and moveAll accept a request; the property defaults
     * to 19 when not configured.
     */
    @Value("${company.move.hour:19}")
    private Integer companyMoveHour;

    /**
     * Switches taxware callback processing on; with the default false the callback endpoint
     * acknowledges without processing anything.
     */
    @Value("${xforce.it.callback.enabled:false}")
    private boolean callbackEnabled;

    /**
     * Collaborators arrive through constructor injection, while companyMoveHour and
     * callbackEnabled are field-injected by Spring after construction, so they must not be read
     * inside this constructor.
     */
    public CompanyController(
            SaveOrgService saveOrgService,
            TenantService tenantService,
            ExcelService excelService,
            CompanyExtensionService companyExtensionService,
            ImportFileService importFileService,
            ExportFileService exportFileService,
            CompanyProcess companyProcess,
            MoveCompanyService moveCompanyService) {
        this.moveCompanyService = moveCompanyService;
        this.orgService = this.orgService;
        this.saveOrgService = saveOrgService;
        this.tenantService = tenantService;
        this.excelService = excelService;
        this.importFileService = importFileService;
        this.companyExtensionService = companyExtensionService;
        this.exportFileService = exportFileService;
        this.companyProcess = companyProcess;
    }

    /**
     * Legacy global paging endpoint that builds a JPA Specification from request parameters
     * instead of a typed query model.
     */
    @AuthorizedDefinition(resources = "xforce:business:company:read")
    @ApiIgnore
    @JsonView({View.Page.class})
    @ApiOperation(value = "获取公司分页", notes = "通过分页参数，获取公司分页")
    @ResponseBody
    @RequestMapping(name = "公司分页列表查询", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/query", method = RequestMethod.GET)
    public Page<Company> page(WebRequest request, @ApiParam("pageable") Pageable pageable) {
        // Only request parameters whose names start with "search_" take part in filtering; all
        // other parameters are ignored here.
        Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
        // Turns the parameter map into search filters, which DynamicSpecifications then combines
        // into one Specification over Company.
        final Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
        Specification<Company> specification = DynamicSpecifications.bySearchFilter(filters);
        // An empty filter collection still yields a specification, so a request with no search_
        // parameters pages over companies without a filter.
        Page<Company> page = this.companyService.page(specification, pageable);
        return page;
    }


    /**
     * Global paging from the typed query model, guarded by the company-management menu resource.
     */
    @AuthorizedDefinition(resources = "xforce:Operation:Menu:CompanyManagement")
    @JsonView({View.Page.class})
    @ApiOperation(value = "获取公司分页", notes = "通过分页参数，获取公司分页")
    public ResponseEntity<Page<Company>> page(@ApiParam("request") CompanyModel.Request.Query query,
                                              @ApiParam("pageable") Pageable pageable) {
        // createTime descending is supplied as the default sort, so newest companies come first
        // unless the caller's pageable asks for a different order.
        final Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        final Page<Company> result = this.companyService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }


    /**
     * Starts an asynchronous company export; the response carries only the id of the stored export
     * record and the business name of the export type.
     */
    @ResponseBody
    @ApiOperation(value = "公司信息批量导出（异步）", notes = "公司信息批量导出（异步）")
    @AuthorizedDefinition(resources = "xforce:Operation:Menu:CompanyManagement")
    @RequestMapping(name = "公司信息批量导出（异步）", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/export", method = RequestMethod.POST)
    public ResponseEntity<ImportFileRespVo> exportCompany(@ApiParam("request") @RequestBody CompanyModel.Request.Query query, @ApiParam("sort") Sort sort) {
        // At least one sheet name must be chosen; a null or empty sheets array is rejected before
        // any export record is created.
        if (ArrayUtils.isEmpty(query.getSheets())) {
            throw new IllegalArgumentException("请选择SheetName");
        }
        // The query and sort travel to the export job under the keys P_QUERY and P_SORT, which the
        // export side must read with the same names.
        QueryParam queryParam = QueryParam.builder()
                .param("P_QUERY", query)
                .param("P_SORT", sort)
                .build();
        // The export type chosen here decides which writer configuration handles the job; the
        // configuration export below differs only in this type.
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), ExcelConfigBusinessType.COMPANY_EXCEL_FILE);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(excelFileStore.getId());
        respVo.setBusinessType(ExcelConfigBusinessType.COMPANY_EXCEL_FILE.getBusinessName());
        return ResponseEntity.ok(respVo);
    }

    /**
     * Same flow as exportCompany, but the job is registered as the company service-configuration
     * export type.
     */
    @ResponseBody
    @ApiOperation(value = "批量服务配置异步导出", notes = "批量服务配置异步导出")
    @RequestMapping(name = "批量服务配置异步导出", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/configuration/export", method = RequestMethod.POST)
    public ResponseEntity<ImportFileRespVo> exportCompanyConfig(@ApiParam("request") @RequestBody CompanyModel.Request.Query query, @ApiParam("sort") Sort sort) {
        // Same sheet-name precondition as the company export.
        if (ArrayUtils.isEmpty(query.getSheets())) {
            throw new IllegalArgumentException("请选择SheetName");
        }
        QueryParam queryParam = QueryParam.builder()
                .param("P_QUERY", query)
                .param("P_SORT", sort)
                .build();
        // COMPANY_CONFIG_EXCEL_FILE selects the configuration export, and its business name is
        // also what the response reports.
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), ExcelConfigBusinessType.COMPANY_CONFIG_EXCEL_FILE);//公司公司配置单独设置value
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(excelFileStore.getId());
        respVo.setBusinessType(ExcelConfigBusinessType.COMPANY_CONFIG_EXCEL_FILE.getBusinessName());
        return ResponseEntity.ok(respVo);
    }

    /**
     * Global list without paging; unlike the tenant list, no default sort is applied, so the
     * caller's sort is passed through as given.
     */
    @AuthorizedDefinition(resources = "xforce:business:company:read")
    @ApiIgnore
    @JsonView({View.List.class})
    @ApiOperation(value = "获取公司列表", notes = "通过参数，获取公司列表")
    @ResponseBody
    @RequestMapping(name = "公司分页列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/list", method = RequestMethod.GET)
    public ResponseEntity<List<Company>> list(CompanyModel.Request.Query query, Sort sort) {
        final List<Company> result = this.companyService.list(query, sort);
        return ResponseEntity.ok(result);
    }

    /**
     * Global company detail, optionally as of a revision date and with selected extension fields.
     */
    @AuthorizedDefinition(resources = "xforce:Operation:Menu:CompanyManagement")
    @JsonView({View.Info.class})
    @ApiOperation(value = "获取公司详情", notes = "通过id，获取公司详情")
    public ResponseEntity<Company> info(
            @ApiParam(value = "companyKey", required = true) String companyKey,
            @ApiParam(value = "byTaxNum", defaultValue = "false") boolean byTaxNum,
            @ApiParam(value = "revisionDate") Date revisionDate,
            @ApiParam(value = "withExtendParams") String withExtendParams) {
        // The key is read as a tax number or as a company id according to byTaxNum before any
        // lookup.
        long companyId = super.toCompanyId(companyKey, byTaxNum);

        // Splits the comma-separated extension names; a null or blank parameter gives a null or
        // empty array, which the next check turns into an empty set.
        final String[] withExtendParamArray = StringUtils.split(withExtendParams, ",");
        final Set<String> withExtendParamSet;
        if (ArrayUtils.isEmpty(withExtendParamArray)) {
            withExtendParamSet = Collections.emptySet();
        } else {
            // Trims each token and removes duplicates, so "a, b,a" becomes the set {a, b};
            // StringUtils.split already drops empty tokens between adjacent commas.
            withExtendParamSet = Arrays.stream(withExtendParamArray).filter(Objects::nonNull).map(String::trim).collect(Collectors.toSet());
        }
        // Passes status 1, the optional revision date and the extension-name set together to the
        // service lookup.
        Company result = companyService.findByIdAndStatusAndRevisionDate(companyId, 1, revisionDate, withExtendParamSet);
        return ResponseEntity.ok(result);
    }

    /**
     * Looks up a company by tax number alone through toCompanyIdV2 and returns it with the
     * requested extension fields, with no revision date.
     */
    public ResponseEntity<Company> infoByTaxNum(
            @ApiParam(value = "taxNum", required = true) String taxNum,
            @ApiParam(value = "需要返回的扩展字段，逗号分割") String withExtendParams) {
        final long companyId = super.toCompanyIdV2(taxNum);

        // Same extension-name parsing as info: null or blank input gives an empty set, other input
        // gives trimmed, de-duplicated names.
        final String[] withExtendParamArray = StringUtils.split(withExtendParams, ",");
        final Set<String> withExtendParamSet;
        if (ArrayUtils.isEmpty(withExtendParamArray)) {
            withExtendParamSet = Collections.emptySet();
        } else {
            withExtendParamSet = Arrays.stream(withExtendParamArray).filter(Objects::nonNull).map(String::trim).collect(Collectors.toSet());
        }
        Company result = companyService.findCompanyWithExtension(companyId, withExtendParamSet);
        return ResponseEntity.ok(result);
    }

    /**
     * Marks one audit revision of a company as effective or not; the boolean outcome of the
     * service is turned into a message.
     */
    @ApiOperation("公司审计表更新是否有效")
    @AuthorizedDefinition(resources = "xforce:Operation:Menu:CompanyManagement")
    public ResponseEntity<String> updateRevisionEffective(
            @ApiParam(value = "companyKey", required = true) String companyKey,
            @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
            long revision,
            Boolean effective) {
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        boolean result = companyService.updateAuditEffective(companyId, revision, effective);
        // Both outcomes return an ok response, so callers tell success from failure only by the
        // message text.
        if (result) {
            return ResponseEntity.ok("更新成功");
        } else {
            return ResponseEntity.ok("更新失败");
        }
    }

    /**
     * Global paged revision history of a company; each entry compares one revision with its
     * predecessor as reported by the service.
     */
    @AuthorizedDefinition(resources = "xforce:Operation:Menu:CompanyManagement")
    public ResponseEntity<Page<ComparedRevision<Company, String>>> histories(
            @ApiParam(value = "companyKey", required = true) String companyKey,
            @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
            Pageable pageable) {
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        Page<ComparedRevision<Company, String>> page = companyService.findCompanyHistories(companyId, pageable);
        return ResponseEntity.ok(page);
    }

    @AuthorizedDefinition(resources = "xforce:operation:menu:company")
    @JsonView({View.Info.class})
    @ApiOperation(value = "更新公司信息", notes = "通过参数，更新公司信息")
    public ResponseEntity<Company> update(@ApiParam(value = "companyKey", required = true) String companyKey,
                                          @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
                                          @ApiParam(value = "model", required = true) CompanyModel.Request.Save model) {
        // Resolves the key first, so an unknown key fails before any update is attempted.
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        final Company result = this.companyService.update(companyId, model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:menu:company")
    @JsonView({View.Info.class})
    @ApiOperation(value = "更新公司状态", notes = "通过参数，更新公司信息")
    public ResponseEntity<String> updateStatus(@ApiParam(value = "companyKey", required = true) String companyKey,
                                               @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
                                               @ApiParam(value = "status", required = true) int status) {
        // The status value is passed through unchecked; any range rules belong to the service.
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        this.companyService.updateStatus(companyId, status);
        return ResponseEntity.ok("更新成功");
    }

    // 租户相关接口

    @AuthorizedDefinition(resources = "xforce:business:company:read")
    @JsonView({View.Page.class})
    @ApiOperation(value = "获取公司分页", notes = "通过分页参数，获取公司分页")
    public ResponseEntity<Page<Company>> page(@ApiParam(value = "tenantKey", required = true) String tenantKey,
                                              @ApiParam("request") CompanyModel.Request.Query query,
                                              @ApiParam("pageable") Pageable pageable) {
        long tenantId = super.toTenantId(tenantKey, query.getByTenantCode());
        // Same createTime-descending default sort as the global paging endpoint.
        final Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        final Page<Company> result = this.companyService.page(tenantId, query, currentPageable);
        return ResponseEntity.ok(result);
    }

    /**
     * Tenant-scoped list with the tenant key taken from the path.
     */
    @AuthorizedDefinition(resources = "xforce:business:company:read")
    @ApiIgnore
    @JsonView({View.List.class})
    @ApiOperation(value = "获取公司列表", notes = "通过参数，获取公司列表")
    @ResponseBody
    @RequestMapping(name = "公司列表", value = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/list", method = RequestMethod.GET)
    public ResponseEntity<List<Company>> list(@PathVariable("tenantKey") String tenantKey,
                                              CompanyModel.Request.Query query, Sort sort) {
        long tenantId = super.toTenantId(tenantKey, query.getByTenantCode());
        // Unlike the global list, the sort is defaulted here to createTime descending when the
        // caller provides none.
        sort = SortFactory.ofDefaultSort(sort, Sort.by(Sort.Direction.DESC, "createTime"));
        final List<Company> result = this.companyService.list(tenantId, query, sort);
        return ResponseEntity.ok(result);
    }

    /**
     * Tenant-scoped detail; both the tenant and the company key are resolved before the revision
     * lookup.
     */
    @AuthorizedDefinition(resources = "xforce:business:company:read")
    @JsonView({View.Info.class})
    @ApiOperation("获取公司详情")
    public ResponseEntity<Company> info(
            @ApiParam(value = "tenantKey", required = true) String tenantKey,
            @ApiParam(value = "companyKey", required = true) String companyKey,
            @ApiParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
            @ApiParam(value = "revisionDate", required = false) Date revisionDate,
            @ApiParam(value = "withExtendParams") String withExtendParams) {
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        long companyId = super.toCompanyId(companyKey, byTaxNum);

        // Same extension-name parsing as the global info endpoint.
        final String[] withExtendParamArray = StringUtils.split(withExtendParams, ",");
        final Set<String> withExtendParamSet;
        if (ArrayUtils.isEmpty(withExtendParamArray)) {
            withExtendParamSet = Collections.emptySet();
        } else {
            withExtendParamSet = Arrays.stream(withExtendParamArray).filter(Objects::nonNull).map(String::trim).collect(Collectors.toSet());
        }

        // Unlike the global detail, the tenant id is passed too, so the lookup is made in the
        // context of that tenant.
        final Company result = this.companyService.revisionInfo(tenantId, companyId, revisionDate, withExtendParamSet);
        return ResponseEntity.ok(result);
    }

    /**
     * Tenant-scoped history, also reached from currentHistories with the current user's tenant id.
     */
    public ResponseEntity<Page<ComparedRevision<Company, String>>> histories(
            @ApiParam(value = "tenantKey", required = true) String tenantKey,
            @ApiParam(value = "companyKey", required = true) String companyKey,
            @ApiParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
            Pageable pageable) {
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        // The returned company is discarded; the call runs only for its effect before the history
        // query, which itself is not restricted by tenant.
        this.companyService.findByTenantIdAndId(tenantId, companyId);
        // The history is read by company id alone, the same as in the global histories endpoint.
        Page<ComparedRevision<Company, String>> page = this.companyService.findCompanyHistories(companyId, pageable);
        return ResponseEntity.ok(page);
    }

    /**
     * Creates a company under a tenant by going through the organisation-save path, so the company
     * is persisted as an organisation of type COMPANY.
     */
    @AuthorizedDefinition(resources = "xforce:business:company:save")
    @JsonView({View.Info.class})
    @ApiOperation("在租户下创建公司")
    public ResponseEntity<Company> create(
            String tenantKey,
            @ApiParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            CompanyModel.Request.Save model) {
        // Resolves the whole Tenant entity, not just its id, because the persistence context needs
        // the entity.
        Tenant tenant = super.toTenant(tenantKey, byTenantCode);

        // Tax numbers must be unique across all companies: an existing company with the same tax
        // number, in any tenant, aborts the creation.
        Optional<Company> optionalCompany = companyService.findOneByTaxNum(model.getTaxNum());
        if (optionalCompany.isPresent()) {
            throw new IllegalArgumentException("税号为：" + model.getTaxNum() + "已存在，请检查公司税号");
        }

        // The org request wraps the company model with org type COMPANY; withApplication is set to
        // FALSE both on the request and on the context.
        final PersistenceOrgContext context = PersistenceOrgContext.of()
                .tenant(tenant)
                .orgRequest(OrgModel.Request.Save.builder()
                        .orgType(OrgType.COMPANY.getValueStr())
                        .company(model)
                        .withApplication(Boolean.FALSE).build())
                .withApplication(Boolean.FALSE).build();

        // persistenceOrg reports its result through the context, so the company is read from the
        // context after this call, not from a return value.
        this.saveOrgService.persistenceOrg(context);
        Company result = context.getCompany();
        // A null company in the context after persistence is treated as a failed creation and
        // reported as an argument error.
        if (result == null) {
            throw new IllegalArgumentException("公司创建失败");
        }
        // Tags are bound only after the company exists, because binding needs the generated
        // company id.
        this.companyService.bindCompanyTag(result.getCompanyId(), model.getTagIds());

        return ResponseEntity.ok(result);
    }

    /**
     * Tenant-scoped update validated against the OnUpdate group, then tags are rebound from the
     * same model.
     */
    @AuthorizedDefinition(resources = "xforce:business:company:save")
    @JsonView({View.Info.class})
    @ApiOperation("修改公司详情")
    public ResponseEntity<Company> update(
            @ApiParam(value = "tenantKey", required = true) String tenantKey,
            @ApiParam(value = "companyKey", required = true) String companyKey,
            @ApiParam(value = "byTenantCode", required = false) Boolean byTenantCode,
            @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
            @ApiParam(value = "model", required = true) @Validated(ValidationGroup.OnUpdate.class) CompanyModel.Request.Save model) {
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        // The tenant id takes part in the update, unlike the global update, which uses the company
        // id alone.
        final Company result = this.companyService.update(tenantId, companyId, model);
        // Uses the id of the returned company, so tags follow the company the service actually
        // updated.
        this.companyService.bindCompanyTag(result.getCompanyId(), model.getTagIds());

        return ResponseEntity.ok(result);
    }

    /**
     * Pages service packages across companies according to the package query.
     */
    @AuthorizedDefinition(resources = "xforce:Operation:Menu:CompanyManagement")
    @ApiOperation("公司服务包分页查询")
    public ResponseEntity<Page<CompanyPackage>> packages(CompanyModel.Request.CompanyPackageQuery query, Pageable pageable) {
        final Page<CompanyPackage> result = this.companyService.packagesByQuery(query, pageable);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:business:company:read")
    @ApiOperation("判断是否历史上存在该公司名及税号")
    public ResponseEntity<Boolean> existInHistory(String taxNum, String companyName, Date effectiveDate) {
        // Checks the history for the given tax number and company name as of the effective date;
        // the service decides how the three values are matched.
        boolean exist = this.companyService.existInHistory(taxNum, companyName, effectiveDate);
        return ResponseEntity.ok(exist);
    }

    /**
     * Binds service packages to a company within a resolved tenant.
     */
    @AuthorizedDefinition(resources = "xforce:business:company-service-package:save")
    @ApiOperation("公司绑定服务包")
    public ResponseEntity<String> bindPackages(String tenantKey, String companyKey,
                                               @ApiParam(value = "byTenantCode", required = false) Boolean byTenantCode,
                                               @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
                                               CompanyModel.Request.BindPackages bindPackage) {
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        this.companyService.bindPackages(tenantId, companyId, bindPackage);
        return ResponseEntity.ok("绑定成功");
    }

    @Deprecated
    @AuthorizedDefinition(resources = "xforce:business:company:save")
    @ApiOperation(value = "批量导入企业excel")
    @ResponseBody
    @RequestMapping(name = "批量导入企业excel", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/import", produces = "application/json", method = RequestMethod.POST)
    public ResponseEntity batchImport(@RequestParam("file") MultipartFile file) {
        // Synchronous legacy import; the response is produced by the Excel service and passed
        // through unchanged.
        return this.excelService.batchImportCompanies(file);
    }

    @AuthorizedDefinition(resources = "xforce:business:company:save")
    @ApiOperation(value = "批量导入企业服务配置excel")
    @ResponseBody
    @RequestMapping(name = "批量导入企业服务配置excel", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/configuration/import", produces = "application/json", method = RequestMethod.POST)
    @Deprecated
    public ResponseEntity<Long> batchImportConfiguration(@RequestParam("file") MultipartFile file) {
        // Synchronous legacy configuration import; the response comes straight from the company
        // service.
        return this.companyService.batchImportConfiguration(file);
    }

    /**
     * Runs the service's repair of tenant-company relations over all data; the request takes no
     * parameters, and the message is returned once the service call comes back.
     */
    @AuthorizedDefinition(resources = "xforce:business:company:save")
    @ApiOperation("修复租户公司关系")
    @ResponseBody
    @RequestMapping(name = "修复租户公司关系", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/fix", method = RequestMethod.POST)
    public ResponseEntity<String> fixTenantCompanies() {
        this.companyService.fixTenantCompanies();
        return ResponseEntity.ok("修复成功");
    }

    @AuthorizedDefinition(resources = "xforce:business:company:save")
    @ApiOperation(value = "异步批量导入企业excel")
    @ResponseBody
    @RequestMapping(name = "异步导入企业excel", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/asnyc/import", produces = "application/json", method = RequestMethod.POST)
    public ResponseEntity<CompanyImportExcelRespVo> batchAsnycImport(@RequestParam("file") MultipartFile file) {
        // Without a logged-in user in UserInfoHolder, both ids stay 0 and the file is recorded
        // under tenant 0 and user 0.
        Long tenantId = 0L;
        Long userId = 0L;
        // UserInfoHolder.get() is called again for each value; the null check only guards these
        // reads.
        if (null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        // Uses create with the enum type, whereas the other upload endpoints use createAndSaveFile
        // with the enum's name.
        ExcelFileStore excelFileStore = importFileService.create(file, ExcelConfigBusinessType.COMPANY_EXCEL_FILE, userId, tenantId);
        CompanyImportExcelRespVo respVo = new CompanyImportExcelRespVo();
        // Reports the type's getName() value, while the export endpoints report getBusinessName()
        // and the other uploads report name().
        respVo.setBusinessType(ExcelConfigBusinessType.COMPANY_EXCEL_FILE.getName());
        // The response carries two ids: fileId is the stored source file, id is the import record
        // that tracks the job.
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }


    // 当前租户相关接口 start
    @ApiOperation("当前登录用户公司信息")
    public ResponseEntity<Company> currentInfo(String companyKey,
                                               @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
                                               Date revisionDate,
                                               String withExtendParams) {
        long companyId = super.toCompanyId(companyKey, byTaxNum);

        // Same extension-name parsing as the other detail endpoints: null or blank gives an empty
        // set.
        final String[] withExtendParamArray = StringUtils.split(withExtendParams, ",");
        final Set<String> withExtendParamSet;
        if (ArrayUtils.isEmpty(withExtendParamArray)) {
            withExtendParamSet = Collections.emptySet();
        } else {
            withExtendParamSet = Arrays.stream(withExtendParamArray).filter(Objects::nonNull).map(String::trim).collect(Collectors.toSet());
        }

        // Delegates to currentInfo with status 1, so any current-user specific rules sit in the
        // service.
        Company result = this.companyService.currentInfo(companyId, 1, revisionDate, withExtendParamSet);

        return ResponseEntity.ok(result);
    }

    /**
     * Reads the tenant id from the current user and reuses the tenant-scoped histories endpoint,
     * passing byTenantCode false so the id string is not read as a tenant code.
     */
    public ResponseEntity<Page<ComparedRevision<Company, String>>> currentHistories(
            @ApiParam(value = "companyKey", required = true) String companyKey,
            @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum,
            Pageable pageable) {
        // currentUser() is used here, unlike the get() calls elsewhere that fall back to 0 when no
        // user is present.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        return this.histories(String.valueOf(tenantId), companyKey, false, byTaxNum, pageable);
    }

    /**
     * Package paging for the current tenant; the scoping is applied by the service.
     */
    public ResponseEntity<Page<CompanyPackage>> currentPackages(CompanyModel.Request.CompanyPackageQuery query, Pageable pageable) {
        final Page<CompanyPackage> result = this.companyService.currentPackagesByQuery(query, pageable);
        return ResponseEntity.ok(result);
    }

    // end

    @AuthorizedDefinition(resources = "xforce:business:company:save")
    @ApiOperation(value = "公司服务配置文件导入上传")
    @ResponseBody
    @RequestMapping(name = "公司服务配置文件导入上传", value = "/api/global/company/file/excel", produces = "application/json", method = RequestMethod.POST)
    public ResponseEntity<ImportFileRespVo> uploadExcelFile(@RequestParam("file") MultipartFile file) {
        // Falls back to tenant 0 and user 0 when no user is bound to the request, as in the
        // asynchronous company import.
        Long tenantId = 0L;
        Long userId = 0L;
        if (null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, ExcelConfigBusinessType.COMPANY_CONFIG_EXCEL_FILE.name(), userId, tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        // The type's enum name is reported, the same string the file record was stored under.
        respVo.setBusinessType(ExcelConfigBusinessType.COMPANY_CONFIG_EXCEL_FILE.name());
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }

    /**
     * Upload for the bulk company name and tax-number update, recorded under the
     * COMPANY_NAME_TAX_NUM_IMPORT type name.
     */
    @AuthorizedDefinition(resources = "xforce:business:company:save")
    @ApiOperation(value = "批量修改公司（名称和税号）excel")
    @ResponseBody
    @RequestMapping(name = "批量修改公司（名称和税号）excel", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/name-tax-num/import", produces = "application/json", method = RequestMethod.POST)
    public ResponseEntity<ImportFileRespVo> batchImportUpdate(@RequestParam("file") MultipartFile file) {
        // Takes tenant and user from currentUser(), with no fallback to 0 as in the other upload
        // endpoints.
        IAuthorizedUser currentUser = UserInfoHolder.currentUser();
        Long tenantId = currentUser.getTenantId();
        Long userId = currentUser.getId();
        // The same business type string is both stored on the record and returned, so a caller can
        // match the response to the stored record.
        String businessType = ExcelConfigBusinessType.COMPANY_NAME_TAX_NUM_IMPORT.name();
        ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, businessType, userId, tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(businessType);
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }


    /**
     * Upload for the organisation company-number import on the current-tenant path.
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:org:companycode:import")
    @ApiOperation(value = "组织公司编号导入excel")
    @ResponseBody
    @RequestMapping(name = "组织公司编号批量导入excel", value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/companies/org-company-number/import", produces = "application/json", method = RequestMethod.POST)
    public ResponseEntity<ImportFileRespVo> batchImportOrgCompanyNumber(@RequestParam("file") MultipartFile file) {
        // Same fallback as the other uploads: without a user, tenant and user ids are recorded as
        // 0.
        Long tenantId = 0L;
        Long userId = 0L;
        if (null != UserInfoHolder.get()) {
            tenantId = UserInfoHolder.get().getTenantId();
            userId = UserInfoHolder.get().getId();
        }
        String businessType = ExcelConfigBusinessType.ORG_COMPANY_NUM_IMPORT.name();

        ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, businessType, userId, tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(businessType);
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }

    /**
     * 移动公司到别的租户
     *
     * @param companyId
     * @param move
     * @return
     */
    @AuthorizedDefinition(resources = "xforce:business:company:move")
    public ResponseEntity<Map<String, Object>> move(Long companyId, CompanyModel.Request.Move move) {
        // With the default hour 19, a request before the instant computed for 19:00:00 is rejected
        // with a message naming the window 19:00:00 to 23:59:59.
        long startTime = DateUtils.getCustomTime(companyMoveHour, 0, 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime < startTime) {
            throw new IllegalArgumentException("请在" + companyMoveHour + ":00:00至23:59:59发起请求！");
        }
        // Service packages and users always move with the company; roles move only when the
        // request asks for it.
        PersistenceMoveCompanyContext context = PersistenceMoveCompanyContext.of().newTenantId(move.getTenantId())
                .companyId(companyId).isMoveCompanyServicePackage(true).isMoveUser(true)
                .isMoveRole(move.isMoveRole()).build();
        // persistenceCompany reports through the context, so the batch id is read from the context
        // after this call returns.
        this.moveCompanyService.persistenceCompany(context);
        Map<String, Object> result = new HashMap<>();
        // The result map holds the single key batchId.
        result.put("batchId", context.getBatchId());
        return ResponseEntity.ok(result);
    }

    /**
     * 移动公司所有原始用户所属角色到新的租户
     *
     * @param companyId
     * @param move
     * @return
     */
    @AuthorizedDefinition(resources = "xforce:business:company:move")
    public ResponseEntity<Map<String, Object>> moveAll(Long companyId, CompanyModel.Request.Move move) {
        // Same hour check as move, done before the service is called, so a rejected request
        // changes nothing.
        long startTime = DateUtils.getCustomTime(companyMoveHour, 0, 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime < startTime) {
            throw new IllegalArgumentException("请在" + companyMoveHour + ":00:00至23:59:59发起请求！");
        }
        // The response map is built by the company service and returned unchanged.
        Map<String, Object> result = this.companyService.moveAll(companyId, move);
        return ResponseEntity.ok(result);
    }

    @ApiOperation("公司关联租户详情列表")
    @AuthorizedDefinition(resources = "xforce:Operation:Menu:CompanyManagement")
    public ResponseEntity<CompanyModel.Response.CompanyInfo> tenantRels(String companyKey,
                                                                        @ApiParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum) {
        // Lists the tenants linked to a company; the key is resolved first, as tax number or id
        // according to byTaxNum.
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        final CompanyModel.Response.CompanyInfo result = this.companyService.findCompanyInfoByCompanyId(companyId);
        return ResponseEntity.ok(result);
    }

    /**
     * Renames a company within a tenant, checking that tenant against the logged-in user when
     * there is one.
     */
    @ApiOperation("修改公司名称")
    public ResponseEntity<String> updateCompanyName(String tenantKey, Boolean byTenantCode, CompanyModel.Request.CompanyName companyName) {
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        // With no user bound to the request the tenant check is skipped and the rename goes ahead
        // for the resolved tenant.
        if (null != UserInfoHolder.get()) {
            final Long currentTenantId = UserInfoHolder.get().getTenantId();
            // The null test comes first so the Long can be unboxed for the numeric comparison;
            // tenant 5 against a user in tenant 7 is rejected.
            if (currentTenantId == null || currentTenantId != tenantId) {
                throw new IllegalArgumentException("租户信息与当前用户不匹配！");
            }
        }
        this.companyService.updateCompanyName(tenantId, companyName);
        return ResponseEntity.ok("Success");
    }

    // 扩展账户相关

    /**
     * 某个公司透传参数认证参照值
     *
     * @param tenantKey
     * @param companyKey
     * @param terminalSwitch
     * @return
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:org:terminal")
    @ApiOperation("设置或者更新公司终端鉴权")
    public ResponseEntity<Boolean> setCompanyTerminalAuthSwitch(
            @ApiParam(name = "tenantKey", value = "租户ID(tenantId)") String tenantKey,
            @ApiParam(name = "companyKey", value = "公司ID或者税号") String companyKey,
            @ApiParam(name = "byTenantCode", value = "是否按租户Code查", required = false, defaultValue = "false") Boolean byTenantCode,
            @ApiParam(name = "byTaxNum", value = "根据税号还是公司ID操作，true按税号，false按公司ID", defaultValue = "false") Boolean byTaxNum,
            @ApiParam(name = "terminalSwitch", value = "终端鉴权开关，1表示打开，0关闭") int terminalSwitch
    ) {
        // Both keys are resolved first: the tenant by id or code, the company by id or tax number.
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        // The extension key is prefixed with "terminal_", so tenant 42 gets "terminal_42"; the
        // device switch uses the same service call with "device_".
        String key = "terminal_" + tenantId;
        // No range check on terminalSwitch is applied here, unlike the device switch whose @Range
        // allows only 0 or 1.
        boolean result = this.companyExtensionService.setTerminalSwitch(tenantId, companyId, terminalSwitch, key);
        return ResponseEntity.ok(result);
    }

    /**
     * 设置或者更新公司设备鉴权
     *
     * @param tenantKey
     * @param taxNum
     * @param deviceSwitch
     * @param byTenantCode
     * @param byTaxNum
     * @return
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:org:device")
    @ApiOperation("设置公司设备鉴权")
    public ResponseEntity<Boolean> setCompanyDeviceAuthSwitch(String tenantKey,
                                                              String taxNum,
                                                              @Valid @Range(min = 0, max = 1) int deviceSwitch,
                                                              Boolean byTenantCode,
                                                              Boolean byTaxNum) {
        // The company is resolved before the tenant here, the reverse of the terminal endpoint, so
        // a bad company key is reported first.
        long companyId = super.toCompanyId(taxNum, byTaxNum);
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        // Tenant 42 gives the key "device_42"; the prefix is what keeps device and terminal
        // settings apart in the same setTerminalSwitch call.
        String key = "device_" + tenantId;
        // With class-level @Validated, a deviceSwitch outside 0..1 is rejected by method
        // validation before this method body runs.
        boolean result = this.companyExtensionService.setTerminalSwitch(tenantId, companyId, deviceSwitch, key);
        return ResponseEntity.ok(result);
    }


    @AuthorizedDefinition(resources = "xforce:ucenter:org:terminal")
    @ApiOperation("查询公司终端鉴权开关状态")
    public ResponseEntity<Integer> getCompanyTerminalAuthSwitch(@ApiParam(name = "tenantKey", value = "租户ID(tenantId)") String tenantKey,
                                                                @ApiParam(name = "companyKey", value = "公司ID或者税号") String companyKey,
                                                                @ApiParam(name = "byTenantCode", value = "是否按租户Code查", required = false, defaultValue = "false") Boolean byTenantCode,
                                                                @ApiParam(name = "byTaxNum", value = "根据税号还是公司ID操作，true按税号，false按公司ID", defaultValue = "false") Boolean byTaxNum) {
        // Reads the terminal switch for the resolved tenant and company; the value comes back as
        // given by the extension service.
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        long companyId = super.toCompanyId(companyKey, byTaxNum);
        final Integer termanalSwitch = this.companyExtensionService.getCompanyTerminalSwitch(tenantId, companyId);
        return ResponseEntity.ok(termanalSwitch);
    }

    @ApiOperation("查询公司设备鉴权开关状态")
    @AuthorizedDefinition(resources = "xforce:ucenter:org:device")
    public ResponseEntity<Integer> getCompanyDeviceAuthSwitch(String tenantKey, String taxNum, Boolean byTenantCode, Boolean byTaxNum) {
        // Device switch lookup; like the device setter, it takes a taxNum parameter that goes
        // through byTaxNum.
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        long companyId = super.toCompanyId(taxNum, byTaxNum);
        final Integer authSwitch = this.companyExtensionService.getDeviceAuthSwitch(tenantId, companyId);
        return ResponseEntity.ok(authSwitch);
    }

    @ApiOperation("查询公司终端和设备鉴权开关状态")
    @AuthorizedDefinition(resources = "xforce:ucenter:org:device")
    public ResponseEntity<CompanyModel.Response.CompanyDeviceAndTerminalAuthInfo> getCompanyDeviceAndTerminalSwitchInfo(Long tenantId, String taxNum) {
        // The key is always read as a tax number here, and the tenant id is used as given, with no
        // key resolution.
        long companyId = super.toCompanyId(taxNum, true);
        return ResponseEntity.ok(this.companyExtensionService.getCompanyDeviceAndTerminalSwitchInfo(tenantId, companyId));
    }

    /**
     * 验证租户下公司指定公司的多个服务包是否被角色绑定
     *
     * @param tenantKey
     * @param companyKey
     * @param byTenantCode
     * @param byTaxNum
     * @param packageIds
     * @return
     */
    @ApiOperation("验证租户下公司指定公司的多个服务包是否被角色绑定")
    public ResponseEntity<Map<Long, Boolean>> validCompaniesPackagesBound(
            @ApiParam(name = "tenantKey", value = "租户ID(tenantId)") String tenantKey,
            @ApiParam(name = "companyKey", value = "公司ID或者税号") String companyKey,
            @ApiParam(name = "byTenantCode", value = "是否按租户Code查", required = false, defaultValue = "false") Boolean byTenantCode,
            @ApiParam(name = "byTaxNum", value = "根据税号还是公司ID操作, true按税号, false按公司ID", defaultValue = "false") Boolean byTaxNum,
            @ApiParam(name = "packageIds", value = "服务包id集合, ‘,’分割") String packageIds) {
        // Checks for each requested package id whether a role of this company in this tenant is
        // bound to it.
        long tenantId = super.toTenantId(tenantKey, byTenantCode);
        long companyId = super.toCompanyId(companyKey, byTaxNum);

        // A set, so repeated ids such as "3,3" are checked once.
        Set<Long> packageIdSet = new HashSet<>();
        // Splits on commas, so "1,a,3" yields tokens 1, a and 3, and "1,,3" gives only 1 and 3.
        for (String packageIdStr : StringUtils.split(packageIds, ",")) {
            // A token that fails to parse, such as "a", is dropped and gets no entry in the result
            // map; "1,a,3" is checked as {1, 3}.
            try {
                final Long packageId = Long.parseLong(packageIdStr);
                packageIdSet.add(packageId);
            } catch (NumberFormatException e) {
                // 非数字的服务包id忽略
            }
        }
        // The map is keyed by package id with the bound flag from the service.
        final Map<Long, Boolean> result = this.companyService.validateCompanyPackagesWereBoundByRole(tenantId, companyId, packageIdSet);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:operation:menu:company")
    public ResponseEntity<String> changeHostTenant(Long companyId, Long tenantId) {
        // Sets the company's host tenant through the service; the response has no body.
        companyService.changeHostTenant(companyId, tenantId);
        return ResponseEntity.ok();
    }

    @ResponseBody
    @PostMapping(name = "集成平台回调税件推送消息接口", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/callback")
    @ApiOperation("集成平台回调税件推送消息接口")
    public ResponseEntity<Boolean> taxwareMsgCallBack(@RequestBody CompanyTaxwareDto companyTaxwareDto) {
        // Processing happens only when the callback property is true; the service's boolean result
        // is then returned.
        if (callbackEnabled) {
            boolean result = companyService.handleTaxwareMessage(companyTaxwareDto);
            return ResponseEntity.ok(result);
        }
        // With callbacks disabled the message is only logged and true is still returned, so the
        // caller sees the push as accepted.
        log.warn("callback not enabled would not handle this request");
        return ResponseEntity.ok(true);
    }

    @AuthorizedDefinition(resources = "xforce:operation:menu:company")
    public ResponseEntity<String> removeTenant(Long companyId, Long tenantId) {
        // Removes the company's link to the tenant through the company process; the response has
        // no body.
        companyProcess.removeTenant(companyId, tenantId);
        return ResponseEntity.ok();
    }
}
