/*
 * Reads and deletes role-to-resourceset bindings: filtered listing, lookups by role, bulk deletes
 * at role, tenant and set scope, and a native count of bindings per set. That count joins
 * sys_role_resourceset_rel to sys_role_service_package on role_id, so only bindings of roles
 * linked to the given package are counted. It returns one map, keyed resourcesetId and cnt, per
 * set with at least one such binding, using MySQL CAST AS UNSIGNED syntax.
 */
package com.calnelor.dao;

import com.calnelor.api.model.RoleResourcesetRelModel;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.query.RoleResourcesetRelQueryHelper;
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

public interface RoleResourcesetRelDao extends EntityGraphJpaRepository<RoleResourcesetRel, Long> {

    default List<RoleResourcesetRel> findAttributes(RoleResourcesetRelModel.Request.Query query, Sort sort) {
        return this.findAll(RoleResourcesetRelQueryHelper.querySpecification(query), sort);
    }

    List<RoleResourcesetRel> findByRoleId(Long roleId);

    /**
     * Removes every resourceset binding of the role, whatever its tenant.
     */
    @Modifying
    @Query("delete from RoleResourcesetRel r where r.roleId = :roleId")
    int deleteByRoleId(@Param("roleId") Long roleId);

    @Modifying
    @Query("delete from RoleResourcesetRel r where r.roleId = :roleId and r.resousesetId = :resourcesetId")
    int deleteByRoleIdAndResourcesetId(@Param("roleId") Long roleId, @Param("resourcesetId") Long resourcesetId);

    /**
     * Scoped to one tenant, so role ids of other tenants in the list keep their bindings.
     */
    @Modifying
    @Query("delete from RoleResourcesetRel r where r.tenantId = :tenantId and r.roleId in :roleIds")
    int deleteByTenantIdAndRoleIds(@Param("tenantId") Long tenantId, @Param("roleIds") Collection<Long> roleIds);

    /**
     * Removes only the listed sets of one role; the role's other bindings stay.
     */
    @Modifying
    @Query("delete from RoleResourcesetRel r where r.roleId = :roleId and r.resousesetId in :resourcesetIds")
    int unbindGradingRoleResourcesets(@Param("roleId") Long roleId, @Param("resourcesetIds") Collection<Long> resourcesetIds);

    /**
     * For each resourceset, the number of its bindings to roles built from the service package
     * (columns resourcesetId and cnt).
     */
    @Query(value = "SELECT CAST(rr.resourceset_id AS UNSIGNED) AS resourcesetId, CAST(COUNT(rr.id) AS UNSIGNED) AS cnt"
            + " FROM sys_role_resourceset_rel rr JOIN sys_role_service_package rp ON rp.role_id = rr.role_id"
            + " WHERE rp.service_package_id = :packageId AND rr.resourceset_id IN (:resourcesetIds)"
            + " GROUP BY rr.resourceset_id", nativeQuery = true)
    List<Map<String, Object>> countResourcesetsWereBoundByRole(@Param("packageId") Long packageId, @Param("resourcesetIds") Collection<Long> resourcesetIds);
}
