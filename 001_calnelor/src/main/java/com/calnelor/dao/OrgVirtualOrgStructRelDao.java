/*
 * Spring Data repository for links between virtual org nodes and orgs of the org tree, read by
 * tenant and by either end of the link.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgVirtualOrgStructRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;

import java.util.List;
import java.util.Optional;

/**
 * Relations between virtual org nodes and orgs of the org tree.
 */
public interface OrgVirtualOrgStructRelDao extends EntityGraphJpaRepository<OrgVirtualOrgStructRel, Long> {

    List<OrgVirtualOrgStructRel> findByTenantId(Long tenantId);

    List<OrgVirtualOrgStructRel> findByTenantIdAndOrgVirtualNodeId(Long tenantId, Long orgVirtualNodeId);

    List<OrgVirtualOrgStructRel> findByTenantIdAndOrgStructId(Long tenantId, Long orgStructId);

    /**
     * Looks up one link by both ends; if several rows match, Spring Data throws instead of
     * choosing one.
     */
    Optional<OrgVirtualOrgStructRel> findByTenantIdAndOrgVirtualNodeIdAndOrgStructId(Long tenantId, Long orgVirtualNodeId, Long orgStructId);
}
