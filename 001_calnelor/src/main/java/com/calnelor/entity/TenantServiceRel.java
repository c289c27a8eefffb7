/*
 * Maps a row of bss_tenant_service_rel that binds a service package to a tenant, with a status, a
 * soft-delete flag, remarks, joined comments and who created and updated it. The ids are the
 * writable columns, while tenant and servicePackage map them read-only and lazily. On insert, a
 * missing status, deleted flag or createTime gets a default, and comments can be set from a list
 * that is joined into one string.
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
import javax.persistence.PrePersist;
import javax.persistence.Table;
import javax.persistence.Transient;
import java.util.Date;

/**
 * Package of services bound to a tenant (table bss_tenant_service_rel).
 */
@Getter
@Setter
@Entity
@Table(name = "bss_tenant_service_rel")
public class TenantServiceRel {

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    @Column(name = "id")
    private Long id;

    @Column(name = "tenant_id")
    private Long tenantId;

    @Column(name = "service_package_id")
    private Long servicePackageId;

    /**
     * 1 enabled, 0 disabled.
     */
    @Column(name = "status")
    private Integer status;

    /**
     * 1 deleted, 0 kept.
     */
    @Column(name = "deleted")
    private Integer deleted;

    @Column(name = "remarks")
    private String remarks;

    /**
     * Comments given with the last status change, joined with ",".
     */
    @Column(name = "comments", length = 2000)
    private String comments;

    @Column(name = "creater_id")
    private String createrId;

    @Column(name = "creater_name")
    private String createrName;

    @Column(name = "create_time")
    private Date createTime;

    @Column(name = "updater_id")
    private String updaterId;

    @Column(name = "updater_name")
    private String updaterName;

    @Column(name = "update_time")
    private Date updateTime;

    /**
     * A resource set of the package (filled when listed with the "resourcesetId" attribute).
     */
    @Transient
    private Long resourcesetId;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "tenant_id", insertable = false, updatable = false)
    private Tenant tenant;

    /**
     * Unlike tenant, this is not hidden from JSON, so the package goes out with the row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "service_package_id", insertable = false, updatable = false)
    private ServicePackage servicePackage;

    /**
     * Only null fields are filled, so a value the caller set, such as deleted = 1, is kept.
     */
    @PrePersist
    void prePersist() {
        // A new relation is enabled and kept, and gets its creation time.
        if (this.status == null) {
            this.status = 1;
        }
        if (this.deleted == null) {
            this.deleted = 0;
        }
        if (this.createTime == null) {
            this.createTime = new Date();
        }
    }

    /**
     * Written by hand because another setComments overload exists; Lombok generates no setter of a
     * name already declared.
     */
    public void setComments(String comments) {
        this.comments = comments;
    }

    /**
     * Null stays null and an empty list gives an empty string; ["a", "b"] is stored as "a,b", and
     * the joined text has to fit the 2000-character column.
     */
    public void setComments(java.util.List<String> comments) {
        this.comments = comments == null ? null : String.join(",", comments);
    }
}
