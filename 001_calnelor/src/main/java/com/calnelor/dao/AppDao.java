/*
 * A repository of App entities by Long id, adding one batch lookup by id.
 */
package com.calnelor.dao;

import com.calnelor.entity.App;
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
public interface AppDao extends EntityGraphJpaRepository<App, Long> {

    /**
     * Loads every app whose id is in appIds in a single query. With no order by, the result order
     * does not follow appIds.
     */
    @Query("select a from App a where a.appId in :appIds")
    List<App> findAppsByAppIds(@Param("appIds") Collection<Long> appIds);
}
