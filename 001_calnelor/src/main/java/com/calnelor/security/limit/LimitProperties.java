/*
 * Binds the flow-control settings under the xforce.tenant.security.limit prefix: an enabled switch
 * that is off by default and a list of per-method overrides. LimitAspect matches those overrides
 * by key, and ignoreInvalidFields lets values that fail to convert be skipped instead of stopping
 * binding.
 */
package com.calnelor.security.limit;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "xforce.tenant.security.limit", ignoreInvalidFields = true)
public class LimitProperties {

    /**
     * 是否开启流控
     */
    Boolean enabled = Boolean.FALSE;

    /**
     * 需要流控的方法
     */
    List<MethodLimitConfig> methodRateList;

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public void setMethodRateList(List<MethodLimitConfig> methodRateList) {
        this.methodRateList = methodRateList;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    /**
     * Null when no list is configured; getMethodLimitCount then falls back to the annotation's
     * values.
     */
    public List<MethodLimitConfig> getMethodRateList() {
        return methodRateList;
    }

    @Override
    public String toString() {
        return "LimitProperties(" +
                "enabled=" + getEnabled() +
                ", methodRateList=" + getMethodRateList() +
                ")";
    }
}
