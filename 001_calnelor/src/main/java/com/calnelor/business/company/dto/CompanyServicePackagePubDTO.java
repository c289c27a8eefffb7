package com.calnelor.business.company.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;

/**
 * <b>功能名：CompanyServicePackagePubDTO </b>
 */
@Getter
@Setter
@ToString
@FieldNameConstants
public class CompanyServicePackagePubDTO {
    /**
     * relationShipId
     */
    private Long relationShipId;
    /**
     * tenantId
     */
    private Long tenantId;
    /**
     * companyId
     */
    private Long companyId;
    /**
     * servicePackageId
     */
    private Long servicePackageId;
    /**
     * servicePackageStatus
     */
    private Integer servicePackageStatus;
    /**
     * bindStatus
     */
    private Integer bindStatus;
}
