/*
 * Data access for OrgStruct nodes of tenant org trees. Each node keeps a parentIds path string,
 * and a descendant's path starts with its ancestor's. Model queries go through OrgQueryHelper
 * specifications; the sorted findAttributes then fills company fields and the user's relation type
 * according to the requested attributes. Subtree reads match paths by LIKE prefix, and
 * updateParentIds rewrites a prefix in bulk: with previous "P1" and next "Q22", path "P1X" becomes
 * "Q22X". The remaining queries count children, users and company orgs, map rows to DTOs, or set
 * approval and status in bulk.
 */
package com.calnelor.dao;

import com.calnelor.api.model.OrgModel;
import com.calnelor.bo.org.OrgUserStatisticsQueryBo;
import com.calnelor.domain.tenant.GradingRoleOrg;
import com.calnelor.dto.org.CompanyTenantDto;
import com.calnelor.dto.org.OrgUserStatisticsDTO;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.query.OrgQueryHelper;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import javax.persistence.Tuple;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Orgs of the tenants' org trees. Company orgs are the orgs of type COMPANY (orgType), carrying a
 * companyId.
 */
public interface OrgStructDao extends EntityGraphJpaRepository<OrgStruct, Long> {

    // ---- queries by model ----

    default Optional<OrgStruct> findOne(OrgModel.Request.Query query) {
        // Uses the single-result specification from OrgQueryHelper. Spring Data returns an empty
        // Optional when nothing matches and throws when more than one org matches.
        return this.findOne(OrgQueryHelper.queryOneSpecification(query));
    }

    default List<OrgStruct> findAttributes(OrgModel.Request.Query query, Sort sort) {
        // Whether to load companies depends only on the attribute names. With no attributes, or
        // none of these three names, the plain query runs and the company fields stay unset.
        boolean withCompany = query.getAttributes() != null && (query.getAttributes().contains("company")
                || query.getAttributes().contains("companyName") || query.getAttributes().contains("companyCode"));
        // The named entity graph "Org.graph.company" has the query fetch each org's company, so
        // the loop below reads loaded companies instead of loading them one by one.
        List<OrgStruct> orgs = withCompany
                ? this.findAll(OrgQueryHelper.querySpecification(query), sort, EntityGraphs.named("Org.graph.company"))
                : this.findAll(OrgQueryHelper.querySpecification(query), sort);
        // the "company", "companyName" or "companyCode" attribute: the company's name, code and tax number go onto each company org
        if (withCompany) {
            // Orgs without a company keep null company name, code and tax number.
            orgs.stream().filter(org -> org.getCompany() != null).forEach(org -> {
                org.setCompanyName(org.getCompany().getCompanyName());
                org.setCompanyCode(org.getCompany().getCompanyCode());
                org.setTaxNum(org.getCompany().getTaxNum());
            });
        }
        // the "relType" attribute of a user's orgs: each org's sign is the user's relation type to it
        if (query.getUserId() != null && query.getAttributes() != null && query.getAttributes().contains("relType")) {
            java.util.Map<Long, Integer> relTypes = new java.util.HashMap<>();
            // putIfAbsent keeps the first relation read for an org. If the user's relations to org
            // 5 come back with types 1 then 2, org 5 gets sign 1.
            this.findUserRelsByUserId(query.getUserId()).forEach(rel -> relTypes.putIfAbsent(rel.getOrgStructId(), rel.getRelType()));
            // An org the user has no relation to gets a null sign, overwriting any value it held.
            orgs.forEach(org -> org.setSign(relTypes.get(org.getOrgId())));
        }
        return orgs;
    }

    /**
     * All org relations of the user, across tenants; findAttributes reduces them to one type per
     * org.
     */
    @Query("select r from OrgUserRel r where r.userId = :userId")
    List<com.calnelor.entity.OrgUserRel> findUserRelsByUserId(@Param("userId") Long userId);

    /**
     * The paged form fills neither company fields nor relType; only the sorted list form does.
     */
    default Page<OrgStruct> findAttributes(OrgModel.Request.Query query, Pageable pageable) {
        return this.findAll(OrgQueryHelper.querySpecification(query), pageable);
    }

    /**
     * Delegates to the sorted findAttributes, so the company and relType filling applies.
     */
    default List<OrgStruct> listAttributes(OrgModel.Request.Query query, Sort sort) {
        return this.findAttributes(query, sort);
    }

