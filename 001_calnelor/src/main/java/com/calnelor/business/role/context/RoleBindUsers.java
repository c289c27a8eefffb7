/*
 * Declares how a role context records user ids to bind or unbind, and the role–user relation rows
 * to insert or delete, singly or in bulk.
 */
package com.calnelor.business.role.context;

import com.calnelor.entity.RoleUserRel;

import java.util.Collection;

public interface RoleBindUsers {
    void addBindingUserId(long userId);

    void addBindingUserIds(Collection<Long> userIds);

    void addUnbindingUserId(long userId);

    void addUnbindingUserIds(Collection<Long> userIds);

    void addInsertingUserRels(Collection<RoleUserRel> userRels);

    void addDeletingUserRels(Collection<RoleUserRel> userRels);
}
