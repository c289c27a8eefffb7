/*
 * Spring Data repository of tenant relation rows: one lookup finds every row where a tenant is the
 * parent or the child, the other finds the first row for an exact parent/child pair.
 */
package com.calnelor.dao;

import com.calnelor.entity.TenantRelation;
import org.springframework.data.jpa.repository.JpaRepository;

import java.util.List;
import java.util.Optional;

/**
 * Parent/child relations between tenants.
 */
public interface TenantRelationDao extends JpaRepository<TenantRelation, Long> {

    List<TenantRelation> findByParentTenantIdOrChildTenantId(Long parentTenantId, Long childTenantId);

    Optional<TenantRelation> findFirstByParentTenantIdAndChildTenantId(Long parentTenantId, Long childTenantId);
}
