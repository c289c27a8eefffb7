package com.calnelor.domain.resource;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

/**
 * Columns of a resource code (sys_resource); the entity Resource extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class ResourceDto implements Serializable {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    protected Long resourceId;

    protected Long appId;

    /** 0 or null for a top-level resource */
    protected Long parentId;

    protected String resourceName;

    protected String resourceCode;

    protected Integer resourceType;

    protected String resourceDesc;

    protected Integer status;

    /** whether the resource is granted only through service packages */
    protected Boolean isServicePackage;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date createTime;

    protected Long createrId;

    protected String createrName;

    @Temporal(TemporalType.TIMESTAMP)
    protected Date updateTime;

    protected Long updaterId;

    protected String updaterName;

    /** filled by the service, not stored */
    @Transient
    protected String appName;

    /** filled by the service, not stored */
    @Transient
    protected String parentName;
}
