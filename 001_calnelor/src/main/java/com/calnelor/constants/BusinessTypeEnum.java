package com.calnelor.constants;

/**
 * Business types written to system logs.
 */
public enum BusinessTypeEnum {
    COMPANY_MOVE_TENANT
}
