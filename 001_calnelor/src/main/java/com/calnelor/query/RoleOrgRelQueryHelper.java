package com.calnelor.query;

import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.entity.RoleOrgRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

/**
 * Specifications over RoleOrgRel built from RoleOrgRelModel.Request.Query.
 */
public class RoleOrgRelQueryHelper {

    private RoleOrgRelQueryHelper() {
    }

    public static Specification<RoleOrgRel> querySpecification(RoleOrgRelModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                return cb.and();
            }
            if (query.getTenantId() != null) {
                predicates.add(cb.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (query.getRoleId() != null) {
                predicates.add(cb.equal(root.get("roleId"), query.getRoleId()));
            }
            if (query.getOrgId() != null) {
                predicates.add(cb.equal(root.get("orgId"), query.getOrgId()));
            }
            if (query.getOrgIds() != null && !query.getOrgIds().isEmpty()) {
                predicates.add(root.get("orgId").in(query.getOrgIds()));
            }
            if (query.getDefaultBindUser() != null) {
                predicates.add(cb.equal(root.get("defaultBindUser"), query.getDefaultBindUser()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
