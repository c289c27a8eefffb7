/*
 * Spring Data repository for virtual org rows keyed by a Long id, queried by tenant, by the linked
 * orgStructId, by org code, or by id within a tenant.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgVirtual;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import javax.persistence.Tuple;
import java.util.*;
import java.util.stream.Collectors;

public interface OrgVirtualDao extends EntityGraphJpaRepository<OrgVirtual, Long> {

    long countByOrgStructId(Long orgStructId);

    List<OrgVirtual> findByOrgStructId(Long orgStructId);

    List<OrgVirtual> findByTenantId(Long tenantId);

    /**
     * The method name sets no ordering, so when several rows of the tenant share the code, the
     * database decides which one is returned.
     */
    Optional<OrgVirtual> findFirstByTenantIdAndOrgCode(Long tenantId, String orgCode);

    Optional<OrgVirtual> findByTenantIdAndOrgVirtualId(Long tenantId, Long orgVirtualId);
}
