/*
 * Builds a Spring Data JPA Specification over RoleResourcesetRel from a
 * RoleResourcesetRelModel.Request.Query, filtering only by role id.
 */
package com.calnelor.query;

import com.calnelor.api.model.RoleResourcesetRelModel;
import com.calnelor.entity.RoleResourcesetRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over RoleResourcesetRel built from RoleResourcesetRelModel.Request.Query.
 */
public class RoleResourcesetRelQueryHelper {

    private RoleResourcesetRelQueryHelper() {
    }

    public static Specification<RoleResourcesetRel> querySpecification(RoleResourcesetRelModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // cb.and() with no conjuncts is always true, so a null query, or one without a roleId,
            // matches every row.
            if (query == null) {
                return cb.and();
            }
            eq(predicates, root, cb, "roleId", query.getRoleId());
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
