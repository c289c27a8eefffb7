package com.calnelor.business.org.context;

import com.calnelor.entity.RoleOrgRel;

import java.util.Collection;

/**
 * 部门绑定角色
 */
public interface OrgBindRoles {

    /**
     * 新增 需要绑定的角色Id
     */
    void addBindingRoleId(long roleId);

    /**
     * 新增 需要绑定的一组角色Id
     */
    void addBindingRoleIds(Collection<Long> roleIds);

    /**
     * 新增 需要解绑的角色Id
     */
    void addUnbindingRoleId(long roleId);

    /**
     * 新增 需要解绑的一组角色Id
     */
    void addUnbindingRoleIds(Collection<Long> roleIds);

    /**
     * 新增 部门-角色关联关系
     */
    void addInsertingRoleRels(Collection<RoleOrgRel> roleRels);

    /**
     * 新增 取消部门-角色的关联关系
     */
    void addDeletingRoleRels(Collection<RoleOrgRel> roleRels);
}
