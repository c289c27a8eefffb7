/*
 * Spring Data repository for the extension entries of companies. It offers a bulk delete of one
 * company's entries, a lookup of one company's entries under one extension key, and a batch fetch
 * over several companies.
 */
package com.calnelor.dao;

import com.calnelor.entity.CompanyExtension;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface CompanyExtensionDao extends EntityGraphJpaRepository<CompanyExtension, Long> {

    /**
     * clearAutomatically clears the persistence context after the bulk delete, so extensions
     * loaded earlier in the same context are not returned as if they still existed. The result is
     * the number of rows removed.
     */
    @Modifying(clearAutomatically = true)
    @Query("delete from CompanyExtension e where e.companyId = :companyId")
    int deleteByCompanyId(@Param("companyId") Long companyId);

    @Query("select e from CompanyExtension e where e.companyId = :companyId and e.extensionKey = :key")
    List<CompanyExtension> findByCompanyIdAndKey(@Param("companyId") Long companyId, @Param("key") String key);

    @Query("select e from CompanyExtension e where e.companyId in :companyIds")
    List<CompanyExtension> findByCompanyIds(@Param("companyIds") Collection<Long> companyIds);
}
