/*
 * Turns a settle-flow query into a JPA Specification that ANDs a tenantId and a flowCode filter
 * built by the shared eq helper.
 */
package com.calnelor.query;

import com.calnelor.api.model.SettleFlowModel;
import com.calnelor.entity.SettleFlow;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.eq;

public class SettleFlowQueryHelper {

    public static Specification<SettleFlow> querySpecification(SettleFlowModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "flowCode", query.getFlowCode());
            }
            // With a null query no predicate is added, and and() over an empty array is true, so
            // all settle flows match.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
