/*
 * Maps the same sys_org_company_no table as OrgCompanyNo, but read-only: @Immutable and the
 * non-insertable, non-updatable columns keep changes from being written, and it carries none of
 * OrgCompanyNo's save checks.
 */
package com.calnelor.entity;

import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.Immutable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import java.io.Serializable;

/**
 * Read-only view of an org's company number (the rows of OrgCompanyNo, table sys_org_company_no).
 */
@Getter
@Setter
@Entity
@Immutable
@Table(name = "sys_org_company_no")
public class OrgCompanyRel implements Serializable {
    /**
     * No generator is declared, since rows of this mapping are only read.
     */
    @Id
    @Column(name = "id")
    private Long id;

    @Column(name = "org_struct_id", insertable = false, updatable = false)
    private Long orgStructId;

    @Column(insertable = false, updatable = false)
    private String companyNo;

    @Column(insertable = false, updatable = false)
    private Long tenantId;

    @Column(insertable = false, updatable = false)
    private Long companyId;
}
