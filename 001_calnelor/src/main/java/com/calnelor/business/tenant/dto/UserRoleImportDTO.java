/*
 * Holds one row of an import sheet that assigns a role code to an account, plus an action column;
 * EasyExcel matches the fields by heading. Every setter trims its value, so the constraints below
 * judge the trimmed text.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import java.io.Serializable;

import javax.validation.constraints.NotEmpty;

import org.apache.commons.lang3.StringUtils;

public class UserRoleImportDTO extends DataRow implements Serializable {
    @ExcelProperty(value = "操作")
    private java.lang.String action;
    /**
     * NotEmpty rejects null and empty values; a cell of only spaces also fails when it arrives
     * through the setter, because the setter has already trimmed it to empty.
     */
    @NotEmpty(message = "账号不能为空")
    @ExcelProperty(value = "账号")
    private java.lang.String username;
    @NotEmpty(message = "角色代码不能为空")
    @ExcelProperty(value = "角色代码")
    private java.lang.String roleCode;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setUsername(String username) {
        this.username = StringUtils.trim(username);
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = StringUtils.trim(roleCode);
    }

    public java.lang.String getAction() {
        return this.action;
    }

    public java.lang.String getUsername() {
        return this.username;
    }

    public java.lang.String getRoleCode() {
        return this.roleCode;
    }

    public java.lang.String toString() {
        return "UserRoleImportDTO(action=" + this.getAction() + ", username=" + this.getUsername() + ", roleCode=" + this.getRoleCode() + ")";
    }
}
