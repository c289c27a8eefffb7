/*
 * Maps a tenant's stored columns as a mapped superclass, so the Tenant entity inherits the code,
 * name, description, status and audit fields.
 */
package com.calnelor.domain.tenant;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import java.io.Serializable;
import java.util.Date;

/**
 * Columns of a tenant (table bss_tenant); the Tenant entity extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class TenantDto implements Serializable {

    /**
     * Each column name is given explicitly, so renaming a field does not change the column it maps
     * to.
     */
    @Column(name = "tenant_code")
    protected String tenantCode;

    @Column(name = "tenant_name")
    protected String tenantName;

    @Column(name = "tenant_desc")
    protected String tenantDesc;

    /**
     * 1 enabled, 0 disabled.
     */
    @Column(name = "status")
    protected Integer status;

    @Column(name = "create_time")
    protected Date createTime;

    /**
     * The creater and updater ids are Strings, unlike the Long audit ids in ResourceDto.
     */
    @Column(name = "creater_id")
    protected String createrId;

    @Column(name = "creater_name")
    protected String createrName;

    @Column(name = "update_time")
    protected Date updateTime;

    @Column(name = "updater_id")
    protected String updaterId;

    @Column(name = "updater_name")
    protected String updaterName;
}
