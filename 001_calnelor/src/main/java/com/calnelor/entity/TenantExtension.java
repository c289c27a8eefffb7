/*
 * Stores the key and value fields declared by TenantExtensionDto in bss_tenant_extension, adding
 * only the snowflake id; Tenant.extensions carries them as TenantExtensionDto for responses rather
 * than as a mapped relation.
 */
package com.calnelor.entity;

import com.calnelor.domain.tenant.TenantExtensionDto;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Key / value label of a tenant (table bss_tenant_extension).
 */
@Getter
@Setter
@Entity
@Table(name = "bss_tenant_extension")
public class TenantExtension extends TenantExtensionDto {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "tenant_extension_id")
    private Long tenantExtensionId;
}
