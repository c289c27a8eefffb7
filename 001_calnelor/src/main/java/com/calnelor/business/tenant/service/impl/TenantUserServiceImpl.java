/*
 * Answers tenant-level user queries with JPA criteria specifications over the user table: the
 * admins of a set of tenants, the non-admin users of one tenant, and a filtered search across
 * tenants. A shared subquery of the user ids holding role 1 in the role-user relation decides who
 * is an admin, used as an in or not-in filter. Each result is flattened into a DTO with the
 * account's login fields, and the user lists also get the tenant's code and name. All queries run
 * in a read-only transaction.
 */
package com.calnelor.business.tenant.service.impl;

import com.calnelor.bo.user.TenantUserBo;
import com.calnelor.business.tenant.service.TenantUserService;
import com.calnelor.dao.UserDao;
import com.calnelor.dto.user.TenantAdminUserDTO;
import com.calnelor.dto.user.TenantUserDTO;
import com.calnelor.entity.Account;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Subquery;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Users looked up through their tenant (by id, code or name and creation time). The tenant admin is the
 * user holding role 1, as in UserQueryHelper.
 */
@Service
@Transactional(readOnly = true)
public class TenantUserServiceImpl implements TenantUserService {

    private static final long TENANT_ADMIN_ROLE_ID = 1L;

    private final UserDao userDao;

    public TenantUserServiceImpl(UserDao userDao) {
        this.userDao = userDao;
    }

    @Override
    public List<TenantAdminUserDTO> findTenantAdminUserByTenantId(Long tenantId, Long currentTenantId) {
        // A null tenant gives an empty list without querying.
        if (tenantId == null) {
            return Collections.emptyList();
        }
        return findTenantAdminUserByTenantIds(Collections.singleton(tenantId), currentTenantId);
    }

