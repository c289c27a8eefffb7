/*
 * Declares the operations for gathering role changes: role ids to bind or unbind, and role-user
 * relation entities to insert or delete.
 */
package com.calnelor.business.user.context;

import com.calnelor.entity.RoleUserRel;

import java.util.Collection;

public interface UserBindRoles {
    void addBindingRoleId(final long roleId);

    void addBindingRoleIds(final Collection<Long> roleIds);

    void addUnbindingRoleId(final long roleId);

    void addUnbindingRoleIds(final Collection<Long> roleIds);

    void addInsertingRoleRels(final Collection<RoleUserRel> roles);

    void addDeletingRoleRels(final Collection<RoleUserRel> roles);
}
