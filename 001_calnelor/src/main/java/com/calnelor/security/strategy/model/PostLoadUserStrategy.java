/*
 * Holds the two checks to run after a user is loaded, user status and account status, plus an
 * enabled flag; all three are true on a fresh instance. parseDetail returns the instance
 * unchanged, so the stored flags are the whole policy, and any flag never set keeps its true
 * initializer.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 获取当前用户的校验时刻和方式
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PostLoadUserStrategy implements Strategy<PostLoadUserStrategy> {

    private boolean checkUserStatus = true;

    private boolean checkAccountStatus = true;

    private boolean enabled = true;

    @Override
    public String getName() {
        return PostLoadUserStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "加载User完成后校验或装配User的安全策略";
    }

    @Override
    public PostLoadUserStrategy parseDetail() {
        return this;
    }

    @Override
    public String toString() {
        return "PostLoadUserStrategy(checkUserStatus=" + this.isCheckUserStatus() + ", checkAccountStatus=" + this.isCheckAccountStatus() + ", enabled=" + this.isEnabled() + ")";
    }

    public void setCheckUserStatus(boolean checkUserStatus) {
        this.checkUserStatus = checkUserStatus;
    }

    public void setCheckAccountStatus(boolean checkAccountStatus) {
        this.checkAccountStatus = checkAccountStatus;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCheckUserStatus() {
        return this.checkUserStatus;
    }

    public boolean isCheckAccountStatus() {
        return this.checkAccountStatus;
    }

    /**
     * Overrides the interface default with this field, so setEnabled(false) does switch the
     * strategy off.
     */
    public boolean isEnabled() {
        return this.enabled;
    }
}
