/*
 * Constants for the organisation export: the template path, the two sheet names, the batch size
 * and the business name, plus the sheet list with indexes 0 and 1.
 */
package com.calnelor.business.tenant.excel;

import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OrgExportExcel {

    // excel定义
    public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/org/export.xlsx";

    public static final String SHEET_NAME_1 = "公司";

    public static final String SHEET_NAME_2 = "组织";

    // 导出批次大小
    public static final int EXPORT_BATCH_SIZE = 1000;

    public static final String BUSINESS_NAME = "组织列表导出";

    private static final List<ExcelSheet> SHEETS = Stream.of(
            new ExcelSheet(0, SHEET_NAME_1),
            new ExcelSheet(1, SHEET_NAME_2)
    ).collect(Collectors.toList());

    /**
     * Returns the same static list on every call, so a caller that changes it changes it for every
     * later caller.
     */
    public static List<ExcelSheet> getSheets(){
        return SHEETS;
    }

}
