/*
 * Holds two lists of tenant policy names bound from properties under xforce.tenant.policy: a
 * security list of login, token and password strategy names and a normal list of other policy
 * keys. Each list has built-in defaults that apply when nothing is configured. Because
 * ignoreInvalidFields is set, a value that cannot be converted is skipped instead of failing
 * startup.
 */
package com.calnelor.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(
        prefix = "xforce.tenant.policy",
        ignoreInvalidFields = true
)
public class TenantPolicyConfiguration {

    /**
     * Setting xforce.tenant.policy.security replaces this whole default list rather than adding to
     * it; the same holds for normal.
     */
    private List<String> security =
            new ArrayList<>(Arrays.asList(
                    // 登陆相关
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
                    "UpdateLoginTimeStrategy",
                    "ResponseCookieStrategy"
            ));
    private List<String> normal = new ArrayList<>(Arrays.asList(
            "bindAuth",
            "tenantGradingMgrEnabled",
            "createCompanyAudit",
            "changePassword"
    ));

    public void setSecurity(List<String> security) {
        this.security = security;
    }

    public void setNormal(List<String> normal) {
        this.normal = normal;
    }

    public List<String> getSecurity() {
        return this.security;
    }

    public List<String> getNormal() {
        return this.normal;
    }
}
