/*
 * Declares how a role context accumulates resourceset ids to bind or unbind, and role–resourceset
 * relation rows to insert or delete.
 */
package com.calnelor.business.role.context;

import com.calnelor.entity.RoleResourcesetRel;

import java.util.Collection;

public interface RoleBindResourcesets {
    /**
     * Single ids are primitive long, so they cannot be null. The collection variants take boxed
     * Long.
     */
    void addBindingResourcesetId(long resourcesetId);

    void addBindingResourcesetIds(Collection<Long> resourcesetIds);

    void addUnbindingResourcesetId(long resourcesetId);

    void addUnbindingResourcesetIds(Collection<Long> resourcesetIds);

    void addInsertingResourcesetRels(Collection<RoleResourcesetRel> resourcesetRels);

    void addDeletingResourcesetRels(Collection<RoleResourcesetRel> resourcesetRels);
}
