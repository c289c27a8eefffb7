/*
 * Builds Tenant Specifications from the tenant query model in two flavours. querySpecification is
 * a search: each set field adds one predicate, all of them are ANDed, subqueries reach the company
 * and admin relations, and an empty filter set matches all tenants. queryOneSpecification is a
 * lookup: it reads only the id, code and names, compares names exactly, and matches no tenant when
 * nothing is set. A caller that looks up one tenant with an empty query therefore gets none, not
 * an arbitrary row.
 */
package com.calnelor.query;

import com.calnelor.api.model.TenantModel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.ArrayList;
import java.util.List;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications of tenants from the tenant query model.
 */
public class TenantQueryHelper {

    private TenantQueryHelper() {
    }

    /**
     * Tenants matching the query; the name matches in part.
     */
    public static Specification<Tenant> querySpecification(TenantModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                // Ids of zero or below count as unset, so tenantId 0 adds no filter.
                if (query.getTenantId() != null && query.getTenantId() > 0) {
                    predicates.add(builder.equal(root.get("tenantId"), query.getTenantId()));
                }
                if (query.getTenantIds() != null && query.getTenantIds().length > 0) {
                    // The Object[] cast passes the array elements as the varargs of in(), e.g. {3,
                    // 7} gives tenantId IN (3, 7); an empty array adds nothing.
                    predicates.add(root.get("tenantId").in((Object[]) query.getTenantIds()));
                }
                if (query.getNoneId() != null && query.getNoneId() > 0) {
                    // Excludes a single tenant id. If tenantId is set to the same value, no row
                    // can match.
                    predicates.add(builder.notEqual(root.get("tenantId"), query.getNoneId()));
                }
                if (StringUtils.isNotBlank(query.getTenantNameEqual())) {
                    // This exact-name filter can stand alongside the partial tenantName match
                    // below; when both are set, both must hold.
                    predicates.add(builder.equal(root.get("tenantName"), query.getTenantNameEqual()));
                }
                if (query.getCompanyId() != null && query.getCompanyId() > 0) {
                    // tenants that hold an org of the company
                    predicates.add(root.get("tenantId").in(relationIds(criteriaQuery, builder, OrgStruct.class, "tenantId", "companyId", query.getCompanyId())));
                }
                if (StringUtils.isNotBlank(query.getTenantCode())) {
                    predicates.add(builder.equal(root.get("tenantCode"), query.getTenantCode()));
                }
                if (StringUtils.isNotBlank(query.getTenantName())) {
                    // The name is wrapped in %, so "ab" becomes LIKE '%ab%' and matches "labs"; a
                    // % or _ typed by the caller acts as a wildcard too.
                    predicates.add(builder.like(root.get("tenantName"), "%" + query.getTenantName() + "%"));
                }
                // Status goes through the shared eq helper rather than an inline null check.
                eq(predicates, root, builder, "status", query.getStatus());
                if (query.getAdminAccountId() != null) {
                    // tenants where a user of the account holds the tenant admin role (role 1)
                    Subquery<Long> adminIds = relationIds(criteriaQuery, builder, com.calnelor.entity.RoleUserRel.class, "userId", "roleId", 1L);
                    // The subqueries nest: adminIds holds the users bound to role 1, tenantIds
                    // holds the tenants of those users whose account is the given one, and the
                    // outer tenant must be among them. Account 5 with an admin user in tenant 9
                    // therefore yields tenant 9.
                    Subquery<Long> tenantIds = criteriaQuery.subquery(Long.class);
                    Root<com.calnelor.entity.User> user = tenantIds.from(com.calnelor.entity.User.class);
                    // where() with two predicates ANDs them: the user must belong to the account
                    // and also be an admin.
                    tenantIds.select(user.get("tenantId")).where(builder.equal(user.get("accountId"), query.getAdminAccountId()),
                            user.get("id").in(adminIds));
                    predicates.add(root.get("tenantId").in(tenantIds));
                }
            }
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * The one tenant of the query; the name matches exactly.
     */
    public static Specification<Tenant> queryOneSpecification(TenantModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                if (query.getTenantId() != null && query.getTenantId() > 0) {
                    predicates.add(builder.equal(root.get("tenantId"), query.getTenantId()));
                }
                if (StringUtils.isNotBlank(query.getTenantCode())) {
                    predicates.add(builder.equal(root.get("tenantCode"), query.getTenantCode()));
                }
                if (StringUtils.isNotBlank(query.getTenantName())) {
                    // Unlike querySpecification, the name here is compared exactly, not with LIKE.
                    predicates.add(builder.equal(root.get("tenantName"), query.getTenantName()));
                }
                if (StringUtils.isNotBlank(query.getTenantNameEqual())) {
                    predicates.add(builder.equal(root.get("tenantName"), query.getTenantNameEqual()));
                }
            }
            // disjunction() is the always-false predicate, so an empty query finds nothing. A
            // tenantName and a tenantNameEqual that differ also match nothing, because both
            // equalities are ANDed.
            return predicates.isEmpty() ? builder.disjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
