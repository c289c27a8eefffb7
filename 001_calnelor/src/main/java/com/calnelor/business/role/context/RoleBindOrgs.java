/*
 * Declares how a role context records organisation ids to bind or unbind, and the
 * role–organisation relation rows to insert or delete.
 */
package com.calnelor.business.role.context;

import com.calnelor.entity.RoleOrgRel;

import java.util.Collection;

public interface RoleBindOrgs {
    void addBindingOrgId(long orgId);

    void addBindingOrgIds(Collection<Long> orgIds);

    void addUnbindingOrgId(long orgId);

    void addUnbindingOrgIds(Collection<Long> orgIds);

    void addInsertingOrgRels(Collection<RoleOrgRel> orgRels);

    void addDeletingOrgRels(Collection<RoleOrgRel> orgRels);
}
