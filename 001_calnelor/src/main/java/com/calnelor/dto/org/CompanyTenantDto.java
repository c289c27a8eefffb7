package com.calnelor.dto.org;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tenant that a company belongs to (through a company org).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CompanyTenantDto {
    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    private Long orgId;
    private Long companyId;
}
