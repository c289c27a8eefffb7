/*
 * Looks up and deletes OrgExtension rows per org and extension key. It offers a lookup by org and
 * key, a batch fetch over several orgs, and bulk deletes by org and key, by one org, or by several
 * orgs.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgExtension;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import javax.persistence.Tuple;
import java.util.*;
import java.util.stream.Collectors;

public interface OrgExtensionDao extends EntityGraphJpaRepository<OrgExtension, Long> {

    @Query("select e from OrgExtension e where e.orgStructId = :orgId and e.extensionKey = :extensionKey")
    List<OrgExtension> findByOrgIdAndKey(@Param("orgId") Long orgId, @Param("extensionKey") String extensionKey);

    /**
     * The type parameter is chosen by the caller and is not checked. The elements are OrgExtension
     * entities whatever T is.
     */
    @Query("select e from OrgExtension e where e.orgStructId in :orgIds")
    <T> List<T> findByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * None of the three bulk deletes clears the persistence context, so OrgExtension entities
     * loaded earlier in the same context survive in memory. Each returns the count removed.
     */
    @Modifying
    @Query("delete from OrgExtension e where e.orgStructId = :orgId and e.extensionKey = :extensionKey")
    int deleteByOrgIdAndKey(@Param("orgId") Long orgId, @Param("extensionKey") String extensionKey);

    @Modifying
    @Query("delete from OrgExtension e where e.orgStructId = :orgId")
    int deleteByOrgId(@Param("orgId") Long orgId);

    @Modifying
    @Query("delete from OrgExtension e where e.orgStructId in :orgIds")
    int deleteByOrgIds(@Param("orgIds") Collection<Long> orgIds);
}
