/*
 * A repository of Company entities with Envers revision access. It combines specification queries
 * from CompanyQueryHelper, SpEL-parameterised JPQL pages over companies and their service
 * relations, and native queries on the audit table bss_company_aud and the org table. In the query
 * objects, a null field switches its filter condition off. findRevisionByLastUpdateTime rebuilds a
 * company as it was at a given time by scanning its revisions in memory.
 */
package com.calnelor.dao;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.domain.company.CompanyPackage;
import com.calnelor.dto.company.CompanyServicePackageDTO;
import com.calnelor.entity.Company;
import com.calnelor.query.CompanyQueryHelper;
import io.geewit.data.jpa.envers.repository.EnversRevisionRepository;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.history.Revision;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import javax.persistence.Tuple;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Companies are keyed by Long, and their revisions are numbered with Integer.
 */
public interface CompanyDao extends EnversRevisionRepository<Company, Long, Integer> {

    /**
     * csr and t are join aliases, so that a sort on them (the service's default csr.id) is taken as it is.
     */
    String PACKAGE_FROM = " from Company c join CompanyServiceRel csr on csr.companyId = c.companyId join Tenant t on csr.tenantId = t.tenantId"
            + " where (:#{#query.status} is null or csr.status = :#{#query.status})"
            + " and (:#{#query.tenantId} is null or csr.tenantId = :#{#query.tenantId})"
            + " and (:#{#query.companyId} is null or c.companyId = :#{#query.companyId})"
            + " and (:#{#query.taxNum} is null or c.taxNum = :#{#query.taxNum})"
            + " and (:#{#query.companyName} is null or c.companyName like concat('%', :#{#query.companyName}, '%'))";

    /**
     * The constructor expression yields one CompanyPackage per distinct company and tenant pair,
     * so the selected columns must follow the constructor's parameter order.
     */
    String PACKAGE_SELECT = "select distinct new com.calnelor.domain.company.CompanyPackage(c.companyId, c.companyCode, c.companyName, c.taxNum, t.tenantId, t.tenantCode, t.tenantName)";

    /**
     * The count matches the distinct select by counting "companyId_tenantId" strings. For example,
     * company 5 in tenant 12 gives "5_12", which is counted once even when two service relations
     * join that pair.
     */
    String PACKAGE_COUNT = "select count(distinct concat(c.companyId, '_', t.tenantId))";

    /**
     * A tenantId that is null or at most 0 turns the tenant filter off; any other value limits
     * results to companies linked to that tenant through TenantCompanyRel. When companyIds is null
     * or empty, the first condition is true and the in list receives null instead of an empty
     * list.
     */
    String TUPLE_FROM = " from Company c where (:#{#query.taxNum} is null or c.taxNum = :#{#query.taxNum})"
            + " and (:#{#query.companyId} is null or c.companyId = :#{#query.companyId})"
            + " and (:#{#query.status} is null or c.status = :#{#query.status})"
            + " and (:#{#query.tenantId == null || #query.tenantId <= 0} = true"
            + " or c.companyId in (select r.companyId from TenantCompanyRel r where r.tenantId = :#{#query.tenantId}))"
            + " and (:#{#query.companyIds == null || #query.companyIds.length == 0} = true"
            + " or c.companyId in :#{#query.companyIds == null || #query.companyIds.length == 0 ? null : #query.companyIds})";

    /**
     * Fetches the attributes named in the "Company.graph" entity graph together with the single
     * matching company; the result is empty when nothing matches.
     */
    default Optional<Company> findOne(CompanyModel.Request.Query query) {
        return this.findOne(CompanyQueryHelper.queryOneSpecification(query), EntityGraphs.named("Company.graph"));
    }

    /**
     * Returns every matching company, sorted and without paging.
     */
    default List<Company> listAttributes(CompanyModel.Request.Query query, Sort sort) {
        return this.findAll(CompanyQueryHelper.querySpecification(query), sort);
    }

    default Page<Company> pageAttributes(CompanyModel.Request.Query query, Pageable pageable) {
        return this.findAll(CompanyQueryHelper.querySpecification(query), pageable);
    }

    /**
     * Each tuple holds the company under the alias "root"; the count query uses the same filters
     * so the page total agrees with the content.
     */
    @Query(value = "select c as root" + TUPLE_FROM, countQuery = "select count(c)" + TUPLE_FROM)
    Page<Tuple> findTuples(@Param("query") CompanyModel.Request.Query query, Pageable pageable);

    /**
     * The company as it was at the given time: the last revision made at or before it.
     */
    default Company findRevisionByLastUpdateTime(Long companyId, Date time) {
        // A missing id or time yields null without querying.
        if (companyId == null || time == null) {
            return null;
        }
        // Loads all revisions of the company, drops any that were made after the given time or
        // carry no timestamp, and keeps the one with the highest number. For example, with
        // revisions 3 at 10:00, 7 at 11:00 and 9 at 12:00 and a time of 11:30, revision 7 is
        // returned; if no revision qualifies, the result is null.
        return this.findRevisions(companyId).getContent().stream()
                .filter(revision -> revision.getRevisionInstant().map(instant -> !instant.isAfter(time.toInstant())).orElse(false))
                .max(Comparator.comparing(revision -> revision.getRevisionNumber().orElse(0)))
                .map(Revision::getEntity)
                .orElse(null);
    }

