/*
 * Gives controllers helpers that turn a request key into a tenant, user, org, role or company id
 * or entity, using the injected services. Most resolvers take a key plus a byCode flag. They
 * reject a blank key, treat a null flag as false, and parse the key as a long unless byCode is
 * set. A key that fails to parse is looked up as a code instead. Failures are logged and thrown as
 * IllegalArgumentException, except that toCompanyIdV2 throws IllegalInputArgumentException. User,
 * org and role lookups are scoped by a tenant id, which the caller resolves first, for example
 * with toTenantId or getCurrentTenantId.
 */
package com.calnelor.business.common.controller;

import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.business.tenant.service.PreRoleService;
import com.calnelor.business.tenant.service.RoleOrgService;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.security.login.exception.IllegalInputArgumentException;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for controllers, which reach the services below through its protected fields. The fields
 * are filled by Spring field injection, so an instance created with new has null services and
 * every lookup would fail with a NullPointerException.
 */
public class AbstractController {

    private static final Logger log = LoggerFactory.getLogger(AbstractController.class);

    @Autowired
    protected TenantService tenantService;

    @Autowired
    protected UserService userService;

    @Autowired
    protected OrgService orgService;

    @Autowired
    protected RoleService roleService;

    @Autowired
    protected PreRoleService preRoleService;


    @Autowired
    protected CompanyService companyService;

    @Autowired
    protected RoleOrgService roleOrgService;

