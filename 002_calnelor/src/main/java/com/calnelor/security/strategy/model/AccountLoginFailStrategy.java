/*
 * Holds the settings for locking an account after repeated failed password logins: the failure
 * count that triggers a lock (threshold, default 10), the lock length in minutes (timeout, default
 * 30) and an enabled flag that starts true. Jackson ignores unknown keys when reading it and skips
 * null fields when writing it. compareTo sorts instances by threshold, highest first, and the
 * static lockMessage turns a minute count into the locked-account notice.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModelProperty;

import java.text.MessageFormat;
import java.util.Calendar;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 密码登录错次校验安全策略
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@Setter
@ToString
@NoArgsConstructor
public class AccountLoginFailStrategy implements Strategy<AccountLoginFailStrategy>,
                                                Comparable<AccountLoginFailStrategy> {

    public final static String ACCOUNT_LOGIN_FAILS_PREFIX = "ACCOUNT_LOGIN_FAILS_";

    //默认锁定账户错次阈值
    public final static int DEFAULT_THRESHOLD = 10;

    //默认锁定账户时长 （MINUTE）
    public final static int DEFAULT_TIMEOUT = 30;

    /**
     * 需要锁定账户错次阈值
     */
    @ApiModelProperty(value = "需要锁定账户错次阈值", example = "10")
    private Integer threshold = DEFAULT_THRESHOLD;

    /**
     * 锁定账户时长 (MINUTE)
     */
    @ApiModelProperty(value = "锁定账户时长 (MINUTE)", example = "30")
    private Integer timeout = DEFAULT_TIMEOUT;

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
        return AccountLoginFailStrategy.class.getSimpleName();
    }

    /**
     *
     * @return 策略描述
     */
    @Override
    public String getDescription() {
        return "密码登录错次校验安全策略";
    }

    /**
     * 解析详细策略配置项
     * @return 详细策略对象
     */
    @Override
    public AccountLoginFailStrategy parseDetail() {
        // All settings are plain fields, so the parsed detail is this same instance.
        return this;
    }

    /**
     * 根据threshold 排序
     * @param that 对象
     * @return -1/0/1
     */
    @Override
    public int compareTo(@NotNull AccountLoginFailStrategy that) {
        // The arguments go in as (that, this), which gives descending order: with this.threshold 5
        // and that.threshold 10, Integer.compare(10, 5) returns 1, so this instance sorts after; a
        // null threshold counts as 10.
        return Integer.compare(
            ObjectUtils.defaultIfNull(that.threshold, DEFAULT_THRESHOLD),
            ObjectUtils.defaultIfNull(this.threshold, DEFAULT_THRESHOLD)
        );
    }

    /**
     * 账号已锁定提示
     * @param expireMinutes 过期时间
     * @return 提示消息
     */
    public static String lockMessage(int expireMinutes) {
        // Calendar.getInstance starts from the current time in the default time zone; at 10:00:00
        // with 30 minutes the message shows 10:30:00, printed by the date element in yyyy-MM-dd
        // HH:mm:ss form.
        Calendar expiredCalender = Calendar.getInstance();
        expiredCalender.add(Calendar.MINUTE, expireMinutes);

        return MessageFormat.format(
            "用户名/密码错误，账户已锁定，请于{0,date,yyyy-MM-dd HH:mm:ss}后再试", expiredCalender.getTime()
        );
    }
}
