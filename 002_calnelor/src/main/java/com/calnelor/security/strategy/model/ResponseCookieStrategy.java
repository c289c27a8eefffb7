/*
 * Holds the settings for writing a cookie back once login completes: its lifetime, its domain,
 * whether the top-level domain is used, and an on/off switch. Jackson skips unknown keys and
 * leaves out null fields, and parseDetail hands back the same instance with no further processing.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 登录完成回写cookie策略
 *
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResponseCookieStrategy implements Strategy<ResponseCookieStrategy> {
    /**
     * Used when the policy JSON carries no maxAge, so such a policy keeps a value of 10.
     */
    public static final int DEFAULT_MAXAGE = 10;

    @ApiModelProperty(value = "cookie 失效小时数", example = "10")
    private Integer maxAge = DEFAULT_MAXAGE;

    @ApiModelProperty(value = "cookie 域名", example = "paas.acme.example")
    private String domain;

    @ApiModelProperty(value = "是否顶级域名", example = "true, paas.acme.example -> acme.example")
    private boolean isTopDomain = true;

    /**
     * 是否启用
     */
    private boolean enabled = true;

    @Override
    public String getName() {
        // Equals the class simple name, which is what StrategyService searches stored policies by.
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
}
