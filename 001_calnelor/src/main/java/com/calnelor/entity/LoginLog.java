/*
 * Stores one sign-in record with its tenant, account, user, login name and time. It has no
 * associations, so only the ids are kept and nothing else is loaded with it.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.util.Date;

/**
 * One sign-in of an account (table sys_login_log).
 */
@Getter
@Setter
@Entity
@Table(name = "sys_login_log")
public class LoginLog {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;

    @Column(name = "tenant_id")
    private Long tenantId;

    @Column(name = "account_id")
    private Long accountId;

    @Column(name = "user_id")
    private Long userId;

    @Column(name = "login_name")
    private String loginName;

    /**
     * loginTime is not filled by the entity; it is stored as the caller sets it and may be null.
     */
    @Column(name = "login_time")
    private Date loginTime;
}
