/*
 * Holds the settings for counting failed password logins and locking the account: a failure
 * threshold (10 by default), a lock timeout (30 by default) and an on/off flag. Jackson fills
 * these from JSON, ignoring unknown keys and leaving out null fields when writing. parseDetail
 * returns this same instance, so the settings are used as read. compareTo puts higher thresholds
 * first, and lockMessage builds the text shown when the account is locked.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.text.MessageFormat;
import java.util.Calendar;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@ToString
public class AccountLoginFailStrategy implements Strategy<AccountLoginFailStrategy>, Comparable<AccountLoginFailStrategy> {

    public static final String ACCOUNT_LOGIN_FAILS_PREFIX = "ACCOUNT_LOGIN_FAILS_";

    /**
     * 默认密码错次上限为10
     */
    public static final int DEFAULT_THRESHOLD = 10;

    /**
     * 默认超时时间为30
     */
    public static final int DEFAULT_TIMEOUT = 30;


    @Getter
    @Setter
    private Integer threshold = DEFAULT_THRESHOLD;

    /**
     * 账户锁定超时时间
     */
    @Getter
    @Setter
    private Integer timeout = DEFAULT_TIMEOUT;

    @Getter
    @Setter
    private boolean enabled =  true;

    @Override
    public String getName() {
        return AccountLoginFailStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "密码登录错次校验安全策略";
    }

    @Override
    public AccountLoginFailStrategy parseDetail() {
        return this;
    }

    @Override
    public int compareTo(@NotNull AccountLoginFailStrategy that) {
        // The arguments are swapped, so sorting is descending: thresholds 5 and 10 sort as 10, 5.
        // A null threshold counts as 10.
        return Integer.compare(ObjectUtils.defaultIfNull(that.threshold, DEFAULT_THRESHOLD),
                ObjectUtils.defaultIfNull(this.threshold, DEFAULT_THRESHOLD));
    }


    public static String lockMessage(int expireMinutes) {
        // The lock end is the current time plus expireMinutes, in the default time zone: 30
        // minutes at 10:00:00 puts 10:30:00 in the message. A negative value gives a past time.
        Calendar expiredCalender = Calendar.getInstance();
        expiredCalender.add(Calendar.MINUTE, expireMinutes);
        return MessageFormat.format("用户名/密码错误，账户已锁定，请于{0,date,yyyy-MM-dd HH:mm:ss}后再试", expiredCalender.getTime());
    }

}
