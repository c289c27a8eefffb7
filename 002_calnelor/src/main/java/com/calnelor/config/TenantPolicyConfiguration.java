/*
 * Binds settings under the xforce.tenant.policy prefix into two lists of names, security and
 * normal. Each list starts with a built-in default. A configured value replaces the whole list,
 * and ignoreInvalidFields lets binding go on when a value cannot be converted.
 */
package com.calnelor.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "xforce.tenant.policy",ignoreInvalidFields = true)
public class TenantPolicyConfiguration {

    /**
     * These are the default security strategy names. The setter swaps in the given list by
     * reference, so nothing here merges with configured names.
     */
    private List<String> security = new ArrayList<>(Arrays.asList(
        "AccountLoginFailStrategy",
        "CaptchaStrategy",
        "GenerateTokenStrategy",
        "LoadUserByPasswordStrategy",
        "LoadUserBySmsStrategy",
        "NewAccountStrategy",
        "PasswordExpiredStrategy",
        "PasswordPatternStrategy",
        "PasswordRepetitionStrategy",
        "PostLoadUserStrategy",
        "ResponseCookieStrategy",
        "TwoFactorStrategy",
        "UpdateLoginTimeStrategy"));

    /**
     * These are the default names for the normal group, replaced the same way as the security
     * list.
     */
    private List<String> normal = new ArrayList<>(Arrays.asList(
        "bindAuth",
        "tenantGradingMgrEnabled",
        "createCompanyAudit",
        "changePassword"));

    /**
     * Stores the caller's list itself, so the caller's later changes show through getSecurity.
     */
    public void setSecurity(List<String> security) {
        this.security = security;
    }

    public void setNormal(List<String> normal) {
        this.normal = normal;
    }

    public List<String> getSecurity() {
        return security;
    }

    public List<String> getNormal() {
        return normal;
    }
}
