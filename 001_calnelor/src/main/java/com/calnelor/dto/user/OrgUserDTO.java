package com.calnelor.dto.user;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A user found through an org.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OrgUserDTO {
    private Long userId;
    private Long accountId;
    private Long tenantId;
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
    private Long orgId;
    private String orgCode;
    private String orgName;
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
