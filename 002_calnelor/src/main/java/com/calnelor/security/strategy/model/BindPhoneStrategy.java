/*
 * Models the forced phone binding strategy as one on/off flag that starts disabled; Jackson's
 * NON_NULL setting drops null values from JSON, but the primitive flag is never null.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Bind Phone(绑定手机号)策略对象模型类
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BindPhoneStrategy implements Strategy, Serializable {

    // 策略是否启用
    private boolean enabled = false;

    @Override
    public String getName() {
        // The name is the simple class name, the same for every instance.
        return BindPhoneStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "强制绑定手机号策略";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }
}
