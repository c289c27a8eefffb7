/*
 * JPA entity linking a client, by its text id, to a resource set, with who made the link and when;
 * the snowflake generator assigns the id on insert.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@Entity
@Table(name = "sys_client_resourceset_rel")
public class ClientResourcesetRel implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;

    private String clientId;

    private Long resourcesetId;

    /**
     * Text here, while ClientTenantRel keeps its creator id as a number.
     */
    private String createUserId;

    private String createUserName;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createTime;
}
