package com.calnelor.event.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An account about to be saved: checked against the tenants' password strategies, which may also fill its defaults.
 */
@Builder
@Setter
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class AccountChangedValid {
    private Long tenantId;
    private Long accountId;
    private String email;
    private String telPhone;
    private String password;
    private String rawPassword;
    private Boolean ignoreStrategyListener;
    private Boolean bindAuthFlag;
    private Boolean changePasswordFlag;
    private Integer passwdLength;
}
