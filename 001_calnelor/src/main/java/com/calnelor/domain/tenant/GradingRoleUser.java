/*
 * Pairs a role id with one user's id, name and code. The all-args constructor follows field order,
 * so userName comes before userCode.
 */
package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * User bound to a grading role.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GradingRoleUser implements Serializable {
    private Long roleId;
    private Long userId;
    private String userName;
    private String userCode;
}
