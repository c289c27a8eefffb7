package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Number of users bound to a role.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RoleUserCntDTO implements Serializable {
    private Long roleId;
    private Long roleUserCnt;
}
