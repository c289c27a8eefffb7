package com.calnelor.event.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A company renamed: orgs and tenants that carried the old name take the new one.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class CompanyNameChanged {
    private Long companyId;
    private String preCompanyName;
    private String postCompanyName;
}
