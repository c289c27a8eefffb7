/*
 * Holds account settings as a strategy: an on/off flag that starts enabled, two nullable flags for
 * random passwords and domain accounts, and a random password expiry in days that starts at 90.
 * Instances sort by that expiry.
 */
package com.calnelor.security.strategy.model;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * 帐号配置策略对象模型类
 */
public class AccountSettingStrategy implements Strategy, Serializable, Comparable<AccountSettingStrategy> {

    // 策略是否启用
    private boolean enabled = true;
    // 是否启用随机密码功能
    private Boolean enableRandomPassword;
    // 是否启用域帐号
    private Boolean enableDomainAccount;
    // 设置随机密码过期天数
    private Integer randomPasswordExpireDays = 90;

    @Override
    public String getName() {
        // The name is the simple class name, so it is the same for every instance whatever its
        // settings.
        return AccountSettingStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "帐号配置策略";
    }

    // 按随机密码过期天数降序排列
    @Override
    public int compareTo(@NotNull AccountSettingStrategy that) {
        // The arguments are swapped so the larger expiry sorts first: with this at 30 days and
        // that at 90, Integer.compare(90, 30) is positive and this goes after that. Both values
        // are unboxed, so a null expiry throws NullPointerException.
        return Integer.compare(that.getRandomPasswordExpireDays(), this.getRandomPasswordExpireDays());
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnableRandomPassword(final Boolean enableRandomPassword) {
        this.enableRandomPassword = enableRandomPassword;
    }

    public void setEnableDomainAccount(final Boolean enableDomainAccount) {
        this.enableDomainAccount = enableDomainAccount;
    }

    public void setRandomPasswordExpireDays(final Integer randomPasswordExpireDays) {
        this.randomPasswordExpireDays = randomPasswordExpireDays;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public Boolean getEnableRandomPassword() {
        return enableRandomPassword;
    }

    public Boolean getEnableDomainAccount() {
        return enableDomainAccount;
    }

    public Integer getRandomPasswordExpireDays() {
        return randomPasswordExpireDays;
    }

    @Override
    public String toString() {
        // Reads each field through its getter, so unset Boolean flags print as null.
        return "AccountSettingStrategy(enabled=" + this.isEnabled() + ", enableRandomPassword=" + this.getEnableRandomPassword() + ", enableDomainAccount=" + this.getEnableDomainAccount() + ", randomPasswordExpireDays=" + this.getRandomPasswordExpireDays() + ")";
    }
}
