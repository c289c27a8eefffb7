/*
 * Stores one greyscale switch for a tenant or a company, identified by type, id and code, with an
 * enabled flag.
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
@Table(name = "sys_greyscale_config")
public class GreyscaleConfig implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;

    /** 1 tenant, 2 company */
    private Integer identifierType;

    private Long identifierId;

    private String identifierCode;

    private Boolean enabled;

    /**
     * Hibernate fills createTime with the current time when the row is inserted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @org.hibernate.annotations.CreationTimestamp
    private Date createTime;
}
