/*
 * Typed on OrgCompanyNo, but its only query reads the OrgCompanyRel rows of one org through JPQL.
 */
package com.calnelor.dao;

import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgCompanyRel;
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

public interface OrgCompanynoDao extends EntityGraphJpaRepository<OrgCompanyNo, Long> {

    @Query("select r from OrgCompanyRel r where r.orgStructId = :orgId")
    List<OrgCompanyRel> findByOrgId(@Param("orgId") Long orgId);
}
