/*
 * Turns a ResourcesetModel.Request.Query into a serializable JPA Specification over Resourceset,
 * in a list form and a single-row form. Both public methods delegate to one private builder whose
 * flag switches only the resourcesetName and resourcesetCode predicates from like to trimmed
 * equality. Other fields give column equalities, an IN on the given ids, or IN tests against
 * relation subqueries for resource, package, tenant and role links. A field adds a predicate only
 * when it is set, and the list ends in restrict from QueryHelperSupport.
 */
package com.calnelor.query;

import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.ServiceResourcesetRel;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.*;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Builds the JPA specification of Resourceset queries: each filter applies only when it is set.
 */
public class ResourcesetQueryHelper {

    private ResourcesetQueryHelper() {
    }

    /**
     * Name and code filters use pattern matching here, suited to searching lists.
     */
    public static Specification<Resourceset> querySpecification(ResourcesetModel.Request.Query query) {
        return specification(query, false);
    }

    /**
     * Name and code must match exactly after trimming, so a lookup does not pick up sets whose
     * names merely contain the value.
     */
    public static Specification<Resourceset> queryOneSpecification(ResourcesetModel.Request.Query query) {
        return specification(query, true);
    }

    /**
     * The two specifications differ only in how resourcesetName and resourcesetCode match: equal
     * to the trimmed value when {@code exactNames}, else containing it.
     */
    private static Specification<Resourceset> specification(ResourcesetModel.Request.Query query, boolean exactNames) {
        // query must not be null; its getters run each time the specification is applied.
        return (Specification<Resourceset> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getResourcesetId() != null) {
                predicates.add(builder.equal(root.get("resourcesetId"), query.getResourcesetId()));
            }
            if (has(query.getResourcesetIds())) {
                // The given ids are used directly as the IN list, with no subquery.
                predicates.add(root.get("resourcesetId").in(query.getResourcesetIds()));
            }
            if (query.getAppId() != null) {
                predicates.add(builder.equal(root.get("appId"), query.getAppId()));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            // The ...Equal fields always compare exactly, whatever exactNames is; if
            // resourcesetNameEqual and resourcesetName are both set, both predicates apply.
            if (StringUtils.isNotBlank(query.getResourcesetNameEqual())) {
                predicates.add(builder.equal(root.get("resourcesetName"), query.getResourcesetNameEqual().trim()));
            }
            if (StringUtils.isNotBlank(query.getResourcesetCodeEqual())) {
                predicates.add(builder.equal(root.get("resourcesetCode"), query.getResourcesetCodeEqual().trim()));
            }
            if (query.getRoleId() != null) {
                // the role's own (customized) set or a set bound to the role
                Subquery<Long> roleSets = criteriaQuery.subquery(Long.class);
                Root<RoleResourcesetRel> roleRel = roleSets.from(RoleResourcesetRel.class);
                // The bound set id is read through the resourceset association of
                // RoleResourcesetRel rather than through a plain id column.
                roleSets.select(roleRel.get("resourceset").get("resourcesetId")).where(builder.equal(roleRel.get("roleId"), query.getRoleId()));
                // For roleId 5, a set matches if its own roleId column is 5 or if any
                // RoleResourcesetRel row for role 5 points to it.
                predicates.add(builder.or(builder.equal(root.get("roleId"), query.getRoleId()), root.get("resourcesetId").in(roleSets)));
            }
            if (query.getResourceId() != null) {
                predicates.add(root.get("resourcesetId").in(relationIds(criteriaQuery, builder, ResourcesetResourceRel.class, "resourcesetId", "resourceId", query.getResourceId())));
            }
            if (query.getServicePackageId() != null) {
                predicates.add(root.get("resourcesetId").in(relationIds(criteriaQuery, builder, ServiceResourcesetRel.class, "resourcesetId", "servicePackageId", query.getServicePackageId())));
            }
            if (has(query.getPackageIds())) {
                predicates.add(root.get("resourcesetId").in(relationIdsIn(criteriaQuery, ServiceResourcesetRel.class, "resourcesetId", "servicePackageId", query.getPackageIds())));
            }
            // A tenant id of 0 or below adds no filter.
            if (query.getTenantId() != null && query.getTenantId() > 0) {
                // sets of the service packages bound to the tenant
                predicates.add(root.get("resourcesetId").in(tenantResourcesetIds(criteriaQuery, builder, query.getTenantId())));
            }
            // Only an explicit FALSE filters; null or TRUE keeps customized sets in the result.
            if (Boolean.FALSE.equals(query.getContainCustomFlag())) {
                // without the sets that a role customized for itself
                predicates.add(builder.isNull(root.get("roleId")));
            }
            // For the input " ops ", exactNames gives name = "ops", while list mode passes the
            // untrimmed value to like(...).
            if (StringUtils.isNotBlank(query.getResourcesetName())) {
                predicates.add(exactNames
                        ? builder.equal(root.get("resourcesetName"), query.getResourcesetName().trim())
                        : builder.like(root.get("resourcesetName"), like(query.getResourcesetName())));
            }
            if (StringUtils.isNotBlank(query.getResourcesetCode())) {
                predicates.add(exactNames
                        ? builder.equal(root.get("resourcesetCode"), query.getResourcesetCode().trim())
                        : builder.like(root.get("resourcesetCode"), like(query.getResourcesetCode())));
            }
            return restrict(criteriaQuery, predicates);
        };
    }
}
