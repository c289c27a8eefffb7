/*
 * Spring Data repository for OrgType rows keyed by an Integer id. Every lookup is scoped to a
 * tenant by tenantId and matches on code, name or id, and the interface holds only derived and
 * JPQL queries.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgType;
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

public interface OrgTypeDao extends EntityGraphJpaRepository<OrgType, Integer> {

    long countByTenantIdAndCode(Long tenantId, String code);

    long countByTenantIdAndName(Long tenantId, String name);

    List<OrgType> findByTenantId(Long tenantId);

    /**
     * Empty when no org type of the tenant has the code; if several match, Spring Data throws an
     * IncorrectResultSizeDataAccessException rather than picking one.
     */
    Optional<OrgType> findByTenantIdAndCode(Long tenantId, String code);

    Optional<OrgType> findByTenantIdAndName(Long tenantId, String name);

    Optional<OrgType> findByOrgTypeIdAndTenantId(Integer orgTypeId, Long tenantId);

    @Query("select t from OrgType t where t.name in :names and t.tenantId = :tenantId")
    List<OrgType> findByOrgTypeNamesAndTenantId(@Param("names") Collection<String> names, @Param("tenantId") Long tenantId);
}
