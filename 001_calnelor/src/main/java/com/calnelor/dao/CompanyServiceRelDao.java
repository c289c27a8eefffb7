/*
 * Repository for CompanyServiceRel rows, each linking a company in a tenant to a service package.
 * Filtered reads are built by CompanyServiceRelQueryHelper; the other reads are derived or JPQL
 * lookups by tenant, company and package. One native query counts, per package, the tenant's role
 * links to the package's resource sets. Because of its left join, a package whose resource sets
 * have no such role gets cnt 0. For example, package 7 with set 3 bound to two roles of the tenant
 * and set 4 bound to none gives packageId 7, cnt 2. A bulk update moves links to another tenant.
 */
package com.calnelor.dao;

import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.query.CompanyServiceRelQueryHelper;
import io.geewit.data.jpa.essential.repository.EntityGraphJpaRepository;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface CompanyServiceRelDao extends EntityGraphJpaRepository<CompanyServiceRel, Long> {

    /**
     * Turns the request model into a specification through CompanyServiceRelQueryHelper and
     * returns every match in the given sort, unpaged.
     */
    default List<CompanyServiceRel> findAttributes(CompanyServiceRelModel.Request.Query query, Sort sort) {
        return this.findAll(CompanyServiceRelQueryHelper.querySpecification(query), sort);
    }

    /**
     * Bulk JPQL update that changes rows directly, not through loaded entities. clearAutomatically
     * then empties the persistence context so later reads see the new tenantId. Returns the count
     * of rows changed.
     */
    @Modifying(clearAutomatically = true)
    @Query("update CompanyServiceRel r set r.tenantId = :tenantId where r.id in :ids")
    int batchUpdateTenant(@Param("ids") Collection<Long> ids, @Param("tenantId") Long tenantId);

    /**
     * Derived count over all tenants; 0 when no company holds the package.
     */
    long countByServicePackageId(Long servicePackageId);

    /**
     * For each package, the number of role-resourceset links in the tenant that use a resource set
     * of the package (only while companyId is positive). Keys: packageId, cnt (BigInteger).
     */
    @Query(value = "select cast(srr.service_package_id as unsigned) as packageId, cast(count(rrr.id) as unsigned) as cnt"
            + " from bss_service_resourceset_rel srr"
            + " left join sys_role_resourceset_rel rrr on rrr.resourceset_id = srr.resourceset_id"
            + " and exists (select 1 from sys_role r where r.role_id = rrr.role_id and r.tenant_id = :tenantId)"
            + " where srr.service_package_id in (:packageIds) and :companyId > 0"
            + " group by srr.service_package_id", nativeQuery = true)
    List<Map<String, Object>> countCompanyPackagesWereBoundByRole(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId, @Param("packageIds") Collection<Long> packageIds);

    /**
     * A null id on either side compares with "= null" and matches no row.
     */
    @Query("select r from CompanyServiceRel r where r.servicePackageId = :servicePackageId and r.tenantId = :tenantId")
    List<CompanyServiceRel> findByPackageIdAndTenantId(@Param("servicePackageId") Long servicePackageId, @Param("tenantId") Long tenantId);

    /**
     * Every link to the package, across all tenants and companies.
     */
    List<CompanyServiceRel> findByServicePackageIdEquals(Long servicePackageId);

    /**
     * Theta join across four entities: a link is returned only when its tenant code, its company's
     * tax number and its package code all match. A link whose tenant, company or package row is
     * missing drops out.
     */
    @Query("select r from CompanyServiceRel r, Tenant t, Company c, ServicePackage p"
            + " where r.tenantId = t.tenantId and r.companyId = c.companyId and r.servicePackageId = p.servicePackageId"
            + " and t.tenantCode = :tenantCode and c.taxNum = :taxNum and p.servicePackageCode in :packageCodes")
    List<CompanyServiceRel> findByTenantCodeAndTaxNumAndPackageCodes(@Param("tenantCode") String tenantCode, @Param("taxNum") String taxNum, @Param("packageCodes") Collection<String> packageCodes);

    List<CompanyServiceRel> findByTenantId(Long tenantId);

    List<CompanyServiceRel> findByTenantIdEqualsAndCompanyIdEquals(Long tenantId, Long companyId);

    /**
     * The result is a subset of packageIds: only the ids the company already holds in the tenant.
     * An id absent from it has no link yet.
     */
    @Query("select r.servicePackageId from CompanyServiceRel r where r.tenantId = :tenantId and r.companyId = :companyId and r.servicePackageId in :packageIds")
    List<Long> findPackageIdsByTenantIdAndCompanyId(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId, @Param("packageIds") Collection<Long> packageIds);

    @Query("select r from CompanyServiceRel r where r.tenantId = :tenantId")
    List<CompanyServiceRel> findRelsByTenantId(@Param("tenantId") Long tenantId);

    /**
     * Same filter as the method above, but returns whole link rows instead of package ids.
     */
    @Query("select r from CompanyServiceRel r where r.tenantId = :tenantId and r.companyId = :companyId and r.servicePackageId in :packageIds")
    List<CompanyServiceRel> findRelsByTenantIdAndCompanyIdAndPackageIds(@Param("tenantId") Long tenantId, @Param("companyId") Long companyId, @Param("packageIds") Collection<Long> packageIds);
}
