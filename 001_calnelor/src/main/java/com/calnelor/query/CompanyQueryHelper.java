/*
 * Builds the filter for companies from an optional query. It matches id, id list, tax number and
 * status directly. A positive tenant id narrows the companies to those linked to the tenant
 * through a subquery on the tenant-company relation, and all the set filters are ANDed.
 */
package com.calnelor.query;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.entity.Company;
import com.calnelor.entity.TenantCompanyRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.eq;
import static com.calnelor.query.QueryHelperSupport.in;
import static com.calnelor.query.QueryHelperSupport.relationIds;

public class CompanyQueryHelper {

    public static Specification<Company> querySpecification(CompanyModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "companyId", query.getCompanyId());
                // Nulls in companyIds are dropped, and a list left empty adds nothing; when
                // companyId is also set, both must hold.
                in(predicates, root, "companyId", query.getCompanyIds());
                eq(predicates, root, builder, "taxNum", query.getTaxNum());
                eq(predicates, root, builder, "status", query.getStatus());
                // A tenant id of zero or below is treated as unset and adds no filter.
                if (query.getTenantId() != null && query.getTenantId() > 0L) {
                    // The company belongs to the tenant through a tenant-company relation.
                    predicates.add(root.get("companyId").in(relationIds(criteriaQuery, builder, TenantCompanyRel.class, "companyId", "tenantId", query.getTenantId())));
                }
            }
            // Each filter that is set narrows the result, and a null query leaves an always-true
            // conjunction.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Same filters as querySpecification, for a lookup that expects one company.
     */
    public static Specification<Company> queryOneSpecification(CompanyModel.Request.Query query) {
        // Nothing is added to limit the result to one row, so uniqueness depends on the filters
        // given.
        return querySpecification(query);
    }
}
