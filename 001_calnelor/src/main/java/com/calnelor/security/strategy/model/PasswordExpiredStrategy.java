/*
 * Holds the password expiry settings read from JSON: the days until a password expires (90 by
 * default), the days before expiry when reminders start (30 by default), and an on/off flag.
 * Unknown JSON keys are ignored, and parseDetail returns the same instance.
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
public class PasswordExpiredStrategy implements Strategy<PasswordExpiredStrategy>, Comparable<PasswordExpiredStrategy> {


    public static final int DEFAULT_EXPIRE_DAYS = 90;

    public static final int DEFAULT_REMIND_DAYS = 30;


    @Getter
    @Setter
    private Integer expireDays = DEFAULT_EXPIRE_DAYS;

    @Getter
    @Setter
    private Integer expireRemindDays = DEFAULT_REMIND_DAYS;

    @Getter
    @Setter
    private boolean enabled =  true;

    @Override
    public String getName() {
        return PasswordExpiredStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "密码过期需要修改密码安全策略";
    }

    @Override
    public PasswordExpiredStrategy parseDetail() {
        return this;
    }

    @Override
    public int compareTo(@NotNull PasswordExpiredStrategy that) {
        // Sorts by expireDays in descending order, since the arguments are swapped: 90 and 180
        // sort as 180, 90. A null expireDays counts as 90, and expireRemindDays plays no part in
        // the order.
        return Integer.compare(ObjectUtils.defaultIfNull(that.expireDays, DEFAULT_EXPIRE_DAYS),
                ObjectUtils.defaultIfNull(this.expireDays, DEFAULT_EXPIRE_DAYS));
    }
}
