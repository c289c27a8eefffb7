/*
 * Turns a settle-flow-package query into a JPA Specification that ANDs a flowId and a packageId
 * filter. Both filters go through the shared eq helper, which is handed the predicate list it may
 * add to. The query is read only when the Specification is applied, not when it is built.
 */
package com.calnelor.query;

import com.calnelor.api.model.SettleFlowPackageModel;
import com.calnelor.entity.SettleFlowPackage;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.eq;

public class SettleFlowPackageQueryHelper {

    public static Specification<SettleFlowPackage> querySpecification(SettleFlowPackageModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                eq(predicates, root, builder, "flowId", query.getFlowId());
                eq(predicates, root, builder, "packageId", query.getPackageId());
            }
            // A null query leaves the list empty, and and() over zero predicates is true, so every
            // row matches.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
