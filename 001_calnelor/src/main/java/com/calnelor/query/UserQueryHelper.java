/*
 * Builds the User Specification from the user query model. Each set field adds one predicate and
 * all of them are ANDed. Relation filters (accounts, roles, orgs) are IN subqueries on the user or
 * account id rather than joins, which keeps each user to one row even when several relations
 * match. After filtering, the attributes of the query may ask for the account and tenant to be
 * fetch-joined into the same select. queryOneSpecification shares exactly these rules.
 */
package com.calnelor.query;

import com.calnelor.api.model.UserModel;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications of users from the user query model.
 */
public class UserQueryHelper {

    private UserQueryHelper() {
    }

    public static Specification<User> querySpecification(UserModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                // Returning null rather than a predicate makes Spring Data add no WHERE clause, so
                // a null query matches every user; the fetch step below is skipped as well.
                return null;
            }
            if (query.getTenantId() != null && query.getTenantId() > 0) {
                predicates.add(builder.equal(root.get("tenantId"), query.getTenantId()));
            }
            // inAll takes the id collection for an IN filter; tenantIds, userIdSet and accountIds
            // all go through it.
            inAll(predicates, root, "tenantId", query.getTenantIds());
            if (query.getUserId() != null && query.getUserId() > 0) {
                predicates.add(builder.equal(root.get("id"), query.getUserId()));
            }
            inAll(predicates, root, "id", query.getUserIdSet());
            // Unlike the other ids, noneId is not checked for > 0: any non-null value, 0 included,
            // excludes that user id.
            if (query.getNoneId() != null) {
                predicates.add(builder.notEqual(root.get("id"), query.getNoneId()));
            }
            if (query.getAccountId() != null && query.getAccountId() > 0) {
                predicates.add(builder.equal(root.get("accountId"), query.getAccountId()));
            }
            inAll(predicates, root, "accountId", query.getAccountIds());
            if (StringUtils.isNotBlank(query.getUserCode())) {
                predicates.add(builder.equal(root.get("userCode"), query.getUserCode()));
            }
            eq(predicates, root, builder, "status", query.getStatus());
            if (StringUtils.isNotBlank(query.getUserName())) {
                predicates.add(builder.like(root.get("userName"), "%" + query.getUserName() + "%"));
            }
            if (StringUtils.isNotBlank(query.getAccountName())) {
                // the account signs in by user name, e-mail or phone
                Subquery<Long> accountIds = criteriaQuery.subquery(Long.class);
                Root<Account> account = accountIds.from(Account.class);
                accountIds.select(account.get("accountId")).where(builder.or(
                        builder.equal(account.get("username"), query.getAccountName()),
                        builder.equal(account.get("email"), query.getAccountName()),
                        builder.equal(account.get("telPhone"), query.getAccountName())));
                predicates.add(root.get("accountId").in(accountIds));
            }
            if (StringUtils.isNotBlank(query.getAccountUsername()) || StringUtils.isNotBlank(query.getAccountEmail()) || StringUtils.isNotBlank(query.getAccountTelPhone())) {
                Subquery<Long> accountIds = criteriaQuery.subquery(Long.class);
                Root<Account> account = accountIds.from(Account.class);
                List<Predicate> accountPredicates = new ArrayList<>();
                if (StringUtils.isNotBlank(query.getAccountUsername())) {
                    accountPredicates.add(builder.equal(account.get("username"), query.getAccountUsername()));
                }
                if (StringUtils.isNotBlank(query.getAccountEmail())) {
                    accountPredicates.add(builder.equal(account.get("email"), query.getAccountEmail()));
                }
                if (StringUtils.isNotBlank(query.getAccountTelPhone())) {
                    accountPredicates.add(builder.equal(account.get("telPhone"), query.getAccountTelPhone()));
                }
                // where() with several predicates ANDs them. The block runs only when at least one
                // field was set, so the list is never empty here.
                accountIds.select(account.get("accountId")).where(accountPredicates.toArray(new Predicate[0]));
                predicates.add(root.get("accountId").in(accountIds));
            }
            if (query.getIsTenantAdmin() != null) {
                // the tenant admin holds role 1
                Subquery<Long> adminIds = relationIds(criteriaQuery, builder, RoleUserRel.class, "userId", "roleId", 1L);
                // True keeps the users in the role-1 set, false keeps those outside it, and null
                // adds no filter.
                predicates.add(query.getIsTenantAdmin() ? root.get("id").in(adminIds) : builder.not(root.get("id").in(adminIds)));
            }
            if (query.getOrgId() != null && query.getOrgId() > 0) {
                // Takes the users linked to the org through the orgStructId of OrgUserRel; an org
                // id of 0 or less is ignored.
                predicates.add(root.get("id").in(relationIds(criteriaQuery, builder, OrgUserRel.class, "userId", "orgStructId", query.getOrgId())));
            }
            if (query.getRoleId() != null && query.getRoleId() > 0) {
                // the users bound to the role
                predicates.add(root.get("id").in(relationIds(criteriaQuery, builder, RoleUserRel.class, "userId", "roleId", query.getRoleId())));
            }
            // Runs before the return, so the fetches are registered on the same root as the
            // predicates.
            fetchAttributes(root, criteriaQuery, query.getAttributes());
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    public static Specification<User> queryOneSpecification(UserModel.Request.Query query) {
        // Delegates entirely, so a null query yields all users here too.
        return querySpecification(query);
    }

    /**
     * Fetches the relations named in the attributes ("account", "tenant") with the users; not for
     * count queries.
     */
    private static void fetchAttributes(Root<User> root, javax.persistence.criteria.CriteriaQuery<?> criteriaQuery, Set<String> attributes) {
        // Null or empty attributes fetch nothing. Unknown names are ignored, because only
        // "account" and "tenant" are checked.
        if (attributes == null || attributes.isEmpty()) {
            return;
        }
        // Skipped for the count query that paging runs with the same Specification, where a fetch
        // join would fail because no entity is selected.
        if (isCountQuery(criteriaQuery)) {
            return;
        }
        if (attributes.contains("account")) {
            root.fetch("account", JoinType.LEFT);
        }
        if (attributes.contains("tenant")) {
            root.fetch("tenant", JoinType.LEFT);
        }
    }
}
