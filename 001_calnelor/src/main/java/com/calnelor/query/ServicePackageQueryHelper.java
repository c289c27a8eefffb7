/*
 * Turns a ServicePackageModel.Request.Query into a serializable JPA Specification over
 * ServicePackage, in a list form and a single-row form. Both public methods share one builder
 * whose flag makes servicePackageName and servicePackageCode match by trimmed equality instead of
 * like. Company and tenant filters become IN tests against CompanyServiceRel and tenant
 * subqueries. The company branch, when taken, also consumes the tenant id, so the tenant-only
 * branch runs only when no company is given. The predicates go to restrict from
 * QueryHelperSupport.
 */
package com.calnelor.query;

import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.CompanyServiceRel;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.*;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Builds the JPA specification of ServicePackage queries: each filter applies only when it is set.
 */
public class ServicePackageQueryHelper {

    private ServicePackageQueryHelper() {
    }

    /**
     * Pattern matching on name and code, for list searches.
     */
    public static Specification<ServicePackage> querySpecification(ServicePackageModel.Request.Query query) {
        return specification(query, false);
    }

    /**
     * Exact, trimmed matching on name and code, so a lookup does not also return packages whose
     * names only contain the value.
     */
    public static Specification<ServicePackage> queryOneSpecification(ServicePackageModel.Request.Query query) {
        return specification(query, true);
    }

    /**
     * The two specifications differ only in how servicePackageName and servicePackageCode match:
     * equal to the trimmed value when {@code exactNames}, else containing it.
     */
    private static Specification<ServicePackage> specification(ServicePackageModel.Request.Query query, boolean exactNames) {
        // query must not be null; its getters run each time the specification is applied.
        return (Specification<ServicePackage> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getServicePackageId() != null) {
                predicates.add(builder.equal(root.get("servicePackageId"), query.getServicePackageId()));
            }
            if (has(query.getServicePackageIds())) {
                predicates.add(root.get("servicePackageId").in(query.getServicePackageIds()));
            }
            if (query.getAppId() != null) {
                predicates.add(builder.equal(root.get("appId"), query.getAppId()));
            }
            if (query.getNoneId() != null) {
                // Excludes one package id, for example the package itself when checking for
                // duplicates among the others.
                predicates.add(builder.notEqual(root.get("servicePackageId"), query.getNoneId()));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            // servicePackageNameEqual and packageCode always compare exactly, whatever exactNames
            // is.
            if (StringUtils.isNotBlank(query.getServicePackageNameEqual())) {
                predicates.add(builder.equal(root.get("servicePackageName"), query.getServicePackageNameEqual().trim()));
            }
            if (StringUtils.isNotBlank(query.getPackageCode())) {
                predicates.add(builder.equal(root.get("servicePackageCode"), query.getPackageCode().trim()));
            }
            if (has(query.getPackageCodes())) {
                // packageCodes is used as given, without trimming, unlike packageCode above.
                predicates.add(root.get("servicePackageCode").in(query.getPackageCodes()));
            }
            // Whether companyId or companyIds is set decides which branch takes the tenant id; a
            // set company turns the tenant into a condition on the CompanyServiceRel rows.
            if (query.getCompanyId() != null || has(query.getCompanyIds())) {
                // packages bound to the company (within the tenant when one is given)
                Subquery<Long> companyPackages = criteriaQuery.subquery(Long.class);
                Root<CompanyServiceRel> rel = companyPackages.from(CompanyServiceRel.class);
                List<Predicate> relPredicates = new ArrayList<>();
                if (query.getCompanyId() != null) {
                    relPredicates.add(builder.equal(rel.get("companyId"), query.getCompanyId()));
                }
                if (has(query.getCompanyIds())) {
                    relPredicates.add(rel.get("companyId").in(query.getCompanyIds()));
                }
                // For company 9 and tenant 2, only CompanyServiceRel rows with companyId 9 and
                // tenantId 2 supply package ids.
                if (query.getTenantId() != null) {
                    relPredicates.add(builder.equal(rel.get("tenantId"), query.getTenantId()));
                }
                // Every relation predicate is ANDed inside the subquery, so companyId and
                // companyIds given together must both hold on the same row.
                companyPackages.select(rel.get("servicePackageId")).where(relPredicates.toArray(new Predicate[0]));
                predicates.add(root.get("servicePackageId").in(companyPackages));
            } else if (query.getTenantId() != null) {
                // packages bound to the tenant or to its companies (as the migration package of
                // bind-company-resource-set is, so that a second call finds it)
                predicates.add(builder.or(root.get("servicePackageId").in(tenantPackageIds(criteriaQuery, builder, query.getTenantId())),
                        root.get("servicePackageId").in(relationIds(criteriaQuery, builder, CompanyServiceRel.class, "servicePackageId", "tenantId", query.getTenantId()))));
            }
            // For " Basic ", exactNames compares against "Basic", while list mode passes the
            // untrimmed value to like(...).
            if (StringUtils.isNotBlank(query.getServicePackageName())) {
                predicates.add(exactNames
                        ? builder.equal(root.get("servicePackageName"), query.getServicePackageName().trim())
                        : builder.like(root.get("servicePackageName"), like(query.getServicePackageName())));
            }
            if (StringUtils.isNotBlank(query.getServicePackageCode())) {
                predicates.add(exactNames
                        ? builder.equal(root.get("servicePackageCode"), query.getServicePackageCode().trim())
                        : builder.like(root.get("servicePackageCode"), like(query.getServicePackageCode())));
            }
            return restrict(criteriaQuery, predicates);
        };
    }
}
