/*
 * Maps the stored columns of one tenant's single sign-on setup: the protocol it uses and the
 * addresses for authorizing, reading user info and signing off.
 */
package com.calnelor.domain.sso;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

/**
 * Columns of a tenant's single sign-on configuration (sys_sso_conf); the entity SsoConf extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class SsoConfDto implements Serializable {
    /**
     * The snowflake generator assigns this id when the configuration is saved.
     */
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    protected Long id;

    protected Long tenantId;

    protected String tenantCode;

    protected String name;

    /** saml, auth2 or jwt */
    protected String protocolType;

    protected Integer status;

    protected String authorizeUrl;

    protected String userInfoUrl;

    protected String loginOffUrl;

    /**
     * Both audit times are TIMESTAMP columns, holding the date and the time of day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    protected Date createTime;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date updateTime;
}
