package com.calnelor.query;

import com.calnelor.api.model.org.OrgTypeModel;
import com.calnelor.entity.OrgType;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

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
            if (query.getTenantId() != null) {
                predicates.add(cb.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (query.getTenantIds() != null && !query.getTenantIds().isEmpty()) {
                predicates.add(root.get("tenantId").in(query.getTenantIds()));
            }
            if (query.getCode() != null && !query.getCode().isEmpty()) {
                predicates.add(cb.equal(root.get("code"), query.getCode()));
            }
            if (query.getName() != null && !query.getName().isEmpty()) {
                predicates.add(cb.equal(root.get("name"), query.getName()));
            }
            if (query.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), query.getStatus()));
            }
            if (query.getNoneId() != null) {
                predicates.add(cb.notEqual(root.get("orgTypeId"), query.getNoneId().intValue()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
