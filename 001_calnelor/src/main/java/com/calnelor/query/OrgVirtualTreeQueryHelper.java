package com.calnelor.query;

import com.calnelor.api.model.OrgVirtualNodeModel;
import com.calnelor.entity.OrgVirtualNode;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

/**
 * Specifications over OrgVirtualNode built from OrgVirtualNodeModel.Request.Query.
 */
public class OrgVirtualTreeQueryHelper {

    private OrgVirtualTreeQueryHelper() {
    }

    public static Specification<OrgVirtualNode> querySpecification(OrgVirtualNodeModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                return cb.and();
            }
            if (query.getTenantId() != null) {
                predicates.add(cb.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (query.getOrgVirtualId() != null) {
                predicates.add(cb.equal(root.get("orgVirtualId"), query.getOrgVirtualId()));
            }
            if (query.getOrgVirtualNodeId() != null) {
                predicates.add(cb.equal(root.get("orgVirtualNodeId"), query.getOrgVirtualNodeId()));
            }
            if (query.getTypeId() != null) {
                predicates.add(cb.equal(root.get("nodeTypeId"), query.getTypeId()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
