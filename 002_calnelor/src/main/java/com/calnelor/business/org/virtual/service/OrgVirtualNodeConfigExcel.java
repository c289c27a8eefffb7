/*
 * Holds the constants for the business organization tree's Excel import and export: template path,
 * sort field, business name, sheet names and a batch size of 1000. They are combined into
 * ORG_VIRTUAL_NODE_EXCEL_ATTRIBUTE, with sheet 0 for the tree and sheet 1 for linked employees.
 */
package com.calnelor.business.org.virtual.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class OrgVirtualNodeConfigExcel {

    /**
     * 默认模板名
     */
    public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/org/virtual/orgVirtualNodeExport.xlsx";

    /**
     * 排序字段名
     */
    public static final String SORT_FIELD = "createTime";

    /**
     * 业务组织树
     */
    public static final String BUSINESS_NAME = "业务组织树";

    /**
     * sheet name
     */
    public static final String SN_BUSINESS_CONFIG = "业务组织树";

    /**
     * sheet(2)
     */
    public static final String SN_BUSINESS_ACCOUNT_CONFIG = "关联员工";

    /**
     * 批量操作分页大小
     */
    public static final int IMPORT_BATCH_SIZE = 1000;

    /**
     * 导入导出SHEET
     * 第一个SHEET - 业务组织树，第二个SHEET - 关联员工
     */
    private static final List<ExcelSheet> SHEETS = Stream.of(new ExcelSheet(0, SN_BUSINESS_CONFIG),
            new ExcelSheet(1, SN_BUSINESS_ACCOUNT_CONFIG)).collect(Collectors.toList());

    /**
     * 业务组织树导入导出属性
     */
    public final static BusinessAttribute ORG_VIRTUAL_NODE_EXCEL_ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME).batchSize(IMPORT_BATCH_SIZE).exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(SHEETS).build();

    /**
     * 业务组织树导入导出属性>sheet
     * @return sheet列表
     */
    public static List<ExcelSheet> getSheets(){
        // Returns the same list instance that was given to ORG_VIRTUAL_NODE_EXCEL_ATTRIBUTE, not a
        // new list.
        return SHEETS;
    }

}
