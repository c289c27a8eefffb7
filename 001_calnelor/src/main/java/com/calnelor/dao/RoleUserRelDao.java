/*
 * Reads and bulk-edits role-to-user relation rows: filtered listing, lookups and counts by role, a
 * grading-role lookup joined to Role, deletes at role, user and tenant scope, and a bulk tenant
 * move.
 */
package com.calnelor.dao;

import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.query.RoleUserRelQueryHelper;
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

public interface RoleUserRelDao extends EntityGraphJpaRepository<RoleUserRel, Long> {

    /**
     * The filter comes from RoleUserRelQueryHelper.querySpecification(query); the sort goes to
     * findAll unchanged.
     */
    default List<RoleUserRel> findAttributes(RoleUserRelModel.Request.Query query, Sort sort) {
        return this.findAll(RoleUserRelQueryHelper.querySpecification(query), sort);
    }

    List<RoleUserRel> findByRoleId(Long roleId);

    List<RoleUserRel> findByRoleIdAndTenantId(Long roleId, Long tenantId);

    /**
     * Counts relation rows for the role, not distinct users.
     */
    long countByRoleId(Long roleId);

    /**
     * Projects only user ids without distinct, so a user bound twice to the role appears twice.
     */
    @Query("select r.userId from RoleUserRel r where r.roleId = :roleId")
    List<Long> findUserIdsByRoleId(@Param("roleId") Long roleId);

    /**
     * Grading roles (type 1) bound to the user.
     */
    @Query("select r.roleId from RoleUserRel r, Role role where role.id = r.roleId and r.userId = :userId and role.type = 1")
    Set<Long> findGradingRoleIdsByUserId(@Param("userId") Long userId);

    /**
     * Removes all user bindings of the role in every tenant.
     */
    @Modifying
    @Query("delete from RoleUserRel r where r.roleId = :roleId")
    int deleteByRoleId(@Param("roleId") Long roleId);

    @Modifying
    @Query("delete from RoleUserRel r where r.roleId = :roleId and r.userId in :userIds")
    int deleteByRoleIdAndUserIds(@Param("roleId") Long roleId, @Param("userIds") Collection<Long> userIds);

    /**
     * The tenant condition restricts the delete, so matching role and user ids in other tenants
     * are kept.
     */
    @Modifying
    @Query("delete from RoleUserRel r where r.tenantId = :tenantId and r.roleId = :roleId and r.userId in :userIds")
    int deleteByTenantIdAndRoleIdAndUserIds(@Param("tenantId") Long tenantId, @Param("roleId") Long roleId, @Param("userIds") Collection<Long> userIds);

    @Modifying
    @Query("delete from RoleUserRel r where r.tenantId = :tenantId and r.roleId in :roleIds")
    int deleteByTenantIdAndRoleIds(@Param("tenantId") Long tenantId, @Param("roleIds") Collection<Long> roleIds);

    /**
     * Deletes one user's binding to one role within one tenant.
     */
    @Modifying
    @Query("delete from RoleUserRel r where r.tenantId = :tenantId and r.userId = :userId and r.roleId = :roleId")
    int deleteByTenantIdAndUserIdAndRoleId(@Param("tenantId") Long tenantId, @Param("userId") Long userId, @Param("roleId") Long roleId);

    /**
     * Removes every role binding of the user, across tenants.
     */
    @Modifying
    @Query("delete from RoleUserRel r where r.userId = :userId")
    int deleteByUserId(@Param("userId") Long userId);

    @Modifying
    @Query("delete from RoleUserRel r where r.userId = :userId and r.roleId = :roleId")
    int deleteByUserIdAndRoleId(@Param("userId") Long userId, @Param("roleId") Long roleId);

    /**
     * Returns the number of relation rows moved to tenantId.
     */
    @Modifying
    @Query("update RoleUserRel r set r.tenantId = :tenantId where r.id in :ids")
    int batchUpdateTenant(@Param("ids") Collection<Long> ids, @Param("tenantId") Long tenantId);
}
