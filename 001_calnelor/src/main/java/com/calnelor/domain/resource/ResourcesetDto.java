package com.calnelor.domain.resource;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

/**
 * Columns of a resourceset (sys_resourceset); the entity Resourceset extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class ResourcesetDto implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    protected Long resourcesetId;

    protected Long appId;

    protected String resourcesetName;

    protected String resourcesetCode;

    protected String resourcesetDesc;

    protected Integer status;

    /** set for the customized resourceset of one role */
    protected Long roleId;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date createTime;

    protected Long createrId;

    protected String createrName;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date updateTime;

    protected Long updaterId;

    protected String updaterName;

    /** resource of a resourceset-resource row (attribute selection), not stored */
    @Transient
    protected Long resourceId;
}
