/*
 * Fixed settings for the single-sheet organisation Excel import and export, namely template path,
 * business name, batch size and sheet list, bundled into ORG_VIRTUAL_EXCEL_ATTRIBUTE.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class OrgVirtualConfigExcel {

    public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/org/virtual/orgVirtualExport.xlsx";

    public static final String BUSINESS_NAME = "业务组织";

    public static final String SN_BUSINESS_CONFIG = BUSINESS_NAME;

    public static final int IMPORT_BATCH_SIZE = 1000;

    /**
     * Must stay declared above ORG_VIRTUAL_EXCEL_ATTRIBUTE, because static fields initialise in
     * textual order and the builder would otherwise receive null.
     */
    private static final List<ExcelSheet> SHEETS = Stream.of(
            new ExcelSheet(0, BUSINESS_NAME))
            .collect(Collectors.toList());

    public static final BusinessAttribute ORG_VIRTUAL_EXCEL_ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(SHEETS)
            .build();

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List<ExcelSheet> getSheets() {
        return SHEETS;
    }

}
