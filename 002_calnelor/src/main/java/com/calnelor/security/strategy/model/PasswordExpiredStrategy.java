/*
 * Holds the password-ageing settings: the number of days after which a password expires (default
 * 90), the number of days ahead to remind the user (default 30), and an enabled flag that starts
 * true. Instances sort by expireDays with the longest period first, and parseDetail returns the
 * instance itself.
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
 * 密码过期需要修改密码安全策略
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PasswordExpiredStrategy implements Strategy<PasswordExpiredStrategy>,
                                                Comparable<PasswordExpiredStrategy> {

    //默认密码过期天数
    public final static int DEFAULT_EXPIRE_DAYS = 90;

    //默认密码过期提醒天数
    public final static int DEFAULT_REMIND_DAYS = 30;

    /**
     * 密码过期天数
     */
    @ApiModelProperty(value = "密码过期天数", example = "90")
    private Integer expireDays = DEFAULT_EXPIRE_DAYS;

    /**
     * 密码过期提醒天数
     */
    @ApiModelProperty(value = "密码过期提醒天数", example = "30")
    private Integer expireRemindDays = DEFAULT_REMIND_DAYS;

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
        return PasswordExpiredStrategy.class.getSimpleName();
    }

    /**
     *
     * @return 策略描述
     */
    @Override
    public String getDescription() {
        return "密码过期需要修改密码安全策略";
    }

    /**
     * 解析详细策略配置项
     * @return 详细策略对象
     */
    @Override
    public PasswordExpiredStrategy parseDetail() {
        return this;
    }

    /**
     * 根据expireDays 排序
     * @param that 对象
     * @return -1/0/1
     */
    @Override
    public int compareTo(@NotNull PasswordExpiredStrategy that) {
        // The arguments go in as (that, this) for descending order: with expireDays 60 here and 90
        // there, Integer.compare(90, 60) returns 1, so this instance sorts after; a null
        // expireDays counts as 90.
        return Integer.compare(
            ObjectUtils.defaultIfNull(that.expireDays, DEFAULT_EXPIRE_DAYS),
            ObjectUtils.defaultIfNull(this.expireDays, DEFAULT_EXPIRE_DAYS)
        );
    }
}
