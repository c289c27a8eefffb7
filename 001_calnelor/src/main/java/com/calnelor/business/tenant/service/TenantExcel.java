/*
 * Holds the static Excel settings for the tenant export: a single sheet at index 0 named by
 * SN_TENANT, and a BusinessAttribute that combines that sheet list with the business name, a batch
 * size of 3000 and the template path.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TenantExcel {

    public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/tenant/tenantExport.xlsx";

    public static final String SN_TENANT = "租户信息";

    /**
     * excel名称
     */
    public static final String BUSINESS_NAME = "租户信息";

    private static final Integer IMPORT_BATCH_SIZE = 3000;

    private static List<ExcelSheet> SHEETS = Stream.of(
            //主体信息
            new ExcelSheet(0, SN_TENANT)
    ).collect(Collectors.toList());

    public static List<ExcelSheet> getSheets() {
        return SHEETS;
    }

    /**
     * Declared after SHEETS, so static initialization has already built the list when the builder
     * reads it.
     */
    public static final BusinessAttribute ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(SHEETS)
            .build();

}
