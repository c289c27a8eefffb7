/*
 * Log message constants, each pairing an English code with a description; the constructor takes
 * the code first.
 */
package com.calnelor.utils;

public enum LogConstantUtils {


    ILLEGAL_TAX_NO("illegal taxNum", ""),
    FILE_TEMPLATE_EXCEPTION("template exception","文件模板异常" ),
    NON_EXISTENT_TENANT_CODE ("no existent tenantCode","不存在的租户代码");


    private String logDescription;
    private String logCode;

    LogConstantUtils(String logCode, String logDescription) {
        this.logDescription = logDescription;
        this.logCode = logCode;
    }
}
