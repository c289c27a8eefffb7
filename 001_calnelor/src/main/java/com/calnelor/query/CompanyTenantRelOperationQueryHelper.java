/*
 * Builds the filter for company-tenant relation operations from an optional query, matching the
 * id, tenant, related tenant and status exactly for each one that is set and ANDing them.
 */
package com.calnelor.query;

import com.calnelor.api.model.CompanyTenantRelOperationModel;
import com.calnelor.entity.CompanyTenantRelOperation;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.eq;

public class CompanyTenantRelOperationQueryHelper {

    public static Specification<CompanyTenantRelOperation> querySpecification(CompanyTenantRelOperationModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                // Each eq call skips a null value and an empty string, so unset fields do not
                // restrict.
                eq(predicates, root, builder, "id", query.getId());
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "relatedTenantId", query.getRelatedTenantId());
                eq(predicates, root, builder, "status", query.getStatus());
            }
            // A null query, or one with nothing set, gives an always-true conjunction.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
