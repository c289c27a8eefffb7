package com.calnelor.event.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A company number about to be saved on an org: it must be unique in the tenant.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class CompanyNoChangedValid {
    private Long id;
    private Long tenantId;
    private String companyNo;
}
