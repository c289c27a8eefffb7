/*
 * Exposes tenant administration over HTTP: paging and listing tenants, creating and updating them,
 * looking up details, secrets and policies, binding companies and service packages, Excel export,
 * parent/child tenant relations and revision history. Each method reads its parameters, sometimes
 * builds a query, default sort or id list, then hands off to one of the injected services and
 * wraps the outcome in ResponseEntity.ok. The class implements both the global and the current
 * TenantApi, and some methods also declare their own RequestMapping, with placeholders for the URL
 * prefix and version. create and update clear a UserService thread-local around the service call,
 * and tenantPolicies takes its tenant id from the logged-in user held by UserInfoHolder.
 */
package com.calnelor.business.tenant.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.tenant.TenantApi;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.business.tenant.service.TenantExtensionService;
import com.calnelor.business.tenant.service.TenantPolicyService;
import com.calnelor.business.tenant.service.TenantRelationService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.tenant.TenantExtensionDto;
import com.calnelor.domain.tenant.TenantManagerDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantExtension;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.entity.TenantRelation;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.Min;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

import springfox.documentation.annotations.ApiIgnore;

@Api(value = "租户相关接口", description = "租户相关接口")
@Validated
@Controller
public class TenantController implements TenantApi, com.calnelor.api.current.tenant.TenantApi {

    private static final Logger logger = LoggerFactory.getLogger(TenantController.class);

    /**
     * The services come in once through the constructor and are held final, so the controller
     * keeps no per-request state in fields.
     */
    private final TenantService tenantService;
    private final ServicePackageService packageService;
    private final TenantExtensionService tenantExtensionService;
    private final TenantPolicyService tenantPolicyService;
    private final TenantRelationService tenantRelationService;
    private final UserService userService;
    private final ExportFileService exportFileService;


    public TenantController(final TenantService tenantService, final ServicePackageService packageService, final TenantExtensionService tenantExtensionService
            , final TenantPolicyService tenantPolicyService, final ExportFileService exportFileService
            , final TenantRelationService tenantRelationService,final UserService userService) {
        this.tenantService = tenantService;
        this.packageService = packageService;
        this.tenantExtensionService = tenantExtensionService;
        this.tenantPolicyService = tenantPolicyService;
        this.exportFileService = exportFileService;
        this.tenantRelationService=tenantRelationService;
        this.userService=userService;
    }

