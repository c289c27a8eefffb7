/*
 * Mutable Lombok bean holding a new account's tenant, contact and login details plus its
 * customized notice info, carried as an event message.
 */
package com.calnelor.event.model;

import com.calnelor.api.model.AccountModel;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Setter
@Getter
public class AccountCreatedMessage {
    private Long tenantId;
    private String email;
    private String telPhone;
    private String plantPassword;
    private String tenantName;
    private String username;
    private AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo;
}
