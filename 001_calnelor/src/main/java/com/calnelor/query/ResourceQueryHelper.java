/*
 * Turns a ResourceModel.Request.Query into a serializable Spring Data JPA Specification over
 * Resource. Plain query fields become equality or like predicates on Resource columns. The link
 * filters (service API, resource set, role, company, tenant) become IN tests of resourceId against
 * subqueries over the relation entities, each feeding the next through the set and package tables.
 * A field adds a predicate only when it is non-null, non-blank or non-empty, and the collected
 * predicates go to restrict from QueryHelperSupport together with the criteria query.
 */
package com.calnelor.query;

import com.calnelor.api.model.ResourceModel;
import com.calnelor.entity.Resource;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.ResourceApiRel;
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
 * Builds the JPA specification of Resource queries: each filter applies only when it is set.
 */
public class ResourceQueryHelper {

    private ResourceQueryHelper() {
    }

    /**
     * The query must not be null. Its getters are read each time the specification runs, not when
     * it is built, so changing the query object later changes what the same specification matches.
     */
    public static Specification<Resource> querySpecification(ResourceModel.Request.Query query) {
        // The intersection cast makes the lambda implement Serializable as well as Specification.
        return (Specification<Resource> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getResourceId() != null) {
                predicates.add(builder.equal(root.get("resourceId"), query.getResourceId()));
            }
            if (query.getParentId() != null) {
                predicates.add(builder.equal(root.get("parentId"), query.getParentId()));
            }
            if (query.getAppId() != null) {
                predicates.add(builder.equal(root.get("appId"), query.getAppId()));
            }
            // Code is compared for equality after trimming, while name below is matched with
            // builder.like against the pattern that like(...) builds from the raw value.
            if (StringUtils.isNotBlank(query.getResourceCode())) {
                predicates.add(builder.equal(root.get("resourceCode"), query.getResourceCode().trim()));
            }
            if (StringUtils.isNotBlank(query.getResourceName())) {
                predicates.add(builder.like(root.get("resourceName"), like(query.getResourceName())));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            if (query.getResourceType() != null) {
                predicates.add(builder.equal(root.get("resourceType"), query.getResourceType()));
            }
            if (query.getIsServicePackage() != null) {
                predicates.add(builder.equal(root.get("isServicePackage"), query.getIsServicePackage()));
            }
            if (query.getServiceApiId() != null) {
                predicates.add(root.get("resourceId").in(relationIds(criteriaQuery, builder, ResourceApiRel.class, "resourceId", "serviceApiId", query.getServiceApiId())));
            }
            if (query.getResourcesetId() != null) {
                predicates.add(root.get("resourceId").in(relationIds(criteriaQuery, builder, ResourcesetResourceRel.class, "resourceId", "resourcesetId", query.getResourcesetId())));
            }
            // When both resourcesetId and resourcesetIds are set, both predicates are ANDed, so a
            // resource must belong to the single set and also to one of the listed sets.
            if (has(query.getResourcesetIds())) {
                predicates.add(root.get("resourceId").in(relationIdsIn(criteriaQuery, ResourcesetResourceRel.class, "resourceId", "resourcesetId", query.getResourcesetIds())));
            }
            // Two hops: the role id selects resource-set ids in RoleResourcesetRel, and that
            // subquery is the IN source for resource ids in ResourcesetResourceRel.
            if (query.getRoleId() != null) {
                // resources of the resource sets bound to the role
                predicates.add(root.get("resourceId").in(relationIdsIn(criteriaQuery, ResourcesetResourceRel.class, "resourceId", "resourcesetId",
                        relationIds(criteriaQuery, builder, RoleResourcesetRel.class, "resousesetId", "roleId", query.getRoleId()))));
            }
            // Three hops, each subquery feeding the next: company to package ids through
            // CompanyServiceRel, packages to set ids through ServiceResourcesetRel, and sets to
            // resource ids through ResourcesetResourceRel.
            if (query.getCompanyId() != null) {
                // resources of the service packages bound to the company
                Subquery<Long> companyPackages = relationIds(criteriaQuery, builder, CompanyServiceRel.class, "servicePackageId", "companyId", query.getCompanyId());
                Subquery<Long> packageSets = relationIdsIn(criteriaQuery, ServiceResourcesetRel.class, "resourcesetId", "servicePackageId", companyPackages);
                predicates.add(root.get("resourceId").in(relationIdsIn(criteriaQuery, ResourcesetResourceRel.class, "resourceId", "resourcesetId", packageSets)));
            }
            // A tenant id of 0 or below adds no filter, the same as null.
            if (query.getTenantId() != null && query.getTenantId() > 0) {
                // resources of the service packages bound to the tenant
                predicates.add(root.get("resourceId").in(relationIdsIn(criteriaQuery, ResourcesetResourceRel.class, "resourceId", "resourcesetId",
                        tenantResourcesetIds(criteriaQuery, builder, query.getTenantId()))));
            }
            return restrict(criteriaQuery, predicates);
        };
    }
}
