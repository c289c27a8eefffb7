/*
 * Holds one import row that links or unlinks a business organization code and an administrative
 * organization code, with the action limited to 新建 or 删除. Every setter trims, so validation and
 * later lookups see codes without surrounding spaces.
 */
package com.calnelor.business.org.virtual.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import com.calnelor.validation.constraints.StringInclude;

import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;

public class OrgVirtualOrgStructImportDto extends DataRow {
    @ExcelProperty("操作")
    @StringInclude(message = "操作 应该为:{\"新建\",\"删除\"}", range = {"新建", "删除"})
    @NotBlank(message = "操作不能为空")
    private String action;

    /**
     * Both codes must be non-blank after trimming, so a row that gives only one side fails
     * validation.
     */
    @ExcelProperty("业务组织代码")
    @NotBlank(message = "业务组织代码不能为空")
    private String orgVirtualCode;

    @ExcelProperty("行政组织代码")
    @NotBlank(message = "行政组织代码不能为空")
    private String orgStructCode;

    /**
     * The name is the one optional, unchecked field, so it can be empty even when the code is set.
     */
    @ExcelProperty("行政组织名称")
    private String orgStructName;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setOrgVirtualCode(String orgVirtualCode) {
        this.orgVirtualCode = StringUtils.trim(orgVirtualCode);
    }

    public void setOrgStructCode(String orgStructCode) {
        this.orgStructCode = StringUtils.trim(orgStructCode);
    }

    public void setOrgStructName(String orgStructName) {
        this.orgStructName = StringUtils.trim(orgStructName);
    }

    public String getAction() {
        return this.action;
    }

    public String getOrgVirtualCode() {
        return this.orgVirtualCode;
    }

    public String getOrgStructCode() {
        return this.orgStructCode;
    }

    public String getOrgStructName() {
        return this.orgStructName;
    }

    @Override
    public String toString() {
        return "OrgVirtualOrgStructImportDto(action=" + this.getAction() + ", orgVirtualCode=" + this.getOrgVirtualCode() + ", orgStructCode=" + this.getOrgStructCode() + ", orgStructName=" + this.getOrgStructName() + ")";
    }
}
