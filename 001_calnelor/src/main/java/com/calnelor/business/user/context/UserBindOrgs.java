/*
 * Declares the operations for gathering org changes: org ids to bind or unbind, the same for admin
 * orgs, and org-user relation entities to save or delete.
 */
package com.calnelor.business.user.context;

import com.calnelor.entity.OrgUserRel;

import java.util.Collection;

public interface UserBindOrgs {
    void addBindingOrgId(final long orgId);

    void addBindingOrgIds(final Collection<Long> orgIds);

    void addUnbindingOrgId(final long orgId);

    void addUnbindingOrgIds(final Collection<Long> orgIds);

    void addBindingAdminOrgId(final long orgId);

    void addBindingAdminOrgIds(final Collection<Long> orgIds);

    void addUnbindingAdminOrgId(final long orgId);

    void addUnbindingAdminOrgIds(final Collection<Long> orgIds);

    void addSavingOrgRels(final Collection<OrgUserRel> orgs);

    void addDeletingOrgRels(final Collection<OrgUserRel> orgs);
}
