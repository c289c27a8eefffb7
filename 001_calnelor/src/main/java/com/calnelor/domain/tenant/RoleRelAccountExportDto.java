/*
 * One export row joins a role with a user and that user's account details: account name, email and
 * phone. All ids are held as Strings rather than Longs.
 */
package com.calnelor.domain.tenant;


import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.*;

/**
 * Role and account row of a role-account export.
 */
@Data
@NoArgsConstructor
public class RoleRelAccountExportDto implements Serializable {
    private String roleId;
    private String roleCode;
    private String roleName;
    private String userId;
    private String userName;
    private String userCode;
    private String accountName;
    private String email;
    private String tel;
}
