package com.calnelor.domain.user;

import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Columns of a tenant user (table sys_user) and the view of the signed-in user that is built from
 * them (orgs, roles, resources). O, R and A are the org, role and account types the user carries.
 */
@Getter
@Setter
@MappedSuperclass
public class UserDto<O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> implements Serializable {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "user_id")
    protected Long id;

    @Column(name = "tenant_id")
    protected Long tenantId;

    @Column(name = "account_id")
    protected Long accountId;

    @Column(name = "user_code")
    protected String userCode;

    /**
     * Display name of the user.
     */
    @Column(name = "user_name")
    protected String userName;

    @Column(name = "user_number")
    protected String userNumber;

    @Column(name = "user_phone")
    protected String userPhone;

    /**
     * 0 male, 1 female.
     */
    @Column(name = "user_sex")
    protected Integer userSex;

    @Column(name = "user_email_addr")
    protected String userEmailAddr;

    @Column(name = "user_id_card")
    protected String userIdCard;

    @Column(name = "user_period_time")
    protected Date userPeriodTime;

    @Column(name = "user_work_tel")
    protected String userWorkTel;

    @Column(name = "active_status")
    protected Integer activeStatus;

    /**
     * 1 enabled, 0 disabled.
     */
    @Column(name = "status")
    protected Integer status;

    @Column(name = "expired_date")
    protected Date expiredDate;

    @Column(name = "contact_addr")
    protected String contactAddr;

    @Column(name = "business_extension_attribute", length = 2000)
    protected String businessExtensionAttribute;

    @Column(name = "source_type")
    protected Integer sourceType;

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

    /* ---- values of the signed-in user (token), not stored ---- */

    @Transient
    protected String loginId;

    /**
     * User name (login name) of the user's account, filled by User.postLoad.
     */
    @Transient
    protected String username;

    /**
     * Login name of the account (account user name, else e-mail, else phone).
     */
    @Transient
    protected String loginName;

    @Transient
    protected String tenantCode;

    @Transient
    protected String tenantName;

    @Transient
    protected String mobile;

    @Transient
    protected String email;

    @Transient
    protected String clientId;

    @JsonIgnore
    @Transient
    protected String token;

    /**
     * Comma separated org codes the user's view is limited to.
     */
    @Transient
    protected String modules;

    @Transient
    protected Set<Long> tenantIds;

    @Transient
    protected Set<String> resourceCodes;

    @Transient
    protected Set<String> filteringOrgCodes;

    @Transient
    protected Set<String> taxNums;

    @Transient
    protected String operaterName;

    /* ---- user tags ---- */

    @Transient
    protected String invoiceType;

    @Transient
    protected String printingEquipment;

    @Transient
    protected String ticketOpeningTerminal;

    /* ---- account values shown with the user ---- */

    @Transient
    protected String accountUserName;

    @Transient
    protected String accountEmail;

    @Transient
    protected String accountTelPhone;

    @Transient
    protected A account;

    /* ---- orgs and roles ---- */

    @Transient
    protected Set<O> orgs;

    @Transient
    protected Set<O> currentOrgs;

    @Transient
    protected Set<O> parentOrgs;

    @Transient
    protected Set<O> companies;

    @Transient
    protected Set<O> hostCompanies;

    @Transient
    protected Set<O> parentCompanies;

    @Transient
    protected Set<O> relatedCompanies;

    @Transient
    protected Set<R> roles;

    /**
     * Roles by role type.
     */
    @Transient
    protected Map<Integer, Set<R>> roleMaps;

    /**
     * Comma separated names of the roles the user holds in an org.
     */
    @Transient
    protected String orgRoles;

    @Transient
    protected Integer orgRelType;

    @Transient
    protected Boolean isOrgAdmin;

    /**
     * The user is bound to every org of the tenant.
     */
    @Transient
    protected Boolean hasFullOrgs;

    @Transient
    protected Boolean isTenantAdmin;

    @Transient
    protected Boolean isLastTenantAdmin;

    /*
     * username and userName differ only in case, so Lombok writes the accessors of one of them
     * only: both are written here.
     */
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
