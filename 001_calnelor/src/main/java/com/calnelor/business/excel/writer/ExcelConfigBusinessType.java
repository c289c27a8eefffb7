/*
 * Lists the Excel import and export business types. Each type is bound to a BusinessAttribute and
 * reports that attribute's name, batch size, export template and sheet list through the
 * BusinessType interface. Every getter except getName delegates to the attribute, so the
 * constructor argument alone decides how a constant behaves.
 */
package com.calnelor.business.excel.writer;

import com.calnelor.business.company.service.CompanyConfigExcel;
import com.calnelor.business.company.service.CompanyExcel;
import com.calnelor.business.company.service.CompanyPackageExcel;
import com.calnelor.business.company.service.CompanyUpdateConfigExcel;
import com.calnelor.business.excel.BusinessAttribute;
import com.calnelor.business.excel.BusinessType;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.org.virtual.service.OrgVirtualConfigExcel;
import com.calnelor.business.org.virtual.service.OrgVirtualNodeConfigExcel;
import com.calnelor.business.org.virtual.service.OrgVirtualOrgStructConfigExcel;
import com.calnelor.business.resource.service.ResourceExcelConfig;
import com.calnelor.business.tenant.excel.OrgImportExcel;
import com.calnelor.business.tenant.service.RoleConfigExcel;
import com.calnelor.business.tenant.service.TenantExcel;
import com.calnelor.business.tenant.service.UserExcel;

import java.util.List;

/**
 * Some constants share one attribute. ORG_VIRTUAL_CONFIG_EXCEL_FILE and ORG_VIRTUAL_IMPORT share
 * theirs, as do the virtual node export and import. Each such pair reports the same business name,
 * batch size, template and sheets and differs only in getName.
 */
public enum ExcelConfigBusinessType implements BusinessType {
    /**
     * 租户导出
     */
    COMPANY_EXCEL_FILE(CompanyExcel.COMPANY_EXCEL_ATTRIBUTE),
    /**
     * 公司导出
     */
    COMPANY_CONFIG_EXCEL_FILE(CompanyConfigExcel.COMPANY_CONFIG_EXCEL_ATTRIBUTE),
    /**
     * 公司名称、税号更改
     */
    COMPANY_NAME_TAX_NUM_IMPORT(CompanyUpdateConfigExcel.ATTRIBUTE),
    /**
     * 公司产品包配置导入
     */
    COMPANY_PACKAGE_IMPORT(CompanyPackageExcel.IMPORT_ATTRIBUTE),
    /**
     * 公司产品包配置导出
     */
    COMPANY_PACKAGE_EXPORT(CompanyPackageExcel.EXPORT_ATTRIBUTE),
    /**
     * 组织导入——绑定公司
     */
    ORG_COMPANY_NUM_IMPORT(CompanyExcel.ORG_COMPANY_NUM_IMPORT_ATTRIBUTE),
    /**
     * 组织导入
     */
    ORG_IMPORT(OrgImportExcel.ATTRIBUTE),
    /**
     * 资源实体
     */
    RESOURCE_EXCEL_FILE(ResourceExcelConfig.ResourceServiceApiConfig.ATTRIBUTE),
    /**
     * 数据资源组
     */
    RESOURCE_SET_EXCEL_FILE(ResourceExcelConfig.ResourceSetConfig.ATTRIBUTE),
    /**
     * 服务包
     */
    SERVICE_PACKAGE_EXCEL_FILE(ResourceExcelConfig.ServicePackageConfig.ATTRIBUTE),
    /**
     * 用户批量导入
     */
    USER_IMPORT(UserExcel.ATTRIBUTE),
    /**
     * 租户导出
     */
    TENANT_EXCEL_FILE(TenantExcel.ATTRIBUTE),
    /**
     * 角色绑定用户
     */
    ROLE_BIND_ACCOUNT_IMPORT(RoleConfigExcel.ROLE_ACCOUNT_ATTRIBUTE),
    /**
     * 角色导出
     */
    ROLE_EXCEL_FILE(RoleConfigExcel.ROLE_ATTRIBUTE),

    /**
     * 组织支持公司扩展
     */
    ORG_EXTENSION_IMPORT(CompanyExcel.ORG_EXTENSION_IMPORT_ATTRIBUTE),

    /**
     * 虚拟组织导出
     */
    ORG_VIRTUAL_CONFIG_EXCEL_FILE(OrgVirtualConfigExcel.ORG_VIRTUAL_EXCEL_ATTRIBUTE),

    /**
     * 虚拟组织节点映射导出
     */
    ORG_VIRTUAL_NODE_CONFIG_EXCEL_FILE(OrgVirtualNodeConfigExcel.ORG_VIRTUAL_NODE_EXCEL_ATTRIBUTE),

    /**
     * 虚拟组织导入
     */
    ORG_VIRTUAL_IMPORT(OrgVirtualConfigExcel.ORG_VIRTUAL_EXCEL_ATTRIBUTE),

    /**
     * 虚拟组织节点映射导入
     */
    ORG_VIRTUAL_NODE_IMPORT(OrgVirtualNodeConfigExcel.ORG_VIRTUAL_NODE_EXCEL_ATTRIBUTE),

    /**
     * 组织映射配置导出
     */
    ORG_VIRTUAL_ORG_STRUCT_CONFIG_EXCEL_FILE(OrgVirtualOrgStructConfigExcel.ORG_VIRTUAL_ORG_STRUCT_EXCEL_ATTRIBUTE),
    /**
     * New constants go above this semicolon, each with the attribute that defines it.
     */
    ;

    /**
     * Set once per constant; everything except the constant's own name comes from it.
     */
    private final BusinessAttribute attribute;

    ExcelConfigBusinessType(BusinessAttribute attribute) {
        this.attribute = attribute;
    }

    /**
     * Returns the attribute's display name, which another constant may share.
     */
    @Override
    public String getBusinessName() {
        return attribute.getName();
    }

    /**
     * Returns the enum constant's own name, for example "USER_IMPORT", which stays distinct even
     * where attributes are shared.
     */
    @Override
    public String getName() {
        return this.name();
    }

    /**
     * Passes the attribute's batch size through unchanged.
     */
    @Override
    public Integer batchSize() {
        return attribute.getBatchSize();
    }

    @Override
    public String getExportTemplateFile() {
        return attribute.getExportTemplateFile();
    }

    /**
     * Sheet definitions come straight from the attribute.
     */
    @Override
    public List<ExcelSheet> sheets() {
        return attribute.getSheets();
    }
}
