/*
 * Carries one tenant row for export: id, name, code, company count, admin and tags. Setters for
 * id, name, code and admin trim the value with StringUtils.trim, so " abc " becomes "abc" and null
 * stays null. Tags and company count are stored exactly as given. toString prints all six fields
 * through their getters.
 */
package com.calnelor.business.tenant.dto;

import org.apache.commons.lang3.StringUtils;

public class TenantExportDTO {

    private String tenantId;
    private String tenantName;
    private String tenantCode;
    private Long companyCount;
    private String admin;
    private String tags;

    public void setTenantId(String tenantId) {
        this.tenantId = StringUtils.trim(tenantId);
    }

    public void setTenantName(String tenantName) {
        this.tenantName = StringUtils.trim(tenantName);
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = StringUtils.trim(tenantCode);
    }

    public void setAdmin(String admin) {
        this.admin = StringUtils.trim(admin);
    }

    public void setTags(String tags) {
        // Tags are not trimmed, so surrounding whitespace is kept.
        this.tags = tags;
    }

    public void setCompanyCount(final Long companyCount) {
        this.companyCount = companyCount;
    }

    public String getTenantId() {
        return tenantId;
    }


    public String getTenantName() {
        return tenantName;
    }

    public String getTenantCode() {
        return tenantCode;
    }

    public Long getCompanyCount() {
        return companyCount;
    }

    public String getAdmin() {
        return admin;
    }

    public String getTags() {
        return tags;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null".
        return "TenantExportDTO(" +
                "tenantId=" + getTenantId() +
                ", tenantName=" + getTenantName() +
                ", tenantCode=" + getTenantCode() +
                ", companyCount=" + getCompanyCount() +
                ", admin=" + getAdmin() +
                ", tags=" + getTags() +
                ")";
    }

}
