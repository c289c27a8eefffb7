/*
 * Manages the RoleOrgRel rows that link roles to organisations within a tenant, including the
 * default flag, and controls user binding on those links. Each lookup fills a RoleOrgRelModel
 * query, turns it into a JPA Specification through RoleOrgRelQueryHelper and calls findOne.
 * setOrgRoleDefault clears an organisation's previous default before setting a new one. Binding
 * and unbinding refuse default links and pass the user-role work to RoleService; binding first
 * keeps only users found in the organisation.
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

    private final static Logger logger = LoggerFactory.getLogger(RoleOrgService.class);

    private final RoleOrgRelDao roleOrgRelDao;

    private final RoleService roleService;

    private final UserDao userDao;

    public RoleOrgService(RoleOrgRelDao roleOrgRelDao, RoleService roleService,UserDao userDao) {
        this.roleOrgRelDao = roleOrgRelDao;
        this.roleService = roleService;
        this.userDao=userDao;
    }

    /**
     * The target link is loaded first, so a missing link fails before any change. When making it
     * the default, a different current default is cleared and flushed before the new flag is
     * saved. This keeps findDefaultOrgRoleByOrgId's findOne from seeing two default rows. With
     * isDefault false, only this link is cleared, and the organisation may be left with no
     * default.
     */
    @Transactional(rollbackFor = Exception.class)
    public void setOrgRoleDefault(long tenantId, long orgId, long roleId, boolean isDefault) {
        RoleOrgRel newDefault = findByTenantIdAndOrgIdAndRoleId(tenantId, orgId, roleId);
        if (isDefault) {
            RoleOrgRel currentDefault = findDefaultOrgRoleByOrgId(tenantId, orgId);
            if (null != currentDefault) {
                // When the role is already the default, clearing is skipped so the same row is not
                // written false and then true.
                if (!currentDefault.getRoleId().equals(roleId)) {
                    currentDefault.setDefaultBindUser(false);
                    roleOrgRelDao.saveAndFlush(currentDefault);
                }
            }
            newDefault.setDefaultBindUser(true);
            roleOrgRelDao.saveAndFlush(newDefault);
        } else {
            newDefault.setDefaultBindUser(false);
            roleOrgRelDao.saveAndFlush(newDefault);
        }
    }

    /**
     * Tenant, organisation and role together identify one link; if none is found, this throws with
     * the role id in the message.
     */
    public RoleOrgRel findByTenantIdAndOrgIdAndRoleId(long tenantId, long orgId, long roleId) {
        RoleOrgRelModel.Request.Query query = new RoleOrgRelModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(orgId);
        query.setRoleId(roleId);
        Specification<RoleOrgRel> specification = RoleOrgRelQueryHelper.querySpecification(query);
        return roleOrgRelDao.findOne(specification).orElseThrow(
                () -> new IllegalArgumentException(MessageFormat.format("组织角色({0})不存在", roleId)));
    }

    /**
     * Returns null rather than throwing when the organisation has no default link.
     */
    public RoleOrgRel findDefaultOrgRoleByOrgId(long tenantId, long orgId) {
        RoleOrgRelModel.Request.Query query = new RoleOrgRelModel.Request.Query();
        query.setTenantId(tenantId);
        query.setOrgId(orgId);
        query.setDefaultBindUser(true);
        Specification<RoleOrgRel> specification = RoleOrgRelQueryHelper.querySpecification(query);
        return roleOrgRelDao.findOne(specification).orElse(null);
    }

    /**
     * Loading the link first makes an unknown combination throw IllegalArgumentException instead
     * of silently deleting nothing.
     */
    public void orgRoleDelete(Long tenantId, Long orgId, Long roleId) {
        RoleOrgRel rel = findByTenantIdAndOrgIdAndRoleId(tenantId,orgId,roleId);
        roleOrgRelDao.delete(rel);
    }

    /**
     * 绑定用户
     */
    public void bindUsers(long tenantId, Long orgId, Long roleId, RoleOrgModel.Request.BindUsers bindUsers) {
        // A null request or an empty user list returns without any query.
        if (bindUsers == null || CollectionUtils.isEmpty(bindUsers.getUserIds())) {
            return;
        }
        //校验角色类型
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        query.setType(2);
        roleService.findOne(query);
        RoleOrgRel rel = findByTenantIdAndOrgIdAndRoleId(tenantId,orgId,roleId);
        if(rel.getDefaultBindUser()){
            throw new IllegalArgumentException("默认组织角色无法手工添加授权");
        }
        // Keeps only the requested ids that match a user returned for this organisation. For
        // example, request [5,6,7] with organisation users 5 and 7 binds {5,7}. Repeated ids
        // collapse in the set, and if none match, RoleService is not called.
        List<User> users = userDao.findByOrgIdAndUserIds(orgId,bindUsers.getUserIds());
        Set<Long> userIds = new HashSet<>();
        bindUsers.getUserIds().stream()
            .filter(id -> users.stream().anyMatch(user -> user.getId().equals(id)))
            .forEach(extension -> userIds.add(extension)
        );
        if(CollectionUtils.isNotEmpty(userIds)){
            roleService.bindUsers(roleId, userIds,bindUsers.isOverwrite());
        }
    }

    /**
     * 解绑用户
     */
    public void unBindUsers(long tenantId, Long orgId, Long roleId, RoleOrgModel.Request.UnBindUsers bindUsers) {
        if (bindUsers == null || CollectionUtils.isEmpty(bindUsers.getUserIds())) {
            return;
        }
        RoleOrgRel rel = findByTenantIdAndOrgIdAndRoleId(tenantId,orgId,roleId);
        if(rel.getDefaultBindUser()){
            throw new IllegalArgumentException("默认组织角色无法手工解除授权");
        }
        roleService.unbindUsers(tenantId, roleId, bindUsers.getUserIds());
    }
}
