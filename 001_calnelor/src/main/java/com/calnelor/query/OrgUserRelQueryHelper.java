/*
 * Builds the filter for org-user relations from an optional query. It matches tenant, org, user
 * and relation type, with lists for orgs and users, and ANDs every filter that is set.
 */
package com.calnelor.query;

import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.entity.OrgUserRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over OrgUserRel built from OrgUserRelModel.Request.Query.
 */
public class OrgUserRelQueryHelper {

    private OrgUserRelQueryHelper() {
    }

    public static Specification<OrgUserRel> querySpecification(OrgUserRelModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                return cb.and();
            }
            eq(predicates, root, cb, "tenantId", query.getTenantId());
            // The query's orgId is matched against the entity's orgStructId.
            eq(predicates, root, cb, "orgStructId", query.getOrgId());
            // The list is used as given, nulls included; a null or empty list adds nothing.
            inAll(predicates, root, "orgStructId", query.getOrgIds());
            eq(predicates, root, cb, "userId", query.getUserId());
            // For example, userIds [3,4] keeps relations of user 3 or 4, and a set userId narrows
            // them further.
            inAll(predicates, root, "userId", query.getUserIds());
            eq(predicates, root, cb, "relType", query.getRelType());
            // A null query returns and() earlier, which matches all relations.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
