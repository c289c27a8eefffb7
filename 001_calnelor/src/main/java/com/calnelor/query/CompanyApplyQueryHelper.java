/*
 * Builds the filter for company applications from an optional query. It matches tenant and tax
 * number exactly and the company name as a substring, and it ANDs together only the filters that
 * are set.
 */
package com.calnelor.query;

import com.calnelor.api.model.CompanyApplyModel;
import com.calnelor.entity.CompanyApply;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.eq;

public class CompanyApplyQueryHelper {

    public static Specification<CompanyApply> querySpecification(CompanyApplyModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "taxNum", query.getTaxNum());
                if (query.getCompanyName() != null && !query.getCompanyName().isEmpty()) {
                    // The name is wrapped in % on both sides without trimming, so "abc" matches
                    // any companyName containing abc; a null or empty name adds no filter.
                    predicates.add(builder.like(root.get("companyName"), "%" + query.getCompanyName() + "%"));
                }
            }
            // With no predicates, such as for a null query, and() of an empty array is an
            // always-true conjunction, so every row matches.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
