/*
 * Stand-in for the shared sign-in library's authorized user (outside code): the signed-in user
 * read back from the claims of the token that this program issued at login.
 */
package com.calnelor.tenant.security.core.domain;

import lombok.Data;

import java.util.Map;

@Data
public class AuthorizedUser implements IAuthorizedUser {

    private Long id;
    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    private Long accountId;
    private String loginId;
    private String username;
    private String userName;
    private String loginName;
    private String email;
    private String mobile;
    private String modules;
    private boolean admin;
    private boolean gradingManager;

    public static AuthorizedUser fromClaims(Map<String, String> claims) {
        AuthorizedUser user = new AuthorizedUser();
        user.setId(toLong(claims.get("id")));
        user.setTenantId(toLong(claims.get("tenantId")));
        user.setTenantCode(claims.get("tenantCode"));
        user.setTenantName(claims.get("tenantName"));
        user.setAccountId(toLong(claims.get("accountId")));
        user.setLoginId(claims.get("loginId"));
        user.setUsername(claims.get("username"));
        user.setUserName(claims.get("userName"));
        user.setLoginName(claims.get("loginName"));
        user.setEmail(claims.get("email"));
        user.setMobile(claims.get("mobile"));
        user.setModules(claims.get("modules"));
        user.setAdmin(Boolean.parseBoolean(claims.get("admin")));
        user.setGradingManager(Boolean.parseBoolean(claims.get("gradingManager")));
        return user;
    }

    /**
     * username and userName accessors are written by hand: Lombok takes them for the same methods.
     */
    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    private static Long toLong(String value) {
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }
}
