package com.calnelor.dto.company;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service package that a company holds in a tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompanyServicePackageDTO {
    private Long companyId;
    private Long tenantId;
    private Long servicePackageId;
    private String servicePackageName;
}
