/*
 * Holds static settings for three batch Excel import and export businesses, with one nested holder
 * class per business. Each holder defines its row action labels, export and import template paths,
 * sheet names, a batch size of 3000 and a two-entry sheet list. It then folds the name, batch
 * size, template paths and sheet list into one prebuilt BusinessAttribute. Callers can read the
 * individual constants, call getSheets, or use ATTRIBUTE.
 */
package com.calnelor.business.resource.service;

import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.ExcelSheet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ResourceExcelConfig {

    /**
     * 资源码
     */
    public static class ResourceServiceApiConfig {
        /**
         * The add and update labels have the same text as those in ResourceSetConfig, so a label
         * string alone does not show which holder it came from.
         */
        public static final String RESOURCE_ACTION_ADD = "新建";
        public static final String RESOURCE_ACTION_UPDATE = "修改";
        public static final String SERVICE_API_ACTION_ADD_BIND = "新建并绑定";
        public static final String SERVICE_API_ACTION_BIND = "绑定";
        public static final String SERVICE_API_ACTION_UN_BIND = "解绑";

        public static final String EXPORT_TEMPLATE_FILE_NAME = "template/resource/resourceExport.xlsx";
        public static final String IMPORT_TEMPLATE_FILE_NAME = "templates/batch/batch_resource_import_template.xlsx";

        public static final String SORT_FIELD = "createTime";
        public static final String BUSINESS_NAME = "资源码";
        public static final String RESOURCE_SHEET = "资源码";
        public static final String SERVICE_API_SHEET = "服务API";

        /**
         * Declared as Integer rather than int, so it is not a compile-time constant and is
         * assigned in textual order during class initialisation.
         */
        public static final Integer IMPORT_BATCH_SIZE = 3000;

        /**
         * Pairs index 0 with RESOURCE_SHEET and index 1 with SERVICE_API_SHEET, and is built once
         * when the class initialises.
         */
        private static final List<ExcelSheet> SHEETS = Stream.of(
                new ExcelSheet(0, ResourceServiceApiConfig.RESOURCE_SHEET),
                new ExcelSheet(1, ResourceServiceApiConfig.SERVICE_API_SHEET)
        ).collect(Collectors.toList());

        /**
         * Returns the same list instance on every call, the one passed into ATTRIBUTE, not a copy.
         */
        public static List<ExcelSheet> getSheets() {
            return SHEETS;
        }

        /**
         * Must stay below SHEETS and IMPORT_BATCH_SIZE, because static fields initialise top to
         * bottom; declared earlier, the builder would read them before they were set, while the
         * String constants are inlined and do not depend on order.
         */
        public static final BusinessAttribute ATTRIBUTE = BusinessAttribute.builder()
                .name(BUSINESS_NAME)
                .batchSize(IMPORT_BATCH_SIZE)
                .exportTemplateFile(EXPORT_TEMPLATE_FILE_NAME)
                .importTemplateFile(IMPORT_TEMPLATE_FILE_NAME)
                .sheets(SHEETS)
                .build();
    }

    /**
     * 功能集
     */
    public static class ResourceSetConfig {
        public static final String RESOURCE_SET_ACTION_ADD = "新建";
        public static final String RESOURCE_SET_ACTION_UPDATE = "修改";
        public static final String RESOURCE_SET_RESOURCE_ACTION_BIND = "绑定";
        public static final String RESOURCE_SET_RESOURCE_ACTION_UN_BIND = "解绑";

        public static final String EXPORT_TEMPLATE_FILE_NAME = "template/resource/resource-setExport.xlsx";
        public static final String IMPORT_TEMPLATE_FILE_NAME = "templates/batch/batch_resource_set_import_template.xlsx";

        public static final String SORT_FIELD = "createTime";
        public static final String BUSINESS_NAME = "功能集";
        public static final String RESOURCE_SET_SHEET = "功能集";
        public static final String RESOURCE_SHEET = "资源码";

        public static final Integer IMPORT_BATCH_SIZE = 3000;

        /**
         * Follows the same layout as the resource code holder, with index 0 RESOURCE_SET_SHEET and
         * index 1 RESOURCE_SHEET, whose text equals ResourceServiceApiConfig.RESOURCE_SHEET.
         */
        private static final List<ExcelSheet> SHEETS = Stream.of(
                new ExcelSheet(0, ResourceSetConfig.RESOURCE_SET_SHEET),
                new ExcelSheet(1, ResourceSetConfig.RESOURCE_SHEET)
        ).collect(Collectors.toList());

        public static List<ExcelSheet> getSheets() {
            return SHEETS;
        }

        /**
         * Has the same ordering dependence on SHEETS and IMPORT_BATCH_SIZE as
         * ResourceServiceApiConfig.ATTRIBUTE.
         */
        public static final BusinessAttribute ATTRIBUTE = BusinessAttribute.builder()
                .name(BUSINESS_NAME)
                .batchSize(IMPORT_BATCH_SIZE)
                .exportTemplateFile(EXPORT_TEMPLATE_FILE_NAME)
                .importTemplateFile(IMPORT_TEMPLATE_FILE_NAME)
                .sheets(SHEETS)
                .build();
    }

    /**
     * 服务包
     */
    public static class ServicePackageConfig {
        /**
         * This holder defines only bind and unbind labels, with no add or update labels.
         */
        public static final String SERVICE_PACKAGE_RESOURCE_SET_ACTION_BIND = "绑定";
        public static final String SERVICE_PACKAGE_RESOURCE_SET_ACTION_UN_BIND = "解绑";

        public static final String EXPORT_TEMPLATE_FILE_NAME = "template/resource/service-packageExport.xlsx";
        public static final String IMPORT_TEMPLATE_FILE_NAME = "templates/batch/batch_service_package_import_template.xlsx";

        /**
         * Unlike the other two holders, BUSINESS_NAME differs from the first sheet's name, so the
         * name given to ATTRIBUTE does not match SERVICE_PACKAGE_SHEET.
         */
        public static final String BUSINESS_NAME = "产品服务";
        public static final String SERVICE_PACKAGE_SHEET = "产品服务包";
        public static final String RESOURCE_SET_SHEET = "关联功能集";

        public static final Integer IMPORT_BATCH_SIZE = 3000;

        /**
         * Index 0 is the service package sheet and index 1 the linked resource set sheet.
         */
        private static final List<ExcelSheet> SHEETS = Stream.of(new ExcelSheet(0, ServicePackageConfig.SERVICE_PACKAGE_SHEET), new ExcelSheet(1, ServicePackageConfig.RESOURCE_SET_SHEET))
                .collect(Collectors.toList());

        public static List<ExcelSheet> getSheets() {
            return SHEETS;
        }
        /**
         * Relies on SHEETS and IMPORT_BATCH_SIZE already being set, so it must stay below them.
         */
        public static final BusinessAttribute ATTRIBUTE = BusinessAttribute.builder()
                .name(BUSINESS_NAME)
                .batchSize(IMPORT_BATCH_SIZE)
                .exportTemplateFile(EXPORT_TEMPLATE_FILE_NAME)
                .importTemplateFile(IMPORT_TEMPLATE_FILE_NAME)
                .sheets(SHEETS)
                .build();
    }
}
