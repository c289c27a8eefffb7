/*
 * Repository for the links between service packages and resourcesets. It has finders by either
 * side, a usage count, a distinct resourceset id lookup for package ids, bulk deletes by package
 * or resourceset, and findAttributes. findAttributes builds its specification with
 * ServiceResourcesetRelQueryHelper and loads through a named entity graph only when the caller
 * asks for the service package.
 */
package com.calnelor.dao;

import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.api.model.ServiceResourcesetRelModel;
import com.calnelor.query.ServiceResourcesetRelQueryHelper;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@SuppressWarnings("unused")
public interface ServiceResourcesetRelDao extends EntityGraphJpaRepository<ServiceResourcesetRel, Long> {

    /**
     * All bindings of one package.
     */
    List<ServiceResourcesetRel> findByServicePackageId(Long servicePackageId);

    /**
     * A list, so a pair bound twice returns both rows.
     */
    List<ServiceResourcesetRel> findByServicePackageIdAndResourcesetId(Long servicePackageId, Long resourcesetId);

    /**
     * The number of packages bindings of the resourceset; 0 means nothing uses it.
     */
    long countByResourcesetId(Long resourcesetId);

    /**
     * Distinct, so a resourceset shared by several of the packages appears once.
     */
    @Query("select distinct r.resourcesetId from ServiceResourcesetRel r where r.servicePackageId in :packageIds")
    List<Long> findResourcesetIdsByServicePackageIds(@Param("packageIds") Collection<Long> packageIds);

    /**
     * A bulk JPQL delete runs in the database without loading entities and returns the count. The
     * persistence context is not cleared, so rels loaded earlier stay in it. rollbackFor makes
     * checked exceptions roll back too.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("delete from ServiceResourcesetRel r where r.servicePackageId = :packageId")
    int deleteByPackageId(@Param("packageId") Long packageId);

    /**
     * Same bulk delete keyed on the resourceset side.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("delete from ServiceResourcesetRel r where r.resourcesetId = :resourcesetId")
    int deleteByResourcesetId(@Param("resourcesetId") Long resourcesetId);

    /**
     * Relation rows of the query's packages and resourcesets; the service package is fetched with
     * them when the attributes name "servicePackage".
     */
    default List<ServiceResourcesetRel> findAttributes(ServiceResourcesetRelModel.Request.Query query, Sort sort) {
        Specification<ServiceResourcesetRel> specification = ServiceResourcesetRelQueryHelper.querySpecification(query);
        // A null or non-matching attributes set takes the plain query.
        if (query.getAttributes() != null && query.getAttributes().contains("servicePackage")) {
            // Loads through the entity graph named ServiceResourcesetRel.graph.
            return this.findAll(specification, sort, EntityGraphs.named("ServiceResourcesetRel.graph"));
        }
        return this.findAll(specification, sort);
    }
}
