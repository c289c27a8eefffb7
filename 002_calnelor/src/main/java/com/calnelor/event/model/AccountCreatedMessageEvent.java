/*
 * Holds the details of a newly created account as one value object: the tenant id and name, email,
 * phone, username, the plantPassword string and optional customized notice info. Instances come
 * either from the Lombok builder, which fills every field in one call, or from the empty
 * constructor followed by setters. Any field that is not supplied stays null.
 */
package com.calnelor.event.model;

import com.calnelor.api.model.AccountModel;
import lombok.Builder;

public class AccountCreatedMessageEvent {

    private Long tenantId;
    private String email;
    private String telPhone;
    private String plantPassword;
    private String tenantName;
    private String username;
    /**
     * A nested request type from AccountModel, stored exactly as given; it is null unless the
     * builder or its setter supplies it.
     */
    private AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo;

    /**
     * Lombok generates a static builder() whose build() calls this constructor with each value set
     * on the builder, passing null for the rest.
     */
    @Builder
    public AccountCreatedMessageEvent(Long tenantId, String email, String telPhone,
                                      String plantPassword, String tenantName, String username,
                                      AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo) {
        this.tenantId = tenantId;
        this.email = email;
        this.telPhone = telPhone;
        this.plantPassword = plantPassword;
        this.tenantName = tenantName;
        this.username = username;
        this.customizedNoticeInfo = customizedNoticeInfo;
    }

    public AccountCreatedMessageEvent() {
    }

    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = telPhone;
    }

    public void setPlantPassword(String plantPassword) {
        this.plantPassword = plantPassword;
    }

    public void setTenantName(String tenantName) {
        this.tenantName = tenantName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setCustomizedNoticeInfo(AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo) {
        this.customizedNoticeInfo = customizedNoticeInfo;
    }

    public Long getTenantId() {
        return tenantId;
    }

    public String getEmail() {
        return email;
    }

    public String getTelPhone() {
        return telPhone;
    }

    public String getPlantPassword() {
        return plantPassword;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getUsername() {
        return username;
    }

    public AccountModel.Request.CustomizedNoticeInfo getCustomizedNoticeInfo() {
        return customizedNoticeInfo;
    }
}
