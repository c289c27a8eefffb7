package com.calnelor.dto.user;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The admin user of a tenant.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantAdminUserDTO {
    private Long tenantId;
    private Long userId;
    private Long accountId;
    private String userName;
    /**
     * Login name of the account; Lombok takes the accessors of userName and username for one
     * another, so both pairs are written out.
     */
    private String username;
    private String telPhone;
    private String email;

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
