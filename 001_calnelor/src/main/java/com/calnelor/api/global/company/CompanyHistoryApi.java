/*
 * Declares two GET lookups of company history keyed by an optional tax number: one returns a
 * single Company, the other a page of history DTOs.
 */
package com.calnelor.api.global.company;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.domain.company.CompanyHisDTO;
import com.calnelor.entity.Company;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /company-histories; CompanyHistoryController implements them.
 */
@ResponseBody
public interface CompanyHistoryApi {

    /**
     * The taxNum parameter is optional, so a request without it passes null to the implementation
     * rather than failing binding.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-histories/get")
    ResponseEntity<Company> get(@RequestParam(value = "taxNum", required = false) String taxNum);

    /**
     * Pageable is built from the page, size and sort parameters.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/company-histories/his-page")
    ResponseEntity<Page<CompanyHisDTO>> hisPage(@RequestParam(value = "taxNum", required = false) String taxNum, Pageable pageable);
}
