/*
 * Turns a tenant-company query into a Specification that ANDs a tenantId and a companyId filter
 * from the shared eq helper.
 */
package com.calnelor.query;

import com.calnelor.api.model.TenantCompanyRelModel;
import com.calnelor.entity.TenantCompanyRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications of the companies of tenants.
 */
public class TenantCompanyRelQueryHelper {

    /**
     * Private so that this holder of static methods is never instantiated.
     */
    private TenantCompanyRelQueryHelper() {
    }

    public static Specification<TenantCompanyRel> querySpecification(TenantCompanyRelModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "companyId", query.getCompanyId());
            }
            // An empty list becomes an explicit conjunction, the always-true predicate, so a null
            // or empty query matches every relation.
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
