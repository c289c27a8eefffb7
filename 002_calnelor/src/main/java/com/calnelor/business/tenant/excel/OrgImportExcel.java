/*
 * Constants for organization Excel import and export: template paths, the export sort field, the
 * two sheets and the batch size, combined into the BusinessAttribute ATTRIBUTE.
 */
package com.calnelor.business.tenant.excel;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class OrgImportExcel {
    public static final String DEFAULT_TEMPLATE_FILE_NAME = "templates/batch/batch_import_org_template_V3.xlsx";
    public static final String EXPORT_DEFAULT_TEMPLATE_FILE_NAME = "template/org/export.xlsx";
    public static final String SORT_FIELD = "createTime";

    /**
     * Both names are case labels in OrgExcelExportService.writeSheet, so they must stay
     * compile-time constants.
     */
    public static final String SHEET_NAME_1 = "公司";
    public static final String SHEET_NAME_2 = "组织";

    /**
     * Also the page size of each export query in OrgExcelExportService.write.
     */
    public static final int IMPORT_BATCH_SIZE = 1000;
    public static final String BUSINESS_NAME = "组织";

    /**
     * Sheet positions 0 and 1 pair with the names above; getSheets hands out this same list
     * instance.
     */
    private static final List<ExcelSheet> SHEETS = Stream.of(
            new ExcelSheet(0, SHEET_NAME_1),
            new ExcelSheet(1, SHEET_NAME_2)
    ).collect(Collectors.toList());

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
