/*
 * Carries one row of a user-to-organisation export: account, phone, email, organisation code and
 * name, tax number, and company numbers. Unlike the import rows, it has no column annotations and
 * no validation constraints. Every setter trims its value, which keeps leading and trailing blanks
 * out of the exported cells and passes null through unchanged.
 */
package com.calnelor.business.tenant.dto;

import com.calnelor.business.excel.DataRow;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class UserOrgExportDTO extends DataRow implements Serializable {
    private java.lang.String username;
    private java.lang.String telPhone;
    private java.lang.String email;
    private java.lang.String orgCode;
    private java.lang.String orgName;
    private java.lang.String taxNum;
    /**
     * Held as one string; nothing in this class splits or joins separate numbers.
     */
    private java.lang.String companyNos;

    /**
     * StringUtils.trim returns null for null, so an absent value stays absent instead of becoming
     * empty.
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

    public void setOrgCode(String orgCode) {
        this.orgCode = StringUtils.trim(orgCode);
    }

    public void setOrgName(String orgName) {
        this.orgName = StringUtils.trim(orgName);
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = StringUtils.trim(taxNum);
    }

    public void setCompanyNos(String companyNos) {
        this.companyNos = StringUtils.trim(companyNos);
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

    public java.lang.String getOrgCode() {
        return this.orgCode;
    }

    public java.lang.String getOrgName() {
        return this.orgName;
    }

    public java.lang.String getTaxNum() {
        return this.taxNum;
    }

    public java.lang.String getCompanyNos() {
        return this.companyNos;
    }

    /**
     * Lists only this class's own seven fields; nothing from DataRow appears.
     */
    public java.lang.String toString() {
        return "UserOrgExportDTO(username=" + this.getUsername() + ", telPhone=" + this.getTelPhone() + ", email=" + this.getEmail() + ", orgCode=" + this.getOrgCode() + ", orgName=" + this.getOrgName() + ", taxNum=" + this.getTaxNum() + ", companyNos=" + this.getCompanyNos() + ")";
    }
}
