/*
 * Builds a JPA Specification that filters account/platform links by the fields of a query request,
 * ANDing one condition per filled field.
 */
package com.calnelor.query;

import com.calnelor.api.model.AccountPlatformRelModel;
import com.calnelor.entity.AccountPlatformRel;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications of account / platform links.
 */
public class AccountPlatformRelQueryHelper {

    private AccountPlatformRelQueryHelper() {
    }

    /**
     * The lambda reads the query only when the Specification is applied, not when it is built, so
     * later changes to the query show in the result.
     */
    public static Specification<AccountPlatformRel> querySpecification(AccountPlatformRelModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                if (query.getUserId() != null && StringUtils.isNotBlank(String.valueOf(query.getUserId()))) {
                    // the link keeps the user id as text
                    predicates.add(builder.equal(root.get("userId"), String.valueOf(query.getUserId())));
                }
                // The eq helpers from QueryHelperSupport add the equality conditions on the
                // remaining fields.
                eq(predicates, root, builder, "platformType", query.getPlatformType());
                eq(predicates, root, builder, "platformId", query.getPlatformId());
                eq(predicates, root, builder, "accountId", query.getAccountId());
                eq(predicates, root, builder, "status", query.getStatus());
            }
            // With a null query, or when no predicate was added, conjunction() is always true and
            // every link is returned.
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
