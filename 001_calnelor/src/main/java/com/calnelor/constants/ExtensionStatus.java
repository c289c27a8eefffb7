/*
 * Integer codes for the status of invoicing extension fields: 1 enabled, 0 disabled.
 */
package com.calnelor.constants;

/**
 * 开票扩展字段状态
 *
 */
public class ExtensionStatus {
    public static final Integer ENABLE = 1;
    public static final Integer DISABLED = 0;
}
