/*
 * Builds the filter for sign-in logs from an optional query by matching tenant, account, user and
 * login name exactly, then orders the results by loginTime, newest first.
 */
package com.calnelor.query;

import com.calnelor.api.model.LoginLogModel;
import com.calnelor.entity.LoginLog;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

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
                eq(predicates, root, builder, "tenantId", query.getTenantId());
                eq(predicates, root, builder, "accountId", query.getAccountId());
                eq(predicates, root, builder, "userId", query.getUserId());
                eq(predicates, root, builder, "loginName", query.getLoginName());
            }
            // The ordering is set on the criteria query itself, and it applies even for a null
            // query or when no filter is set.
            criteriaQuery.orderBy(builder.desc(root.get("loginTime")));
            // An empty list yields conjunction(), which is always true, so all logs are returned
            // in time order.
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
