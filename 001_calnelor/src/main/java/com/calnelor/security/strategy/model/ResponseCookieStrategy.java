/*
 * Holds the cookie settings applied after login: a max age that defaults to 10, an optional
 * domain, and two flags, top-domain and enabled, that both start true. parseDetail returns the
 * instance itself, so these fields are the whole policy.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 登录完成,写入cookie相关的属性
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ResponseCookieStrategy implements Strategy<ResponseCookieStrategy> {

    public static final int DEFAULT_MAXAGE = 10;
    private Integer maxAge = DEFAULT_MAXAGE;

    /**
     * Null by default; with NON_NULL inclusion it is then left out of serialized JSON.
     */
    private String domain;

    private boolean isTopDomain = true;

    private boolean enabled = true;

    @Override
    public String getName() {
        return ResponseCookieStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "登录完成回写cookie策略";
    }

    @Override
    public ResponseCookieStrategy parseDetail() {
        return this;
    }

    @Override
    public String toString() {
        return "ResponseCookieStrategy(maxAge=" + this.getMaxAge() + ", domain=" + this.getDomain() + ", isTopDomain=" + this.isTopDomain() + ", enabled=" + this.isEnabled() + ")";
    }

    public void setMaxAge(Integer maxAge) {
        this.maxAge = maxAge;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Jackson derives the property name topDomain from setTopDomain and isTopDomain, so JSON input
     * must use the key "topDomain", not "isTopDomain".
     */
    public void setTopDomain(boolean isTopDomain) {
        this.isTopDomain = isTopDomain;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getMaxAge() {
        return this.maxAge;
    }

    public String getDomain() {
        return this.domain;
    }

    public boolean isTopDomain() {
        return this.isTopDomain;
    }

    public boolean isEnabled() {
        return this.enabled;
    }
}
