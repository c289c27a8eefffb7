/*
 * Repository for SystemLog entities with only the inherited methods.
 */
package com.calnelor.dao;

import com.calnelor.entity.SystemLog;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;

public interface SystemLogDao extends EntityGraphJpaRepository<SystemLog, Long> {
}
