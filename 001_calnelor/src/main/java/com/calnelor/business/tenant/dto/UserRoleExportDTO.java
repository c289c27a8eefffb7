/*
 * Carries one row of a user-to-role export with account, phone, email, role code and role name. It
 * has no column annotations or constraints. Every setter trims its value, so null stays null and
 * blanks around the text are dropped.
 */
package com.calnelor.business.tenant.dto;

import com.calnelor.business.excel.DataRow;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class UserRoleExportDTO extends DataRow implements Serializable {
    private java.lang.String username;
    private java.lang.String telPhone;
    private java.lang.String email;
    private java.lang.String roleCode;
    private java.lang.String roleName;

    /**
     * Because trimming happens when a value is set, each getter returns the already trimmed value.
     */
    public void setUsername(String username) {
        this.username = StringUtils.trim(username);
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = StringUtils.trim(telPhone);
    }

    public void setEmail(String email) {
        this.email = StringUtils.trim(email);
    }

    public void setRoleCode(String roleCode) {
        this.roleCode = StringUtils.trim(roleCode);
    }

    public void setRoleName(String roleName) {
        this.roleName = StringUtils.trim(roleName);
    }

    public java.lang.String getUsername() {
        return this.username;
    }

    public java.lang.String getTelPhone() {
        return this.telPhone;
    }

    public java.lang.String getEmail() {
        return this.email;
    }

    public java.lang.String getRoleCode() {
        return this.roleCode;
    }

    public java.lang.String getRoleName() {
        return this.roleName;
    }

    /**
     * Prints only the five fields declared here; any state held in DataRow is left out.
     */
    public java.lang.String toString() {
        return "UserRoleExportDTO(username=" + this.getUsername() + ", telPhone=" + this.getTelPhone() + ", email=" + this.getEmail() + ", roleCode=" + this.getRoleCode() + ", roleName=" + this.getRoleName() + ")";
    }
}
