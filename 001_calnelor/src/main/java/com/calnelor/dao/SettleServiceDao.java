/*
 * Repository for SettleService entities with only the inherited JPA and entity-graph methods.
 */
package com.calnelor.dao;

import com.calnelor.entity.SettleService;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;

public interface SettleServiceDao extends EntityGraphJpaRepository<SettleService, Long> {
}
