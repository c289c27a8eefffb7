package com.calnelor.query;

import com.calnelor.api.model.LoginLogModel;
import com.calnelor.entity.LoginLog;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

/**
 * Specifications of sign-in logs.
 */
public class LoginLogQueryHelper {

    private LoginLogQueryHelper() {
    }

    public static Specification<LoginLog> querySpecification(LoginLogModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                if (query.getTenantId() != null) {
                    predicates.add(builder.equal(root.get("tenantId"), query.getTenantId()));
                }
                if (query.getAccountId() != null) {
                    predicates.add(builder.equal(root.get("accountId"), query.getAccountId()));
                }
                if (query.getUserId() != null) {
                    predicates.add(builder.equal(root.get("userId"), query.getUserId()));
                }
            }
            criteriaQuery.orderBy(builder.desc(root.get("loginTime")));
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
