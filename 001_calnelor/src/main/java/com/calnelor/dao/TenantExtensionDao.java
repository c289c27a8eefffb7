/*
 * Repository for tenant extension values stored under keys.
 */
package com.calnelor.dao;

import com.calnelor.entity.TenantExtension;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.List;

public interface TenantExtensionDao extends EntityGraphJpaRepository<TenantExtension, Long> {

    /**
     * A list, so a key stored more than once returns every row.
     */
    @Query("select e from TenantExtension e where e.tenantId = :tenantId and e.extensionKey = :extensionKey")
    List<TenantExtension> findByTenantIdAndKey(@Param("tenantId") long tenantId, @Param("extensionKey") String extensionKey);
}
