package com.calnelor.domain.tenant;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * Admin of a tenant as shown with the tenant.
 */
@Getter
@Setter
public class TenantManagerDto implements Serializable {

    private Long tenantId;

    private Long userId;

    private Long accountId;

    private String userName;

    /**
     * How the admin signs in: account user name, e-mail or phone.
     */
    private String identifier;
}