    /**
     * Delegates to the paged findAttributes, without the company or relType filling.
     */
    default Page<OrgStruct> pageAttributes(OrgModel.Request.Query query, Pageable pageable) {
        return this.findAttributes(query, pageable);
    }

    /**
     * Rows of the query's attributes (OrgQueryHelper.tupleMapper maps them back to orgs).
     */
    default List<Tuple> findTuples(OrgModel.Request.Query query, Sort sort) {
        // Loads whole entities and converts each one in memory through OrgQueryHelper.toTuple with
        // the requested attribute names.
        return this.findAll(OrgQueryHelper.querySpecification(query), sort).stream()
                .map(org -> OrgQueryHelper.toTuple(org, query.getAttributes()))
                .collect(Collectors.toList());
    }

    // ---- lookups ----

    List<OrgStruct> findByCompanyId(Long companyId);

    List<OrgStruct> findByTenantId(Long tenantId);

    List<OrgStruct> findByTenantIdAndOrgCode(Long tenantId, String orgCode);

    /**
     * Orgs with a null code never match the IN list.
     */
    @Query("select o from OrgStruct o where o.tenantId = :tenantId and o.orgCode in :orgCodes")
    List<OrgStruct> findByTenantIdAndOrgCodes(@Param("tenantId") Long tenantId, @Param("orgCodes") Collection<String> orgCodes);

    /**
     * Empty when the org exists but belongs to another tenant.
     */
    Optional<OrgStruct> findByTenantIdAndOrgId(Long tenantId, Long orgId);

    @Query("select o from OrgStruct o where o.tenantId = :tenantId and o.orgId in :orgIds")
    List<OrgStruct> findByTenantIdAndOrgIds(@Param("tenantId") Long tenantId, @Param("orgIds") Collection<Long> orgIds);

    /**
     * Same JPQL and result as findByTenantIdAndOrgIds.
     */
    @Query("select o from OrgStruct o where o.tenantId = :tenantId and o.orgId in :orgIds")
    List<OrgStruct> findOrgByTenantIdAndOrgIds(@Param("tenantId") Long tenantId, @Param("orgIds") Collection<Long> orgIds);

    /**
     * Scoped by tenant: an existing org id of another tenant gives false.
     */
    boolean existsByTenantIdAndOrgId(Long tenantId, Long orgId);

    /**
     * Orgs of the tenant that carry this code; a null code matches none.
     */
    @Query("select count(o) from OrgStruct o where o.tenantId = :tenantId and o.orgCode = :orgCode")
    long countByTenantIdAndOrgCode(@Param("tenantId") Long tenantId, @Param("orgCode") String orgCode);

    /**
     * Counts direct children by parentId only, not deeper descendants.
     */
    @Query("select count(o) from OrgStruct o where o.parentId = :orgId")
    long countChildren(@Param("orgId") Long orgId);

    @Query("select o.orgId from OrgStruct o where o.tenantId = :tenantId and o.orgCode = :orgCode")
    List<Long> findOrgIdByTenantIdAndOrgCode(@Param("tenantId") Long tenantId, @Param("orgCode") String orgCode);

