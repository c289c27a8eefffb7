package com.calnelor.dto.resource;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A service package row of a service package query.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServicePackageDTO {
    private Long servicePackageId;
    private Long appId;
    private String servicePackageCode;
    private String servicePackageName;
    private Integer status;
}
