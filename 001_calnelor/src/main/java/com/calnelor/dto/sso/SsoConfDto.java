package com.calnelor.dto.sso;

import lombok.Getter;
import lombok.Setter;

/**
 * An SSO configuration of a tenant as handed out: which protocol and where its endpoints are.
 */
@Getter
@Setter
public class SsoConfDto {
    private Long id;
    private Long tenantId;
    private String name;
    private String protocolType;
    private Integer status;
    private String authorizeUrl;
    private String userInfoUrl;
    private String loginOffUrl;
}
