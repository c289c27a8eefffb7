/*
 * Stand-in for the shared sign-in library's ClientInfoHolder (outside code): the client id of the
 * current request's app token, filled by TenantSecurityFilter.
 */
package com.calnelor.tenant.security.core.context;

public final class ClientInfoHolder {

    private static final ThreadLocal<String> HOLDER = new InheritableThreadLocal<>();

    private ClientInfoHolder() {
    }

    public static void put(String clientId) {
        HOLDER.set(clientId);
    }

    public static String get() {
        return HOLDER.get();
    }

    public static void clearContext() {
        HOLDER.remove();
    }
}
