/*
 * Turns tenant service-package relation queries into Specifications. One is a filtered search that
 * can also fetch the linked service package; the other is a lookup of the one relation between a
 * tenant and a package.
 */
package com.calnelor.query;

import com.calnelor.api.model.TenantServiceRelModel;
import com.calnelor.entity.TenantServiceRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications of the service packages of tenants.
 */
public class TenantServiceRelQueryHelper {

    private TenantServiceRelQueryHelper() {
    }

    public static Specification<TenantServiceRel> querySpecification(TenantServiceRelModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "status", query.getStatus());
                if (query.getAttributes() != null && query.getAttributes().contains("servicePackage")) {
                    // The guard keeps the fetch out of the count query that paging runs with the
                    // same Specification; a fetch join there fails, because the fetched owner is
                    // not in the select list.
                    if (!isCountQuery(criteriaQuery)) {
                        // LEFT keeps relations that have no package, with the package left null.
                        root.fetch("servicePackage", JoinType.LEFT);
                    }
                }
            }
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * The rel of the tenant and the package.
     */
    public static Specification<TenantServiceRel> queryOneSpecification(long tenantId, Long servicePackageId) {
        // Both equalities are always applied; the package id has no null guard.
        return (root, criteriaQuery, builder) -> builder.and(
                builder.equal(root.get("tenantId"), tenantId),
                builder.equal(root.get("servicePackageId"), servicePackageId));
    }
}
