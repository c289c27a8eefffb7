/*
 * Builds a Spring Data JPA Specification over RoleUserRel from a RoleUserRelModel.Request.Query,
 * ANDing equality and IN filters on tenant, role and user.
 */
package com.calnelor.query;

import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.entity.RoleUserRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over RoleUserRel built from RoleUserRelModel.Request.Query.
 */
public class RoleUserRelQueryHelper {

    private RoleUserRelQueryHelper() {
    }

    public static Specification<RoleUserRel> querySpecification(RoleUserRelModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // A null query yields cb.and() with no conjuncts, which is always true.
            if (query == null) {
                return cb.and();
            }
            eq(predicates, root, cb, "tenantId", query.getTenantId());
            // The single and list forms of a field combine with AND, so tenantId 3 with tenantIds
            // [3, 4] keeps only tenant 3.
            inAll(predicates, root, "tenantId", query.getTenantIds());
            eq(predicates, root, cb, "roleId", query.getRoleId());
            inAll(predicates, root, "roleId", query.getRoleIds());
            eq(predicates, root, cb, "userId", query.getUserId());
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
