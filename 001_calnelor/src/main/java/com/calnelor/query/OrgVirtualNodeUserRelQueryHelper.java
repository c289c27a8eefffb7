/*
 * Builds the filter for the users bound to virtual org nodes, matching tenant, node and user
 * exactly for each one that is set.
 */
package com.calnelor.query;

import com.calnelor.api.model.OrgVirtualNodeModel;
import com.calnelor.entity.OrgVirtualNodeUserRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over OrgVirtualNodeUserRel built from OrgVirtualNodeModel.Request.BindedUsers.
 */
public class OrgVirtualNodeUserRelQueryHelper {

    private OrgVirtualNodeUserRelQueryHelper() {
    }

    public static Specification<OrgVirtualNodeUserRel> querySpecification(OrgVirtualNodeModel.Request.BindedUsers query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                // A null request returns and() with no arguments, which is always true, so every
                // binding matches.
                return cb.and();
            }
            eq(predicates, root, cb, "tenantId", query.getTenantId());
            eq(predicates, root, cb, "orgVirtualNodeId", query.getOrgVirtualNodeId());
            eq(predicates, root, cb, "userId", query.getUserId());
            // eq skips null and empty-string values, and the filters that remain are ANDed.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
