/*
 * Holds the number of failed logins after which a captcha is required (threshold, default 1) and
 * an enabled flag that starts true. Jackson ignores unknown keys when reading it and leaves null
 * fields out when writing it. compareTo sorts instances by threshold, highest first, and
 * parseDetail returns the instance itself.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 登录失败需要验证码的安全策略
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CaptchaStrategy implements Strategy<CaptchaStrategy>,
                                        Comparable<CaptchaStrategy> {

    public final static String CAPTCHA_PREFIX = "LOGIN_CAPTCHA_";

    //默认提示之前登录失败次数阈值
    public final static int DEFAULT_THRESHOLD = 1;

    /**
     * 需要Captcha登录失败次数阈值
     */
    @ApiModelProperty(value = "需要Captcha登录失败次数阈值")
    private Integer threshold = DEFAULT_THRESHOLD;

    /**
     * 策略是否有效
     */
    private boolean enabled = true;

    /**
     *
     * @return 策略名称
     */
    @Override
    public String getName() {
        return CaptchaStrategy.class.getSimpleName();
    }

    /**
     *
     * @return 策略描述
     */
    @Override
    public String getDescription() {
        return "登录失败需要验证码的安全策略";
    }

    /**
     * 解析详细策略配置项
     * @return 详细策略对象
     */
    @Override
    public CaptchaStrategy parseDetail() {
        return this;
    }

    /**
     * 根据threshold 排序
     * @param that 对象
     * @return -1/0/1
     */
    @Override
    public int compareTo(@NotNull CaptchaStrategy that) {
        // Passing (that, this) reverses the natural order: for thresholds 1 and 3, the instance
        // holding 1 gets Integer.compare(3, 1) = 1 and sorts after the one holding 3; a null
        // threshold counts as 1.
        return Integer.compare(
            ObjectUtils.defaultIfNull(that.threshold, DEFAULT_THRESHOLD),
            ObjectUtils.defaultIfNull(this.threshold, DEFAULT_THRESHOLD)
        );
    }
}
