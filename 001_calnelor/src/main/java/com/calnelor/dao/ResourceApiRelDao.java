/*
 * Spring Data repository for bindings between resources and service APIs, with lookups and counts
 * from either side and transactional bulk deletes.
 */
package com.calnelor.dao;

import com.calnelor.entity.ResourceApiRel;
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
public interface ResourceApiRelDao extends EntityGraphJpaRepository<ResourceApiRel, Long> {

    List<ResourceApiRel> findByResourceId(Long resourceId);

    List<ResourceApiRel> findByServiceApiId(Long serviceApiId);

    /**
     * The number of resources bound to the service API; zero means the API has no bindings.
     */
    long countByServiceApiId(Long serviceApiId);

    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("delete from ResourceApiRel r where r.serviceApiId = :serviceApiId")
    int deleteByServiceApiId(@Param("serviceApiId") Long serviceApiId);

    /**
     * Removes one binding and returns 0 when it does not exist. Like the delete above, it opens a
     * transaction if none is active and rolls back on any exception.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying
    @Query("delete from ResourceApiRel r where r.serviceApiId = :serviceApiId and r.resourceId = :resourceId")
    int deleteByServiceApiIdAndResourceId(@Param("serviceApiId") Long serviceApiId, @Param("resourceId") Long resourceId);
}
