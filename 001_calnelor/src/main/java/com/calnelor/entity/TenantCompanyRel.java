/*
 * Maps a row of bss_tenant_company_rel that binds a company to a tenant, with who created it and
 * when. The tenantId and companyId columns are the writable ones; the tenant and company objects
 * map the same columns read-only, load lazily and are left out of JSON.
 */
package com.calnelor.entity;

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
import javax.persistence.Table;
import javax.persistence.Transient;
import java.util.Date;

/**
 * Company that a tenant holds (table bss_tenant_company_rel).
 */
@Getter
@Setter
@Entity
@Table(name = "bss_tenant_company_rel")
public class TenantCompanyRel {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;

    @Column(name = "tenant_id")
    private Long tenantId;

    @Column(name = "company_id")
    private Long companyId;

    @Column(name = "create_user_id")
    private Long createUserId;

    @Column(name = "create_user_name")
    private String createUserName;

    /**
     * Nothing here fills this on insert, so the caller sets it.
     */
    @Column(name = "create_time")
    private Date createTime;

    /**
     * Setting this object does not change the stored tenant_id; set tenantId instead.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false)
    private Tenant tenant;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id", insertable = false, updatable = false)
    private Company company;
}
