/*
 * Builds the SsoConf Specification from three optional filters (tenant id, tenant code and status)
 * and finishes it through the shared restrict helper, which receives the collected predicates.
 */
package com.calnelor.query;

import com.calnelor.api.model.SsoConfModel;
import com.calnelor.entity.SsoConf;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.*;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Builds the JPA specification of SsoConf queries: each filter applies only when it is set.
 */
public class SsoConfHelper {

    private SsoConfHelper() {
    }

    public static Specification<SsoConf> querySpecification(SsoConfModel.Request.Query query) {
        // The intersection cast makes the lambda itself Serializable. The query must not be null:
        // it is dereferenced with no check, so a null query fails with a NullPointerException when
        // the Specification is applied.
        return (Specification<SsoConf> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query.getTenantId() != null) {
                predicates.add(builder.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (StringUtils.isNotBlank(query.getTenantCode())) {
                // The code is trimmed before the compare, so " t1 " matches a stored "t1"; a blank
                // code adds no filter.
                predicates.add(builder.equal(root.get("tenantCode"), query.getTenantCode().trim()));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            return restrict(criteriaQuery, predicates);
        };
    }
}
