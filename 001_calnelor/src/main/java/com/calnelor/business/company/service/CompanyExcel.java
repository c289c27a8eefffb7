/*
 * Holds the fixed Excel settings for company import and export: template paths, business and sheet
 * names, a batch size of 3000, and three BusinessAttribute bundles built from them when the class
 * loads. Each bundle pairs a name with the batch size, a template path and a one-sheet list with
 * that sheet at index 0. CompanyExcelExportServiceImpl matches requested sheet names against
 * SN_COMPANY to decide what to export.
 */
package com.calnelor.business.company.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class CompanyExcel {

    /**
     * Private, so the class is used only through its static members.
     */
    private CompanyExcel () {
    }

    public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/company/companyExport.xlsx";

    /**
     * Ends with a slash and serves as the template path of both the company number import and the
     * extension import attributes.
     */
    public static final String ORG_EXPORT_TEMPLATE_FILE_NAME = "template/company/";

    public static final String BUSINESS_NAME = "公司信息";

    /**
     * The company sheet carries the same name as the business, so the exporter compares requested
     * sheet names with this value.
     */
    public static final String SN_COMPANY =  BUSINESS_NAME;

    public static final String BUSINESS_NAME_ORG_COMPANY_NUM = "公司编号导入";

    /**
     * Used only as the name of ORG_EXTENSION_IMPORT_ATTRIBUTE, whose sheet list is the same SHEETS
     * list used for company info.
     */
    public static final String BUSINESS_NAME_ORG_EXTENSION = "公司扩展信息";

    // ---------- 每批次同步条数----------
    /**
     * 每批次导入/导出条数
     */
    public static final Integer IMPORT_BATCH_SIZE = 3000;

    // ---------- excel sheetName---------//
    /**
     * 公司信息sheet
     */
    private static final List<ExcelSheet> SHEETS = Stream
            .of(new ExcelSheet(0, SN_COMPANY))
            .collect(Collectors.toList());

    /**
     * 公司编号导入
     */
    private static final List<ExcelSheet> BUSINESS_NAME_ORG_COMPANY_NUM_SHEETS = Stream
            .of(new ExcelSheet(0, BUSINESS_NAME_ORG_COMPANY_NUM))
            .collect(Collectors.toList());
    /**
     * 公司信息导入/导出属性
     */
    public static final BusinessAttribute COMPANY_EXCEL_ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(SHEETS)
            .build();

    /**
     * 公司编号导入
     */
    public static final BusinessAttribute ORG_COMPANY_NUM_IMPORT_ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME_ORG_COMPANY_NUM)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(ORG_EXPORT_TEMPLATE_FILE_NAME)
            .sheets(BUSINESS_NAME_ORG_COMPANY_NUM_SHEETS)
            .build();

    /**
     * 公司扩展信息导入
     */
    public static final BusinessAttribute ORG_EXTENSION_IMPORT_ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME_ORG_EXTENSION)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(ORG_EXPORT_TEMPLATE_FILE_NAME)
            .sheets(SHEETS)
            .build();

    /**
     * Returns the same list object that was passed to COMPANY_EXCEL_ATTRIBUTE and
     * ORG_EXTENSION_IMPORT_ATTRIBUTE, holding the company sheet at index 0.
     */
    public static List<ExcelSheet> getSheets() {
        return SHEETS;
    }
}