    /**
     * Sets the effective flag of one audit row and returns 1, or 0 when that company has no row
     * for the revision. Clearing the persistence context afterwards keeps later reads from
     * returning stale entities.
     */
    @Modifying(clearAutomatically = true)
    @Query(value = "update bss_company_aud set effective = :effective where company_id = :companyId and rev = :revision", nativeQuery = true)
    int updateAuditEffective(@Param("companyId") long companyId, @Param("revision") long revision, @Param("effective") boolean effective);

    /**
     * Counts audit rows in any revision that carried both this tax number and this name.
     */
    @Query(value = "select count(*) from bss_company_aud a where a.tax_num = :taxNum and a.company_name = :companyName", nativeQuery = true)
    long countAuditByTaxNumAndCompanyName(@Param("taxNum") String taxNum, @Param("companyName") String companyName);

    /**
     * The same count, additionally requiring an exact match on effective_date.
     */
    @Query(value = "select count(*) from bss_company_aud a where a.tax_num = :taxNum and a.company_name = :companyName and a.effective_date = :effectiveDate", nativeQuery = true)
    long countAuditByTaxNumAndCompanyNameAndEffectiveDate(@Param("taxNum") String taxNum, @Param("companyName") String companyName, @Param("effectiveDate") Date effectiveDate);

    /**
     * Unlike the two audit counts above, this one reads the live company table.
     */
    @Query("select count(c) from Company c where c.taxNum = :taxNum")
    long countCommittedByTaxNum(@Param("taxNum") String taxNum);

    @Query("select c from Company c where c.companyId in :ids")
    List<Company> findByIds(@Param("ids") Collection<Long> ids);

    List<Company> findByTaxNum(String taxNum);

    /**
     * Selects only the id of the company with the tax number.
     */
    @Query("select c.companyId from Company c where c.taxNum = :taxNum")
    Optional<Long> findIdByTaxNum(@Param("taxNum") String taxNum);

    /**
     * Above 0 when some company already uses the code or the tax number, which makes the pair
     * unusable for a new company.
     */
    @Query("select count(c) from Company c where c.companyCode = :companyCode or c.taxNum = :taxNum")
    long validateExistCompany(@Param("companyCode") String companyCode, @Param("taxNum") String taxNum);

    /**
     * The check for an update: the company itself is excluded, so company 4 keeping its own code
     * counts 0.
     */
    @Query("select count(c) from Company c where c.companyId <> :companyId and (c.companyCode = :companyCode or c.taxNum = :taxNum)")
    long validateExistCompany(@Param("companyId") long companyId, @Param("companyCode") String companyCode, @Param("taxNum") String taxNum);

    /**
     * Pages over company and tenant pairs reached through service relations; the filters come from
     * the query's SpEL fields.
     */
    @Query(value = PACKAGE_SELECT + PACKAGE_FROM, countQuery = PACKAGE_COUNT + PACKAGE_FROM)
    Page<CompanyPackage> findCompanyPackagePages(@Param("query") CompanyModel.Request.CompanyPackageQuery query, Pageable pageable);

    /**
     * Built from the same query strings as findCompanyPackagePages, so both return the same page
     * for the same arguments.
     */
    @Query(value = PACKAGE_SELECT + PACKAGE_FROM, countQuery = PACKAGE_COUNT + PACKAGE_FROM)
    Page<CompanyPackage> findPackagesByNativeSQL(@Param("query") CompanyModel.Request.CompanyPackageQuery query, Pageable pageable);

    /**
     * Yields one DTO per service relation of the given companies whose relation status and package
     * status both equal the given values.
     */
    @Query("select new com.calnelor.dto.company.CompanyServicePackageDTO(csr.companyId, csr.tenantId, p.servicePackageId, p.servicePackageName)"
            + " from CompanyServiceRel csr, ServicePackage p"
            + " where csr.servicePackageId = p.servicePackageId and csr.companyId in :companyIds"
            + " and p.status = :packageStatus and csr.status = :relStatus")
    List<CompanyServicePackageDTO> findCompanyServicePackageByCompanyIds(@Param("companyIds") Collection<Long> companyIds, @Param("packageStatus") Integer packageStatus, @Param("relStatus") Integer relStatus);

    /**
     * Company orgs whose tenant-company relation is missing. Keys: tenant_id, company_id
     * (BigInteger).
     */
    @Query(value = "select distinct cast(o.tenant_id as unsigned) as tenant_id, cast(o.company_id as unsigned) as company_id"
            + " from sys_org_struct o"
            + " where o.company_id > 0 and o.tenant_id > 0"
            + " and not exists (select 1 from bss_tenant_company_rel r where r.tenant_id = o.tenant_id and r.company_id = o.company_id)", nativeQuery = true)
    List<Map<String, Object>> findFixingCompanies();
}
