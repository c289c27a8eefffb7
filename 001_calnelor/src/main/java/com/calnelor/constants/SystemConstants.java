/*
 * Shared system constants: key prefixes for authentication switches, the enabled value, the
 * tenant–company bind/unbind operation names and cookie names.
 */
package com.calnelor.constants;

/**
 * 系统常量
 **/
public class SystemConstants {
    /**
     * Prefixes that keep terminal and device switch keys apart when both share one key space.
     */
    public static final String AUTH_SWITCH_KEY = "terminal_";
    public static final String DEVICE_AUTH_SWITCH_KEY = "device_";
    /**认证状态为启动*/
    public static final Integer AUTH_SWITCH_ENABLED = 1;

    public static final String ADD_TENANT_COMPANY_REL = "bind";

    public static final String DELETE_TENANT_COMPANY_REL = "unbind";

    public static final String COOKIE_TENANT_ID = "tenantId";

    public static final String COOKIE_TENANT_CODE = "tenantCode";

    public static final String COOKIE_USER_ID = "userId";

    public static final String COOKIE_USER_NAME = "userName";
}
