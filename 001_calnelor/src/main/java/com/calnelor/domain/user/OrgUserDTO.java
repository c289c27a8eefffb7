package com.calnelor.domain.user;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.Date;

/**
 * A user of an org as listed by org (user, account and org values in one row).
 */
@Getter
@Setter
public class OrgUserDTO implements Serializable {

    private Long userId;

    private Long tenantId;

    private Long accountId;

    private String userCode;

    private String userName;

    private String userNumber;

    private String userPhone;

    private String userEmailAddr;

    private Integer status;

    private String username;

    private String email;

    private String telPhone;

    private Long orgId;

    private String orgCode;

    private String orgName;

    private Date createTime;
}
