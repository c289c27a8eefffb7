/*
 * Turns a ServiceResourcesetRelModel.Request.Query into a serializable JPA Specification over
 * ServiceResourcesetRel, filtering by lists of package ids and resource-set ids and passing the
 * predicates to restrict from QueryHelperSupport.
 */
package com.calnelor.query;

import com.calnelor.api.model.ServiceResourcesetRelModel;
import com.calnelor.entity.ServiceResourcesetRel;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.*;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Builds the JPA specification of ServiceResourcesetRel queries: each filter applies only when it is set.
 */
public class ServiceResourcesetRelQueryHelper {

    private ServiceResourcesetRelQueryHelper() {
    }

    /**
     * query must not be null. An empty or absent list adds no predicate, so with both lists unset
     * only restrict decides what is matched.
     */
    public static Specification<ServiceResourcesetRel> querySpecification(ServiceResourcesetRelModel.Request.Query query) {
        return (Specification<ServiceResourcesetRel> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (has(query.getPackageIds())) {
                predicates.add(root.get("servicePackageId").in(query.getPackageIds()));
            }
            // With both lists set, a row needs its package in packageIds and its set in
            // resourcesetIds.
            if (has(query.getResourcesetIds())) {
                predicates.add(root.get("resourcesetId").in(query.getResourcesetIds()));
            }
            return restrict(criteriaQuery, predicates);
        };
    }
}
