/*
 * Maps a row of bss_tenant_secret that holds the secret of one tenant with its creation time,
 * keyed by tenant id without a mapped relation.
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
 * Secret that signs the tokens of a tenant (table bss_tenant_secret).
 */
@Getter
@Setter
@Entity
@Table(name = "bss_tenant_secret")
public class TenantSecret {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;

    @Column(name = "tenant_id")
    private Long tenantId;

    /**
     * Hidden from JSON, so a response that serializes this entity leaves the secret out; it is
     * still stored and read as an ordinary column.
     */
    @JsonIgnore
    @Column(name = "secret")
    private String secret;

    @Column(name = "create_time")
    private Date createTime;
}
