/*
 * Holds the static Excel settings for the user export: seven sheets at indexes 0 to 6, covering
 * basic user data and the user's links to organizations, invoice types, tax devices, tax
 * terminals, roles and extension fields. A BusinessAttribute bundles these sheets with the
 * business name, a batch size of 3000 and the template path.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UserExcel {

    public static final String DEFAULT_TEMPLATE_FILE_NAME = "template/user/userExport.xlsx";

    /**
     * sheet员工基本信息
     */
    public static final String SN_USER = "员工基本信息";

    /**
     * sheet员工和组织关系
     */
    public static final String SN_USER_ORG = "员工和组织关系";
    /**
     * sheet员工和发票类型
     */
    public static final String SN_USER_INVOICE_TYPE = "员工和发票类型";
    /**
     * sheet员工和税控设备
     */
    public static final String SN_USER_DEVICE = "员工和税控设备";
    /**
     * sheet员工和税控终端
     */
    public static final String SN_USER_TERMINAL = "员工和税控终端";
    /**
     * sheet员工和角色
     */
    public static final String SN_USER_ROLE = "员工和角色";
    /**
     * sheet员工和扩展字段
     */
    public static final String SN_USER_EXT = "员工和扩展字段";

    /**
     * excel名称
     */
    public static final String BUSINESS_NAME = "用户相关信息";

    public static final Integer IMPORT_BATCH_SIZE = 3000;

    /**
     * Each sheet pairs a zero-based index with one of the name constants above, and the indexes
     * follow declaration order.
     */
    private static final List<ExcelSheet> SHEETS = Stream.of(
            //主体信息
            new ExcelSheet(0, SN_USER),
            new ExcelSheet(1, SN_USER_ORG),
            new ExcelSheet(2, SN_USER_INVOICE_TYPE),
            new ExcelSheet(3, SN_USER_DEVICE),
            new ExcelSheet(4, SN_USER_TERMINAL),
            new ExcelSheet(5, SN_USER_ROLE),
            new ExcelSheet(6, SN_USER_EXT)
    ).collect(Collectors.toList());

    public static List<ExcelSheet> getSheets() {
        return SHEETS;
    }

    /**
     * Built after SHEETS is initialized, so the attribute receives the populated list.
     */
    public static final BusinessAttribute ATTRIBUTE = BusinessAttribute.builder()
            .name(BUSINESS_NAME)
            .batchSize(IMPORT_BATCH_SIZE)
            .exportTemplateFile(DEFAULT_TEMPLATE_FILE_NAME)
            .sheets(SHEETS)
            .build();

}
