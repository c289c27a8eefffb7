/*
 * Looks up greyscale configuration rows by identifier type or by identifier id.
 */
package com.calnelor.dao;

import com.calnelor.entity.GreyscaleConfig;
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
public interface GreyscaleConfigDao extends EntityGraphJpaRepository<GreyscaleConfig, Long> {

    @Query("select g from GreyscaleConfig g where g.identifierType = :type")
    List<GreyscaleConfig> findByType(@Param("type") Integer type);

    /**
     * Takes the first row for the id in the order the database returns them. There is no error
     * when several rows exist, and the Optional is empty when none do.
     */
    default Optional<GreyscaleConfig> findByIdentifierId(Long identifierId) {
        return this.findAllByIdentifierId(identifierId).stream().findFirst();
    }

    List<GreyscaleConfig> findAllByIdentifierId(Long identifierId);
}
