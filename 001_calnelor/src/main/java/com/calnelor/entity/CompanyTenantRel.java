/*
 * Stores one grant that relates a company and its tenant to a related tenant and company, with the
 * switches and dates for invoice and statement access. Only the id columns, switches, dates,
 * remark and user fields are written. Names, codes and tax numbers are @Formula subqueries against
 * bss_tenant and bss_company, evaluated when the row is read, so setting them never reaches the
 * database. The host tenant fields are transient and stay null until fillHostTenant is called,
 * typically with the company's host tenant, which the CompanyTenantRel.graph entity graph loads
 * through company.hostTenant.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.Formula;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.util.Date;
import java.util.List;

/**
 * 公司-租户关联: a company of a host tenant made visible to a related tenant, with the granted
 * switches (invoice, statement). The names, codes and tax numbers are read from the tenant and company rows
 * of the ids.
 */
@Getter
@Setter
@Entity
@Table(name = "bss_company_tenant_rel")
@NamedEntityGraph(name = "CompanyTenantRel.graph", attributeNodes = {@NamedAttributeNode(value = "company", subgraph = "company")},
        subgraphs = @javax.persistence.NamedSubgraph(name = "company", attributeNodes = @NamedAttributeNode("hostTenant")))
public class CompanyTenantRel {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long tenantId;
    // Each formula runs as a subquery on every load and reflects the tenant or company row at read
    // time, not at the time of the grant. It is null when no row matches the id.
    @Formula("(select t.tenant_name from bss_tenant t where t.tenant_id = tenant_id)")
    private String tenantName;
    @Formula("(select t.tenant_code from bss_tenant t where t.tenant_id = tenant_id)")
    private String tenantCode;
    private Long companyId;
    @Formula("(select c.company_name from bss_company c where c.company_id = company_id)")
    private String companyName;
    @Formula("(select c.company_code from bss_company c where c.company_id = company_id)")
    private String companyCode;
    @Formula("(select c.tax_num from bss_company c where c.company_id = company_id)")
    private String taxNum;
    /**
     * Host tenant of the company: not stored, filled by fillHostTenant.
     */
    @Transient
    private Long hostTenantId;
    @Transient
    private String hostTenantName;
    @Transient
    private String hostTenantCode;
    private Long relatedTenantId;
    @Formula("(select t.tenant_name from bss_tenant t where t.tenant_id = related_tenant_id)")
    private String relatedTenantName;
    @Formula("(select t.tenant_code from bss_tenant t where t.tenant_id = related_tenant_id)")
    private String relatedTenantCode;
    private Long relatedCompanyId;
    @Formula("(select c.company_name from bss_company c where c.company_id = related_company_id)")
    private String relatedCompanyName;
    @Formula("(select c.company_code from bss_company c where c.company_id = related_company_id)")
    private String relatedCompanyCode;
    @Formula("(select c.tax_num from bss_company c where c.company_id = related_company_id)")
    private String relatedTaxNum;
    // The inviting company's name is a stored copy, unlike the formula names above, so it keeps
    // the value it was given.
    private Long invitingCompanyId;
    private String invitingCompanyName;
    private Integer switches;
    // Start dates are serialized as date only in GMT+8, while the granted, create and update times
    // carry the time of day.
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date invoiceStartDate;
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date statementStartDate;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date invoiceGrantedTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date statementGrantedTime;
    private String remark;
    private Long createUserId;
    private String createUserName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
    private Long updateUserId;
    private String updateUserName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;

    // Read-only association over company_id, used by the named graph to reach the host tenant;
    // writes go through companyId.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id", insertable = false, updatable = false)
    private Company company;

    /**
     * Copies the host tenant's id, name and code onto this relation (the id only from a Tenant; nothing when null).
     */
    public void fillHostTenant(com.calnelor.domain.tenant.TenantDto hostTenant) {
        // A null host leaves the three host fields unchanged, so they stay null on a fresh
        // relation.
        if (hostTenant == null) {
            return;
        }
        // Only a Tenant entity supplies the id; for any other TenantDto, hostTenantId keeps its
        // previous value while the name and code are still copied.
        if (hostTenant instanceof Tenant) {
            this.hostTenantId = ((Tenant) hostTenant).getTenantId();
        }
        this.hostTenantName = hostTenant.getTenantName();
        this.hostTenantCode = hostTenant.getTenantCode();
    }
}
