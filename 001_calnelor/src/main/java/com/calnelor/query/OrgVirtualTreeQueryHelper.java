/*
 * Builds the filter for nodes of virtual org trees, matching tenant, tree, node and node type
 * exactly for each one that is set.
 */
package com.calnelor.query;

import com.calnelor.api.model.OrgVirtualNodeModel;
import com.calnelor.entity.OrgVirtualNode;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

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
            eq(predicates, root, cb, "tenantId", query.getTenantId());
            eq(predicates, root, cb, "orgVirtualId", query.getOrgVirtualId());
            eq(predicates, root, cb, "orgVirtualNodeId", query.getOrgVirtualNodeId());
            // The query's typeId is matched against the entity's nodeTypeId column.
            eq(predicates, root, cb, "nodeTypeId", query.getTypeId());
            // All set filters must hold, and a null query or an empty list gives an always-true
            // conjunction.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
