/*
 * Message templates for tenant policies, with {0} marking the policy.
 */
package com.calnelor.constants;

public class ErrorMessage {
    public static final String TENANT_POLICY_EXIST = "租户策略{0}已经存在";
    public static final String INVALID_TENANT_POLICY = "无效的租户策略{0}";
}
