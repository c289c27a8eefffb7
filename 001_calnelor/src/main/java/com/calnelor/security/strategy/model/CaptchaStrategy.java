/*
 * Holds the setting for when a login must pass a captcha: the number of password failures (1 by
 * default) and an on/off flag. It is read from JSON with unknown keys ignored, and parseDetail
 * returns the instance itself.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
public class CaptchaStrategy implements Strategy<CaptchaStrategy>, Comparable<CaptchaStrategy> {

    public static final String CAPTCHA_PREFIX = "LOGIN_CAPTCHA_";

    public static final int DEFAULT_THRESHOLD = 1;

    /**
     * 需要进行图形验证的密码错次数
     */
    @Getter
    @Setter
    private Integer threshold = DEFAULT_THRESHOLD;

    @Getter
    @Setter
    private boolean enabled =  true;


    @Override
    public String getName() {
        return CaptchaStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "登录失败需要验证码的安全策略";
    }

    @Override
    public CaptchaStrategy parseDetail() {
        return this;
    }

    @Override
    public int compareTo(@NotNull CaptchaStrategy that) {
        // The comparison is reversed, so higher thresholds sort first. A null threshold is treated
        // as 1, so null and 1 compare equal.
        return Integer.compare(ObjectUtils.defaultIfNull(that.threshold, DEFAULT_THRESHOLD),
                ObjectUtils.defaultIfNull(this.threshold, DEFAULT_THRESHOLD));
    }
}
