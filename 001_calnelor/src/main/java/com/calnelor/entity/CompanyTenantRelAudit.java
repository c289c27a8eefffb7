/*
 * Records a snapshot of a company-tenant relation's switches and start dates, keyed to the
 * relation by relId, along with who created the record and when. switchAdditions is stored next to
 * switches. No association to CompanyTenantRel is mapped, so relId is a plain column and JPA does
 * not check the link.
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

/**
 * History of the switches granted on a company-tenant relation.
 */
@Getter
@Setter
@Entity
@Table(name = "bss_company_tenant_rel_audit")
public class CompanyTenantRelAudit {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;
    private Long relId;
    private Integer switches;
    private Integer switchAdditions;
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date invoiceStartDate;
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date statementStartDate;
    private String remark;
    private Long createUserId;
    private String createUserName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
}
