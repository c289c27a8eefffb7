/*
 * Declares the HTTP contract for companies within a tenant: paging and reading companies, their
 * revision histories, creating and updating, binding packages, renaming, reading and setting a
 * terminal auth switch, and checking package binding. Every route starts with the tenant key in
 * the path, most also name one company by companyKey, and the optional byTenantCode and byTaxNum
 * flags default to false when omitted. Spring MVC reads these mappings for the implementing class,
 * and @ResponseBody writes each returned value as the response body.
 */
package com.calnelor.api.tenant.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.entity.Company;
import io.geewit.data.jpa.envers.domain.ComparedRevision;
import java.util.Date;
import java.util.Map;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the tenant-scoped (the tenant named in the path) jobs under /companies; CompanyController implements them.
 */
@ResponseBody
public interface CompanyApi {

    /**
     * A path joins a prefix that defaults to /api, the tenant key and a version that defaults to
     * empty: with no properties set and tenantKey t1, this is /api/t1/companies. Query and
     * Pageable carry no annotation, so Spring binds them from request parameters, with Pageable
     * taken from page, size and sort.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies")
    ResponseEntity<Page<Company>> page(@PathVariable("tenantKey") String tenantKey, CompanyModel.Request.Query query, Pageable pageable);

    /**
     * revisionDate must be ISO date-time text; withExtendParams arrives as a raw String and is
     * null when omitted.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}")
    ResponseEntity<Company> info(@PathVariable("tenantKey") String tenantKey, @PathVariable("companyKey") String companyKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, @RequestParam(value = "revisionDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Date revisionDate, @RequestParam(value = "withExtendParams", required = false) String withExtendParams);

    /**
     * Paged like page, through the page, size and sort parameters.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}/histories")
    ResponseEntity<Page<ComparedRevision<Company, String>>> histories(@PathVariable("tenantKey") String tenantKey, @PathVariable("companyKey") String companyKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies")
    ResponseEntity<Company> create(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid CompanyModel.Request.Save model);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}")
    ResponseEntity<Company> update(@PathVariable("tenantKey") String tenantKey, @PathVariable("companyKey") String companyKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, @RequestBody CompanyModel.Request.Save model);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}/bind-packages")
    ResponseEntity<String> bindPackages(@PathVariable("tenantKey") String tenantKey, @PathVariable("companyKey") String companyKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, @RequestBody @Valid CompanyModel.Request.BindPackages bindPackage);

    /**
     * Spring ranks the literal /companies/name above /companies/{companyKey}, so a PUT to
     * .../companies/name reaches this method rather than update; this route takes no companyKey.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/name")
    ResponseEntity<String> updateCompanyName(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid CompanyModel.Request.CompanyName companyName);

    /**
     * terminalSwitch is a required int, so with Spring's default handling a request without it, or
     * with non-numeric text, fails with a 400 before the method runs; byTaxNum is a Boolean here,
     * but its default still keeps it non-null.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}/set-company-terminal-auth-switch")
    ResponseEntity<Boolean> setCompanyTerminalAuthSwitch(@PathVariable("tenantKey") String tenantKey, @PathVariable("companyKey") String companyKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") Boolean byTaxNum, @RequestParam("terminalSwitch") int terminalSwitch);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}/get-company-terminal-auth-switch")
    ResponseEntity<Integer> getCompanyTerminalAuthSwitch(@PathVariable("tenantKey") String tenantKey, @PathVariable("companyKey") String companyKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") Boolean byTaxNum);

    /**
     * packageIds is optional text and null when omitted; the result maps each Long key to a
     * Boolean.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/companies/{companyKey}/valid-companies-packages-bound")
    ResponseEntity<Map<Long, Boolean>> validCompaniesPackagesBound(@PathVariable("tenantKey") String tenantKey, @PathVariable("companyKey") String companyKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") Boolean byTaxNum, @RequestParam(value = "packageIds", required = false) String packageIds);
}
