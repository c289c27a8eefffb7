/*
 * Manages the relations between roles and organizations inside a tenant: which relation is the
 * org's default, deletion, and manual user binding. Each operation first resolves the exact
 * RoleOrgRel through findByTenantIdAndOrgIdAndRoleId, which throws when the relation does not
 * exist. Default relations are kept apart from manual binding: binding and unbinding are refused
 * on them. setOrgRoleDefault clears any other default of the same org before setting the new one.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleOrgModel;
import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.dao.RoleOrgRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.User;
import com.calnelor.query.RoleOrgRelQueryHelper;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;

@Validated
@Service
public class RoleOrgService {

    private static final Logger log = LoggerFactory.getLogger(RoleOrgService.class);

    private final RoleOrgRelDao roleOrgRelDao;

    private final RoleService roleService;

    private final UserDao userDao;

    public RoleOrgService(
            RoleOrgRelDao roleOrgRelDao,
            RoleService roleService,
            UserDao userDao) {
        this.roleOrgRelDao = roleOrgRelDao;
        this.roleService = roleService;
        this.userDao = userDao;
    }

    @Transactional(rollbackFor = Exception.class)
    public void setOrgRoleDefault(long tenantId, long orgId, long roleId, boolean isDefault) {
        // 判断千万不能漏！，这里再次校验正确性！
        RoleOrgRel newDefault = findByTenantIdAndOrgIdAndRoleId(tenantId, orgId, roleId);
        if (isDefault) {
            // 判断是否默认角色
            RoleOrgRel currentDefault = findDefaultOrgRoleByOrgId(tenantId, orgId);
            // An earlier default for a different role is cleared first. If the current default is
            // already this role, nothing is cleared and the flag is simply set again.
            if (
                    null != currentDefault
                            && !currentDefault.getRoleId().equals(roleId)) {
                currentDefault.setDefaultBindUser(false);
                // saveAndFlush writes the clear straight away, before the new default is written
                // in the same transaction.
                roleOrgRelDao.saveAndFlush(currentDefault);
            }

            // 设置当前角色为默认角色
            newDefault.setDefaultBindUser(true);
            roleOrgRelDao.saveAndFlush(newDefault);
        } else {
            // Turning the flag off touches only this relation, so the org can end up with no
            // default.
            newDefault.setDefaultBindUser(false);
            roleOrgRelDao.saveAndFlush(newDefault);
        }
    }


    public RoleOrgRel findByTenantIdAndOrgIdAndRoleId(long tenantId, long orgId, long roleId) {
        RoleOrgRelModel.Request.Query query = new RoleOrgRelModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(orgId);
        query.setRoleId(roleId);
        Specification<RoleOrgRel> specification = RoleOrgRelQueryHelper.querySpecification(query);
        return roleOrgRelDao.findOne(specification)
                .orElseThrow(() -> new IllegalArgumentException(MessageFormat.format("组织角色({0})不存在", roleId)));
    }

    public RoleOrgRel findDefaultOrgRoleByOrgId(long tenantId, long orgId) {
        RoleOrgRelModel.Request.Query query = new RoleOrgRelModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(orgId);
        query.setDefaultBindUser(true);
        Specification<RoleOrgRel> specification = RoleOrgRelQueryHelper.querySpecification(query);
        // Spring Data's findOne expects at most one match. Empty yields null here, which
        // setOrgRoleDefault treats as "no current default".
        return roleOrgRelDao.findOne(specification)
                .orElse(null);
    }

    /**
     * 删除组织角色
     */
    public void orgRoleDelete(Long tenantId, Long orgId, Long roleId) {
        RoleOrgRel rel = findByTenantIdAndOrgIdAndRoleId(tenantId, orgId, roleId);
        roleOrgRelDao.delete(rel);
    }

    /**
     * bindOrgRoleUsers
     */
    public void bindUsers(long tenantId, Long orgId, Long roleId, RoleOrgModel.Request.BindUsers bindUsers) {
        // A null request or an empty id list returns without doing anything.
        if (null == bindUsers || CollectionUtils.isEmpty(bindUsers.getUserIds())) {
            return;
        }
        // 检查角色
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        query.setType(2);
        roleService.findOne(query);
        // 检查组织角色关系
        RoleOrgRel rel = findByTenantIdAndOrgIdAndRoleId(tenantId, orgId, roleId);
        // A relation flagged as default refuses manual binding.
        if (rel.getDefaultBindUser()) {
            throw new IllegalArgumentException("默认组织角色无法手工添加授权");
        }
        // 检查用户
        List<User> users = userDao.findByOrgIdAndUserIds(orgId, bindUsers.getUserIds());
        Set<Long> userIds = new HashSet<>();
        bindUsers.getUserIds().stream()
                .filter(id -> users.stream().anyMatch(user -> Objects.equals(user.getId(), id)))
                .forEach(extension -> userIds.add(extension));
        // 绑定用户
        if (CollectionUtils.isNotEmpty(userIds)) {
            // The overwrite flag from the request is passed on unchanged to RoleService.
            roleService.bindUsers(roleId, userIds, bindUsers.isOverwrite());
        }
    }

    /**
     * unBindOrgRoleUsers
     */
    public void unBindUsers(long tenantId, Long orgId, Long roleId, RoleOrgModel.Request.UnBindUsers bindUsers) {
        if (null == bindUsers || CollectionUtils.isEmpty(bindUsers.getUserIds())) {
            return;
        }

        RoleOrgRel rel = findByTenantIdAndOrgIdAndRoleId(tenantId, orgId, roleId);
        if (rel.getDefaultBindUser()) {
            throw new IllegalArgumentException("默认组织角色无法手工解除授权");
        }

        // Unlike bindUsers, the ids are not filtered against the org's users. They are passed on
        // as given, scoped only by tenant and role.
        roleService.unbindUsers(tenantId, roleId, bindUsers.getUserIds());
    }
}
