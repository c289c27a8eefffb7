package com.calnelor.bo.user;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Conditions of an org user page by org id, code or name (queryType 1, 2 or 3), range and creation time.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgUserComplexBO {
    private Integer queryType;
    private Long orgId;
    private String orgCode;
    private String orgName;
    private Integer rangeType;
    private Date createdDateBegin;
    private Date createdDateEnd;
    private String parentIds;
}
