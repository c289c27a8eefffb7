/*
 * A company within one tenant with the names and ids of its bound service packages; the
 * seven-argument constructor fills the company and tenant fields and leaves both package lists
 * null to be set afterwards.
 */
package com.calnelor.domain.company;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.List;

/**
 * A company within one tenant, with the service packages bound to it there.
 */
@Getter
@Setter
@NoArgsConstructor
public class CompanyPackage {
    private Long companyId;
    private String companyCode;
    private String companyName;
    private String taxNum;
    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    private List<String> packageNames;
    private List<Long> packageIds;

    public CompanyPackage(Long companyId, String companyCode, String companyName, String taxNum, Long tenantId, String tenantCode, String tenantName) {
        this.companyId = companyId;
        this.companyCode = companyCode;
        this.companyName = companyName;
        this.taxNum = taxNum;
        this.tenantId = tenantId;
        this.tenantCode = tenantCode;
        this.tenantName = tenantName;
    }
}
