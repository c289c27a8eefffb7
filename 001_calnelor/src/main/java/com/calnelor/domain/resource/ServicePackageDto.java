/*
 * Maps the columns of a service package as a mapped superclass, so the entity and the Excel row
 * type ServicePackageExtendDto share them.
 */
package com.calnelor.domain.resource;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.io.Serializable;
import java.util.Date;

/**
 * Columns of a service package (bss_service_package); the entity ServicePackage extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class ServicePackageDto implements Serializable {
    /**
     * The named snowflake generator assigns this id when a new package is persisted, so a package
     * that has not been saved yet leaves it null.
     */
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    protected Long servicePackageId;

    protected Long appId;

    protected String servicePackageName;

    protected String servicePackageCode;

    protected String servicePackageDesc;

    protected Integer status;

    /**
     * TIMESTAMP keeps the time of day as well as the date.
     */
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
}
