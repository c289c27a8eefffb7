/*
 * Pages tenant policies through TenantPolicyDao. It combines the specification from
 * TenantPolicyQueryHelper with a correlated subquery condition when strategy names are given.
 */
package com.calnelor.dao;

import com.calnelor.api.model.TenantPolicyModel;
import com.calnelor.entity.TenantPolicy;
import com.calnelor.entity.TenantPolicy_;
import com.calnelor.query.TenantPolicyQueryHelper;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Repository;

import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.Collection;

/**
 * Tenant policies listed with the security strategies of a tenant merged: of the rows whose name
 * is a security strategy, only the first one (lowest id) of each tenant is listed.
 */
@Repository
public class TenantPolicyCustomizedDao {

    /**
     * Injected through the constructor; the only data source used here.
     */
    private final TenantPolicyDao tenantPolicyDao;

    public TenantPolicyCustomizedDao(TenantPolicyDao tenantPolicyDao) {
        this.tenantPolicyDao = tenantPolicyDao;
    }

    /**
     * With strategies {a, b} and tenant 5 rows id 10 a, id 11 b and id 12 x: the subquery gives
     * 10, so rows 10 and 12 are listed and row 11 is not.
     */
    public Page<TenantPolicy> pageTenantPolicy(TenantPolicyModel.Request.Query query, Pageable pageable, Collection<String> strategies) {
        Specification<TenantPolicy> specification = TenantPolicyQueryHelper.querySpecification(query);
        // A null or empty strategy list skips the merge and pages the plain specification.
        if (strategies != null && !strategies.isEmpty()) {
            Specification<TenantPolicy> merged = (root, criteriaQuery, builder) -> {
                // Correlated on the outer row's tenant: the lowest id among that tenant's strategy
                // rows.
                Subquery<Long> firstId = criteriaQuery.subquery(Long.class);
                Root<TenantPolicy> other = firstId.from(TenantPolicy.class);
                firstId.select(builder.min(other.get(TenantPolicy_.id)))
                        .where(builder.equal(other.get(TenantPolicy_.tenantId), root.get(TenantPolicy_.tenantId)),
                                other.get(TenantPolicy_.name).in(strategies));
                // Keeps rows that are not strategies, plus the one strategy row whose id equals
                // that minimum.
                return builder.or(
                        builder.not(root.get(TenantPolicy_.name).in(strategies)),
                        builder.equal(root.get(TenantPolicy_.id), firstId));
            };
            // Handles a null specification from the helper by using the merge condition alone.
            specification = specification == null ? merged : specification.and(merged);
        }
        // The page total counts rows after the merge.
        return tenantPolicyDao.findAll(specification, pageable);
    }
}
