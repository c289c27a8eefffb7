/*
 * Pairs each downloadable import template with its file and download names, in two enums: Template
 * for the single-entity imports of users, orgs, companies and roles, and BatchImportTemplate for
 * the batch imports of orgs, resource codes, function sets and service packages.
 */
package com.calnelor.enums;

/**
 * Downloadable import templates: the file under the templates folder and the name it is downloaded as.
 */
public interface FileTemplateEnum {

    /**
     * The pairs are fixed in these constants, so a file or download name changes only by editing
     * an entry here.
     */
    enum Template {
        USER("user_import_template.xlsx", "用户导入模板.xlsx"),
        ORG("org_import_template.xlsx", "组织导入模板.xlsx"),
        COMPANY("company_import_template.xlsx", "公司导入模板.xlsx"),
        ROLE("role_import_template.xlsx", "角色导入模板.xlsx");

        private final String fileName;
        private final String targetName;

        Template(String fileName, String targetName) {
            this.fileName = fileName;
            this.targetName = targetName;
        }

        public String fileName() {
            return fileName;
        }

        public String targetName() {
            return targetName;
        }
    }

    /**
     * Same shape as Template but a distinct type, so a method taking one of the two enums cannot
     * be given a constant of the other.
     */
    enum BatchImportTemplate {
        ORG("batch_import_org_template_V3.xlsx", "批量导入组织模板.xlsx"),
        RESOURCE("batch_resource_import_template.xlsx", "批量导入资源码模板.xlsx"),
        RESOURCE_SET("batch_resource_set_import_template.xlsx", "批量导入功能集模板.xlsx"),
        SERVICE_PACKAGE("batch_service_package_import_template.xlsx", "批量导入服务包模板.xlsx");

        private final String fileName;
        private final String targetName;

        BatchImportTemplate(String fileName, String targetName) {
            this.fileName = fileName;
            this.targetName = targetName;
        }

        public String fileName() {
            return fileName;
        }

        public String targetName() {
            return targetName;
        }
    }
}
