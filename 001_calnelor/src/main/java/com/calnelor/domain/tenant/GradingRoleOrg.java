/*
 * Pairs a role id with one org's id, code and name. The all-args constructor takes them in field
 * order.
 */
package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Org bound to a grading role (OrgStruct.gradingRoleId).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GradingRoleOrg implements Serializable {
    private Long roleId;
    private Long orgId;
    private String orgCode;
    private String orgName;
}
