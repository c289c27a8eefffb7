/*
 * Derived and JPQL lookups of CompanyTenantRel rows, each tying a company in a tenant to a related
 * tenant.
 */
package com.calnelor.dao;

import com.calnelor.entity.CompanyTenantRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface CompanyTenantRelDao extends EntityGraphJpaRepository<CompanyTenantRel, Long> {

    List<CompanyTenantRel> findByCompanyId(Long companyId);

    List<CompanyTenantRel> findByTenantIdAndCompanyId(Long tenantId, Long companyId);

    /**
     * Returns a single entity: Spring Data gives null when no row matches and throws when more
     * than one matches.
     */
    CompanyTenantRel findByCompanyIdAndTenantIdAndRelatedTenantId(Long companyId, Long tenantId, Long relatedTenantId);

    /**
     * Same three equality conditions as the method above, in another parameter order.
     */
    CompanyTenantRel findByTenantIdAndCompanyIdAndRelatedTenantId(Long tenantId, Long companyId, Long relatedTenantId);

    /**
     * Not limited by tenantId, so rows of every tenant that holds the company come back.
     */
    @Query("select r from CompanyTenantRel r where r.companyId = :companyId and r.relatedTenantId = :relatedTenantId")
    List<CompanyTenantRel> findCompanyIdAndRelatedTenantId(@Param("companyId") Long companyId, @Param("relatedTenantId") Long relatedTenantId);
}
