/*
 * Models the forced email binding strategy as one on/off flag that starts disabled, with a fixed
 * name and description.
 */
package com.calnelor.security.strategy.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * Bind Email(绑定邮箱)策略对象模型类
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BindEmailStrategy implements Strategy, Serializable {

    // 策略是否启用
    private boolean enabled = false;

    @Override
    public String getName() {
        // The name comes from the simple class name, not from any field.
        return BindEmailStrategy.class.getSimpleName();
    }

    @Override
    public String getDescription() {
        return "强制绑定邮箱策略";
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        // Prints only the flag, since it is the class's sole state.
        return "BindEmailStrategy(enabled=" + this.isEnabled() + ")";
    }
}
