/*
 * Repository for the rows that tie tags to entities, keyed by entity id plus entity type. Both
 * deletes run in their own rollback-on-any-exception transaction and clear the persistence
 * context.
 */
package com.calnelor.dao;

import com.calnelor.entity.TagRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface TagRelDao extends EntityGraphJpaRepository<TagRel, Long> {

    /**
     * Both the id and the type must match, because the same id can belong to different entity
     * types.
     */
    @Query("select r from TagRel r where r.entityId = :entityId and r.entityType = :entityType")
    List<TagRel> findByEntityIdAndType(@Param("entityId") Long entityId, @Param("entityType") Integer entityType);

    /**
     * Removes every tag link of one entity and returns the row count.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying(clearAutomatically = true)
    @Query("delete from TagRel r where r.entityId = :entityId and r.entityType = :entityType")
    int deleteRelByEntity(@Param("entityId") Long entityId, @Param("entityType") Integer entityType);

    /**
     * Removes links by their own ids.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying(clearAutomatically = true)
    @Query("delete from TagRel r where r.id in :ids")
    int deleteRelByIds(@Param("ids") Collection<Long> ids);
}
