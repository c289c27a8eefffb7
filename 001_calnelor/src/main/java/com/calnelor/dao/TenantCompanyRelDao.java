/*
 * Repository for tenant to company links: finding links by company, deleting one link, listing
 * every link with tenant code and name, and the tenants of a company.
 */
package com.calnelor.dao;

import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantCompanyRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;

public interface TenantCompanyRelDao extends EntityGraphJpaRepository<TenantCompanyRel, Long> {

    /**
     * Every tenant link of the company.
     */
    List<TenantCompanyRel> findByCompanyId(Long companyId);

    /**
     * Bulk delete of one tenant and company pair. It returns the count, and 0 means no such link.
     * The persistence context is not cleared afterwards.
     */
    @Modifying
    @Query("delete from TenantCompanyRel r where r.tenantId = :tenantId and r.companyId = :companyId")
    int deleteByTenantIdAndCompanyId(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId);

    /**
     * Every rel as [tenantCode, tenantName, companyId].
     */
    @Query("select t.tenantCode, t.tenantName, r.companyId from TenantCompanyRel r, Tenant t where r.tenantId = t.tenantId")
    List<Object[]> findTenantCommpanyRelAll();

    /**
     * Each tenant appears once, even if it is linked to the company twice.
     */
    @Query("select t from Tenant t where t.tenantId in (select r.tenantId from TenantCompanyRel r where r.companyId = :companyId)")
    List<Tenant> findTenantsByCompanyId(@Param("companyId") Long companyId);
}
