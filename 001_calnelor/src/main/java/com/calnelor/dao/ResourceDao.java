/*
 * Spring Data repository for resources, with lookups by parent and by app and code, an id-to-name
 * projection, and a transactional status update.
 */
package com.calnelor.dao;

import com.calnelor.entity.Resource;
import org.apache.commons.lang3.tuple.Pair;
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
public interface ResourceDao extends EntityGraphJpaRepository<Resource, Long> {

    List<Resource> findByParentId(Long parentId);

    /**
     * Returns a list, so more than one resource of an app can share a code.
     */
    List<Resource> findByAppIdAndResourceCode(Long appId, String resourceCode);

    @Query("select r.resourceId, r.resourceName from Resource r where r.resourceId in :resourceIds")
    List<Object[]> findResourceNamesByResourceIds(@Param("resourceIds") Collection<Long> resourceIds);

    /**
     * (resourceId, resourceName) of the given resources.
     */
    default List<Pair<Long, String>> findResourceNamePairsByResourceIds(Collection<Long> resourceIds) {
        // Skips the query for a null or empty id collection.
        if (resourceIds == null || resourceIds.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        // Casts each projected row to (resourceId, resourceName). Ids with no resource are missing
        // from the result, and the order is whatever the database returns.
        return this.findResourceNamesByResourceIds(resourceIds).stream()
                .map(row -> Pair.of((Long) row[0], (String) row[1]))
                .collect(Collectors.toList());
    }

    /**
     * Primitive parameters mean a null id or status cannot be passed; returns the number of rows
     * changed, 0 when no resource has the id.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("update Resource r set r.status = :status where r.resourceId = :resourceId")
    int updateStatus(@Param("resourceId") long resourceId, @Param("status") int status);
}
