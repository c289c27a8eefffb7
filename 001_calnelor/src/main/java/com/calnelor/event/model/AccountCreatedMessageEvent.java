/*
 * Holds the data of a newly created account: tenant id and name, email, phone, username, the
 * plantPassword value and custom notice info. Lombok supplies accessors, a builder and both
 * constructors.
 */
package com.calnelor.event.model;

import com.calnelor.api.model.AccountModel;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldNameConstants;

@Setter
@Getter
@FieldNameConstants
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AccountCreatedMessageEvent {

    private Long tenantId;
    private String email;
    private String telPhone;
    private String plantPassword;
    private String tenantName;
    private String username;
    private AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo;
}
