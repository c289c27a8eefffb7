/*
 * Constants for one Excel import/export business: a single sheet at index 0, a template path and a
 * batch size of 1000. They are bundled into one shared BusinessAttribute, built once when the
 * class loads.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class OrgVirtualOrgStructConfigExcel {
    public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/org/virtual/orgVirtualOrgStructExport.xlsx";
    public static final String SORT_FIELD = "createTime";
    public static final String BUSINESS_NAME = "业务组织关联的行政组";
    /**
     * The export service compares requested sheet names against this exact value to decide which
     * sheet to fill.
     */
    public static final String SN_BUSINESS_CONFIG = "业务组织关联的行政组织";
    public static final int IMPORT_BATCH_SIZE = 1000;

    /**
     * SHEETS must be declared before the attribute below, because static initializers run in
     * textual order; otherwise sheets() would receive null.
     */
    private static final List<ExcelSheet> SHEETS = Stream.of(
                    new ExcelSheet(0, OrgVirtualOrgStructConfigExcel.SN_BUSINESS_CONFIG)
            )
            .collect(Collectors.toList());

    public static final BusinessAttribute ORG_VIRTUAL_ORG_STRUCT_EXCEL_ATTRIBUTE =
            BusinessAttribute.builder()
                    .name(BUSINESS_NAME)
                    .batchSize(IMPORT_BATCH_SIZE)
                    .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
                    .sheets(SHEETS)
                    .build();

    /**
     * Returns the SHEETS list itself, not a copy.
     */
    public static List<ExcelSheet> getSheets() {
        return SHEETS;
    }
}
