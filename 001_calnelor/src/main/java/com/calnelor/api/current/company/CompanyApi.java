/*
 * Exposes read-only GET routes over companies. They return one company looked up by a key,
 * optionally by tax number and as of a revision date, its compared revision history, and a paged
 * list of company packages. Query objects and Pageable bind from the request's query string, and
 * byTaxNum is false unless the request sets it.
 */
package com.calnelor.api.current.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.domain.company.CompanyPackage;
import com.calnelor.entity.Company;
import io.geewit.data.jpa.envers.domain.ComparedRevision;
import java.util.Date;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the current user's tenant jobs under /companies; CompanyController implements them.
 */
@ResponseBody
public interface CompanyApi {

    /**
     * Spring ranks the literal /companies/packages above this pattern, so "packages" is never
     * taken as a companyKey. revisionDate must be ISO date-time text and is null when absent.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/companies/{companyKey}")
    ResponseEntity<Company> currentInfo(@PathVariable("companyKey") String companyKey, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, @RequestParam(value = "revisionDate", required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME) Date revisionDate, @RequestParam(value = "withExtendParams", required = false) String withExtendParams);

    /**
     * Pageable is filled from the page, size and sort query parameters; the history comes back as
     * a Page of ComparedRevision values.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/companies/{companyKey}/histories")
    ResponseEntity<Page<ComparedRevision<Company, String>>> currentHistories(@PathVariable("companyKey") String companyKey, @RequestParam(value = "byTaxNum", required = false, defaultValue = "false") boolean byTaxNum, Pageable pageable);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/companies/packages")
    ResponseEntity<Page<CompanyPackage>> currentPackages(CompanyModel.Request.CompanyPackageQuery query, Pageable pageable);
}
