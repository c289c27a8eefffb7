/*
 * Links one user to one role in a tenant, with the role's code, name and type. Constructor
 * arguments follow field order, starting with roleId.
 */
package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Role bound to a user.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleBindDTO implements Serializable {
    private Long roleId;
    private Long userId;
    private Long tenantId;
    private String roleCode;
    private String roleName;
    private Integer roleType;
}
