/*
 * Pairs a set of user ids and a set of role ids with a persistence context whose type is the
 * generic parameter. Receivers therefore get the concrete context type without a cast.
 */
package com.calnelor.event.model;

import com.calnelor.context.AbstractPersistenceContext;
import lombok.Builder;

import java.util.Set;

public class AutoBindUserRolesEvent<C extends AbstractPersistenceContext> {

    private C context;
    private Set<Long> userIds;
    private Set<Long> roleIds;

    /**
     * The generated static builder() is also generic over C. The call to builder() fixes that
     * type, either from the assignment target or from an explicit type argument.
     */
    @Builder
    public AutoBindUserRolesEvent(C context, Set<Long> userIds, Set<Long> roleIds) {
        this.context = context;
        this.userIds = userIds;
        this.roleIds = roleIds;
    }

    public AutoBindUserRolesEvent() {
    }

    public void setContext(C context) {
        this.context = context;
    }

    public void setUserIds(Set<Long> userIds) {
        this.userIds = userIds;
    }

    public void setRoleIds(Set<Long> roleIds) {
        this.roleIds = roleIds;
    }

    public C getContext() {
        return context;
    }

    public Set<Long> getUserIds() {
        return userIds;
    }

    public Set<Long> getRoleIds() {
        return roleIds;
    }
}