    /**
     * The admins of the given tenants, leaving out the current tenant.
     */
    @Override
    public List<TenantAdminUserDTO> findTenantAdminUserByTenantIds(Set<Long> tenantIds, Long currentTenantId) {
        // A null or empty set gives an empty list without querying.
        if (CollectionUtils.isEmpty(tenantIds)) {
            return Collections.emptyList();
        }
        Specification<User> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(root.get("tenantId").in(tenantIds));
            // Example: tenantIds {5, 7} with currentTenantId 7 keeps only tenant 5's admins; a
            // null current id filters nothing out.
            if (currentTenantId != null) {
                predicates.add(builder.notEqual(root.get("tenantId"), currentTenantId));
            }
            predicates.add(root.get("id").in(adminIds(query, builder)));
            return builder.and(predicates.toArray(new Predicate[0]));
        };
        // Sorted by tenant and then by user id, so the admins of one tenant come together.
        return userDao.findAll(specification, Sort.by("tenantId", "id")).stream().map(user -> {
            TenantAdminUserDTO dto = new TenantAdminUserDTO();
            dto.setTenantId(user.getTenantId());
            dto.setUserId(user.getId());
            dto.setAccountId(user.getAccountId());
            dto.setUserName(user.getUserName());
            // A user without an account gets a DTO whose login fields stay null.
            Account account = user.getAccount();
            if (account != null) {
                dto.setUsername(account.getUsername());
                dto.setTelPhone(account.getTelPhone());
                dto.setEmail(account.getEmail());
            }
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * The users of one tenant, its admin left out.
     */
    @Override
    public Page<TenantUserDTO> findTenantUsersByTenantId(Pageable pageable, TenantUserBo tenantUserBo) {
        // The admin subquery is not limited to this tenant: a user holding role 1 in any relation
        // row is left out.
        Specification<User> specification = (root, query, builder) -> builder.and(
                builder.equal(root.get("tenantId"), tenantUserBo.getTenantId()),
                builder.not(root.get("id").in(adminIds(query, builder))));
        return userDao.findAll(specification, pageable).map(this::toDto);
    }

    /**
     * The users of the tenants found by id, code or name, created within [createdDateBegin, createdDateEnd),
     * leaving out the current user's tenant.
     */
    @Override
    public Page<TenantUserDTO> findTenantUsersByCondition(Pageable pageable, TenantUserBo tenantUserBo) {
        // The current user is read from UserInfoHolder when the method is called, before the
        // specification runs; with no user set, no tenant is excluded.
        IAuthorizedUser currentUser = UserInfoHolder.get();
        Long currentTenantId = currentUser == null ? null : currentUser.getTenantId();
        Specification<User> specification = (root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            if (tenantUserBo.getTenantId() != null) {
                predicates.add(builder.equal(root.get("tenantId"), tenantUserBo.getTenantId()));
            }
            // The tenant join is added only when a code or name is given; as an inner join, it
            // also drops users without a tenant.
            if (StringUtils.isNotBlank(tenantUserBo.getTenantCode()) || StringUtils.isNotBlank(tenantUserBo.getTenantName())) {
                Join<User, Tenant> tenant = root.join("tenant", JoinType.INNER);
                if (StringUtils.isNotBlank(tenantUserBo.getTenantCode())) {
                    predicates.add(builder.equal(tenant.get("tenantCode"), tenantUserBo.getTenantCode()));
                }
                if (StringUtils.isNotBlank(tenantUserBo.getTenantName())) {
                    // The name is a contains match, so "abc" matches any tenant name with abc
                    // inside it.
                    predicates.add(builder.like(tenant.get("tenantName"), "%" + tenantUserBo.getTenantName() + "%"));
                }
            }
            if (currentTenantId != null) {
                predicates.add(builder.notEqual(root.get("tenantId"), currentTenantId));
            }
            if (tenantUserBo.getCreatedDateBegin() != null) {
                predicates.add(builder.greaterThanOrEqualTo(root.get("createTime"), tenantUserBo.getCreatedDateBegin()));
            }
            // The end is exclusive: with begin B and end E, a user created exactly at E is left
            // out and one created at B is kept.
            if (tenantUserBo.getCreatedDateEnd() != null) {
                predicates.add(builder.lessThan(root.get("createTime"), tenantUserBo.getCreatedDateEnd()));
            }
            // With no filters and no current user, the empty conjunction matches every user.
            return builder.and(predicates.toArray(new Predicate[0]));
        };
        return userDao.findAll(specification, pageable).map(this::toDto);
    }

    /**
     * Builds a subquery of the user ids that hold role 1, attached to the given outer query; it
     * must be created from the same query it filters.
     */
    private static Subquery<Long> adminIds(javax.persistence.criteria.CriteriaQuery<?> query,
                                           javax.persistence.criteria.CriteriaBuilder builder) {
        Subquery<Long> adminIds = query.subquery(Long.class);
        javax.persistence.criteria.Root<RoleUserRel> rel = adminIds.from(RoleUserRel.class);
        adminIds.select(rel.get("userId")).where(builder.equal(rel.get("roleId"), TENANT_ADMIN_ROLE_ID));
        return adminIds;
    }

    private TenantUserDTO toDto(User user) {
        TenantUserDTO dto = new TenantUserDTO();
        dto.setUserId(user.getId());
        dto.setAccountId(user.getAccountId());
        dto.setTenantId(user.getTenantId());
        dto.setUserCode(user.getUserCode());
        dto.setUserName(user.getUserName());
        dto.setStatus(user.getStatus());
        dto.setCreateTime(user.getCreateTime());
        // Tenant and account are read from the user's relations, and a missing one leaves its
        // fields in the DTO null.
        Tenant tenant = user.getTenant();
        if (tenant != null) {
            dto.setTenantCode(tenant.getTenantCode());
            dto.setTenantName(tenant.getTenantName());
        }
        Account account = user.getAccount();
        if (account != null) {
            dto.setUsername(account.getUsername());
            dto.setTelPhone(account.getTelPhone());
            dto.setEmail(account.getEmail());
        }
        return dto;
    }
}
