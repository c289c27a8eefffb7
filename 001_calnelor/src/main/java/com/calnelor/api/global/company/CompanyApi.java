/*
 * Declares the company endpoints: paged search, lookup, revision history and revision
 * effectiveness, updates, status changes, package queries, a history existence check, moving a
 * company, tenant relations, and host-tenant changes, plus an export method. Most key-based routes
 * pair the {companyKey} path segment with a byTaxNum flag, so one segment serves both lookup
 * styles and the implementation chooses by the flag. History comes back as pages of
 * ComparedRevision typed on Company and String.
 */
package com.calnelor.api.global.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.domain.company.CompanyPackage;
import com.calnelor.entity.Company;
import io.geewit.data.jpa.envers.domain.ComparedRevision;
import java.util.Date;
import java.util.Map;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /companies; CompanyController implements them.
 */
@ResponseBody
public interface CompanyApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies")
    ResponseEntity<Page<Company>> page(CompanyModel.Request.Query query, Pageable pageable);

    /**
     * The byTaxNum flag falls back to false when absent. revisionDate is parsed as ISO date-time
     * text and is null when omitted, as is withExtendParams, which stays raw text for the
     * implementation to interpret.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyKey}")
    ResponseEntity<Company> info(@PathVariable("companyKey") String companyKey, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, @RequestParam(value = "revisionDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Date revisionDate, @RequestParam(value = "withExtendParams", required = false) String withExtendParams);

    /**
     * The revision parameter is a required long, so a missing or non-numeric value fails the
     * request. The effective parameter is a boxed Boolean that stays null when omitted, which lets
     * the implementation tell an absent value apart from false.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyKey}/revision-effective")
    ResponseEntity<String> updateRevisionEffective(@PathVariable("companyKey") String companyKey, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, @RequestParam("revision") long revision, @RequestParam(value = "effective", required = false) Boolean effective);

    /**
     * Pageable is bound from the page, size and sort parameters, and byTaxNum again defaults to
     * false.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyKey}/histories")
    ResponseEntity<Page<ComparedRevision<Company, String>>> histories(@PathVariable("companyKey") String companyKey, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, Pageable pageable);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyKey}")
    ResponseEntity<Company> update(@PathVariable("companyKey") String companyKey, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, @RequestBody @Valid CompanyModel.Request.Save model);

    /**
     * The status parameter is a primitive int path segment, so non-numeric text is rejected during
     * binding.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyKey}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("companyKey") String companyKey, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, @PathVariable("status") int status);

    /**
     * Spring prefers a literal segment over the {companyKey} pattern. GET /companies/packages
     * therefore reaches this method, not info with companyKey set to packages.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/packages")
    ResponseEntity<Page<CompanyPackage>> packages(CompanyModel.Request.CompanyPackageQuery query, Pageable pageable);

    /**
     * The same precedence keeps this literal route from being read as a company key. All three
     * parameters are optional and arrive as null when missing.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/exist-in-history")
    ResponseEntity<Boolean> existInHistory(@RequestParam(value = "taxNum", required = false) String taxNum, @RequestParam(value = "companyName", required = false) String companyName, @RequestParam(value = "effectiveDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Date effectiveDate);

    /**
     * move and moveAll share the validated Move body and differ only in the path suffix. Both
     * answer with a loose string-to-object map.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyKey}/move")
    ResponseEntity<Map<String, Object>> move(@PathVariable("companyKey") String companyKey, @RequestBody @Valid CompanyModel.Request.Move move);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyKey}/move-all")
    ResponseEntity<Map<String, Object>> moveAll(@PathVariable("companyKey") String companyKey, @RequestBody @Valid CompanyModel.Request.Move move);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyKey}/tenant-rels")
    ResponseEntity<CompanyModel.Response.CompanyInfo> tenantRels(@PathVariable("companyKey") String companyKey, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum);

    /**
     * These two routes key by boxed numeric ids rather than companyKey and take no byTaxNum flag.
     * The company id comes first in the path and the tenant id second.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyId}/change-host-tenant/{tenantId}")
    ResponseEntity<String> changeHostTenant(@PathVariable("companyId") Long companyId, @PathVariable("tenantId") Long tenantId);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/companies/{companyId}/remove-tenant/{tenantId}")
    ResponseEntity<String> removeTenant(@PathVariable("companyId") Long companyId, @PathVariable("tenantId") Long tenantId);

    /**
     * 公司信息批量导出（异步）; the route is on the controller method.
     */
    ResponseEntity<com.calnelor.business.file.controller.vo.ImportFileRespVo> exportCompany(CompanyModel.Request.Query query, org.springframework.data.domain.Sort sort);
}
