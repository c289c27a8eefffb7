/*
 * Stores a named policy value of a tenant, with the fields from TenantPolicyDto, in
 * bss_tenant_policy, where rows under tenant id 0 are the platform defaults. The tenant is mapped
 * read-only and lazily, and the named graph fetches it in the same query; tenantCode and
 * tenantName are unstored copies filled for responses.
 */
package com.calnelor.entity;

import com.calnelor.domain.tenant.TenantPolicyDto;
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
import javax.persistence.NamedAttributeNode;
import javax.persistence.NamedEntityGraph;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Policy of a tenant (table bss_tenant_policy); tenant id 0 holds the platform defaults.
 */
@Getter
@Setter
@Entity
@Table(name = "bss_tenant_policy")
@NamedEntityGraph(name = "TenantPolicy.graph", attributeNodes = {@NamedAttributeNode("tenant")})
public class TenantPolicy extends TenantPolicyDto {

    /**
     * Tenant id of the platform (default) policies.
     */
    public static final long DEFAULT_TENANT_ID = 0L;

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;

    // Read-only over tenant_id, so setting it does not change which tenant the row belongs to; it
    // is hidden from JSON, and the two transient fields carry what is shown.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false)
    private Tenant tenant;

    @Transient
    private String tenantCode;

    @Transient
    private String tenantName;

    /**
     * An unsaved policy with the given name and value.
     */
    public static TenantPolicy ofDefault(String name, String policy) {
        // Only the name and the policy are set: the id is generated on save, and the tenant id is
        // left unset for the caller.
        TenantPolicy tenantPolicy = new TenantPolicy();
        tenantPolicy.setName(name);
        tenantPolicy.setPolicy(policy);
        return tenantPolicy;
    }
}
