/*
 * Repository of user tags: lookups by user and by user plus tag name, and a bulk delete of a
 * user's tags that returns the number of rows removed.
 */
package com.calnelor.dao;

import com.calnelor.entity.UserTag;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;

public interface UserTagDao extends EntityGraphJpaRepository<UserTag, Long> {

    List<UserTag> findByUserId(Long userId);

    List<UserTag> findByUserIdAndTagName(Long userId, String tagName);

    /**
     * The JPQL delete goes straight to the database, so tags already loaded in the persistence
     * context stay there.
     */
    @Modifying
    @Query("delete from UserTag t where t.userId = :userId")
    int deleteByUserId(@Param("userId") long userId);
}
