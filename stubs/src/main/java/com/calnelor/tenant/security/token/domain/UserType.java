/*
 * Stand-in for the shared sign-in library's UserType (outside code): who a token belongs to, with
 * the header/cookie name that carries the token and the one that carries the user name.
 */
package com.calnelor.tenant.security.token.domain;

public enum UserType {
    USER("xforce-saas-token", "xforce-saas-username"),
    APPID("xforce-saas-appid-token", "xforce-saas-appid");

    private final String tokenKey;
    private final String usernameKey;

    UserType(String tokenKey, String usernameKey) {
        this.tokenKey = tokenKey;
        this.usernameKey = usernameKey;
    }

    public String tokenKey() {
        return tokenKey;
    }

    public String usernameKey() {
        return usernameKey;
    }
}
