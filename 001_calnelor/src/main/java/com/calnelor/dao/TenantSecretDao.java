/*
 * Repository of tenant secrets whose one JPQL projection reads only the secret column of a tenant
 * instead of loading the entity.
 */
package com.calnelor.dao;

import com.calnelor.entity.TenantSecret;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface TenantSecretDao extends EntityGraphJpaRepository<TenantSecret, Long> {

    /**
     * A non-collection Spring Data return gives null when no row matches and fails when several
     * rows match.
     */
    @Query("select s.secret from TenantSecret s where s.tenantId = :tenantId")
    String findSecretByTenantId(@Param("tenantId") long tenantId);
}
