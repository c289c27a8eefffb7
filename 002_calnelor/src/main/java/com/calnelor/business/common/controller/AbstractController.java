/*
 * Base class for controllers that turn caller-supplied keys into tenant, user, org, role and
 * company identities, either as numeric ids or as codes and tax numbers looked up through the
 * injected services. Each resolver rejects blank keys and treats a null byCode as false. It then
 * tries Long.parseLong on the key and falls back to a code lookup when parsing fails. The
 * resolvers differ in how far they check a numeric id: some return it unchecked, others confirm
 * that it exists in the tenant. Failures are logged at warn and thrown as
 * IllegalArgumentException, except in toCompanyIdV2, which throws IllegalInputArgumentException.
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
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.security.login.exception.IllegalInputArgumentException;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses inherit the field-injected services below together with the resolver methods.
 */
public class AbstractController {

    private static final Logger log = LoggerFactory.getLogger(AbstractController.class);

    /**
     * Field injection leaves these null until Spring populates the bean, so the resolvers only
     * work on container-managed instances.
     */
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
     * 把tenantKey转为tenantId，tenantKey可能为tenantId、tenantCode
     *
     * @param byCode 是否使用租户编码查询
     */
    public long toTenantId(String tenantKey, Boolean byCode) {
        // Blank covers null, empty and whitespace-only keys; the message embeds the key as given.
        if (StringUtils.isBlank(tenantKey)) {
            String cause = "租户id不能为空(" + tenantKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        // A null byCode behaves like false, so the key is first tried as a numeric id.
        if (byCode == null) {
            byCode = Boolean.FALSE;
        }
        Long tenantId = null;
        String tenantCode = null;
        // With byCode set, the key is always treated as a code, even when it is all digits: "123"
        // is looked up as code 123 rather than as id 123.
        if (byCode) {
            tenantCode = tenantKey;
        } else {
            try {
                // A non-numeric key such as "abc" lands in the catch and is retried as a code; the
                // parse failure is logged at info, not treated as an error.
                tenantId = Long.parseLong(tenantKey);
            } catch (NumberFormatException e) {
                log.info(e.getMessage() + ", tenantKey: " + tenantKey);
                tenantCode = tenantKey;
            }
        }
        // A positive parsed id is returned without asking tenantService whether that tenant
        // exists. "0" or "-5" parse but fail this test, and because tenantCode stays null they
        // fall through to the exception.
        if (tenantId != null && tenantId > 0) {
            return tenantId;
        }
        if (StringUtils.isNotBlank(tenantCode)) {
            // The code lookup's result is tested for null and for non-positive values before it is
            // returned.
            tenantId = tenantService.findTenantByCode(tenantCode);
        }
        if (tenantId != null && tenantId > 0) {
            return tenantId;
        }
        String cause = "非法的租户id(" + tenantKey + ")";
        log.warn(cause);
        throw new IllegalArgumentException(cause);
    }

    /**
     * 把tenantKey转为Tenant，tenantKey可能为tenantId、tenantCode
     *
     * @param byCode 是否使用租户编码查询
     */
    public Tenant toTenant(String tenantKey, Boolean byCode) {
        if (StringUtils.isBlank(tenantKey)) {
            String cause = "租户id不能为空(" + tenantKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        if (byCode == null) {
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
        // Unlike toTenantId, a numeric id here is loaded through findById, so an unknown id leaves
        // tenant null.
        if (tenantId != null && tenantId > 0) {
            tenant = tenantService.findById(tenantId);
        }
        if (tenant != null) {
            return tenant;
        }
        // A numeric key that found no tenant has no code to fall back on, so "999" with no such
        // tenant ends in the exception below; isNoneBlank with a single argument acts as
        // isNotBlank.
        if (StringUtils.isNoneBlank(tenantCode)) {
            tenant = tenantService.findByCode(tenantCode);
        }
        if (tenant == null) {
            String cause = "非法的租户(tenantKey" + tenantKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        return tenant;
    }

    /**
     * 把userKey转为userId，userKey可能为userId、userCode
     *
     * @param tenantId 租户id
     * @param byCode   是否使用用户编码查询
     */
    public long toUserId(long tenantId, String userKey, Boolean byCode) {
        if (StringUtils.isBlank(userKey)) {
            String cause = "用户id不能为空(" + userKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        if (byCode == null) {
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
        // Only code keys reach the service here; the two extra arguments are passed as false and
        // null.
        if (StringUtils.isNotBlank(userCode)) {
            Optional<User> userOptional = userService.findUserByTenantIdAndUserCode(tenantId, userCode, false, null);
            if (userOptional.isPresent()) {
                userId = userOptional.get().getId();
            }
        }
        // A positive numeric key is returned as parsed, with no check that the user exists in
        // tenantId; a code that matched no user leaves userId null, so the call throws.
        if (userId != null && userId > 0) {
            return userId;
        }
        String cause = "非法的用户id(" + userKey + ")";
        log.warn(cause);
        throw new IllegalArgumentException(cause);
    }

    /**
     * 把userKey转为User，userKey可能为userId、userCode
     *
     * @param tenantId 租户id
     * @param byCode   是否使用用户编码查询
     */
    public User toUser(long tenantId, String userKey, Boolean byCode) {
        if (StringUtils.isBlank(userKey)) {
            String cause = "用户id不能为空(" + userKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        if (byCode == null) {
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
        if (userId != null && userId > 0) {
            // The id lookup is scoped to tenantId. If it finds nothing and the key was numeric,
            // userCode is null and the code branch is skipped.
            userOptional = userService.findOptionalByTenantIdAndUserId(tenantId, userId);
        }
        if (!userOptional.isPresent() && StringUtils.isNotBlank(userCode)) {
            // A code can match several users: no match throws, and more than one match only logs a
            // warning before the first element of the returned list is used.
            List<User> users = userService.findByTenantIdAndCode(tenantId, userCode);
            if (users.isEmpty()) {
                String cause = "不存在的用户code(" + userKey + ")";
                log.warn(cause);
                throw new IllegalArgumentException(cause);
            }
            if (users.size() > 1) {
                String cause = "用户code(" + userKey + ")存在重复";
                log.warn(cause);
            }
            userOptional = users.stream().findFirst();
        }
        if (!userOptional.isPresent()) {
            String cause = "非法的用户id或code(" + userKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        return userOptional.get();
    }

    /**
     * 把orgKey转为orgId，orgKey可能为orgId、orgCode
     *
     * @param tenantId 租户id
     * @param byCode   是否使用组织编码查询
     */
    public long toOrgId(long tenantId, String orgKey, Boolean byCode) {
        if (StringUtils.isBlank(orgKey)) {
            String cause = "组织id不能为空(" + orgKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        if (byCode == null) {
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
        if (orgId != null && orgId > 0) {
            // A numeric id is confirmed within the tenant, and a missing id throws here rather
            // than trying the key as a code.
            boolean existOrg = orgService.existByTenantIdAndOrgId(tenantId, orgId);
            if (!existOrg) {
                String cause = "非法的组织id(" + orgKey + ")";
                log.warn(cause);
                throw new IllegalArgumentException(cause);
            }
            return orgId;
        }
        // A blank code is reached only when the key parsed to zero or a negative number, e.g. "0".
        if (StringUtils.isBlank(orgCode)) {
            String cause = "非法的组织code(" + orgKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        // A null or a non-positive result from the code lookup both count as not found.
        orgId = orgService.findIdByTenantIdAndCode(tenantId, orgCode);
        if (orgId != null && orgId > 0) {
            return orgId;
        }
        String cause = "非法的组织code(" + orgCode + ")";
        log.warn(cause);
        throw new IllegalArgumentException(cause);
    }

    /**
     * 把orgKey转为OrgStruct，orgKey可能为orgId、orgCode
     *
     * @param tenantId 租户id
     * @param byCode   是否使用组织编码查询
     */
    public OrgStruct toOrg(long tenantId, String orgKey, Boolean byCode) {
        if (StringUtils.isBlank(orgKey)) {
            String cause = "组织id不能为空(" + orgKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        if (byCode == null) {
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
        if (orgId != null && orgId > 0) {
            // Same order as toUser: the tenant-scoped id lookup comes first, and the code lookup
            // runs only if that found nothing and a code exists.
            orgOptional = orgService.findByTenantIdAndOrgId(tenantId, orgId);
        }
        if (!orgOptional.isPresent() && StringUtils.isNotBlank(orgCode)) {
            // No match throws, while duplicate codes are only logged and the first org in the list
            // is taken.
            List<OrgStruct> orgs = orgService.findByTenantIdAndOrgCode(tenantId, orgCode);
            if (orgs.isEmpty()) {
                String cause = "不存在的组织code(" + orgKey + ")";
                log.warn(cause);
                throw new IllegalArgumentException(cause);
            }
            if (orgs.size() > 1) {
                String cause = "组织code(" + orgKey + ")存在重复";
                log.warn(cause);
            }
            orgOptional = orgs.stream().findFirst();
        }
        if (!orgOptional.isPresent()) {
            String cause = "非法的组织id或code(" + orgKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        return orgOptional.get();
    }

    /**
     * 把roleKey转为roleId，roleKey可能为roleId、roleCode
     *
     * @param tenantId 租户id
     * @param byCode   是否使用角色编码查询
     */
    public long toRoleId(long tenantId, String roleKey, Boolean byCode) {
        if (StringUtils.isBlank(roleKey)) {
            String cause = "角色id不能为空(" + roleKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }
        if (byCode == null) {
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
        if (roleId != null && roleId > 0) {
            // A role id is checked within the tenant like an org id, but a missing id does not
            // throw at once.
            boolean existRole = roleService.existByTenantIdAndRoleId(tenantId, roleId);
            if (existRole) {
                return roleId;
            }
            // Clearing roleId stops the final check from returning an id that was just found
            // missing; a numeric key leaves roleCode null, so this path ends in the exception.
            roleId = null;
        }
        if (StringUtils.isNotBlank(roleCode)) {
            roleId = roleService.findIdByTenantIdAndCode(tenantId, roleCode);
        }
        if (roleId != null && roleId > 0) {
            return roleId;
        }
        String cause = "非法的角色id(" + roleKey + ")";
        log.warn(cause);
        throw new IllegalArgumentException(cause);
    }

    /**
     * 把companyKey(税号)转为companyId
     *
     */
    public long toCompanyIdV2( String companyKey) {
        // The key is always treated as a tax number here; no parsing as a numeric id is attempted.
        if (StringUtils.isBlank(companyKey)) {
            String cause = "公司Key不能为空(" + companyKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }

        Optional<Long> optional = companyService.findIdByTaxNum(companyKey);
        if(optional.isPresent()){
            Long companyId = optional.get();
            return companyId;
        }else {
            // Not-found is reported as IllegalInputArgumentException with an error code, unlike
            // the IllegalArgumentException thrown elsewhere in this class.
            throw new IllegalInputArgumentException("USERCM0001", "公司不存在:" + companyKey);
        }
    }

    /**
     * 把companyKey转为companyId，companyKey可能为companyId、税号
     *
     */
    public long toCompanyId( String companyKey, boolean byTaxNum) {
        if (StringUtils.isBlank(companyKey)) {
            String cause = "公司Key不能为空(" + companyKey + ")";
            log.warn(cause);
            throw new IllegalArgumentException(cause);
        }

        Long companyId ;

        // When byTaxNum is false, any parsable long is returned directly, including zero or
        // negative values, with no existence check; only unparsable keys fall back to the
        // tax-number lookup.
        if( !byTaxNum ) {
            try {
                companyId = Long.parseLong(companyKey);
            } catch (NumberFormatException e) {
                String cause = e.getMessage() + ", companyKey: " + companyKey;
                log.info(cause);

                Optional<Long> optional = companyService.findIdByTaxNum(companyKey);
                if(! optional.isPresent()) {
                    cause = "非法的公司税号(" + companyKey + ")";
                    log.warn(cause);
                    throw new IllegalArgumentException(cause);
                }  else {
                    companyId = optional.get();
                }
            }

        } else {
            // With byTaxNum true, "123" is looked up as tax number 123 and never as an id.
            Optional<Long> optional = companyService.findIdByTaxNum(companyKey);
            if(! optional.isPresent()) {
                String cause = "非法的公司税号(" + companyKey + ")";
                log.warn(cause);
                throw new IllegalArgumentException(cause);
            }  else {
                companyId = optional.get();
            }

        }

        return companyId;
    }

    /**
     * 获取当前用户租户信息
     */
    public Long getCurrentTenantId() {
        // Returns null instead of throwing when no user is held, so callers must cope with a null
        // tenant id.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if (null != authorizedUser) {
            return authorizedUser.getTenantId();
        }
        return null;
    }
}
