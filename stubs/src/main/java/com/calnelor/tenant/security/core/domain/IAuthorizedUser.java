/*
 * Stand-in for the shared sign-in library's IAuthorizedUser (outside code): the signed-in user as
 * the project reads it. AuthorizedUser is the implementation that TenantSecurityFilter fills from
 * the token.
 */
package com.calnelor.tenant.security.core.domain;

public interface IAuthorizedUser {

    Long getId();

    Long getTenantId();

    String getTenantCode();

    String getTenantName();

    Long getAccountId();

    String getLoginId();

    String getUsername();

    String getUserName();

    /**
     * The user's modules as stored on the user (comma separated codes).
     */
    String getModules();

    boolean isAdmin();

    boolean isGradingManager();
}
