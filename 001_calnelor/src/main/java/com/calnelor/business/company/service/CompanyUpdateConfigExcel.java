/*
 * Holds the constants for the company batch-modification Excel business and assembles them into
 * one BusinessAttribute. That attribute carries the business name, an import batch size of 1000,
 * the export and import template file names, and a single sheet at index 0 named after the
 * business.
 */
package com.calnelor.business.company.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CompanyUpdateConfigExcel {

    /**
     * This class only holds constants, so the private constructor blocks instantiation.
     */
    private CompanyUpdateConfigExcel() {}

    /**
     * 导出excel模板名
     */
    public static final String EXPORT_TEMPLATE_FILE_NAME = "无导出业务";

    /**
     * 导入excel模板名
     */
    public static final String IMPORT_TEMPLATE_FILE_NAME = "";

    /**
     * 公司设置
     */
    public static final String SN_COMPANY_CONFIG = "公司批量修改";

    /**
     * 业务名
     */
    public static final String BUSINESS_NAME = SN_COMPANY_CONFIG;

    /**
     * 导入批量大小
     */
    public static final int IMPORT_BATCH_SIZE = 1000;

    /**
     * This must stay declared above ATTRIBUTE, because ATTRIBUTE reads it during static
     * initialization.
     */
    private final static List<ExcelSheet> SHEETS = Stream.of(
            new ExcelSheet(0, SN_COMPANY_CONFIG)
    ).collect(Collectors.toList());

    /**
     * 业务配置
     */
    public static final BusinessAttribute ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(EXPORT_TEMPLATE_FILE_NAME)
            .importTemplateFile(IMPORT_TEMPLATE_FILE_NAME)
            .sheets(SHEETS)
            .build();

    /**
     * Returns the list held in SHEETS itself, not a copy.
     */
    public static List<ExcelSheet> getSheets() {
        return SHEETS;
    }
}
