/*
 * Binds xforce.tenant.service settings; jsonViewEnabled maps to json-view-enabled and stays true
 * when the property is absent.
 */
package com.calnelor.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Global service toggles.
 */
@ConfigurationProperties("xforce.tenant.service")
public class GlobalProperties {

    private boolean jsonViewEnabled = true;

    public void setJsonViewEnabled(boolean jsonViewEnabled) {
        this.jsonViewEnabled = jsonViewEnabled;
    }

    public boolean isJsonViewEnabled() {
        return jsonViewEnabled;
    }
}
