package com.calnelor.domain.tenant;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import java.io.Serializable;
import java.util.Date;

/**
 * Columns of a tenant policy: a named setting (e.g. a security strategy as JSON) of a tenant;
 * tenant id 0 holds the platform defaults. The TenantPolicy entity extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class TenantPolicyDto implements Serializable {

    @Column(name = "tenant_id")
    protected Long tenantId;

    @Column(name = "name")
    protected String name;

    @Column(name = "policy", length = 4000)
    protected String policy;

    @Column(name = "create_time")
    protected Date createTime;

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
