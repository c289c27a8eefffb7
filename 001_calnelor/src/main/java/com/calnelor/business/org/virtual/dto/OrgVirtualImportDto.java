/*
 * Holds one row of a business organization Excel import, with each field bound to a column header
 * through ExcelProperty and checked by bean validation. String setters trim their input, so
 * surrounding spaces never reach the stored values. A cell of only spaces becomes empty and fails
 * the NotBlank checks on code and name, while a null cell stays null. status is not trimmed and
 * must be present; short name, description and the linked administrative organization code are
 * optional.
 */
package com.calnelor.business.org.virtual.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.tenant.excel.ExcelImportData;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.StringUtils;

public class OrgVirtualImportDto extends ExcelImportData {

    @ExcelProperty("业务组织代码")
    @NotBlank(message = "业务组织代码不能为空")
    private String orgCode;

    @ExcelProperty("业务组织名称")
    @NotBlank(message = "业务组织名称不能为空")
    private String orgName;

    @ExcelProperty("简称")
    private String shortName;

    @ExcelProperty("描述")
    private String orgDesc;

    @ExcelProperty("启用状态")
    @NotNull(message = "启用状态不能为空")
    private Integer status;

    /**
     * No constraint applies, so a blank cell is kept as an empty or null code.
     */
    @ExcelProperty("关联行政组织代码")
    private String orgStructCode;

    public void setOrgCode(String orgCode) {
        this.orgCode = StringUtils.trim(orgCode);
    }

    public void setOrgName(String orgName) {
        this.orgName = StringUtils.trim(orgName);
    }

    public void setShortName(String shortName) {
        this.shortName = StringUtils.trim(shortName);
    }

    public void setOrgDesc(String orgDesc) {
        this.orgDesc = StringUtils.trim(orgDesc);
    }

    public void setOrgStructCode(String orgStructCode) {
        this.orgStructCode = StringUtils.trim(orgStructCode);
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getOrgCode() {
        return this.orgCode;
    }

    public String getOrgName() {
        return this.orgName;
    }

    public String getShortName() {
        return this.shortName;
    }

    public String getOrgDesc() {
        return this.orgDesc;
    }

    public Integer getStatus() {
        return this.status;
    }

    public String getOrgStructCode() {
        return this.orgStructCode;
    }

    @Override
    public String toString() {
        return "OrgVirtualImportDto(orgCode=" + this.getOrgCode() + ", orgName=" + this.getOrgName() + ", shortName=" + this.getShortName() + ", orgDesc=" + this.getOrgDesc() + ", status=" + this.getStatus() + ", orgStructCode=" + this.getOrgStructCode() + ")";
    }
}
