/*
 * Turns a tenant-policy query into a Specification that matches on tenantId, through the shared eq
 * helper, and on the exact policy name.
 */
package com.calnelor.query;

import com.calnelor.api.model.TenantPolicyModel;
import com.calnelor.entity.TenantPolicy;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications of tenant policies.
 */
public class TenantPolicyQueryHelper {

    private TenantPolicyQueryHelper() {
    }

    public static Specification<TenantPolicy> querySpecification(TenantPolicyModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                // A null, empty or whitespace-only name adds no filter. A name with text is
                // compared untrimmed, so " a" does not match "a".
                if (StringUtils.isNotBlank(query.getName())) {
                    predicates.add(builder.equal(root.get("name"), query.getName()));
                }
            }
            // With no filter, the always-true conjunction returns all policies.
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
