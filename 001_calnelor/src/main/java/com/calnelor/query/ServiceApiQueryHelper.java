/*
 * Turns a ServiceApiModel.Request.Query into a serializable JPA Specification over ServiceApi.
 * Column fields give equality or like predicates. The resource and tenant links become IN tests of
 * serviceApiId against relation subqueries, and the tenant link reaches service APIs through
 * resource sets and resources. A field adds a predicate only when it is set, and the predicates go
 * to restrict from QueryHelperSupport.
 */
package com.calnelor.query;

import com.calnelor.api.model.ServiceApiModel;
import com.calnelor.entity.ServiceApi;
import com.calnelor.entity.ResourceApiRel;
import com.calnelor.entity.ResourcesetResourceRel;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.*;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Builds the JPA specification of ServiceApi queries: each filter applies only when it is set.
 */
public class ServiceApiQueryHelper {

    private ServiceApiQueryHelper() {
    }

    /**
     * query must not be null: its getters run each time the specification is applied, not when it
     * is built.
     */
    public static Specification<ServiceApi> querySpecification(ServiceApiModel.Request.Query query) {
        return (Specification<ServiceApi> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getServiceApiId() != null) {
                predicates.add(builder.equal(root.get("serviceApiId"), query.getServiceApiId()));
            }
            if (query.getRouteId() != null) {
                predicates.add(builder.equal(root.get("routeId"), query.getRouteId()));
            }
            if (query.getAppId() != null) {
                predicates.add(builder.equal(root.get("appId"), query.getAppId()));
            }
            if (StringUtils.isNotBlank(query.getServiceApiName())) {
                // Name and URL are matched as patterns through like(...), not for equality.
                predicates.add(builder.like(root.get("serviceApiName"), like(query.getServiceApiName())));
            }
            if (StringUtils.isNotBlank(query.getServiceApiUrl())) {
                predicates.add(builder.like(root.get("serviceApiUrl"), like(query.getServiceApiUrl())));
            }
            if (query.getRequestMethod() != null) {
                predicates.add(builder.equal(root.get("requestMethod"), query.getRequestMethod()));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            if (query.getResourceId() != null) {
                // Keeps the service APIs linked to the given resource in ResourceApiRel.
                predicates.add(root.get("serviceApiId").in(relationIds(criteriaQuery, builder, ResourceApiRel.class, "serviceApiId", "resourceId", query.getResourceId())));
            }
            // Only a positive tenant id filters; 0 or below is ignored like null.
            if (query.getTenantId() != null && query.getTenantId() > 0) {
                // apis of the resources of the service packages bound to the tenant
                Subquery<Long> setResources = relationIdsIn(criteriaQuery, ResourcesetResourceRel.class, "resourceId", "resourcesetId",
                        tenantResourcesetIds(criteriaQuery, builder, query.getTenantId()));
                // The chain runs from tenant set ids to resource ids through
                // ResourcesetResourceRel, then to service API ids through ResourceApiRel.
                predicates.add(root.get("serviceApiId").in(relationIdsIn(criteriaQuery, ResourceApiRel.class, "serviceApiId", "resourceId", setResources)));
            }
            return restrict(criteriaQuery, predicates);
        };
    }
}