    /**
     * Returns the first id when several orgs of the tenant share the code, in database order, and
     * null when none do.
     */
    default Long findIdByTenantIdAndCode(Long tenantId, String orgCode) {
        List<Long> ids = this.findOrgIdByTenantIdAndOrgCode(tenantId, orgCode);
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * Ids of the tenant's orgs bound to the company; the list can hold several.
     */
    @Query("select o.orgId from OrgStruct o where o.tenantId = :tenantId and o.companyId = :companyId")
    List<Long> findIdByTenantIdAndCompanyId(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId);

    /**
     * Empty Optional when the tenant has no org with that id.
     */
    @Query("select o.orgCode from OrgStruct o where o.tenantId = :tenantId and o.orgId = :orgId")
    Optional<String> findOrgCodeByTenantIdAndOrgId(@Param("tenantId") Long tenantId, @Param("orgId") Long orgId);

    /**
     * Null when no org has that id.
     */
    @Query("select o.tenantId from OrgStruct o where o.orgId = :orgId")
    Long findTenantIdByOrgId(@Param("orgId") Long orgId);

    /**
     * A root is an org whose parentId is null or 0, so both forms of "no parent" count.
     */
    @Query("select o from OrgStruct o where o.tenantId = :tenantId and (o.parentId is null or o.parentId = 0)")
    List<OrgStruct> findRootsByTenantId(@Param("tenantId") Long tenantId);

    /**
     * Same root rule as the method above, returning ids only.
     */
    @Query("select o.orgId from OrgStruct o where o.tenantId = :tenantId and (o.parentId is null or o.parentId = 0)")
    List<Long> findRootIdsByTenantId(@Param("tenantId") Long tenantId);

    /**
     * Navigating o.company.taxNum forms an inner join, so only orgs with a matching company row
     * are returned.
     */
    @Query("select o from OrgStruct o where o.tenantId = :tenantId and o.companyId is not null and o.company.taxNum = :taxNum")
    List<OrgStruct> findByTaxNumAndTenantId(@Param("taxNum") String taxNum, @Param("tenantId") Long tenantId);

    /**
     * First match in database order; empty when no company org of the tenant has the tax number.
     */
    default Optional<OrgStruct> findOrgStructByTaxNumAndTenantId(String taxNum, Long tenantId) {
        return this.findByTaxNumAndTenantId(taxNum, tenantId).stream().findFirst();
    }

    // ---- descendants / parentIds ----

    /**
     * The org and all orgs under it (parentIds starting with the org's parentIds).
     */
    default List<OrgStruct> findDescendantsById(long orgId) {
        // A missing org or a null path returns an empty list. Without the null check, string
        // concatenation would search for paths starting with the text "null".
        Optional<OrgStruct> org = this.findById(orgId);
        if (!org.isPresent() || org.get().getParentIds() == null) {
            return Collections.emptyList();
        }
        return this.findByParentIdsLike(org.get().getParentIds() + "%");
    }

    /**
     * A null tenant returns the unfiltered list. Otherwise only orgs of that tenant are kept, or
     * all of them when the tenant has no id. The given tenant object is set on each kept org and
     * postLoadTenant is called with it.
     */
    default List<OrgStruct> findDescendantsById(long orgId, Tenant tenant) {
        List<OrgStruct> orgs = this.findDescendantsById(orgId);
        if (tenant != null) {
            orgs = orgs.stream().filter(o -> tenant.getTenantId() == null || tenant.getTenantId().equals(o.getTenantId())).collect(Collectors.toList());
            orgs.forEach(o -> {
                o.setTenant(tenant);
                o.postLoadTenant(tenant);
            });
        }
        return orgs;
    }

    /**
     * The caller passes the whole LIKE pattern, including any trailing %.
     */
    @Query("select o from OrgStruct o where o.parentIds like :parentIds")
    List<OrgStruct> findByParentIdsLike(@Param("parentIds") String parentIds);

    /**
     * Same pattern rule, returning ids only.
     */
    @Query("select o.orgId from OrgStruct o where o.parentIds like :parentIds")
    Set<Long> findOrgIdsByParentIdsLike(@Param("parentIds") String parentIds);

    @Query("select o.parentIds from OrgStruct o where o.orgId = :orgId")
    String findCommittedParentIdsByOrgId(@Param("orgId") Long orgId);

    /**
     * Runs the same JPQL as findCommittedParentIdsByOrgId.
     */
    @Query("select o.parentIds from OrgStruct o where o.orgId = :orgId")
    String findUnCommittedParentIdsByOrgId(@Param("orgId") Long orgId);

    @Query("select o.parentIds from OrgStruct o where o.orgId in :orgIds")
    List<String> findCommittedParentIdsByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * A Set, so duplicate paths collapse, unlike the List form above.
     */
    @Query("select o.parentIds from OrgStruct o where o.orgId in :orgIds")
    Set<String> findParentIdsByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * Not limited to a tenant: a code used in several tenants yields several paths.
     */
    @Query("select o.parentIds from OrgStruct o where o.orgCode = :orgCode")
    Set<String> findParentIdsByOrgCode(@Param("orgCode") String orgCode);

    @Query("select o.parentIds from OrgStruct o where o.tenantId = :tenantId and o.orgCode in :orgCodes")
    List<String> findParentIdsByTenantIdAndOrgCodes(@Param("tenantId") Long tenantId, @Param("orgCodes") Collection<String> orgCodes);

    /**
     * parentIds of the orgs the user is directly bound to within the tenant.
     */
    @Query("select o.parentIds from OrgStruct o, OrgUserRel r where r.orgStructId = o.orgId and o.tenantId = :tenantId and r.userId = :userId")
    Set<String> findParentIdsByTenantIdAndUserId(@Param("tenantId") Long tenantId, @Param("userId") Long userId);

    /**
     * Replaces the prefix previousParentIds by nextParentIds in the path of every org under it.
     */
    @Modifying(clearAutomatically = true)
    @Query("update OrgStruct o set o.parentIds = concat(:nextParentIds, substring(o.parentIds, length(:previousParentIds) + 1)) where o.parentIds like concat(:previousParentIds, '%')")
    int updateParentIds(@Param("previousParentIds") String previousParentIds, @Param("nextParentIds") String nextParentIds);

    /**
     * Raw rows of [orgId, parentIds] for the whole tenant, read without loading entities.
     */
    @Query("select o.orgId, o.parentIds from OrgStruct o where o.tenantId = :tenantId")
    List<Object[]> findIdAndParentIdsByTenantId(@Param("tenantId") Long tenantId);

    // ---- counts / statistics ----

    @Query("select o.parentId, count(o) from OrgStruct o where o.parentId in :orgIds group by o.parentId")
    List<Object[]> countChildrenGroupByParentId(@Param("orgIds") Collection<Long> orgIds);

    /**
     * Skips the database call for null or empty input. Orgs without children are absent rather
     * than paired with 0: for ids {1, 2} where org 1 has three children, the result is [(1, 3)].
     */
    default List<Pair<Long, Long>> findChildrenCountMapsByOrgIds(Collection<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return Collections.emptyList();
        }
        return this.countChildrenGroupByParentId(orgIds).stream()
                .map(row -> Pair.of((Long) row[0], (Long) row[1]))
                .collect(Collectors.toList());
    }

