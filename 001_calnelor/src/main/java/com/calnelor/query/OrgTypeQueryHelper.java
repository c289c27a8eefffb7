/*
 * Builds the filter for org types from an optional query. It matches tenant, tenant list, code,
 * name and status, and it can exclude one type by id.
 */
package com.calnelor.query;

import com.calnelor.api.model.org.OrgTypeModel;
import com.calnelor.entity.OrgType;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over OrgType built from OrgTypeModel.Request.Query.
 */
public class OrgTypeQueryHelper {

    private OrgTypeQueryHelper() {
    }

    public static Specification<OrgType> queryOneSpecification(OrgTypeModel.Request.Query query) {
        return querySpecification(query);
    }

    public static Specification<OrgType> querySpecification(OrgTypeModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                return cb.and();
            }
            eq(predicates, root, cb, "tenantId", query.getTenantId());
            // When tenantId and tenantIds are both set, both hold, so the tenant must equal
            // tenantId and also be in the list.
            inAll(predicates, root, "tenantId", query.getTenantIds());
            eq(predicates, root, cb, "code", query.getCode());
            eq(predicates, root, cb, "name", query.getName());
            eq(predicates, root, cb, "status", query.getStatus());
            if (query.getNoneId() != null) {
                // intValue narrows noneId to an int before it is compared with orgTypeId, and the
                // type with that id is excluded.
                predicates.add(cb.notEqual(root.get("orgTypeId"), query.getNoneId().intValue()));
            }
            // A null query returns and() earlier, and with no filters set this too is an
            // always-true conjunction.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
