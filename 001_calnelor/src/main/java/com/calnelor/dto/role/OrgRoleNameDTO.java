package com.calnelor.dto.role;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The name of an org role that a user holds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgRoleNameDTO {
    private Long userId;
    private String roleName;
}
