/*
 * Builds the filter for company-tenant relations from an optional query, matching tenant, company
 * and related tenant exactly for each one that is set.
 */
package com.calnelor.query;

import com.calnelor.api.model.CompanyTenantRelModel;
import com.calnelor.entity.CompanyTenantRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.eq;

public class CompanyTenantRelQueryHelper {

    public static Specification<CompanyTenantRel> querySpecification(CompanyTenantRelModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "companyId", query.getCompanyId());
                eq(predicates, root, builder, "relatedTenantId", query.getRelatedTenantId());
            }
            // The set filters are ANDed, and with none the empty conjunction matches every
            // relation.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
