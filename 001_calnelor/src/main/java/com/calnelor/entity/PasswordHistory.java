/*
 * Maps one past password of an account to a row of sys_password_history, keyed by tenant and
 * account id, so a new password can be compared against earlier ones. The stored password is
 * hidden from JSON output. Nothing here fills createTime, so callers set it.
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
 * A password an account has used (table sys_password_history), checked by the repetition rule of
 * the password strategy.
 */
@Getter
@Setter
@Entity
@Table(name = "sys_password_history")
public class PasswordHistory {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;

    @Column(name = "tenant_id")
    private Long tenantId;

    /**
     * A plain column with no mapped relation, so rows are found by querying this id directly.
     */
    @Column(name = "account_id")
    private Long accountId;

    /**
     * Encrypted password.
     */
    @JsonIgnore
    @Column(name = "password")
    private String password;

    @Column(name = "create_time")
    private Date createTime;
}
