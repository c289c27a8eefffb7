/*
 * Binds the action.trail properties, a list of account ids to exclude and an on/off flag, so other
 * beans can read them through plain getters.
 */
package com.calnelor.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "action.trail", ignoreInvalidFields = true)
public class ActionTrailConfig {

    /** 需要排除的客户列表 **/
    private List<Long> excludeAccountId;

    /**
     * Boxed, so it stays null when unset; with ignoreInvalidFields a value that fails to convert
     * is also left null instead of failing startup.
     */
    private Boolean enable;

    public void setExcludeAccountId(List<Long> val) {
        this.excludeAccountId = val;
    }

    public void setEnable(Boolean val) {
        this.enable = val;
    }

    public List<Long> getExcludeAccountId() {
        return excludeAccountId;
    }

    public Boolean getEnable() {
        return enable;
    }
}
