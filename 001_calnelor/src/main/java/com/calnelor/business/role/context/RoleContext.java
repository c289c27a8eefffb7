/*
 * Exposes the role a context targets, as both its id and its entity.
 */
package com.calnelor.business.role.context;

import com.calnelor.entity.Role;

public interface RoleContext {

    Long getRoleId();

    Role getRole();

}
