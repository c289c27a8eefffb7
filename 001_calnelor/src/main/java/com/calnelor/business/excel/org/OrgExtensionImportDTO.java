/*
 * Holds one spreadsheet row for importing a key/value extension entry of an organization under a
 * tenant. EasyExcel maps columns by the header names in @ExcelProperty. Setters trim each value,
 * so the validation constraints check trimmed text for data set through them.
 */
package com.calnelor.business.excel.org;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;

public class OrgExtensionImportDTO extends DataRow{
    /**
     * No constraint applies here, so the action may be null or blank.
     */
    @ExcelProperty("操作")
    protected String action;

    @ExcelProperty("租户代码")
    @NotBlank(message = "租户代码不能为空")
    private String tenantCode;
    @ExcelProperty("组织代码")
    @NotBlank(message = "组织代码不能为空")
    private String orgCode;
    @ExcelProperty("key")
    @NotBlank(message = "Key不能为空")
    private String key;
    @ExcelProperty("value")
    @Size(min = 1, max = 250, message = "长度范围在1~250个字符")
    @NotBlank(message = "value不能为空")
    private String value;

    public void setAction(String action) {
        // StringUtils.trim returns null for null input, so an empty cell stays null instead of
        // throwing.
        this.action = StringUtils.trim(action);
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = StringUtils.trim(tenantCode);
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = StringUtils.trim(orgCode);
    }

    public void setKey(String key) {
        this.key = StringUtils.trim(key);
    }

    public void setValue(String value) {
        this.value = StringUtils.trim(value);
    }

    public String getAction() {
        return action;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null".
        return "OrgExtensionImportDTO(action=" + getAction() + ", tenantCode=" + getTenantCode() + ", orgCode=" + getOrgCode() + ", key=" + getKey() + ", value=" + getValue() + ")";
    }

}
