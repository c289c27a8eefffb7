/*
 * Builds the filter for org company numbers from an optional query. It matches tenant, org and
 * number, and it can exclude one record by id.
 */
package com.calnelor.query;

import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.entity.OrgCompanyNo;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over OrgCompanyNo built from OrgCompanyNoModel.Request.Query.
 */
public class OrgCompanyNoQueryHelper {

    private OrgCompanyNoQueryHelper() {
    }

    public static Specification<OrgCompanyNo> querySpecification(OrgCompanyNoModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                // and() with no arguments is an always-true conjunction, so a null query matches
                // every row.
                return cb.and();
            }
            eq(predicates, root, cb, "tenantId", query.getTenantId());
            // The query's orgId is matched against the entity's orgStructId column.
            eq(predicates, root, cb, "orgStructId", query.getOrgId());
            // inAll passes the list as given, nulls included, and only an empty or null list is
            // skipped.
            inAll(predicates, root, "orgStructId", query.getOrgIds());
            eq(predicates, root, cb, "companyNo", query.getCompanyNo());
            // The record whose id equals noneId is excluded; with companyNo set, this finds other
            // records carrying the same number.
            if (query.getNoneId() != null) {
                predicates.add(cb.notEqual(root.get("id"), query.getNoneId()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