    /**
     * Returns a positive tenant id. For example, "42" with byCode null parses to 42. "acme" fails
     * to parse and is looked up as a code. "0" or "-5" parse but are not positive, and no code is
     * set, so the method ends in the final throw. With byCode true, even "42" is treated as a
     * code.
     */
    public long toTenantId(String tenantKey, Boolean byCode) {
        if (StringUtils.isBlank(tenantKey)) {
            String message = "租户id不能为空(" + tenantKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (Objects.isNull(byCode)) {
            byCode = Boolean.FALSE;
        }
        Long tenantId = null;
        String tenantCode = null;
        if (byCode) {
            tenantCode = tenantKey;
        } else {
            try {
                tenantId = Long.parseLong(tenantKey);
            } catch (NumberFormatException e) {
                log.info(e.getMessage() + ", tenantKey: " + tenantKey);
                tenantCode = tenantKey;
            }
        }
        // A parsed positive id is returned without any service call, so the id's existence is not
        // checked here.
        if (Objects.nonNull(tenantId) && tenantId > 0) {
            return tenantId;
        }
        if (StringUtils.isNotBlank(tenantCode)) {
            // Only a code key reaches this lookup. The result may be null or non-positive, and the
            // next check turns either into the final exception.
            tenantId = tenantService.findTenantByCode(tenantCode);
        }
        if (Objects.nonNull(tenantId) && tenantId > 0) {
            return tenantId;
        }
        String message = "非法的租户id(" + tenantId + ")";
        log.warn(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Same key handling as toTenantId, but it returns the entity and checks a numeric id through
     * tenantService.find. When a numeric key is not found, tenantCode is still null, so no code
     * fallback runs and the method throws.
     */
    public Tenant toTenant(String tenantKey, Boolean byCode) {
        if (StringUtils.isBlank(tenantKey)) {
            String message = "租户id不能为空(" + tenantKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (Objects.isNull(byCode)) {
            byCode = Boolean.FALSE;
        }
        Long tenantId = null;
        String tenantCode = null;
        if (byCode) {
            tenantCode = tenantKey;
        } else {
            try {
                tenantId = Long.parseLong(tenantKey);
            } catch (NumberFormatException e) {
                log.info(e.getMessage() + ", tenantKey: " + tenantKey);
                tenantCode = tenantKey;
            }
        }
        Tenant tenant = null;
        if (Objects.nonNull(tenantId) && tenantId > 0) {
            tenant = tenantService.find(tenantId);
        }
        if (Objects.nonNull(tenant)) {
            return tenant;
        }
        // Given a single argument, isNoneBlank behaves the same as isNotBlank.
        if (StringUtils.isNoneBlank(tenantCode)) {
            tenant = tenantService.findByCode(tenantCode);
        }
        if (Objects.isNull(tenant)) {
            String message = "非法的租户(tenantKey" + tenantKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        return tenant;
    }

    /**
     * Resolves a user key to a positive id. A parsed numeric id such as "7" is returned as it is,
     * with no lookup and no tenant check. A code key is looked up within the tenant. If no user
     * matches, userId stays null and the method throws.
     */
    public long toUserId(long tenantId, String userKey, Boolean byCode) {
        if (StringUtils.isBlank(userKey)) {
            String message = "用户id不能为空(" + userKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (Objects.isNull(byCode)) {
            byCode = Boolean.FALSE;
        }
        Long userId = null;
        String userCode = null;
        if (byCode) {
            userCode = userKey;
        } else {
            try {
                userId = Long.parseLong(userKey);
            } catch (NumberFormatException e) {
                log.info(e.getMessage() + ", userKey: " + userKey);
                userCode = userKey;
            }
        }
        if (StringUtils.isNotBlank(userCode)) {
            // The third argument is passed as false. Its effect is decided by UserService.
            Optional<User> userOptional = userService.findUserByTenantIdAndUserCode(tenantId, userCode, false);
            if (userOptional.isPresent()) {
                userId = userOptional.get().getId();
            }
        }
        if (Objects.nonNull(userId) && userId > 0) {
            return userId;
        }
        String message = "非法的用户id(" + userKey + ")";
        log.warn(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Only zero ids are rejected up front. Negative ids go on to the service lookup, and a missing
     * user ends in the same "illegal user id" exception.
     */
    public User toUser(long tenantId, long userId) {
        if (tenantId == 0) {
            String message = "非法的租户id(" + tenantId + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (userId == 0) {
            String message = "非法的用户id(" + userId + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        Optional<User> userOptional = userService.findOptionalByTenantIdAndUserId(tenantId, userId);
        if (userOptional.isPresent()) {
            return userOptional.get();
        }
        String message = "非法的用户id(" + userId + ")";
        log.warn(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Returns the User entity. A positive numeric key is fetched by id within the tenant. If that
     * fetch finds nothing, userCode is null, so the code branch is skipped and the final check
     * throws. A code key is fetched by code.
     */
    public User toUser(long tenantId, String userKey, Boolean byCode) {
        if (StringUtils.isBlank(userKey)) {
            String message = "用户id不能为空(" + userKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (Objects.isNull(byCode)) {
            byCode = Boolean.FALSE;
        }
        Long userId = null;
        String userCode = null;
        if (byCode) {
            userCode = userKey;
        } else {
            try {
                userId = Long.parseLong(userKey);
            } catch (NumberFormatException e) {
                log.info(e.getMessage() + ", userKey: " + userKey);
                userCode = userKey;
            }
        }
        Optional<User> userOptional = Optional.empty();
        if (Objects.nonNull(userId) && userId > 0) {
            userOptional = userService.findOptionalByTenantIdAndUserId(tenantId, userId);
        }
        if (!userOptional.isPresent() && StringUtils.isNotBlank(userCode)) {
            List<User> users = userService.findByTenantIdAndCode(tenantId, userCode);
            // An unknown code fails here with a specific message, before the generic check after
            // this block.
            if (users.isEmpty()) {
                String message = "不存在的用户code(" + userKey + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
            // Duplicate codes only log a warning and are not rejected. The first user in the list
            // returned by the service is used.
            if (users.size() > 1) {
                String message = "用户code(" + userKey + ")存在重复";
                log.warn(message);
            }
            userOptional = users.stream().findFirst();
        }
        if (!userOptional.isPresent()) {
            String message = "非法的用户id或code(" + userKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        return userOptional.get();
    }

    /**
     * Unlike toUserId, a positive numeric id is checked for existence within the tenant. A missing
     * id throws at once instead of falling back to a code lookup.
     */
    public long toOrgId(long tenantId, String orgKey, Boolean byCode) {
        if (StringUtils.isBlank(orgKey)) {
            String message = "组织id不能为空(" + orgKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (Objects.isNull(byCode)) {
            byCode = Boolean.FALSE;
        }
        Long orgId = null;
        String orgCode = null;
        if (byCode) {
            orgCode = orgKey;
        } else {
            try {
                orgId = Long.parseLong(orgKey);
            } catch (NumberFormatException e) {
                log.info(e.getMessage() + ", orgKey: " + orgKey);
                orgCode = orgKey;
            }
        }
        if (Objects.nonNull(orgId) && orgId > 0) {
            boolean existOrg = orgService.existByTenantIdAndOrgId(tenantId, orgId);
            if (!existOrg) {
                String message = "非法的组织id(" + orgKey + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
            return orgId;
        }
        // This branch is reached when the key parsed to zero or a negative number. For example,
        // "0" leaves orgCode null and throws here.
        if (StringUtils.isBlank(orgCode)) {
            String message = "非法的组织code(" + orgKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        // The service may return null or a non-positive value. Either one falls through to the
        // exception below.
        orgId = orgService.findIdByTenantIdAndCode(tenantId, orgCode);
        if (Objects.nonNull(orgId) && orgId > 0) {
            return orgId;
        }
        String message = "非法的组织code(" + orgCode + ")";
        log.warn(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Returns the org entity. It follows the same path as toUser by key: fetch by a positive id
     * first, look up by code only when the key was not numeric, and throw when neither path finds
     * an org.
     */
    public OrgStruct toOrg(long tenantId, String orgKey, Boolean byCode) {
        if (StringUtils.isBlank(orgKey)) {
            String message = "组织id不能为空(" + orgKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (Objects.isNull(byCode)) {
            byCode = Boolean.FALSE;
        }
        Long orgId = null;
        String orgCode = null;
        if (byCode) {
            orgCode = orgKey;
        } else {
            try {
                orgId = Long.parseLong(orgKey);
            } catch (NumberFormatException e) {
                log.info(e.getMessage() + ", orgKey: " + orgKey);
                orgCode = orgKey;
            }
        }
        Optional<OrgStruct> orgOptional = Optional.empty();
        if (Objects.nonNull(orgId) && orgId > 0) {
            orgOptional = orgService.findByTenantIdAndOrgId(tenantId, orgId);
        }
        if (!orgOptional.isPresent() && StringUtils.isNotBlank(orgCode)) {
            List<OrgStruct> orgs = orgService.findByTenantIdAndOrgCode(tenantId, orgCode);
            if (orgs.isEmpty()) {
                String message = "不存在的组织code(" + orgKey + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
            // When several orgs share a code, a warning is logged and the first one from the
            // service's list is used.
            if (orgs.size() > 1) {
                String message = "组织code(" + orgKey + ")存在重复";
                log.warn(message);
            }
            orgOptional = orgs.stream().findFirst();
        }
        if (!orgOptional.isPresent()) {
            String message = "非法的组织id或code(" + orgKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        return orgOptional.get();
    }


    /**
     * A positive numeric id is returned only if the role exists in the tenant. A code key is
     * resolved through the tenant's codes, and anything else ends in the final throw.
     */
    public long toRoleId(long tenantId, String roleKey, Boolean byCode) {
        if (StringUtils.isBlank(roleKey)) {
            String message = "角色id不能为空(" + roleKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (Objects.isNull(byCode)) {
            byCode = Boolean.FALSE;
        }
        Long roleId = null;
        String roleCode = null;
        if (byCode) {
            roleCode = roleKey;
        } else {
            try {
                roleId = Long.parseLong(roleKey);
            } catch (NumberFormatException e) {
                log.info(e.getMessage() + ", roleKey: " + roleKey);
                roleCode = roleKey;
            }
        }
        if (Objects.nonNull(roleId) && roleId > 0) {
            boolean existRole = roleService.existByTenantIdAndRoleId(tenantId, roleId);
            if (existRole) {
                return roleId;
            }
            // Clearing roleId stops an id that does not exist from passing the positive check
            // below. For a numeric key, roleCode is null, so a missing id such as "15" ends in the
            // exception.
            roleId = null;
        }
        if (StringUtils.isNotBlank(roleCode)) {
            roleId = roleService.findIdByTenantIdAndCode(tenantId, roleCode);
        }
        if (Objects.nonNull(roleId) && roleId > 0) {
            return roleId;
        }
        String message = "非法的角色id(" + roleKey + ")";
        log.warn(message);
        throw new IllegalArgumentException(message);
    }

    /**
     * Returns the Role entity, with the same fallback order and duplicate handling as toOrg. Its
     * code-branch messages show roleCode rather than the raw key, although the two are equal in
     * that branch.
     */
    public Role toRole(long tenantId, String roleKey, Boolean byCode) {
        if (StringUtils.isBlank(roleKey)) {
            String message = "角色id不能为空(" + roleKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (Objects.isNull(byCode)) {
            byCode = Boolean.FALSE;
        }
        Long roleId = null;
        String roleCode = null;
        if (byCode) {
            roleCode = roleKey;
        } else {
            try {
                roleId = Long.parseLong(roleKey);
            } catch (NumberFormatException e) {
                log.info(e.getMessage() + ", roleKey: " + roleKey);
                roleCode = roleKey;
            }
        }
        Optional<Role> roleOptional = Optional.empty();
        if (Objects.nonNull(roleId) && roleId > 0) {
            roleOptional = roleService.findByTenantIdAndRoleId(tenantId, roleId);
        }
        // The code branch runs only for a key that did not parse, because a numeric key leaves
        // roleCode null.
        if (!roleOptional.isPresent() && StringUtils.isNotBlank(roleCode)) {
            List<Role> roles = roleService.findByTenantIdAndCode(tenantId, roleCode);
            if (roles.isEmpty()) {
                String message = "不存在的角色code(" + roleCode + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
            if (roles.size() > 1) {
                String message = "角色code(" + roleCode + ")存在重复";
                log.warn(message);
            }
            roleOptional = roles.stream().findFirst();
        }
        if (!roleOptional.isPresent()) {
            String message = "非法的角色id或code(" + roleKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        return roleOptional.get();
    }

    /**
     * Treats every key as a tax number, with no numeric parsing. A miss throws
     * IllegalInputArgumentException with code "USERCM0001" and logs nothing, unlike the other
     * resolvers.
     */
    public long toCompanyIdV2(String companyKey) {
        if (StringUtils.isBlank(companyKey)) {
            String message = "公司Key不能为空(" + companyKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        Optional<Long> optional = companyService.findIdByTaxNum(companyKey);
        if (optional.isPresent()) {
            Long companyId = optional.get();
            return companyId;
        }
        throw new IllegalInputArgumentException("USERCM0001", "公司不存在:" + companyKey);
    }


    /**
     * With byTaxNum false, a key that parses as a long is returned directly, with no existence
     * check and no positive check, so "0" returns 0. A non-numeric key falls back to a tax-number
     * lookup. With byTaxNum true, only the tax-number lookup is used.
     */
    public long toCompanyId(String companyKey, boolean byTaxNum) {
        if (StringUtils.isBlank(companyKey)) {
            String message = "公司Key不能为空(" + companyKey + ")";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        Long companyId;
        if (!byTaxNum) {
            try {
                companyId = Long.parseLong(companyKey);
            } catch (NumberFormatException e) {
                String message = e.getMessage() + ", companyKey: " + companyKey;
                log.info(message);
                // The parse failure is logged at info level before the fallback. Only the failed
                // tax-number lookup is logged as a warning.
                Optional<Long> optional = companyService.findIdByTaxNum(companyKey);
                if (!optional.isPresent()) {
                    message = "非法的公司税号(" + companyKey + ")";
                    log.warn(message);
                    throw new IllegalArgumentException(message);
                }
                companyId = optional.get();
            }
        } else {
            Optional<Long> optional = companyService.findIdByTaxNum(companyKey);
            if (!optional.isPresent()) {
                String message = "非法的公司税号(" + companyKey + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
            companyId = optional.get();
        }

        return companyId;
    }

    /**
     * Reads the tenant id of the user that UserInfoHolder reports as current. It returns null when
     * there is no such user, so callers passing the result on as a primitive long must handle null
     * first.
     */
    public Long getCurrentTenantId() {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if (null != authorizedUser) {
            return authorizedUser.getTenantId();
        }
        return null;
    }
}
