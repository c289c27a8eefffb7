/*
 * Reads audit rows of company–tenant relations. Its one native query keeps a relation's rows whose
 * stored switches share at least one bit with the given mask: mask 6 matches stored 2, 4 or 7 but
 * not 1 or 8. Rows with the same create_time come out with the higher id first.
 */
package com.calnelor.dao;

import com.calnelor.entity.CompanyTenantRelAudit;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface CompanyTenantRelAuditDao extends EntityGraphJpaRepository<CompanyTenantRelAudit, Long> {

    /**
     * Audits of a relation that touch any of the given switch bits, newest first.
     */
    @Query(value = "select * from bss_company_tenant_rel_audit a where a.rel_id = :relId and (a.switches & :switches) > 0 order by a.create_time desc, a.id desc", nativeQuery = true)
    List<CompanyTenantRelAudit> findAuditsByRelId(@Param("relId") Long relId, @Param("switches") Integer switches);
}
