/*
 * Reads and bulk-deletes set-to-resource relation rows: lookups by set and resource, deletes by
 * either side, and findAttributes, which filters relations by optional id lists through an inline
 * Specification.
 */
package com.calnelor.dao;

import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.api.model.ResourcesetResourceRelModel;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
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
public interface ResourcesetResourceRelDao extends EntityGraphJpaRepository<ResourcesetResourceRel, Long> {

    List<ResourcesetResourceRel> findByResourcesetId(Long resourcesetId);

    List<ResourcesetResourceRel> findByResourcesetIdAndResourceId(Long resourcesetId, Long resourceId);

    @Query("select r.resourceId from ResourcesetResourceRel r where r.resourcesetId = :resourcesetId")
    List<Long> findResourceIdsByResourcesetId(@Param("resourcesetId") Long resourcesetId);

    /**
     * Bulk JPQL delete in its own transaction that rolls back on any exception, checked ones
     * included; returns the number of relation rows removed.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("delete from ResourcesetResourceRel r where r.resourceId = :resourceId")
    int deleteByResourceId(@Param("resourceId") Long resourceId);

    /**
     * Removes every resource binding of one set, under the same transaction rule.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("delete from ResourcesetResourceRel r where r.resourcesetId = :resourcesetId")
    int deleteByResourcesetId(@Param("resourcesetId") Long resourcesetId);

    /**
     * Relation rows filtered by the query's resourceset ids and resource ids (each only when given).
     */
    default List<ResourcesetResourceRel> findAttributes(ResourcesetResourceRelModel.Request.Query query, Sort sort) {
        // Each id list adds an IN predicate only when it is non-empty, so no empty IN list is
        // built.
        Specification<ResourcesetResourceRel> specification = (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new java.util.ArrayList<>();
            if (query.getResourcesetIds() != null && !query.getResourcesetIds().isEmpty()) {
                predicates.add(root.get("resourcesetId").in(query.getResourcesetIds()));
            }
            if (query.getResourceIds() != null && !query.getResourceIds().isEmpty()) {
                predicates.add(root.get("resourceId").in(query.getResourceIds()));
            }
            // Returning null instead of an empty conjunction makes Spring Data apply no
            // restriction, so a query with neither list returns every relation row; with both
            // lists, rows must match both.
            return predicates.isEmpty() ? null : builder.and(predicates.toArray(new Predicate[0]));
        };
        return this.findAll(specification, sort);
    }
}
