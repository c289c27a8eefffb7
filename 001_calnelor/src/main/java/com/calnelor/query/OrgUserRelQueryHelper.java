package com.calnelor.query;

import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.entity.OrgUserRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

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
            if (query.getTenantId() != null) {
                predicates.add(cb.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (query.getOrgId() != null) {
                predicates.add(cb.equal(root.get("orgStructId"), query.getOrgId()));
            }
            if (query.getOrgIds() != null && !query.getOrgIds().isEmpty()) {
                predicates.add(root.get("orgStructId").in(query.getOrgIds()));
            }
            if (query.getUserId() != null) {
                predicates.add(cb.equal(root.get("userId"), query.getUserId()));
            }
            if (query.getUserIds() != null && !query.getUserIds().isEmpty()) {
                predicates.add(root.get("userId").in(query.getUserIds()));
            }
            if (query.getRelType() != null) {
                predicates.add(cb.equal(root.get("relType"), query.getRelType()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
