/*
 * Flattens a role and one of its resourcesets into a single export row. The role id is held as a
 * String here, not a Long.
 */
package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Role row of a role export.
 */
@Data
@NoArgsConstructor
public class RoleExportDto implements Serializable {
    private String roleId;
    private String roleCode;
    private String roleName;
    private String roleDesc;
    private Integer type;
    private Integer status;
    private String resourcesetCode;
    private String resourcesetName;
}
