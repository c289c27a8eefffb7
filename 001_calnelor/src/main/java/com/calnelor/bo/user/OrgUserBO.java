package com.calnelor.bo.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Conditions of an org user page: the org, whether its sub-orgs count (rangeType 0 the org only) and the org's parentIds path.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgUserBO {
    private Long orgId;
    private Integer rangeType;
    private String parentIds;
}
