package com.calnelor.dto.user;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user found through its tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantUserDTO {
    private Long userId;
    private Long accountId;
    private Long tenantId;
    private String tenantCode;
    private String tenantName;
    private String userCode;
    private String userName;
    /**
     * Login name of the account; Lombok takes the accessors of userName and username for one
     * another, so both pairs are written out.
     */
    private String username;
    private String telPhone;
    private String email;
    private Integer status;
    private Date createTime;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
