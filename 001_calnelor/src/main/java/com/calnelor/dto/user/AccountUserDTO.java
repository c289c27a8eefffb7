/*
 * Flat row of a user with its account and tenant values; the Lombok all-args constructor follows
 * field order, so reordering fields changes what its callers pass.
 */
package com.calnelor.dto.user;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user of an account, with its tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AccountUserDTO {
    private Long userId;
    private Long accountId;
    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    private String userCode;
    private String userName;
    private Integer status;
    private Date createTime;
}
