/*
 * Read-only endpoints for company history, keyed by tax number. One resolves the current company
 * from a historical tax number, and the other pages the history entries recorded for a tax number.
 * Both delegate to CompanyHistoryService.
 */
package com.calnelor.business.company.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.company.CompanyHistoryApi;
import com.calnelor.business.company.service.CompanyHistoryService;
import com.calnelor.domain.company.CompanyHisDTO;
import com.calnelor.entity.Company;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Api("公司履历接口")
public class CompanyHistoryController implements CompanyHistoryApi {

    private final CompanyHistoryService companyHisService;

    public CompanyHistoryController(CompanyHistoryService companyHisService) {
        this.companyHisService = companyHisService;
    }

    @Override
    @ApiOperation(value = "根据公司履历的税号查询当前公司信息", notes = "根据公司履历的税号查询当前公司信息")
    public ResponseEntity<Company> get(String taxNum) {
        Optional<Company> optionalCompany = companyHisService.findByHisTaxNum(taxNum);
        // A present company is returned with ok. An empty Optional becomes a fail response with
        // code "0" and a not-found message, so a miss never throws here and never returns an ok
        // with an empty body.
        return optionalCompany.map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.fail("0", "未找到相应的数据"));
    }

    @Override
    @ApiOperation(value = "根据公司税号查询公司公司履历列表", notes = "根据公司税号查询公司公司履历列表")
    public ResponseEntity<Page<CompanyHisDTO>> hisPage(String taxNum, Pageable pageable) {
        // The pageable is passed through unchanged, so paging and ordering are whatever the caller
        // and the service apply.
        Page<CompanyHisDTO> companyHisDTOS = companyHisService.pageHistory(taxNum,pageable);
        return ResponseEntity.ok(companyHisDTOS);
    }
}
