/*
 * Mapped superclass of an invitation that relates a company of one tenant to another tenant's
 * company. It holds both sides' ids, names, codes and tax numbers, the inviting company, switches,
 * start dates, invite and audit remarks, and a status whose numbers come from the nested Status
 * enum. The host tenant fields are transient, so they are not read from this table.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import java.util.Date;

/**
 * Columns of an invitation to relate a company to another tenant.
 */
@Getter
@Setter
@MappedSuperclass
public class CompanyTenantRelOperationDto {

    /**
     * The status column holds these numbers; mapping goes through value(), e.g. status 2 is
     * REFUSED.
     */
    public enum Status {
        INITED(0),
        ACCEPTED(1),
        REFUSED(2),
        CANCELED(3);

        private final int value;

        Status(int value) {
            this.value = value;
        }

        /**
         * Returns the fixed number given to the constant, not its position in the enum.
         */
        public int value() {
            return value;
        }
    }

    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long id;

    private Integer operationType;
    private Long tenantId;
    private String tenantName;
    private String tenantCode;
    private Long companyId;
    private String companyName;
    private String companyCode;
    private String taxNum;
    /**
     * The three host tenant fields are transient and left to be filled in outside JPA.
     */
    @Transient
    private Long hostTenantId;
    @Transient
    private String hostTenantName;
    @Transient
    private String hostTenantCode;
    private Long relatedTenantId;
    private String relatedTenantName;
    private String relatedTenantCode;
    private Long relatedCompanyId;
    private String relatedCompanyName;
    private String relatedCompanyCode;
    private String relatedTaxNum;
    private Long invitingCompanyId;
    private String invitingCompanyName;
    private Integer switches;
    /**
     * Both start dates are written to JSON as year-month-day in GMT+8.
     */
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date invoiceStartDate;
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date statementStartDate;
    private String inviteRemark;
    private String auditRemark;
    /**
     * Holds a Status value(); it stays null until set.
     */
    private Integer status;
    /**
     * createrId is a Long here, while AccountDto and CompanyDto keep createrId as a String.
     */
    private Long createrTenantId;
    private Long createrId;
    private String createrName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
    private Long updaterId;
    private String updaterName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
}
