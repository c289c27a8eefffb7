package com.calnelor.query;

import com.calnelor.api.model.TenantCompanyRelModel;
import com.calnelor.entity.TenantCompanyRel;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import java.util.ArrayList;
import java.util.List;

/**
 * Specifications of the companies of tenants.
 */
public class TenantCompanyRelQueryHelper {

    private TenantCompanyRelQueryHelper() {
    }

    public static Specification<TenantCompanyRel> querySpecification(TenantCompanyRelModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                if (query.getTenantId() != null) {
                    predicates.add(builder.equal(root.get("tenantId"), query.getTenantId()));
                }
                if (query.getCompanyId() != null) {
                    predicates.add(builder.equal(root.get("companyId"), query.getCompanyId()));
                }
            }
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
