/*
 * Carries an org role's columns, including fromRoleId as in RoleDto, with its bound orgs and
 * resourcesets. @Data adds accessors and equality over all fields.
 */
package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Org role (role bound to orgs) with its bound orgs and resourcesets.
 */
@Data
@NoArgsConstructor
public class OrgRoleDTO implements Serializable {
    private Long id;
    private Long tenantId;
    private String code;
    private String name;
    private String roleDesc;
    private Integer type;
    private Integer status;
    private Long orgId;
    private Long fromRoleId;
    private Date createTime;
    private String createrId;
    private String createrName;
    private Date updateTime;
    private String updaterId;
    private String updaterName;
    /**
     * Holds the bound orgs as GradingRoleOrg rows, the same type that grading roles use.
     */
    private List<GradingRoleOrg> orgs;
    private Map<Long, List<com.calnelor.domain.resource.ResourcesetDto>> resourcesetMap;
}
