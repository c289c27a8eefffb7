/*
 * Builds a Spring Data JPA Specification over RoleOrgRel from a RoleOrgRelModel.Request.Query,
 * with one equality or IN predicate per set field, all ANDed.
 */
package com.calnelor.query;

import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.entity.RoleOrgRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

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
                // cb.and() with no arguments is a conjunction that is always true, so a null query
                // matches every row.
                return cb.and();
            }
            eq(predicates, root, cb, "tenantId", query.getTenantId());
            eq(predicates, root, cb, "roleId", query.getRoleId());
            eq(predicates, root, cb, "orgId", query.getOrgId());
            // If orgId and orgIds are both given, a row must satisfy both.
            inAll(predicates, root, "orgId", query.getOrgIds());
            eq(predicates, root, cb, "defaultBindUser", query.getDefaultBindUser());
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
