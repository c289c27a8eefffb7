/*
 * Fixed settings for the two-sheet organisation tree workbook, with the node sheet at index 0 and
 * the linked-account sheet at index 1. They are bundled into ORG_VIRTUAL_NODE_EXCEL_ATTRIBUTE for
 * import and export.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class OrgVirtualNodeConfigExcel {

    public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/org/virtual/orgVirtualNodeExport.xlsx";

    public static final String BUSINESS_NAME = "业务组织树";

    /**
     * Same string as BUSINESS_NAME; as a compile-time constant it can serve as a case label in the
     * export switch.
     */
    public static final String SN_BUSINESS_CONFIG = BUSINESS_NAME;

    public static final String SN_BUSINESS_ACCOUNT_CONFIG = "关联员工";

    public static final int IMPORT_BATCH_SIZE = 1000;

    /**
     * Declared before the attribute that reads it, since static fields initialise in order.
     */
    private static final List<ExcelSheet> SHEETS = Stream.of(
            new ExcelSheet(0, SN_BUSINESS_CONFIG),
            new ExcelSheet(1, SN_BUSINESS_ACCOUNT_CONFIG))
            .collect(Collectors.toList());

    public static final BusinessAttribute ORG_VIRTUAL_NODE_EXCEL_ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(SHEETS)
            .build();

    public static List<ExcelSheet> getSheets() {
        return SHEETS;
    }
}
