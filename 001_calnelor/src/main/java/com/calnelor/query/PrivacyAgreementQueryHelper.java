/*
 * Builds the filter for privacy agreements by matching version, company type and status exactly
 * for each one that is set. It installs them as the criteria query's where clause and returns that
 * restriction.
 */
package com.calnelor.query;

import com.calnelor.api.model.PrivacyAgreementModel;
import com.calnelor.entity.PrivacyAgreement;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.*;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Builds the JPA specification of PrivacyAgreement queries: each filter applies only when it is set.
 */
public class PrivacyAgreementQueryHelper {

    private PrivacyAgreementQueryHelper() {
    }

    public static Specification<PrivacyAgreement> querySpecification(PrivacyAgreementModel.Request.Query query) {
        // The intersection cast makes the lambda implement Serializable as well as Specification.
        return (Specification<PrivacyAgreement> & Serializable) (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (StringUtils.isNotBlank(query.getVersion())) {
                // A blank version adds no filter, and other versions are trimmed, so " 2 " matches
                // version "2".
                predicates.add(builder.equal(root.get("version"), query.getVersion().trim()));
            }
            if (query.getCompanyType() != null) {
                predicates.add(builder.equal(root.get("companyType"), query.getCompanyType()));
            }
            if (query.getStatus() != null) {
                predicates.add(builder.equal(root.get("status"), query.getStatus()));
            }
            // restrict sets the where clause only when there are predicates and returns the
            // query's current restriction, which is null when none was ever set.
            return restrict(criteriaQuery, predicates);
        };
    }
}
