/*
 * Bundles a preset role's columns and app name with a list of ServicePackageDto. With @Data and
 * only a no-args constructor, the fields are filled through setters.
 */
package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Preset role with the service packages it is built from.
 */
@Data
@NoArgsConstructor
public class PreRoleDTO implements Serializable {
    private Long id;
    private Long tenantId;
    private String code;
    private String name;
    private String roleDesc;
    private Integer type;
    private Integer status;
    private Date createTime;
    private Date updateTime;
    private String appName;
    private List<com.calnelor.domain.resource.ServicePackageDto> servicePackageDtos;
}
