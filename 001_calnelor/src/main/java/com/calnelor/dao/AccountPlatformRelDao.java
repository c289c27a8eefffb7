/*
 * A repository of AccountPlatformRel rows by Long id, with only the inherited queries.
 */
package com.calnelor.dao;

import com.calnelor.entity.AccountPlatformRel;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;

public interface AccountPlatformRelDao extends EntityGraphJpaRepository<AccountPlatformRel, Long> {
}
