/*
 * Builds the filter for company-service relations from an optional query. Ids and status are
 * matched directly on the relation. A tenant code, tax number or package codes are first turned
 * into ids by subqueries on Tenant, Company and ServicePackage, and the relation's id column must
 * then be among those ids. All set filters are ANDed.
 */
package com.calnelor.query;

import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.eq;
import static com.calnelor.query.QueryHelperSupport.in;
import static com.calnelor.query.QueryHelperSupport.relationIds;
import static com.calnelor.query.QueryHelperSupport.relationIdsIn;
import static com.calnelor.query.QueryHelperSupport.values;

public class CompanyServiceRelQueryHelper {

    public static Specification<CompanyServiceRel> querySpecification(CompanyServiceRelModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "companyId", query.getCompanyId());
                // Single and list filters on the same column combine with AND, so companyId=5 with
                // companyIds [5,6] yields only 5.
                in(predicates, root, "companyId", query.getCompanyIds());
                eq(predicates, root, builder, "servicePackageId", query.getServicePackageId());
                in(predicates, root, "servicePackageId", query.getServicePackageIds());
                eq(predicates, root, builder, "status", query.getStatus());
                if (query.getTenantCode() != null && !query.getTenantCode().isEmpty()) {
                    // Selects the tenantId of every Tenant whose tenantCode equals the code; if no
                    // tenant has that code, the subquery is empty and no relation matches.
                    predicates.add(root.get("tenantId").in(relationIds(criteriaQuery, builder, Tenant.class, "tenantId", "tenantCode", query.getTenantCode())));
                }
                if (query.getTaxNum() != null && !query.getTaxNum().isEmpty()) {
                    // The tax number is resolved to the companyId values of companies holding it,
                    // which works the same way as the tenant code.
                    predicates.add(root.get("companyId").in(relationIds(criteriaQuery, builder, Company.class, "companyId", "taxNum", query.getTaxNum())));
                }
                // values drops nulls and returns null when nothing is left, so a list holding only
                // nulls adds no filter.
                List<Object> packageCodes = values(query.getPackageCodes());
                if (packageCodes != null) {
                    // Keeps relations whose package's servicePackageCode is one of the given
                    // codes, for example ["A","B"] selects the ids of packages A and B.
                    predicates.add(root.get("servicePackageId").in(relationIdsIn(criteriaQuery, ServicePackage.class, "servicePackageId", "servicePackageCode", packageCodes)));
                }
            }
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
