/*
 * Flat row joining org, tenant and company values, made through Lombok's constructors; only
 * companyNos holds several values per row.
 */
package com.calnelor.dto.org;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A company org with its company and company numbers.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgCompanyDTO {
    private Long orgId;
    private String orgName;
    private String orgCode;
    private Long tenantId;
    private Long companyId;
    private String companyName;
    private String companyCode;
    private List<String> companyNos;
}
