/*
 * Fetches one account's login log entries through a derived query.
 */
package com.calnelor.dao;

import com.calnelor.entity.LoginLog;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;

import java.util.List;

public interface LoginLogDao extends EntityGraphJpaRepository<LoginLog, Long> {

    List<LoginLog> findByAccountId(Long accountId);
}