    @Query("select o.orgId, o.orgName from OrgStruct o where o.orgId in :orgIds")
    List<Object[]> findOrgNamesByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * Keeps the first name seen for each id, in row order. Ids with no org are absent from the
     * map.
     */
    default Map<Long, String> findOrgParentNameByOrgParentIds(Collection<Long> orgParentIds) {
        if (orgParentIds == null || orgParentIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, String> result = new LinkedHashMap<>();
        this.findOrgNamesByOrgIds(orgParentIds).forEach(row -> result.putIfAbsent((Long) row[0], (String) row[1]));
        return result;
    }

    /**
     * Counts distinct users per org, so a user bound twice to an org counts once. Orgs without
     * users produce no row.
     */
    @Query("select new com.calnelor.dto.org.OrgUserStatisticsDTO(r.orgStructId, count(distinct r.userId)) from OrgUserRel r where r.orgStructId in :orgIds group by r.orgStructId")
    List<OrgUserStatisticsDTO> findUserStatisticsByOrgIds(@Param("orgIds") Collection<Long> orgIds);

    /**
     * Returns an empty list without querying when the query object or its id set is null or empty.
     */
    default List<OrgUserStatisticsDTO> findUserStatisticsByOrgIds(OrgUserStatisticsQueryBo queryBo) {
        if (queryBo == null || queryBo.getOrgIds() == null || queryBo.getOrgIds().isEmpty()) {
            return Collections.emptyList();
        }
        return this.findUserStatisticsByOrgIds(queryBo.getOrgIds());
    }

    // ---- company orgs ----

    @Query("select count(o) from OrgStruct o where o.tenantId = :tenantId and o.companyId is not null and o.companyId > 0")
    long countCompaniesByTenantId(@Param("tenantId") Long tenantId);

    /**
     * Counts the orgs with a positive companyId per tenant. Tenants without any produce no row.
     */
    @Query("select o.tenantId, count(o) from OrgStruct o where o.tenantId in :tenantIds and o.companyId is not null and o.companyId > 0 group by o.tenantId")
    List<Object[]> countCompaniesGroupByTenantId(@Param("tenantIds") Collection<Long> tenantIds);

    /**
     * For tenants {10, 11} with two company orgs in 10 and none in 11, the result is {10=2}. A
     * missing key therefore means 0.
     */
    default Map<Long, Long> countCompaniesByTenantIds(Collection<Long> tenantIds) {
        if (tenantIds == null || tenantIds.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Long> result = new LinkedHashMap<>();
        this.countCompaniesGroupByTenantId(tenantIds).forEach(row -> result.put((Long) row[0], (Long) row[1]));
        return result;
    }

    /**
     * Counts the parent's direct children that are bound to the company.
     */
    @Query("select count(o) from OrgStruct o where o.parentId = :parentId and o.companyId = :companyId")
    long countCompaniesByParentIdAndCompanyId(@Param("parentId") Long parentId, @Param("companyId") Long companyId);

    /**
     * Same count with one org excluded: a nonzero result means another child of the parent is
     * bound to the company.
     */
    @Query("select count(o) from OrgStruct o where o.parentId = :parentId and o.companyId = :companyId and o.orgId <> :orgId")
    long countCompaniesByParentIdAndCompanyIdAndNotOrgId(@Param("parentId") Long parentId, @Param("companyId") Long companyId, @Param("orgId") Long orgId);

    /**
     * Each tenant that has at least one org bound to the company appears once.
     */
    @Query("select distinct o.tenantId from OrgStruct o where o.companyId = :companyId")
    List<Long> findCommittedTenantIdsByCompanyId(@Param("companyId") Long companyId);

    /**
     * Same as above, ignoring one org, so a tenant appears only if another of its orgs holds the
     * company.
     */
    @Query("select distinct o.tenantId from OrgStruct o where o.companyId = :companyId and o.orgId <> :orgId")
    List<Long> findCommittedTenantIdsByCompanyIdAndNotOrgId(@Param("companyId") Long companyId, @Param("orgId") Long orgId);

    /**
     * Each company bound to any org of the tenant appears once.
     */
    @Query("select distinct c from OrgStruct o, Company c where o.companyId = c.companyId and o.tenantId = :tenantId")
    List<Company> findCompaniesByTenantId(@Param("tenantId") Long tenantId);

    /**
     * A company matching either the name or the tax number is returned; a null argument only
     * disables its own half.
     */
    @Query("select distinct c from OrgStruct o, Company c where o.companyId = c.companyId and o.tenantId = :tenantId and (c.companyName = :companyName or c.taxNum = :taxNum)")
    List<Company> findCompaniesByTenantIdAndCompanyNameAndTaxNum(@Param("tenantId") Long tenantId, @Param("companyName") String companyName, @Param("taxNum") String taxNum);

    /**
     * distinct collapses repeated orgs into one company row, so the list has at most one entry.
     * Returns null when the company has no org in the tenant.
     */
    default Company findCompanyByTenantIdAndCompanyId(Long tenantId, Long companyId) {
        return this.findCompaniesByTenantIdAndCompanyId(tenantId, companyId).stream().findFirst().orElse(null);
    }

    @Query("select distinct c from OrgStruct o, Company c where o.companyId = c.companyId and o.tenantId = :tenantId and c.companyId = :companyId")
    List<Company> findCompaniesByTenantIdAndCompanyId(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId);

    /**
     * One DTO per distinct tenant-and-org pair bound to the company, carrying the tenant's code
     * and name.
     */
    @Query("select distinct new com.calnelor.dto.org.CompanyTenantDto(t.tenantId, t.tenantCode, t.tenantName, o.orgId, o.companyId) from OrgStruct o, Tenant t where o.tenantId = t.tenantId and o.companyId = :companyId")
    List<CompanyTenantDto> findTenantInfoByCompanyId(@Param("companyId") Long companyId);

    /**
     * Company orgs of the orgs the user is bound to.
     */
    @Query("select distinct o from OrgStruct o, OrgUserRel r where r.orgStructId = o.orgId and r.userId = :userId and o.companyId is not null and o.companyId > 0")
    List<OrgStruct> findRelatedCompaniesByUserId(@Param("userId") Long userId);

    /**
     * Builds a GradingRoleOrg for each org whose grading role is in the set. Orgs with a null
     * gradingRoleId never match.
     */
    @Query("select new com.calnelor.domain.tenant.GradingRoleOrg(o.gradingRoleId, o.orgId, o.orgCode, o.orgName) from OrgStruct o where o.gradingRoleId in :roleIds")
    List<GradingRoleOrg> findOrgsByGradingRoleIds(@Param("roleIds") Collection<Long> roleIds);

    // ---- updates ----

    @Modifying(clearAutomatically = true)
    @Query("update OrgStruct o set o.companyId = :companyId, o.status = :status, o.auditStatus = :auditStatus where o.orgId = :orgId")
    int approve(@Param("orgId") Long orgId, @Param("companyId") Long companyId, @Param("status") Integer status, @Param("auditStatus") Integer auditStatus);

    /**
     * Sets status 0 on every listed org in one statement. clearAutomatically drops loaded entities
     * so later reads see the change. Returns the rows changed.
     */
    @Modifying(clearAutomatically = true)
    @Query("update OrgStruct o set o.status = 0 where o.orgId in :orgIds")
    int disableByIds(@Param("orgIds") Collection<Long> orgIds);
}
