/*
 * Declares adding resource ids to bind, singly or as a collection.
 */
package com.calnelor.business.role.context;

import java.util.Collection;

public interface RoleBindResources {
    void addBindingResourceId(long resourceId);

    void addBindingResourceIds(Collection<Long> resourceIds);
}
