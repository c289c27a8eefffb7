package com.calnelor.bo.user;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Conditions of a tenant user page by tenant id, code or name (queryType 1, 2 or 3) and creation time.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantUserBo {
    private Integer queryType;
    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    private Date createdDateBegin;
    private Date createdDateEnd;
}
