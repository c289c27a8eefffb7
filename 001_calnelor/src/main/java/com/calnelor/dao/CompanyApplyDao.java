/*
 * A repository of company applications by Long id, looked up by tax number alone or together with
 * the applying tenant.
 */
package com.calnelor.dao;

import com.calnelor.entity.CompanyApply;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface CompanyApplyDao extends EntityGraphJpaRepository<CompanyApply, Long> {

    /**
     * Above 0 when this tenant already has an application with this tax number.
     */
    long countByTenantIdAndTaxNum(Long tenantId, String taxNum);

    List<CompanyApply> findByTaxNum(String taxNum);

    /**
     * The applications of one tenant for one tax number; the list is empty when there are none.
     */
    List<CompanyApply> findByTenantIdAndTaxNum(Long tenantId, String taxNum);
}
