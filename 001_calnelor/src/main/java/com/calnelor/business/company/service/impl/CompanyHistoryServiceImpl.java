/*
 * Answers two questions from the company audit rows: which current company once carried a given
 * tax number, and which name and tax number pairs that company has carried, page by page. Both
 * public methods first turn the tax number into a company id through the private lookup, which
 * takes the company of the newest audit row with that number. A blank or unknown number gives an
 * empty result. The history page comes from two native queries over the same FROM/WHERE clause,
 * one counting distinct pairs for the total and one grouping them into rows, all inside a
 * read-only transaction.
 */
package com.calnelor.business.company.service.impl;

import com.calnelor.business.company.service.CompanyHistoryService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.domain.company.CompanyHisDTO;
import com.calnelor.entity.Company;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Company history (履历) read from the company audit table (bss_company_aud): a company is found by
 * any tax number it has had, and its history lists each name / tax number it has carried, with the
 * revision and time at which it first carried it, newest first.
 */
@Service
@Transactional(readOnly = true)
public class CompanyHistoryServiceImpl implements CompanyHistoryService {

    /**
     * Shared by the count query and the page query, so the total and the rows cover the same audit
     * rows: those of one company joined to their revision, with revtype 2 left out.
     */
    private static final String HISTORY_FROM = " from bss_company_aud a join revinfo r on r.rev = a.rev"
            + " where a.company_id = :companyId and a.revtype <> 2";

    private final CompanyDao companyDao;

    @PersistenceContext
    private EntityManager entityManager;

    public CompanyHistoryServiceImpl(CompanyDao companyDao) {
        this.companyDao = companyDao;
    }

    @Override
    public Optional<Company> findByHisTaxNum(String hisTaxNum) {
        // Resolves the id from the audit table, then loads the company's current row; if that row
        // no longer exists the result is empty even though the tax number was found.
        return this.findCompanyIdByHisTaxNum(hisTaxNum).flatMap(companyDao::findById);
    }

    @Override
    public Page<CompanyHisDTO> pageHistory(String hisTaxNum, Pageable pageable) {
        Optional<Long> companyId = this.findCompanyIdByHisTaxNum(hisTaxNum);
        if (!companyId.isPresent()) {
            // An empty page that keeps the requested pageable and reports a total of 0.
            return new PageImpl<>(Collections.emptyList(), pageable, 0);
        }
        Number total = (Number) entityManager.createNativeQuery("select count(distinct a.tax_num, a.company_name)" + HISTORY_FROM)
                .setParameter("companyId", companyId.get())
                .getSingleResult();
        // Each pair becomes one row dated by its earliest revision; e.g. revisions 3 and 5 with
        // (T1, A) and revision 8 with (T2, A) give (T2, A, 8) then (T1, A, 3), and the count query
        // gives 2.
        @SuppressWarnings("unchecked")
        List<Object[]> rows = entityManager.createNativeQuery("select a.tax_num, a.company_name, min(a.rev) as first_rev, min(r.revtstmp)"
                        + HISTORY_FROM + " group by a.tax_num, a.company_name order by first_rev desc")
                .setParameter("companyId", companyId.get())
                .setFirstResult((int) pageable.getOffset())
                .setMaxResults(pageable.getPageSize())
                .getResultList();
        List<CompanyHisDTO> content = rows.stream().map(row -> {
            CompanyHisDTO dto = new CompanyHisDTO();
            dto.setCompanyId(companyId.get());
            dto.setTaxNum((String) row[0]);
            dto.setCompanyName((String) row[1]);
            dto.setRev(((Number) row[2]).longValue());
            // The revision timestamp is read as epoch milliseconds; a null stays null.
            dto.setUpdateTime(row[3] == null ? null : new Date(((Number) row[3]).longValue()));
            return dto;
        }).collect(Collectors.toList());
        return new PageImpl<>(content, pageable, total.longValue());
    }

    /**
     * The company that has carried the tax number, by its latest revision with it.
     */
    private Optional<Long> findCompanyIdByHisTaxNum(String hisTaxNum) {
        if (StringUtils.isBlank(hisTaxNum)) {
            return Optional.empty();
        }
        // Newest revision first and one row kept, so if two companies have carried the number, the
        // one that carried it most recently wins.
        @SuppressWarnings("unchecked")
        List<Number> ids = entityManager.createNativeQuery("select a.company_id from bss_company_aud a"
                        + " where a.tax_num = :taxNum and a.revtype <> 2 order by a.rev desc")
                .setParameter("taxNum", hisTaxNum)
                .setMaxResults(1)
                .getResultList();
        return ids.stream().findFirst().map(Number::longValue);
    }
}
