/*
 * Holds fixed settings for role Excel batch work as two BusinessAttribute descriptors:
 * ROLE_ATTRIBUTE uses two sheets, and ROLE_ACCOUNT_ATTRIBUTE uses one. Both are built once, during
 * class initialization, from the constants declared above them, and they share the same template
 * path and batch size.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RoleConfigExcel {
    public final static String DEFAULT_TEMPLATE_FILE_NAME = "template/role/roleExport.xlsx";

    public final static String SORT_FIELD = "createTime";

    /**
     * 业务名称
     */
    public static final String BUSINESS_NAME = "批量角色授权账号";

    public static final String ROLE_EXPORT_BUSINESS_NAME = "角色批量";


    /**
     * Used as the batch size of both attributes below.
     */
    public final static int IMPORT_BATCH_SIZE = 1000;

    /**
     * 角色功能对照表
     */
    public static final String ROLE_RESOURCESET_REL = "角色功能对照表";
    /**
     * 角色授权列表
     */
    public static final String ROLE_ACCOUNT_REL = "角色授权列表";

    /**
     * 角色账号授权
     */
    public static final String ROLE_ACCOUNT_IMPORT_SHEET = "批量角色授权账号";


    /**
     * This must stay declared before ROLE_ATTRIBUTE, because static fields initialize in text
     * order; moved below it, getSheets() would pass null to the builder.
     */
    private static final List<ExcelSheet> SHEETS = Stream.of(
                    new ExcelSheet(0, ROLE_ACCOUNT_REL),
                    new ExcelSheet(1, ROLE_RESOURCESET_REL)
            )
            .collect(Collectors.toList());

    public final static BusinessAttribute ROLE_ATTRIBUTE = BusinessAttribute.builder()
            .name(ROLE_EXPORT_BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(getSheets()).build();

    /**
     * This must stay above ROLE_ACCOUNT_ATTRIBUTE for the same initialization-order reason.
     */
    private static final List<ExcelSheet> ROLE_ACCOUNT_IMPORT_SHEETS = Stream.of(
                    new ExcelSheet(0, ROLE_ACCOUNT_IMPORT_SHEET)
            )
            .collect(Collectors.toList());

    /**
     * Reuses the template path of ROLE_ATTRIBUTE; only the name and sheet list differ.
     */
    public final static BusinessAttribute ROLE_ACCOUNT_ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(getRoleAccountImportSheets()).build();

    public static List<ExcelSheet> getSheets() {
        return SHEETS;
    }

    public static List<ExcelSheet> getRoleAccountImportSheets() {
        return ROLE_ACCOUNT_IMPORT_SHEETS;
    }
}
