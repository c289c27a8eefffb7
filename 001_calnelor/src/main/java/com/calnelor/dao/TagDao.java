/*
 * Repository for tags. It projects tags straight into QueryResult DTOs through the shared
 * QUERY_RESULT constructor expression, supports a paged search with optional filters, fuzzy and id
 * lookups, bulk delete and update, and lists the tags of entities through TagRel. The bulk writes
 * are transactional with rollbackFor and clear the persistence context afterwards.
 */
package com.calnelor.dao;

import com.calnelor.api.model.TagModel;
import com.calnelor.bo.tag.TagEntityBo;
import com.calnelor.entity.Tag;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface TagDao extends EntityGraphJpaRepository<Tag, Long> {

    /**
     * JPQL constructor expression; $ names the nested QueryResult class. The argument order must
     * match a QueryResult constructor taking id, name, code, description, create time and update
     * time.
     */
    String QUERY_RESULT = "select new com.calnelor.api.model.TagModel$Response$QueryResult(t.id, t.tagName, t.tagCode, t.tagDesc, t.createTime, t.updateTime)";

    /**
     * A null or blank name or code matches every tag; otherwise each is matched as a substring.
     */
    @Query(value = QUERY_RESULT + " from Tag t where (:tagName is null or t.tagName like concat('%', :tagName, '%')) and (:tagCode is null or t.tagCode like concat('%', :tagCode, '%'))",
            countQuery = "select count(t) from Tag t where (:tagName is null or t.tagName like concat('%', :tagName, '%')) and (:tagCode is null or t.tagCode like concat('%', :tagCode, '%'))")
    Page<TagModel.Response.QueryResult> queryTagByPage(@Param("tagName") String tagName, @Param("tagCode") String tagCode, Pageable pageable);

    /**
     * Substring match on name only. The name is not escaped, so % or _ inside it act as LIKE
     * wildcards.
     */
    @Query(QUERY_RESULT + " from Tag t where t.tagName like concat('%', :name, '%')")
    List<TagModel.Response.QueryResult> findByNameByFuzzy(@Param("name") String name);

    /**
     * Unknown ids simply return no row.
     */
    @Query(QUERY_RESULT + " from Tag t where t.id in :ids")
    List<TagModel.Response.QueryResult> queryTagByIds(@Param("ids") Collection<Long> ids);

    /**
     * Returns the number of tags deleted. Their TagRel rows are not touched by this query.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying(clearAutomatically = true)
    @Query("delete from Tag t where t.id in :ids")
    Integer deleteByIds(@Param("ids") Collection<Long> ids);

    /**
     * Changes description, code and updater and stamps the database CURRENT_TIMESTAMP; the name
     * stays. A null tagDesc or tagCode writes null.
     */
    @Transactional(rollbackFor = Exception.class)
    @Modifying(clearAutomatically = true)
    @Query("update Tag t set t.tagDesc = :tagDesc, t.tagCode = :tagCode, t.updateUserId = :userId, t.updateUserName = :userName, t.updateTime = CURRENT_TIMESTAMP where t.id = :id")
    int updateTag(@Param("id") Long id, @Param("tagDesc") String tagDesc, @Param("tagCode") String tagCode, @Param("userId") Long userId, @Param("userName") String userName);

    /**
     * One bo per entity and tag pair. entityType keeps ids of different entity kinds apart.
     */
    @Query("select new com.calnelor.bo.tag.TagEntityBo(r.entityId, t.id, t.tagName, t.tagCode, t.tagDesc) from TagRel r, Tag t where r.tagId = t.id and r.entityId in :entityIds and r.entityType = :entityType")
    List<TagEntityBo> findByEntityId(@Param("entityIds") Collection<Long> entityIds, @Param("entityType") Integer entityType);
}
