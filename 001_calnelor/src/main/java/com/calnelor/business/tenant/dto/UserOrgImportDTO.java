/*
 * Holds one row of an import sheet that links an account to an organisation code and a company tax
 * number, plus an action column; EasyExcel matches the fields by heading. Setters trim each value,
 * so a cell of only spaces becomes an empty string.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;

import org.apache.commons.lang3.StringUtils;

public class UserOrgImportDTO extends DataRow implements Serializable {
    @ExcelProperty(value = "操作")
    private java.lang.String action;
    /**
     * The account is the only constrained field. NotEmpty rejects null and empty values, and
     * because the setter trims first, a cell of only spaces that comes in through the setter also
     * fails.
     */
    @NotEmpty(message = "账号不能为空")
    @ExcelProperty(value = "账号")
    private java.lang.String username;
    @ExcelProperty(value = "组织代码")
    private java.lang.String orgCode;
    @ExcelProperty(value = "公司税号")
    private java.lang.String taxNum;


    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setUsername(String username) {
        this.username = StringUtils.trim(username);
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = StringUtils.trim(orgCode);
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = StringUtils.trim(taxNum);
    }

    public java.lang.String getAction() {
        return this.action;
    }

    public java.lang.String getUsername() {
        return this.username;
    }

    public java.lang.String getOrgCode() {
        return this.orgCode;
    }

    public java.lang.String getTaxNum() {
        return this.taxNum;
    }

    public java.lang.String toString() {
        return "UserOrgImportDTO(action=" + this.getAction() + ", username=" + this.getUsername() + ", orgCode=" + this.getOrgCode() + ", taxNum=" + this.getTaxNum() + ")";
    }
}
