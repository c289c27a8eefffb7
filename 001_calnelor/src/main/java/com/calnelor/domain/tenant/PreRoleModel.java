/*
 * Holds the same role columns and app name as PreRoleDTO, without the service package list. Only a
 * no-args constructor exists, so values come through the setters.
 */
package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Preset role as listed for a tenant.
 */
@Data
@NoArgsConstructor
public class PreRoleModel implements Serializable {
    private Long id;
    private Long tenantId;
    private String code;
    private String name;
    private String roleDesc;
    private Integer type;
    private Integer status;
    private String appName;
    private Date createTime;
    private Date updateTime;
}
