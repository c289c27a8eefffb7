package com.calnelor.query;

import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.entity.OrgCompanyNo;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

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
            if (query.getCompanyNo() != null && !query.getCompanyNo().isEmpty()) {
                predicates.add(cb.equal(root.get("companyNo"), query.getCompanyNo()));
            }
            if (query.getNoneId() != null) {
                predicates.add(cb.notEqual(root.get("id"), query.getNoneId()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