    /**
     * Generic filter endpoint: any request parameter prefixed with search_ becomes a filter, and
     * the pageable is passed on unchanged with no default sort.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:read")
    @ApiIgnore
    @ApiOperation(value = "获取租户分页列表", notes = "通过分页参数，获取租户分页")
    @ResponseBody
    @RequestMapping(name="租户分页列表查询", value = "/api/global/tenants/query", method = RequestMethod.GET)
    public Page<Tenant> page(WebRequest request, @ApiParam("pageable") Pageable pageable) {

        // Collects only the request parameters whose names start with search_; other parameters
        // take no part in the filter.
        Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
        Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
        // The parsed filters become a JPA Specification, so the query's where-clause is built from
        // whatever search_ parameters the caller sent.
        Specification<Tenant> specification = DynamicSpecifications.bySearchFilter(filters);
        Page<Tenant> page = tenantService.page(specification, pageable);

        return page;
    }

    /**
     * Typed counterpart of the filter endpoint: the query model replaces the search_ parameters,
     * and newest tenants come first unless the caller sorts.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:read")
    @ApiOperation(value = "获取租户分页列表", notes = "通过参数，获取租户分页")
    public ResponseEntity<Page<Tenant>> page(@ApiParam(value = "request", required = true) TenantModel.Request.Query query
            , @ApiParam("pageable") Pageable pageable) {
        // createTime descending is supplied as the default sort for the page request.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Page<Tenant> result = tenantService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    /**
     * With the placeholders at their defaults, an empty version and the /api prefix, the path
     * resolves to /api/global/tenants/list.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:read")
    @ApiIgnore
    @ResponseBody
    @RequestMapping(name="获取租户列表", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/list", method = RequestMethod.GET)
    public ResponseEntity<List<Tenant>> list(TenantModel.Request.Query query, Sort sort) {
        // Same default as the paged query, newest createTime first, but applied to a Sort because
        // this endpoint returns an unpaged list.
        Sort currentSort = SortFactory.ofDefaultSort(sort, Sort.by(Sort.Direction.DESC, "createTime"));
        List<Tenant> result = tenantService.list(query, currentSort);
        return ResponseEntity.ok(result);
    }

    /**
     * The type parameters let the service's CreateResult carry the caller's concrete tenant, org,
     * company, user, role and account DTO types without casts here.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:save")
    @ApiOperation("新增租户")
    public <
            T extends TenantDto,
            O extends OrgDto<O>,
            C extends CompanyDto<O>,
            U extends UserDto<O, R, A>,
            R extends RoleDto,
            A extends AccountDto
            >
    ResponseEntity<TenantModel.Response.CreateResult<T, O, C, U, R, A>> create(@ApiParam(value = "tenant", required = true) TenantModel.Request.Create model) {
        // The thread-local is cleared both before the return and in finally, so it is emptied
        // whether create succeeds or throws.
        try {
            TenantModel.Response.CreateResult<T, O, C, U, R, A>  result = tenantService.create(model);
            UserService.removeCachedRoleOrgUserRelsThreadLocal();
            return ResponseEntity.ok(result);
        } finally {
            // A request thread is reused from a pool, so leaving the cached role/org/user
            // relations set would carry them into a later request on the same thread.
            UserService.removeCachedRoleOrgUserRelsThreadLocal();
        }
    }

    /**
     * The same thread-local is cleared around update as around create.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:save")
    @ApiOperation("更新租户信息")
    public ResponseEntity<Tenant> update(@ApiParam(value = "tenantId", required = true) long tenantId,
                                         @ApiParam(value = "tenant", required = true) TenantModel.Request.Save model) {
        try {
            // Clearing before the update means the service starts without relations cached by
            // earlier work on this thread.
            UserService.removeCachedRoleOrgUserRelsThreadLocal();
            Tenant result = tenantService.update(tenantId, model);
            return ResponseEntity.ok(result);
        } finally {
            UserService.removeCachedRoleOrgUserRelsThreadLocal();
        }
    }

    /**
     * Returns the tenant, optionally with its extensions and its manager; each extra costs a
     * separate service query, made only when asked for.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:read")
    @ApiOperation("查询租户信息")
    public ResponseEntity<Tenant> info(@ApiParam(value = "租户id", required = true) long tenantId,
                                       @ApiParam(value = "扩展信息" , required = false) String withExtendParams,
                                       @ApiParam(value = "是否查询租户管理员", required = false) boolean withManager) {
        Tenant result = tenantService.findById(tenantId);

        // withExtendParams is a comma-separated list; for example " Extensions , x" splits into
        // two items, and the first, trimmed, matches "extensions" ignoring case.
        if (StringUtils.isNotBlank(withExtendParams)) {
            String[] withExtendParamsArray = StringUtils.split(withExtendParams, ",");

            boolean enableExtensions = Arrays.stream(withExtendParamsArray).map(String::trim).anyMatch(item -> "extensions".equalsIgnoreCase(item));
            if (enableExtensions) {
                List<TenantExtension> extensions = tenantExtensionService.getListByTenantId(tenantId);
                // When the tenant has no extensions, setExtensions is never called, so the field
                // keeps whatever findById returned.
                if (!CollectionUtils.isEmpty(extensions)) {
                    // Each TenantExtension is added to a List<TenantExtensionDto>, which fits the
                    // type setExtensions takes.
                    List<TenantExtensionDto> extensionDtos = new ArrayList<>(extensions.size());
                    for (TenantExtension extension : extensions) {
                        extensionDtos.add(extension);
                    }
                    result.setExtensions(extensionDtos);
                }
            }
        }
        // findTenantManager takes a list of tenant ids, so the single id is wrapped in a
        // one-element list.
        if(withManager){
            List<Long> tenantIds = new ArrayList<>();
            tenantIds.add(tenantId);
            List<TenantManagerDto> managerDtos = userService.findTenantManager(tenantIds);
            if(!CollectionUtils.isEmpty(managerDtos)){
                // Only the first manager returned is attached; with no managers the field is left
                // unset.
                result.setTenantManager(managerDtos.get(0));
            }
        }
        return ResponseEntity.ok(result);
    }


    /**
     * Lookup by code or name; either may be blank, but not both.
     */
    @ApiOperation("获取已存在租户信息")
    @AuthorizedDefinition(resources = "xforce:operation:tenant:read")
    public ResponseEntity<Tenant> exists(String tenantCode, String tenantName) {
        // Rejects the call when both are blank, since there would be nothing to match; a blank
        // value passes through to the service as it is.
        if(StringUtils.isBlank(tenantCode)&&StringUtils.isBlank(tenantName)){
            throw new IllegalArgumentException("租户code和租户名称不能同时为空");
        }
        Tenant tenant = tenantService.findByTenantCodeOrTenantName(tenantCode,tenantName);
        return ResponseEntity.ok(tenant);
    }

