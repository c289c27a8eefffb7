/*
 * Repository for settle flows: lookups by tenant and by flow code, plus the ids of the packages
 * attached to a flow.
 */
package com.calnelor.dao;

import com.calnelor.entity.SettleFlow;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;
import java.util.Optional;

public interface SettleFlowDao extends EntityGraphJpaRepository<SettleFlow, Long> {

    /**
     * Optional result: Spring Data throws if more than one flow matches the tenant.
     */
    Optional<SettleFlow> findByTenantId(Long tenantId);

    Optional<SettleFlow> findByFlowCode(String flowCode);

    /**
     * Reads package ids from the SettleFlowPackage rows of the flow.
     */
    @Query("select p.packageId from SettleFlowPackage p where p.flowId = :flowId")
    List<Long> findPackageIdsByFlowId(@Param("flowId") Long flowId);
}
