/*
 * Reads CompanyTenantRelOperation records through two paths that take the same request Query
 * model. JPQL tuple queries pair each operation with its company's host tenant id, code and name,
 * filtered by QUERY_WHERE, where a null field drops its condition. Specification queries built by
 * CompanyTenantRelOperationQueryHelper return bare entities without the host tenant fields.
 */
package com.calnelor.dao;

import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.entity.CompanyTenantRelOperation;
import com.calnelor.query.CompanyTenantRelOperationQueryHelper;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import javax.persistence.Tuple;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public interface CompanyTenantRelOperationDao extends EntityGraphJpaRepository<CompanyTenantRelOperation, Long> {

    /**
     * An operation with its company's host tenant (id, code, name).
     */
    String TUPLE_SELECT = "select o as operation, c.hostTenantId as hostTenantId, t.tenantCode as hostTenantCode, t.tenantName as hostTenantName"
            + " from CompanyTenantRelOperation o left join o.company c left join c.hostTenant t";

    /**
     * The filters of a query: each applies only when it is set.
     */
    String QUERY_WHERE = " where (:#{#query.id} is null or o.id = :#{#query.id})"
            + " and (:#{#query.tenantId} is null or o.tenantId = :#{#query.tenantId})"
            + " and (:#{#query.relatedTenantId} is null or o.relatedTenantId = :#{#query.relatedTenantId})"
            + " and (:#{#query.status} is null or o.status = :#{#query.status})";

    /**
     * Invitations still waiting (status 0) for the same company and related tenant.
     */
    @Query("select o from CompanyTenantRelOperation o where o.tenantId = :tenantId and o.companyId = :companyId and o.relatedTenantId = :relatedTenantId and o.status = 0")
    List<CompanyTenantRelOperation> findInvitionsByTenantIdAndCompanyIdAndRelatedTenantId(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId, @Param("relatedTenantId") Long relatedTenantId);

    /**
     * Each tuple carries the aliases operation, hostTenantId, hostTenantCode and hostTenantName.
     * The left joins keep an operation without a company or host tenant, with null host fields.
     * The total comes from a count query over the same filters without the joins.
     */
    @Query(value = TUPLE_SELECT + QUERY_WHERE, countQuery = "select count(o) from CompanyTenantRelOperation o" + QUERY_WHERE)
    Page<Tuple> findTuples(@Param("query") CompanyTenantRelOperationModel.Request.Query query, Pageable pageable);

    /**
     * Only query.id is read here; every other filter is ignored. A null id matches nothing, and
     * Spring Data then returns null.
     */
    @Query(TUPLE_SELECT + " where o.id = :#{#query.id}")
    Tuple findTuple(@Param("query") CompanyTenantRelOperationModel.Request.Query query);

    /**
     * Paged entities filtered by the helper's specification, without the host tenant fields of
     * findTuples.
     */
    default Page<CompanyTenantRelOperation> findAttributes(CompanyTenantRelOperationModel.Request.Query query, Pageable pageable) {
        return this.findAll(CompanyTenantRelOperationQueryHelper.querySpecification(query), pageable);
    }

    /**
     * Turns an empty result into null. Spring Data's findOne throws when the specification matches
     * more than one row.
     */
    default CompanyTenantRelOperation findOneAttributes(CompanyTenantRelOperationModel.Request.Query query) {
        return this.findOne(CompanyTenantRelOperationQueryHelper.querySpecification(query)).orElse(null);
    }
}
