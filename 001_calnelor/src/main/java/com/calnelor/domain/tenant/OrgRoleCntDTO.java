package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Number of orgs bound to a grading role.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgRoleCntDTO implements Serializable {
    private Long roleId;
    private Long orgRoleCnt;
}
