/*
 * Declares the HTTP contract for platform-level tenants: CRUD and lookup, secrets, company
 * binding, policies, export, parent/child relations, audit histories and service-package
 * subscriptions. Paths expand from the prefix and version properties, giving /api/global/tenants
 * when both are unset. Literal segments such as exists, secrets, export and
 * get-tenant-package-list share a GET level with /tenants/{tenantId}. Spring ranks a literal
 * segment above a URI variable, so /tenants/exists reaches exists instead of failing to convert
 * "exists" into a long tenantId.
 */
package com.calnelor.api.global.tenant;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.TenantModel;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.entity.TenantRelation;
import com.calnelor.entity.TenantServiceRel;
import io.geewit.data.jpa.envers.domain.ComparedRevision;
import java.util.List;
import java.util.Map;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /tenants; TenantController implements them.
 */
@ResponseBody
public interface TenantApi {

    /**
     * The unannotated query object is bound from request parameters by field name. The Pageable
     * comes from the page, size and sort parameters when Spring Data web support is active.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants")
    ResponseEntity<Page<Tenant>> page(TenantModel.Request.Query query, Pageable pageable);

    /**
     * The type variables appear only in the return type, so the implementation picks the concrete
     * tenant, org, company, user, role and account DTO types inside the create result.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants")
    <T extends TenantDto, O extends OrgDto<O>, C extends CompanyDto<O>, U extends UserDto<O, R, A>, R extends RoleDto, A extends AccountDto> ResponseEntity<TenantModel.Response.CreateResult<T, O, C, U, R, A>> create(@RequestBody @Valid TenantModel.Request.Create model);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}")
    ResponseEntity<Tenant> update(@PathVariable("tenantId") long tenantId, @RequestBody @Valid TenantModel.Request.Save model);

    /**
     * withExtendParams stays null when omitted, while withManager falls back to false. So GET
     * /tenants/5 behaves like GET /tenants/5?withManager=false.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}")
    ResponseEntity<Tenant> info(@PathVariable("tenantId") long tenantId, @RequestParam(value = "withExtendParams", required = false) String withExtendParams, @RequestParam(value = "withManager", required = false, defaultValue = "false") boolean withManager);

    /**
     * Both lookup parameters are optional, so a request may carry a code, a name, both or neither.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/exists")
    ResponseEntity<Tenant> exists(@RequestParam(value = "tenantCode", required = false) String tenantCode, @RequestParam(value = "tenantName", required = false) String tenantName);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/secret")
    ResponseEntity<String> secret(@PathVariable("tenantId") long tenantId);

    /**
     * Returns every secret in one map keyed by Long, with no paging.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/secrets")
    ResponseEntity<Map<Long, String>> secrets();

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/service-packages")
    ResponseEntity<Page<ServicePackage>> servicePackages(@PathVariable("tenantId") long tenantId, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/bind-company/{companyId}")
    ResponseEntity<String> bindCompany(@PathVariable("tenantId") long tenantId, @PathVariable("companyId") long companyId);

    /** The route is TenantController's own mapping; the interface gives the parameter bindings. */
    ResponseEntity<String> bindCompanies(@PathVariable("tenantId") long tenantId, @RequestBody List<Long> companyIds);

    /**
     * Policies come back as a map keyed by String rather than a list, so each key maps to one
     * policy.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/policies")
    ResponseEntity<Map<String, TenantPolicy>> policies(@PathVariable("tenantId") long tenantId);

    /**
     * Declared with the raw ResponseEntity type, so the body type is left to the implementation.
     * It takes the same query and paging inputs as page.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/export")
    ResponseEntity export(TenantModel.Request.Query query, Pageable pageable);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/get-tenant-releation-by-tenant-id")
    ResponseEntity<List<TenantRelation>> getTenantReleationByTenantId(@PathVariable("tenantId") Long tenantId);

    /**
     * Both ids are path variables in parent-then-child order: POST
     * /tenants/3/add-tenant-releation/8 passes parentTenantId 3 and childTenantId 8.
     * deleteTenantReleation below keeps the same order under DELETE.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{parentTenantId}/add-tenant-releation/{childTenantId}")
    ResponseEntity<String> addTenantReleation(@PathVariable("parentTenantId") Long parentTenantId, @PathVariable("childTenantId") Long childTenantId);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{parentTenantId}/releation/{childTenantId}")
    ResponseEntity<String> deleteTenantReleation(@PathVariable("parentTenantId") Long parentTenantId, @PathVariable("childTenantId") Long childTenantId);

    /**
     * Each page entry is a ComparedRevision of Tenant, the revision type from the imported envers
     * support library.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/histories")
    ResponseEntity<Page<ComparedRevision<Tenant, String>>> histories(@PathVariable("tenantId") Long tenantId, Pageable pageable);

    /**
     * tenantId binds as a String rather than a number, so a non-numeric segment passes binding.
     * byTenantCode is false when absent, and the same pair recurs in the unbind, batch-detelec and
     * change-status routes below.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/bind-service-packages")
    ResponseEntity<String> tenantBindServicePackages(@PathVariable("tenantId") String tenantId, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid TenantModel.Request.TenantBindPackages request);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/unbind-service-packages")
    ResponseEntity<String> tenantUnbindServicePackages(@PathVariable("tenantId") String tenantId, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid TenantModel.Request.ServicePackageList request);

    /**
     * Unlike its siblings, this route takes a numeric Long tenantId, has no byTenantCode flag and
     * no body.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/unsubscribe-service-packages")
    ResponseEntity<String> tenantUnsubscribeServicePackages(@PathVariable("tenantId") Long tenantId);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/batch-detelec-service-packages")
    ResponseEntity<String> batchDetelecServicePackages(@PathVariable("tenantId") String tenantId, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid TenantModel.Request.ServicePackageList request);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{tenantId}/change-tenant-service-package-status")
    ResponseEntity<String> changeTenantServicePackageStatus(@PathVariable("tenantId") String tenantId, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid TenantModel.Request.ChangePackageStatus request);

    /**
     * The filter object binds from request parameters, not from a body, since this is a GET.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/get-tenant-package-list")
    ResponseEntity<Page<TenantServiceRel>> getTenantPackageList(TenantModel.Request.QueryTenantService request, Pageable pageable);

    /**
     * The variable is named id, not tenantId; the literal service-package-info suffix keeps this
     * route apart from the other /tenants/{...} GET routes.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/tenants/{id}/service-package-info")
    ResponseEntity<TenantServiceRel> tenantServicePackageInfo(@PathVariable("id") Long id);
}
