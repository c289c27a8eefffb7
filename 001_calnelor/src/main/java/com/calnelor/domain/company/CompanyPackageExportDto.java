package com.calnelor.domain.company;

import lombok.Getter;
import lombok.Setter;

/**
 * One exported row of a company's service packages in a tenant.
 */
@Getter
@Setter
public class CompanyPackageExportDto {
    private String taxNum;
    private String companyName;
    private String tenantCode;
    private String tenantName;
    private String packageCodes;
    private String packageCode;
    private String packageName;
    private String statusName;
    private String updaterName;
    private String updateTime;
}
