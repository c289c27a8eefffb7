/*
 * Holds system-wide constants: key prefixes for the login terminal and device switches, the
 * switch-on value, and tenant-company binding action names.
 */
package com.calnelor.constants;

/**
 * 系统常量
 *
 */
public class SystemConstants {

    /** 登录认证终端开关 */
    public static final String AUTH_SWITCH_KEY = "terminal_";
    /**
     * Device counterpart of the terminal switch key prefix.
     */
    public static final String DEVICE_AUTH_SWITCH_KEY = "device_";
    /**
     * A switch counts as on when its value equals 1.
     */
    public static final Integer AUTH_SWITCH_ENABLED = 1;

    //绑定租户公司关联关系
    public static final String ADD_TENANT_COMPANY_REL = "bind";
    //删除租户公司关联关系
    public static final String DELETE_TENANT_COMPANY_REL = "unbind";
}
