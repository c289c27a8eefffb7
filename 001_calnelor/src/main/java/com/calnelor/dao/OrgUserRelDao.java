/*
 * Spring Data repository for user-to-org relation rows. It reads relations by org, user or tenant,
 * and its admin lookups filter on relType 2. The two admin queries that join OrgStruct narrow the
 * result to the root orgs of a tenant, or return the parentIds paths of the orgs a user
 * administers. The bulk delete and the tenant update write straight to the database through JPQL.
 */
package com.calnelor.dao;

import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.query.OrgUserRelQueryHelper;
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

/**
 * Relations between users and orgs; relType 2 marks an org admin.
 */
public interface OrgUserRelDao extends EntityGraphJpaRepository<OrgUserRel, Long> {

    /**
     * Builds a JPA Specification from the request with OrgUserRelQueryHelper and returns every
     * match, unpaged, in the given sort order.
     */
    default List<OrgUserRel> findAttributes(OrgUserRelModel.Request.Query query, Sort sort) {
        return this.findAll(OrgUserRelQueryHelper.querySpecification(query), sort);
    }

    @Query("select r from OrgUserRel r where r.orgStructId = :orgId")
    List<OrgUserRel> findByOrgId(@Param("orgId") Long orgId);

    /**
     * Counts distinct users, so a user with two rows in the same org, for example two rows with
     * different relType, counts once.
     */
    @Query("select count(distinct r.userId) from OrgUserRel r where r.orgStructId = :orgId")
    long countByOrgId(@Param("orgId") Long orgId);

    @Query("select r from OrgUserRel r where r.userId = :userId")
    Set<OrgUserRel> findOrgsByUserId(@Param("userId") Long userId);

    @Query("select r.orgStructId from OrgUserRel r where r.userId = :userId")
    Set<Long> findOrgIdsByUserId(@Param("userId") Long userId);

    @Query("select r from OrgUserRel r where r.orgStructId in :orgIds")
    Set<OrgUserRel> findRelsByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    @Query("select r from OrgUserRel r where r.tenantId = :tenantId and r.orgStructId in :orgIds")
    List<OrgUserRel> findRelsByTenantIdAndOrgIds(@Param("tenantId") Long tenantId, @Param("orgIds") Collection<Long> orgIds);

    @Query("select distinct r.userId from OrgUserRel r where r.orgStructId in :orgIds and r.relType = 2")
    List<Long> findAdminIdsByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    @Query("select r from OrgUserRel r where r.orgStructId = :orgId and r.relType = 2")
    List<OrgUserRel> findAdminsByOrgId(@Param("orgId") Long orgId);

    /**
     * A non-empty result means the user administers at least one of the given orgs.
     */
    @Query("select r from OrgUserRel r where r.orgStructId in :orgIds and r.userId = :userId and r.relType = 2")
    List<OrgUserRel> findAdminsByOrgIdsAndUserId(@Param("orgIds") Collection<Long> orgIds, @Param("userId") Long userId);

    /**
     * Users that administer a root org of the tenant.
     */
    @Query("select distinct r.userId from OrgUserRel r, OrgStruct o where r.orgStructId = o.orgId and o.tenantId = :tenantId and (o.parentId is null or o.parentId = 0) and r.relType = 2")
    List<Long> findAdminsByTenantId(@Param("tenantId") Long tenantId);

    /**
     * parentIds of the orgs the user administers.
     */
    @Query("select o.parentIds from OrgUserRel r, OrgStruct o where r.orgStructId = o.orgId and r.userId = :userId and r.relType = 2")
    List<String> findAdminParentOrgIds(@Param("userId") Long userId);

    @Modifying
    @Query("delete from OrgUserRel r where r.userId = :userId")
    int deleteByUserId(@Param("userId") Long userId);

    /**
     * Bulk update of tenantId; ids with no row are skipped, and the returned count tells how many
     * rows changed.
     */
    @Modifying
    @Query("update OrgUserRel r set r.tenantId = :tenantId where r.id in :ids")
    int batchUpdateTenant(@Param("ids") Collection<Long> ids, @Param("tenantId") Long tenantId);
}
