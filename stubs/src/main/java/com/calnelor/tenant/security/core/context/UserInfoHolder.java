/*
 * Stand-in for the shared sign-in library's UserInfoHolder (outside code): the signed-in user of
 * the current thread (request), filled by TenantSecurityFilter.
 */
package com.calnelor.tenant.security.core.context;

import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

public final class UserInfoHolder {

    private static final ThreadLocal<IAuthorizedUser> HOLDER = new InheritableThreadLocal<>();

    private UserInfoHolder() {
    }

    public static void put(IAuthorizedUser user) {
        HOLDER.set(user);
    }

    /**
     * The current user, or null when nobody is signed in.
     */
    public static IAuthorizedUser get() {
        return HOLDER.get();
    }

    /**
     * The current user; fails when nobody is signed in.
     */
    public static IAuthorizedUser currentUser() {
        IAuthorizedUser user = HOLDER.get();
        if (user == null) {
            throw new IllegalStateException("当前没有登录用户");
        }
        return user;
    }

    public static void clearContext() {
        HOLDER.remove();
    }
}
