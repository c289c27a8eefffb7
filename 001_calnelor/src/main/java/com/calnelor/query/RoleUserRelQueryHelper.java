package com.calnelor.query;

import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.entity.RoleUserRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

/**
 * Specifications over RoleUserRel built from RoleUserRelModel.Request.Query.
 */
public class RoleUserRelQueryHelper {

    private RoleUserRelQueryHelper() {
    }

    public static Specification<RoleUserRel> querySpecification(RoleUserRelModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                return cb.and();
            }
            if (query.getTenantId() != null) {
                predicates.add(cb.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (query.getTenantIds() != null && !query.getTenantIds().isEmpty()) {
                predicates.add(root.get("tenantId").in(query.getTenantIds()));
            }
            if (query.getRoleId() != null) {
                predicates.add(cb.equal(root.get("roleId"), query.getRoleId()));
            }
            if (query.getRoleIds() != null && !query.getRoleIds().isEmpty()) {
                predicates.add(root.get("roleId").in(query.getRoleIds()));
            }
            if (query.getUserId() != null) {
                predicates.add(cb.equal(root.get("userId"), query.getUserId()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
