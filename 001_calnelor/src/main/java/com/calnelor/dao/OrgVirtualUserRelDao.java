/*
 * Stores and updates user bindings to virtual org nodes. Reads go by node, admin flag and user,
 * while deletes and the main-node flag changes are bulk JPQL statements. markMainOrg chains
 * clearMainOrg and setMainOrg so that the given node becomes each user's main node within its
 * type, provided the user is bound to it.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgVirtualNodeUserRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import javax.persistence.Tuple;
import java.util.*;
import java.util.stream.Collectors;

/**
 * Relations between users and virtual org nodes. controlFlag 1 marks the user's main node within
 * a node type.
 */
public interface OrgVirtualUserRelDao extends EntityGraphJpaRepository<OrgVirtualNodeUserRel, Long> {

    List<OrgVirtualNodeUserRel> findByOrgVirtualNodeId(Long orgVirtualNodeId);

    List<OrgVirtualNodeUserRel> findByOrgVirtualNodeIdAndAdminFlag(Long orgVirtualNodeId, Integer adminFlag);

    Optional<OrgVirtualNodeUserRel> findByOrgVirtualNodeIdAndTenantIdAndUserId(Long orgVirtualNodeId, Long tenantId, Long userId);

    Optional<OrgVirtualNodeUserRel> findByOrgVirtualNodeIdAndUserId(Long orgVirtualNodeId, Long userId);

    /**
     * Bulk delete of every user binding of the node. It bypasses the persistence context, so
     * relations already loaded are not updated.
     */
    @Modifying
    @Query("delete from OrgVirtualNodeUserRel r where r.orgVirtualNodeId = :nodeId")
    int deleteByOrgVirtualNodeId(@Param("nodeId") Long nodeId);

    @Modifying
    @Query("delete from OrgVirtualNodeUserRel r where r.tenantId = :tenantId and r.userId = :userId and r.orgVirtualNodeId = :nodeId")
    int deleteByTenantIdAndUserIdAndOrgVirtualNodeId(@Param("tenantId") Long tenantId, @Param("userId") Long userId, @Param("nodeId") Long nodeId);

    @Modifying
    @Query("delete from OrgVirtualNodeUserRel r where r.tenantId = :tenantId and r.userId in :userIds and r.orgVirtualNodeId = :nodeId")
    int deleteByUserIdsAndNodeId(@Param("tenantId") Long tenantId, @Param("userIds") Collection<Long> userIds, @Param("nodeId") Long nodeId);

    /**
     * Returns what saveAll returns; for merged rows these are different instances from the ones
     * passed in.
     */
    default List<OrgVirtualNodeUserRel> saveBatch(Collection<OrgVirtualNodeUserRel> rels) {
        return this.saveAll(rels);
    }

    /**
     * clearAutomatically clears the persistence context after the update, so later reads load the
     * new controlFlag, and entities loaded before become detached. The subquery limits the reset
     * to nodes of the given type.
     */
    @Modifying(clearAutomatically = true)
    @Query("update OrgVirtualNodeUserRel r set r.controlFlag = 0 where r.tenantId = :tenantId and r.userId in :userIds and r.orgVirtualNodeId in (select n.orgVirtualNodeId from OrgVirtualNode n where n.tenantId = :tenantId and n.nodeTypeId = :typeId)")
    int clearMainOrg(@Param("tenantId") Long tenantId, @Param("typeId") Long typeId, @Param("userIds") Collection<Long> userIds);

    @Modifying(clearAutomatically = true)
    @Query("update OrgVirtualNodeUserRel r set r.controlFlag = 1 where r.tenantId = :tenantId and r.userId in :userIds and r.orgVirtualNodeId = :nodeId")
    int setMainOrg(@Param("nodeId") Long nodeId, @Param("tenantId") Long tenantId, @Param("userIds") Collection<Long> userIds);

    /**
     * Makes the node the main node of the users within its node type.
     */
    default void markMainOrg(Long nodeId, Long tenantId, Long typeId, Collection<Long> userIds) {
        // The order matters. Example: user 7 has flag 1 on node A and 0 on node B of type T;
        // markMainOrg(B, ...) resets A to 0 and then sets B to 1. In the reverse order, the reset
        // would also wipe B. A user with no binding to nodeId ends up with no main node. The two
        // statements are atomic only inside one enclosing transaction.
        this.clearMainOrg(tenantId, typeId, userIds);
        this.setMainOrg(nodeId, tenantId, userIds);
    }
}
