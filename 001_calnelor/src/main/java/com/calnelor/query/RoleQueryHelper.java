/*
 * Builds Spring Data JPA Specifications over Role and RoleUserRel, plus a tuple-to-Role mapper.
 * The Role specification adds a predicate per set query field: tenant, id, type and code filters;
 * org and user links through RoleOrgRel and RoleUserRel subqueries; and a distinct flag on the
 * criteria query. All predicates are ANDed. A null query yields a condition that is always true.
 */
package com.calnelor.query;

import com.calnelor.api.model.RoleModel;
import com.calnelor.business.tenant.service.PreRoleService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleUserRel;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.Tuple;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Subquery;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import static com.calnelor.query.QueryHelperSupport.*;

/**
 * Specifications over Role built from RoleModel.Request.Query.
 */
public class RoleQueryHelper {

    private RoleQueryHelper() {
    }

    /**
     * Returns the same specification as querySpecification; roles have no separate exact-match
     * variant.
     */
    public static Specification<Role> queryOneSpecification(RoleModel.Request.Query query) {
        return querySpecification(query);
    }

    public static Specification<Role> querySpecification(RoleModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                return cb.and();
            }
            // preset roles belong to tenant -1: a tenant's query for them looks there too (as RoleDao counts them)
            boolean preRoles = query.getTenantId() != null && Objects.equals(query.getType(), RoleTypeEnum.PRE.value());
            // With tenant 7 and the PRE type, tenantId must be 7 or PreRoleService.PRE_TENANT_ID.
            // Any other type, or a null tenant, passes the single tenant id on to in(...).
            in(predicates, root, "tenantId", preRoles ? Arrays.asList(query.getTenantId(), PreRoleService.PRE_TENANT_ID) : query.getTenantId());
            // roleId and id both constrain the "id" column, and zero or negative values are
            // ignored. If both are positive but different, no row can match.
            if (query.getRoleId() != null && query.getRoleId() > 0) {
                predicates.add(cb.equal(root.get("id"), query.getRoleId()));
            }
            inAll(predicates, root, "id", query.getIds());
            if (query.getId() != null && query.getId() > 0) {
                predicates.add(cb.equal(root.get("id"), query.getId()));
            }
            inAll(predicates, root, "type", query.getTypes());
            if (StringUtils.isNotBlank(query.getRoleCode())) {
                // "admin;audit" becomes code IN ("admin", "audit"); the parts are not trimmed, so
                // a space after a semicolon stays in the code.
                predicates.add(root.get("code").in(Arrays.asList(query.getRoleCode().split(";"))));
            }
            inAll(predicates, root, "code", query.getRoleCodes());
            if (StringUtils.isNotBlank(query.getRoleNameEquals())) {
                predicates.add(cb.equal(root.get("name"), query.getRoleNameEquals()));
            }
            eq(predicates, root, cb, "type", query.getType());
            eq(predicates, root, cb, "status", query.getStatus());
            if (query.getNoneId() != null) {
                // Excludes one role id; unlike id and roleId, it has no positivity check.
                predicates.add(cb.notEqual(root.get("id"), query.getNoneId()));
            }
            eq(predicates, root, cb, "fromRoleId", query.getFromRoleId());
            if (query.getOrgId() != null && query.getOrgId() > 0) {
                Subquery<Long> sub = relationIds(criteriaQuery, cb, RoleOrgRel.class, "roleId", "orgId", query.getOrgId());
                // A role qualifies through its own orgId column or through a RoleOrgRel binding
                // row for that org.
                predicates.add(cb.or(cb.equal(root.get("orgId"), query.getOrgId()), root.get("id").in(sub)));
            }
            if (query.getUserId() != null && query.getUserId() > 0) {
                Predicate bound = root.get("id").in(relationIds(criteriaQuery, cb, RoleUserRel.class, "roleId", "userId", query.getUserId()));
                // With excludeBoundCurrent TRUE the same subquery is negated, leaving the roles
                // the user is not bound to.
                predicates.add(Boolean.TRUE.equals(query.getExcludeBoundCurrent()) ? cb.not(bound) : bound);
            }
            if (Boolean.TRUE.equals(query.getGroupByRole())) {
                // This sets a flag on the whole criteria query, not a predicate, so it affects how
                // the rows are selected.
                criteriaQuery.distinct(true);
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /**
     * Each null argument adds nothing, so all three null match every RoleUserRel row.
     */
    public static Specification<RoleUserRel> queryRoleUserRelSpecification(Long tenantId, Long roleId, Long userId) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            eq(predicates, root, cb, "tenantId", tenantId);
            eq(predicates, root, cb, "roleId", roleId);
            eq(predicates, root, cb, "userId", userId);
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    public static Function<Tuple, Role> tupleMapper(RoleModel.Request.Query query) {
        // Each tuple fills a new Role through OrgQueryHelper.fromTuple.
        return tuple -> OrgQueryHelper.fromTuple(tuple, new Role());
    }
}
