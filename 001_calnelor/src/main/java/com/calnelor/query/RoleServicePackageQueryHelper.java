/*
 * Builds a Spring Data JPA Specification over RoleServicePackage that filters by role id(s) and
 * status and, on request, fetch-joins the servicePackage association in the same query.
 */
package com.calnelor.query;

import com.calnelor.api.model.RoleServicePackageModel;
import com.calnelor.entity.RoleServicePackage;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over RoleServicePackage built from RoleServicePackageModel.Request.Query.
 */
public class RoleServicePackageQueryHelper {

    private RoleServicePackageQueryHelper() {
    }

    public static Specification<RoleServicePackage> querySpecification(RoleServicePackageModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                return cb.and();
            }
            eq(predicates, root, cb, "roleId", query.getRoleId());
            inAll(predicates, root, "roleId", query.getRoleIds());
            eq(predicates, root, cb, "status", query.getStatus());
            // The package is read after the query (e.g. its app name): fetched with the relations.
            if (query.getAttributes() != null && query.getAttributes().contains("servicePackage")) {
                // Count queries, such as the one built for paging, skip the fetch. JPA does not
                // allow a fetch join in a query that does not select the owning entity.
                if (!isCountQuery(criteriaQuery)) {
                    root.fetch("servicePackage", JoinType.LEFT);
                }
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
