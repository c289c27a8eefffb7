/*
 * Builds the filter for org extensions from an optional query by matching the org structure id and
 * the status exactly for each one that is set.
 */
package com.calnelor.query;

import com.calnelor.api.model.OrgExtensionModel;
import com.calnelor.entity.OrgExtension;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over OrgExtension built from OrgExtensionModel.Request.Query.
 */
public class OrgExtensionQueryHelper {

    private OrgExtensionQueryHelper() {
    }

    public static Specification<OrgExtension> querySpecification(OrgExtensionModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                // A null query returns and() with no arguments, which is always true.
                return cb.and();
            }
            eq(predicates, root, cb, "orgStructId", query.getOrgStructId());
            eq(predicates, root, cb, "status", query.getStatus());
            // Both filters must hold when both are set, and an empty list matches everything.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