    /**
     * Returns one tenant's secret as the response body.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:read")
    @ApiOperation("查询租户私钥")
    public ResponseEntity<String> secret(@ApiParam(value = "tenantId", required = true) long tenantId) {
        String result = tenantService.findSecretByTenantId(tenantId);
        return ResponseEntity.ok(result);
    }

    /**
     * Returns every tenant's secret, keyed by tenant id, in one map.
     */
    @ApiOperation("查询所有租户私钥")
    public ResponseEntity<Map<Long, String>> secrets() {
        Map<Long, String> result = tenantService.allTenantSecrets();
        return ResponseEntity.ok(result);
    }

    /**
     * Pages the service packages tied to one tenant, newest createTime first unless the caller
     * sorts.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:read")
    @ApiOperation("租户的公司服务包关联的功能集分页")
    public ResponseEntity<Page<ServicePackage>> servicePackages(long tenantId, Pageable pageable) {
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // The package query is built here with only the tenant id set, so no other filter from the
        // request reaches it.
        ServicePackageModel.Request.Query query = new ServicePackageModel.Request.Query();
        query.setTenantId(tenantId);
        Page<ServicePackage> result = packageService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    /**
     * With the default placeholders the path is /api/global/tenants/{tenantId}/companies/bind;
     * companyIds is handed to the service as given.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:save")
    @ApiOperation("租户绑定多个公司")
    @ResponseBody
    @RequestMapping(name="租户绑定公司", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/companies/bind", method = RequestMethod.POST)
    public ResponseEntity<String> bindCompanies(@ApiParam(value = "tenantId", required = true) long tenantId, List<Long> companyIds) {
        tenantService.bindCompanies(tenantId, companyIds);
        return ResponseEntity.ok("绑定成功");
    }

    /**
     * Single-company variant that reuses the list-based binding.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:save")
    @ApiOperation("租户绑定单个公司")
    @ResponseBody
    public ResponseEntity<String> bindCompany(long tenantId, long companyId) {
        // Wraps the one company id in a list so bindCompanies is the only binding path.
        List<Long> companyIds = new ArrayList<>();
        companyIds.add(companyId);
        tenantService.bindCompanies(tenantId, companyIds);
        return ResponseEntity.ok("绑定成功");
    }

    /**
     * Reads a tenant's policies as a map keyed by String.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:read")
    @ApiOperation("查询租户策略")
    public ResponseEntity<Map<String, TenantPolicy>> policies(@ApiParam(value = "tenantId", required = true) long tenantId) {
        Map<String, TenantPolicy> result = tenantPolicyService.policies(tenantId);
        return ResponseEntity.ok(result);
    }


    /**
     * Starts an asynchronous Excel export and answers at once with the stored file record's id,
     * not with the file.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:read")
    @ApiOperation("导出租户")
    public ResponseEntity export(TenantModel.Request.Query query, Pageable pageable) {
        // At least one sheet template must be chosen; a null or empty sheets array is rejected
        // before any export starts.
        if (ArrayUtils.isEmpty(query.getSheets())) {
            throw new IllegalArgumentException("请先选择导出模板");
        }
        // The query and pageable are passed to the export under the keys P_QUERY and P_PAGEABLE.
        QueryParam queryParam = QueryParam.builder().param("P_QUERY", query).param("P_PAGEABLE", pageable)
                .build();
        ExcelConfigBusinessType businessType = ExcelConfigBusinessType.TENANT_EXCEL_FILE;
        // asyncExcelExport returns an ExcelFileStore record whose id goes back to the caller,
        // together with the business type's name.
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), businessType);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(excelFileStore.getId());
        respVo.setBusinessType(businessType.getBusinessName());
        return ResponseEntity.ok(respVo);
    }

    /**
     * Overloads the read-only policies method; this one, mapped to POST, saves the policies from
     * the request body for the tenant in the path.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:save")
    @ApiOperation("保存租户策略")
    @ResponseBody
    @RequestMapping(name="保存租户策略", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{id}/policy", method = RequestMethod.POST)
    public ResponseEntity<String> policies(@ApiParam(value = "tenantId", required = true) @PathVariable("id") long tenantId,
                                           @RequestBody TenantModel.Request.Policies policies) {

        tenantPolicyService.policies(tenantId, policies);
        return ResponseEntity.ok("保存成功");
    }

    /**
     * A tenantId below 1 is rejected by method validation before the service is called.
     */
    @AuthorizedDefinition(resources = "xforce:business:tenant:save")
    @Deprecated
    @ApiIgnore
    @ResponseBody
    @RequestMapping(name="租户修复绑定公司", value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/companies/fix", method = RequestMethod.GET)
    public ResponseEntity<String> fixCompanies(@ApiParam(value = "tenantId", required = true) @PathVariable("tenantId") @Valid @Min(1) long tenantId) {
        tenantService.fxCompanies(tenantId);
        return ResponseEntity.ok("绑定成功");
    }


    /**
     * Tenants of the current account, as resolved inside tenantService.
     */
    @ApiOperation("当前账户租户列表")
    public ResponseEntity<List<Tenant>> currentTenants() {
        List<Tenant> tenants =  tenantService.currentTenants();
        return ResponseEntity.ok(tenants);

    }

    /**
     * The current tenant's info is resolved entirely inside tenantService.
     */
    @ApiOperation("当前租户信息")
    public ResponseEntity<Tenant> currentTenantInfo() {
        return ResponseEntity.ok(tenantService.currentTenantInfo());
    }

    /**
     * Same policy lookup as policies(tenantId), but the id comes from the logged-in user instead
     * of the request.
     */
    @ApiOperation("当前租户策略")
    public ResponseEntity<Map<String, TenantPolicy>> tenantPolicies() {
        // The tenant id is read from the authorized user in UserInfoHolder, so a caller can only
        // get the policies of their own tenant here.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        Map<String, TenantPolicy> result = tenantPolicyService.policies(tenantId);
        return ResponseEntity.ok(result);
    }

    /**
     * Relations of this tenant in either direction, serialized through the View Jackson view so
     * only properties in that view are written.
     */
    @ApiOperation("查询跟这个租户有上下级关系的租户")
    @JsonView(View.class)
    public ResponseEntity<List<TenantRelation>> getTenantReleationByTenantId(Long tenantId) {
        List<TenantRelation> tenantRelationDtos = tenantRelationService.findTenantRelationByTenantId(tenantId);
        return ResponseEntity.ok(tenantRelationDtos);
    }

    /**
     * Creates a parent/child link between two tenant ids.
     */
    @ApiOperation("新增租户间关系")
    public ResponseEntity<String> addTenantReleation(Long parentTenantId,Long childTenantId){
        tenantRelationService.addTenantReletion(parentTenantId,childTenantId);
        return ResponseEntity.ok("操作成功");
    }

    /**
     * Removes the parent/child link between the two tenant ids.
     */
    @ApiOperation("删除租户间关系")
    public ResponseEntity<String> deleteTenantReleation(Long parentTenantId,Long childTenantId){
        tenantRelationService.deleteTenantReletion(parentTenantId,childTenantId);
        return ResponseEntity.ok("操作成功");
    }

    /**
     * Pages the compared revisions of a tenant; unlike the other paged methods, the pageable is
     * passed on with no default sort.
     */
    @AuthorizedDefinition(resources = "xforce:operation:tenant:read")
    public ResponseEntity<Page<ComparedRevision<Tenant, String>>> histories(Long tenantId, Pageable pageable) {
        // 查询租户是否存在
        tenantService.findById(tenantId);
        //查询历史记录
        Page<ComparedRevision<Tenant, String>> page = tenantService.findTenantHistories(tenantId, pageable);
        return ResponseEntity.ok(page);
    }


    /**
     * tenantId may hold either an id or a tenant code; byTenantCode tells getTenantId which one,
     * and the resolved id is what gets bound.
     */
    @AuthorizedDefinition(resources = "xforce:operation:tenantservice:save")
    @ApiOperation("租户绑定产品服务包")
    public ResponseEntity<String> tenantBindServicePackages(String tenantId,
                                                            Boolean byTenantCode,
                                                            TenantModel.Request.TenantBindPackages request) {
        // The id is resolved here before binding, while unbind and delete pass the raw string and
        // flag for the service to resolve.
        tenantService.bindTenantServicePackage(tenantService.getTenantId(tenantId, byTenantCode), request);
        return ResponseEntity.ok();
    }

    /**
     * Passes the raw tenantId string and flag on; the service resolves the tenant itself.
     */
    @AuthorizedDefinition(resources = "xforce:operation:tenantservice:save")
    @ApiOperation("租户解绑产品服务包")
    public ResponseEntity<String> tenantUnbindServicePackages(String tenantId,
                                                              Boolean byTenantCode,
                                                              TenantModel.Request.ServicePackageList request) {
        tenantService.unbindTenantServicePackages(tenantId, byTenantCode, request);
        return ResponseEntity.ok();
    }

    /**
     * Takes a numeric tenant id directly; no code lookup is offered.
     */
    @AuthorizedDefinition(resources = "xforce:operation:tenantservice:save")
    @ApiOperation("租户取消产品服务包")
    public ResponseEntity<String> tenantUnsubscribeServicePackages(Long tenantId) {
        tenantService.unsubscribeTenantServicePackage(tenantId);
        return ResponseEntity.ok();
    }

    /**
     * Like unbind, hands the raw identifier and flag to the service, which resolves the tenant and
     * deletes the listed packages.
     */
    @AuthorizedDefinition(resources = "xforce:operation:tenantservice:save")
    @ApiOperation("批量删除租户服务包")
    public ResponseEntity<String> batchDetelecServicePackages(String tenantId,
                                                              Boolean byTenantCode,
                                                              TenantModel.Request.ServicePackageList request) {
        tenantService.deleteTenantServicePackages(tenantId, byTenantCode, request);
        return ResponseEntity.ok();
    }

    /**
     * Resolves the tenant with getTenantId first, the same way as binding, then changes the
     * package status.
     */
    @AuthorizedDefinition(resources = "xforce:operation:tenantservice:save")
    @ApiOperation("变更租户服务包状态")
    public ResponseEntity<String> changeTenantServicePackageStatus(String tenantId,
                                                                   Boolean byTenantCode,
                                                                   TenantModel.Request.ChangePackageStatus request) {
        // The status change uses the resolved numeric tenant id, never the raw string.
        tenantService.changeTenantServicePackageStatus(tenantService.getTenantId(tenantId, byTenantCode), request);
        return ResponseEntity.ok();
    }

    /**
     * The View.List view limits which TenantServiceRel properties are serialized for list rows.
     */
    @AuthorizedDefinition(resources = "xforce:operation:tenantservice:view")
    @JsonView(View.List.class)
    @ApiOperation("分页获取租户服务包列表")
    public ResponseEntity<Page<TenantServiceRel>> getTenantPackageList(TenantModel.Request.QueryTenantService request, Pageable pageable) {
        Page<TenantServiceRel> page = tenantService.tenantServicePackageList(request, pageable);
        return ResponseEntity.ok(page);
    }

    /**
     * The View.Info view selects the detail set of properties for a single tenant service
     * relation.
     */
    @AuthorizedDefinition(resources = "xforce:operation:tenantservice:view")
    @JsonView(View.Info.class)
    @ApiOperation("获取租户服务包详情")
    public ResponseEntity<TenantServiceRel> tenantServicePackageInfo(Long id) {
        TenantServiceRel tenantServiceRel= tenantService.getTenantServicePackageInfo(id);
        return ResponseEntity.ok(tenantServiceRel);
    }
}
