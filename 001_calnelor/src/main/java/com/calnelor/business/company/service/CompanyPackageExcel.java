/*
 * Holds the Excel settings for company service package import and export: one template file,
 * separate import and export sheet names, a batch size of 1000, and one BusinessAttribute for each
 * direction. Both attributes share the template path and batch size and differ only in name and
 * sheet, each with one sheet at index 0. CompanyServicePackageExcelExportServiceImpl matches
 * requested sheets against SN_EXPORT_COMPANY_PACKAGE.
 */
package com.calnelor.business.company.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CompanyPackageExcel {

    /**
     * Private, so the class is used only through its constants.
     */
    private CompanyPackageExcel(){
    }

    public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/company/公司服务包导出v2.xlsx";
    /**
     * sheet name for import
     */
    public static final String SN_IMPORT_COMPANY_PACKAGE = "公司服务包列表";
    /**
     * sheet name for export
     */
    public static final String SN_EXPORT_COMPANY_PACKAGE = "公司服务包绑定记录";

    /**
     * Each business name equals its sheet name, so each attribute's name matches its single sheet.
     */
    public static final String IMPORT_BUSINESS_NAME = SN_IMPORT_COMPANY_PACKAGE;

    public static final String EXPORT_BUSINESS_NAME = SN_EXPORT_COMPANY_PACKAGE;

    // ---------- per batch data count ----------
    /**
     * import/export batch size (count record / per batch)
     */
    public static final Integer IMPORT_BATCH_SIZE = 1000;

    private static final List<ExcelSheet> IMPORT_SHEETS = Stream
            .of(
                    new ExcelSheet(0, SN_IMPORT_COMPANY_PACKAGE)
            )
            .collect(Collectors.toList());

    private static final List<ExcelSheet> EXPORT_SHEETS = Stream
            .of(
                    new ExcelSheet(0, SN_EXPORT_COMPANY_PACKAGE)
            )
            .collect(Collectors.toList());

    /**
     * Named with the import sheet name, the same value as IMPORT_BUSINESS_NAME.
     */
    public static final BusinessAttribute IMPORT_ATTRIBUTE = BusinessAttribute.builder()
            .name(SN_IMPORT_COMPANY_PACKAGE)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(IMPORT_SHEETS)
            .build();

    public static final BusinessAttribute EXPORT_ATTRIBUTE = BusinessAttribute.builder()
            .name(EXPORT_BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(EXPORT_SHEETS)
            .build();
}
