/*
 * Repository for OrgCompanyNo rows of orgs. It offers filtered reads through
 * OrgCompanyNoQueryHelper and a bulk removal of all rows of one org.
 */
package com.calnelor.dao;

import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.query.OrgCompanyNoQueryHelper;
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

public interface OrgCompanyNoDao extends EntityGraphJpaRepository<OrgCompanyNo, Long> {

    /**
     * Unpaged: every match in the given sort.
     */
    default List<OrgCompanyNo> findAttributes(OrgCompanyNoModel.Request.Query query, Sort sort) {
        return this.findAll(OrgCompanyNoQueryHelper.querySpecification(query), sort);
    }

    /**
     * Without clearAutomatically, OrgCompanyNo entities already loaded in the same persistence
     * context stay in memory after this delete. Returns the rows removed.
     */
    @Modifying
    @Query("delete from OrgCompanyNo r where r.orgStructId = :orgId")
    int deleteByOrgId(@Param("orgId") Long orgId);
}
