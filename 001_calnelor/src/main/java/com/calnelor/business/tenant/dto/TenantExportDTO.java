/*
 * Holds one tenant's row for export (identifier, name, code, company count, admin and tags), with
 * a Lombok toString that prints the whole row.
 */
package com.calnelor.business.tenant.dto;

import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@ToString
public class TenantExportDTO {

    private String tenantId;

    private String tenantName;

    private String tenantCode;

    private Long companyCount;

    private String admin;

    private String tags;


    /**
     * Every string setter trims surrounding whitespace through StringUtils.trim, which leaves null
     * as null, so " t1 " is stored as "t1"; the getters return the stored value untouched.
     */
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
        this.tags = StringUtils.trim(tags);
    }

    /**
     * The count is a nullable Long stored as given, with no trimming or range check.
     */
    public void setCompanyCount(Long companyCount) {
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
}
