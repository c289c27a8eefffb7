/*
 * Holds one row of an import sheet that pairs an account with a role code and an action; EasyExcel
 * matches its fields to the sheet by column heading. Every setter trims its value, so blanks
 * around a cell's text are dropped and a null cell stays null.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;

public class RoleAccountImportDto extends DataRow {
    /**
     * Action has no constraint, so validation accepts a blank action cell.
     */
    @ExcelProperty(value = "操作")
    private String action;
    @ExcelProperty(value = "账号")
    @NotBlank(message = "账号不能为空")
    private String account;
    @ExcelProperty(value = "角色代码")
    @NotBlank(message = "角色代码不能为空")
    private String roleCode;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setAccount(String account) {
        this.account = StringUtils.trim(account);
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = StringUtils.trim(roleCode);
    }

    public java.lang.String getAction() {
        return this.action;
    }

    public java.lang.String getAccount() {
        return this.account;
    }

    public java.lang.String getRoleCode() {
        return this.roleCode;
    }

    public java.lang.String toString() {
        return "RoleAccountImportDto(action=" + this.getAction() + ", account=" + this.getAccount() + ", roleCode=" + this.getRoleCode() + ")";
    }
}
