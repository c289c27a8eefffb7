/*
 * JPA entity for one row that ties an account and a user to an identity on an outside platform,
 * with the times that identity was enabled and disabled. The snowflake generator assigns the id on
 * insert. There are no lifecycle callbacks, so status and every time column are stored only as the
 * caller sets them.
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
 * Link of an account / user to an outside platform id, e.g. a WeChat open id
 * (table sys_account_platform_rel).
 */
@Getter
@Setter
@Entity
@Table(name = "sys_account_platform_rel")
public class AccountPlatformRel {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;

    @Column(name = "account_id")
    private Long accountId;

    /**
     * Id of the user, kept as text.
     */
    @Column(name = "user_id")
    private String userId;

    /**
     * Together with platformId it names the identity on the outside platform; the meaning of its
     * values is not defined in this class.
     */
    @Column(name = "platform_type")
    private Integer platformType;

    @Column(name = "platform_id")
    private String platformId;

    /**
     * 1 enabled, 0 disabled.
     */
    @Column(name = "status")
    private Integer status;

    @Column(name = "enable_time")
    private Date enableTime;

    @Column(name = "disable_time")
    private Date disableTime;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "update_time")
    private Date updateTime;
}
