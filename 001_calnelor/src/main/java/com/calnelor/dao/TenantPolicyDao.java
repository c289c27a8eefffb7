/*
 * Tenant policy repository. The platform defaults are the rows with tenant id 0, and the other
 * queries select by tenant, name and id.
 */
package com.calnelor.dao;

import com.calnelor.entity.TenantPolicy;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface TenantPolicyDao extends EntityGraphJpaRepository<TenantPolicy, Long> {

    /**
     * All of the tenant's policies.
     */
    List<TenantPolicy> findByTenantId(long tenantId);

    /**
     * The name across every tenant, including tenant 0.
     */
    List<TenantPolicy> findByName(String name);

    /**
     * Unknown ids return nothing.
     */
    @Query("select p from TenantPolicy p where p.id in :ids")
    List<TenantPolicy> findByIds(@Param("ids") Collection<Long> ids);

    /**
     * The tenant's rows whose names are in the list.
     */
    @Query("select p from TenantPolicy p where p.tenantId = :tenantId and p.name in :names")
    List<TenantPolicy> findByTenantIdAndNames(@Param("tenantId") Long tenantId, @Param("names") Collection<String> names);

    /**
     * The platform policies (tenant id 0).
     */
    @Query("select p from TenantPolicy p where p.tenantId = 0")
    List<TenantPolicy> findDefaultPolicy();

    /**
     * Empty when the id exists but belongs to a tenant other than 0.
     */
    @Query("select p from TenantPolicy p where p.id = :id and p.tenantId = 0")
    Optional<TenantPolicy> findPlatformPolicyById(@Param("id") Long id);

    /**
     * Values of the tenant's policies of the given name.
     */
    @Query("select p.policy from TenantPolicy p where p.tenantId = :tenantId and p.name = :name")
    List<String> findPoliciesByTenantIdAndName(@Param("tenantId") Long tenantId, @Param("name") String name);

    /**
     * The tenant's security strategies (policies whose names are strategy names).
     */
    @Query("select p from TenantPolicy p where p.tenantId = :tenantId and p.name in :names")
    List<TenantPolicy> findTenantSecurityPolicy(@Param("tenantId") Long tenantId, @Param("names") Collection<String> names);
}
