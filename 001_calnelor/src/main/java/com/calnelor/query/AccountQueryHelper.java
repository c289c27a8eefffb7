/*
 * Builds JPA Specifications over accounts: a list filter that ANDs partial matches, a login lookup
 * that ORs exact matches on user name, e-mail and phone, and a tenant-aware lookup. The
 * tenant-aware lookup matches one name against all three fields and can require membership in the
 * tenant through a subquery on users and tenants.
 */
package com.calnelor.query;

import com.calnelor.api.model.AccountModel;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.ArrayList;
import java.util.List;

/**
 * Specifications of accounts.
 */
public class AccountQueryHelper {

    private AccountQueryHelper() {
    }

    /**
     * Text filters are contains matches: username "li" becomes LIKE "%li%" and matches "alice" and
     * "lily"; status must be equal, and all filled fields are ANDed.
     */
    public static Specification<Account> querySpecification(AccountModel.Request.Query query) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query != null) {
                if (StringUtils.isNotBlank(query.getUsername())) {
                    predicates.add(builder.like(root.get("username"), "%" + query.getUsername() + "%"));
                }
                if (StringUtils.isNotBlank(query.getEmail())) {
                    predicates.add(builder.like(root.get("email"), "%" + query.getEmail() + "%"));
                }
                if (StringUtils.isNotBlank(query.getTelPhone())) {
                    predicates.add(builder.like(root.get("telPhone"), "%" + query.getTelPhone() + "%"));
                }
                if (query.getStatus() != null) {
                    predicates.add(builder.equal(root.get("status"), query.getStatus()));
                }
            }
            // A null query, or one with no field filled, yields conjunction(), which matches every
            // account.
            return predicates.isEmpty() ? builder.conjunction() : builder.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * The account signing in with the login's user name, e-mail or phone (exact match).
     */
    public static Specification<Account> queryOneSpecification(AccountModel.Request.Login login) {
        return (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (login != null) {
                if (StringUtils.isNotBlank(login.getUsername())) {
                    predicates.add(builder.equal(root.get("username"), login.getUsername()));
                }
                if (StringUtils.isNotBlank(login.getEmail())) {
                    predicates.add(builder.equal(root.get("email"), login.getEmail()));
                }
                if (StringUtils.isNotBlank(login.getTelPhone())) {
                    predicates.add(builder.equal(root.get("telPhone"), login.getTelPhone()));
                }
            }
            // OR, so a login with both user name and e-mail finds an account matching either one;
            // with nothing filled, disjunction() is always false and no account is returned.
            return predicates.isEmpty() ? builder.disjunction() : builder.or(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * The account whose e-mail, phone or user name is the given name; with a tenant code the user
     * name may also carry the tenant code in front (names of the OTHER type). With inTenant the
     * account must have a user in the tenant of the code.
     */
    public static Specification<Account> queryOneSpecification(String tenantCode, String username, Boolean inTenant) {
        return (root, criteriaQuery, builder) -> {
            // A blank name matches no account rather than every account.
            if (StringUtils.isBlank(username)) {
                return builder.disjunction();
            }
            List<Predicate> names = new ArrayList<>();
            names.add(builder.equal(root.get("email"), username));
            names.add(builder.equal(root.get("telPhone"), username));
            names.add(builder.equal(root.get("username"), username));
            if (StringUtils.isNotBlank(tenantCode)) {
                // Example: tenant code "t1" and name "bob" also match an account whose user name
                // is "t1bob".
                names.add(builder.equal(root.get("username"), tenantCode + username));
            }
            Predicate predicate = builder.or(names.toArray(new Predicate[0]));
            // A null inTenant counts as false, and the tenant check also needs a code, so without
            // a code any account with the name matches.
            if (Boolean.TRUE.equals(inTenant) && StringUtils.isNotBlank(tenantCode)) {
                predicate = builder.and(predicate, inTenant(root, criteriaQuery.subquery(Long.class), builder, tenantCode));
            }
            return predicate;
        };
    }

    /**
     * Selects the account ids of users whose tenantId belongs to a tenant with the given code,
     * joining the two roots by equality in the where clause; the account matches when its
     * accountId is among them.
     */
    private static Predicate inTenant(Root<Account> root, Subquery<Long> accountIds, CriteriaBuilder builder, String tenantCode) {
        Root<User> user = accountIds.from(User.class);
        Root<Tenant> tenant = accountIds.from(Tenant.class);
        accountIds.select(user.get("accountId")).where(
                builder.equal(user.get("tenantId"), tenant.get("tenantId")),
                builder.equal(tenant.get("tenantCode"), tenantCode));
        return root.get("accountId").in(accountIds);
    }
}
