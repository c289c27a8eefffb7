package com.calnelor.query;

import com.calnelor.api.model.RoleModel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleUserRel;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.jpa.domain.Specification;

import javax.persistence.Tuple;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Specifications over Role built from RoleModel.Request.Query.
 */
public class RoleQueryHelper {

    private RoleQueryHelper() {
    }

    public static Specification<Role> queryOneSpecification(RoleModel.Request.Query query) {
        return querySpecification(query);
    }

    public static Specification<Role> querySpecification(RoleModel.Request.Query query) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (query == null) {
                return cb.and();
            }
            if (query.getTenantId() != null) {
                predicates.add(cb.equal(root.get("tenantId"), query.getTenantId()));
            }
            if (query.getRoleId() != null && query.getRoleId() > 0) {
                predicates.add(cb.equal(root.get("id"), query.getRoleId()));
            }
            if (query.getIds() != null && !query.getIds().isEmpty()) {
                predicates.add(root.get("id").in(query.getIds()));
            }
            if (query.getId() != null && query.getId() > 0) {
                predicates.add(cb.equal(root.get("id"), query.getId()));
            }
            if (query.getTypes() != null && !query.getTypes().isEmpty()) {
                predicates.add(root.get("type").in(query.getTypes()));
            }
            if (StringUtils.isNotBlank(query.getRoleCode())) {
                predicates.add(cb.equal(root.get("code"), query.getRoleCode()));
            }
            if (query.getRoleCodes() != null && !query.getRoleCodes().isEmpty()) {
                predicates.add(root.get("code").in(query.getRoleCodes()));
            }
            if (StringUtils.isNotBlank(query.getRoleNameEquals())) {
                predicates.add(cb.equal(root.get("name"), query.getRoleNameEquals()));
            }
            if (query.getType() != null) {
                predicates.add(cb.equal(root.get("type"), query.getType()));
            }
            if (query.getStatus() != null) {
                predicates.add(cb.equal(root.get("status"), query.getStatus()));
            }
            if (query.getNoneId() != null) {
                predicates.add(cb.notEqual(root.get("id"), query.getNoneId()));
            }
            if (query.getFromRoleId() != null) {
                predicates.add(cb.equal(root.get("fromRoleId"), query.getFromRoleId()));
            }
            if (query.getOrgId() != null && query.getOrgId() > 0) {
                Subquery<Long> sub = criteriaQuery.subquery(Long.class);
                Root<RoleOrgRel> rel = sub.from(RoleOrgRel.class);
                sub.select(rel.get("roleId")).where(cb.equal(rel.get("orgId"), query.getOrgId()));
                predicates.add(cb.or(cb.equal(root.get("orgId"), query.getOrgId()), root.get("id").in(sub)));
            }
            if (query.getUserId() != null && query.getUserId() > 0) {
                Subquery<Long> sub = criteriaQuery.subquery(Long.class);
                Root<RoleUserRel> rel = sub.from(RoleUserRel.class);
                sub.select(rel.get("roleId")).where(cb.equal(rel.get("userId"), query.getUserId()));
                predicates.add(root.get("id").in(sub));
            }
            if (Boolean.TRUE.equals(query.getGroupByRole())) {
                criteriaQuery.distinct(true);
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    public static Specification<RoleUserRel> queryRoleUserRelSpecification(Long tenantId, Long roleId, Long userId) {
        return (root, criteriaQuery, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (tenantId != null) {
                predicates.add(cb.equal(root.get("tenantId"), tenantId));
            }
            if (roleId != null) {
                predicates.add(cb.equal(root.get("roleId"), roleId));
            }
            if (userId != null) {
                predicates.add(cb.equal(root.get("userId"), userId));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    public static Function<Tuple, Role> tupleMapper(RoleModel.Request.Query query) {
        return tuple -> OrgQueryHelper.fromTuple(tuple, new Role());
    }
}
