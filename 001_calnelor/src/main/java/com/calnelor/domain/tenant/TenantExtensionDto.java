package com.calnelor.domain.tenant;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import java.io.Serializable;
import java.util.Date;

/**
 * Columns of a tenant extension (a key / value label of a tenant); the TenantExtension entity
 * extends it.
 */
@Getter
@Setter
@MappedSuperclass
public class TenantExtensionDto implements Serializable {

    @Column(name = "tenant_id")
    protected Long tenantId;

    @Column(name = "extension_key")
    protected String extensionKey;

    @Column(name = "extension_value")
    protected String extensionValue;

    /**
     * 1 valid, 0 removed.
     */
    @Column(name = "status")
    protected Integer status;

    @Column(name = "create_time")
    protected Date createTime;

    @Column(name = "update_time")
    protected Date updateTime;
}
