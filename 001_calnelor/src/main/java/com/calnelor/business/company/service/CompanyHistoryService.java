/*
 * Declares a contract for looking up a company by a history tax number and paging that tax
 * number's history records.
 */
package com.calnelor.business.company.service;

import com.calnelor.domain.company.CompanyHisDTO;
import com.calnelor.entity.Company;

import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface CompanyHistoryService {

    /**
     * An empty Optional signals that no company matches.
     */
    Optional<Company> findByHisTaxNum(String hisTaxNum);

    /**
     * The caller's Pageable sets the page, size and sort.
     */
    Page<CompanyHisDTO> pageHistory(String hisTaxNum, Pageable pageable);
}
