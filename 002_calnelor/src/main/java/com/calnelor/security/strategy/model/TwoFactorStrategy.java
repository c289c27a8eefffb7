/*
 * Holds two-factor authentication settings: the preferred channel, the code timeout in minutes,
 * and an on switch that starts off. A policy must set enabled to true to turn it on, and
 * parseDetail returns the same instance unchanged.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 双因子
 */
@Getter
@Setter
@ToString
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TwoFactorStrategy implements Strategy<TwoFactorStrategy> {
    /**
     * Applied when the policy JSON has no timeout value.
     */
    public static final int DEFAULT_TIMEOUT = 5;

    @ApiModelProperty(value = "优先使用的双因子认证类型", example = "MOBILE, EMAIL")
    private TwoFactorType preferType = TwoFactorType.MOBILE;

    @ApiModelProperty(value = "验证码失效时间 (分钟)", example = "5")
    private Integer timeout = DEFAULT_TIMEOUT;

    private boolean enabled = false;

    @Override
    public String getName() {
        return TwoFactorStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "双因子认证策略";
    }

    @Override
    public TwoFactorStrategy parseDetail() {
        return this;
    }
}
