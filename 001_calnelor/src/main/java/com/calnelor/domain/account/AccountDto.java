package com.calnelor.domain.account;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import java.io.Serializable;
import java.util.Date;

/**
 * Columns of a login account (table sys_account); the Account entity extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class AccountDto implements Serializable {

    /**
     * Login user name (the account's own name, apart from phone and e-mail).
     */
    @Column(name = "username")
    protected String username;

    @Column(name = "email")
    protected String email;

    @Column(name = "tel_phone")
    protected String telPhone;

    /**
     * 1 enabled, 0 disabled.
     */
    @Column(name = "status")
    protected Integer status;

    /**
     * Tenant that created the account (used for the password strategy of the tenant).
     */
    @Column(name = "tenant_id")
    protected Long tenantId;

    /**
     * The account must change its password at the next login.
     */
    @Column(name = "change_password_flag")
    protected Boolean changePasswordFlag;

    @Column(name = "pwd_last_update_time")
    protected Date pwdLastUpdateTime;

    /**
     * Login needs a second factor (SMS / e-mail code).
     */
    @Column(name = "double_auth_flag")
    protected Boolean doubleAuthFlag;

    /**
     * The account must bind a phone or an e-mail before it can log in.
     */
    @Column(name = "bind_auth_flag")
    protected Boolean bindAuthFlag;

    /**
     * Length of the current password.
     */
    @Column(name = "passwd_length")
    protected Integer passwdLength;

    @Column(name = "create_time")
    protected Date createTime;

    @Column(name = "creater_id")
    protected String createrId;

    @Column(name = "creater_name")
    protected String createrName;

    @Column(name = "update_time")
    protected Date updateTime;

    @Column(name = "updater_id")
    protected String updaterId;

    @Column(name = "updater_name")
    protected String updaterName;
}
