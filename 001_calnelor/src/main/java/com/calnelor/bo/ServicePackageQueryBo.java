package com.calnelor.bo;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Conditions of a service package query (copied from the service package query model).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServicePackageQueryBo {
    private Long appId;
    private Long servicePackageId;
    private Set<Long> servicePackageIds;
    private String servicePackageCode;
    private String servicePackageName;
    private Integer status;
    private String[] sheets;
}
