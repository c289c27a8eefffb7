/*
 * Mapped superclass of the persisted columns of an API client: a snowflake-generated id, a
 * clientId unique in the generated schema, and a transient tenant id list that is not stored in
 * this table.
 */
package com.calnelor.domain.client;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Columns of an API client (sys_client); the entity Client extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class ClientDto implements Serializable {
    /**
     * The id is made by the snowflake generator strategy when the entity is persisted.
     */
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    protected Long id;

    @Column(unique = true)
    protected String clientId;

    protected String clientName;

    protected String secret;

    protected Long appId;

    protected Long userId;

    protected Boolean status;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date createTime;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date updateTime;

    /** tenants bound through sys_client_tenant_rel, filled by the service */
    @Transient
    protected List<Long> tenantIds;
}
