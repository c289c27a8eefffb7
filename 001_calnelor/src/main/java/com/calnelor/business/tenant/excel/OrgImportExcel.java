/*
 * Constants for the organisation import: template paths, sheet names, batch size and name, with
 * the name, batch size, export template and sheet list bundled into the ATTRIBUTE descriptor.
 */
package com.calnelor.business.tenant.excel;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 导入导出定义
 */
public class OrgImportExcel {

    // excel定义
    public static final String DEFAULT_TEMPLATE_FILE_NAME = "templates/batch/batch_import_org_template_V3.xlsx";

    /**
     * Same path as OrgExportExcel.DEFAULT_TEMPLATE_FILE_NAME; ATTRIBUTE uses this path as its
     * export template.
     */
    public static final String EXPORT_DEFAULT_TEMPLATE_FILE_NAME = "template/org/export.xlsx";

    public static final String SHEET_NAME_1 = "公司";

    public static final String SHEET_NAME_2 = "组织";

    // 导入导出通用
    public static final int IMPORT_BATCH_SIZE = 1000;

    public static final String BUSINESS_NAME = "组织";

    private static final List<ExcelSheet> SHEETS = Stream.of(
            new ExcelSheet(0, SHEET_NAME_1),
            new ExcelSheet(1, SHEET_NAME_2)
    ).collect(Collectors.toList());

    /**
     * Static fields initialise in the order they are written, and SHEETS is not a compile-time
     * constant, so it must stay declared above this field or the builder would receive null.
     */
    public static final BusinessAttribute ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(EXPORT_DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(SHEETS)
            .build();

    public static List<ExcelSheet> getSheets() {
        return SHEETS;
    }

}
