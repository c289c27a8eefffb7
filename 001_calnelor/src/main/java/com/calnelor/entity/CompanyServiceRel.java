/*
 * Maps a company's binding to a service package within a tenant, with audit history kept by
 * Hibernate Envers in bss_company_service_rel_aud. The id columns hold the stored state. The
 * company, tenant and servicePackage associations are read-only views of those same columns: they
 * load lazily and are left out of JSON and of the audit rows. The package code, name and app-name
 * getters read through servicePackage, so they return null unless that association is set or
 * fetched, for example with the CompanyServiceRel.graph entity graph.
 */
package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.*;
import java.util.Date;
import java.util.List;
import org.hibernate.envers.AuditTable;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

/**
 * 公司-服务包关系 (per tenant)
 */
@Getter
@Setter
@Entity
@Table(name = "bss_company_service_rel")
@Audited
@AuditTable("bss_company_service_rel_aud")
@NamedEntityGraph(name = "CompanyServiceRel.graph", attributeNodes = {
        @NamedAttributeNode("company"),
        @NamedAttributeNode("tenant"),
        @NamedAttributeNode("servicePackage")
})
public class CompanyServiceRel {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long tenantId;
    private Long companyId;
    private Long servicePackageId;
    private Integer status;
    private String operateReason;
    private String remarks;
    private Long createUserId;
    private String createUserName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
    private Long updateUserId;
    private String updateUserName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;

    // Read-only mirror of companyId: the join column is neither inserted nor updated, so setting
    // company alone does not change the stored company; set companyId instead. The same holds for
    // tenant and servicePackage below.
    @JsonIgnore
    @NotAudited
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "company_id", insertable = false, updatable = false)
    private Company company;

    @JsonIgnore
    @NotAudited
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false)
    private Tenant tenant;

    @JsonIgnore
    @NotAudited
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_package_id", insertable = false, updatable = false)
    private ServicePackage servicePackage;

    /**
     * Code of the bound service package, read from the package.
     */
    public String getServicePackageCode() {
        // Null when no package is attached; with the lazy association, reading it initializes the
        // package.
        return servicePackage == null ? null : servicePackage.getServicePackageCode();
    }

    /**
     * Name of the bound service package, read from the package.
     */
    public String getServicePackageName() {
        return servicePackage == null ? null : servicePackage.getServicePackageName();
    }

    /**
     * Name of the app of the bound service package, read from the package.
     */
    public String getAppName() {
        return servicePackage == null ? null : servicePackage.getAppName();
    }

    /** The creation time of a relation is the date the package was bound to the company. */
    @PrePersist
    public void prePersist() {
        // A time set by the caller is kept; only a missing createTime is filled with the current
        // time at first insert.
        if (this.createTime == null) {
            this.createTime = new Date();
        }
    }
}
