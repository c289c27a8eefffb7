/*
 * Mapped superclass of company columns, generic in the org type O used for host orgs. Fields
 * without @Transient are mapped by entities that extend it; the transient ones, such as
 * extensions, relations, tenant and host tenant names, are not read from the table and are filled
 * in by the services. JsonFormat sets how dates are written to JSON: date-only fields as
 * year-month-day, the others with time, both in GMT+8.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Columns of a company, plus the non-persistent data that the services fill in.
 *
 * @param <O> org type
 */
@Getter
@Setter
@MappedSuperclass
public class CompanyDto<O> {
    /**
     * Mapped by the entities themselves: the key of a Company, the approved company of a CompanyApply.
     */
    @Transient
    private Long companyId;
    /**
     * Non-transient fields of a mapped superclass become persistent columns of each entity that
     * extends it.
     */
    private String companyCode;
    private String companyName;
    private String taxNum;
    private String locationArea;
    private String locationCity;
    private String locationAddr;
    private String companyPhone;
    /**
     * Date-only output is in GMT+8, so an instant at 20:00 UTC is written as the next day, as it
     * is 04:00 there.
     */
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date businessStartTime;
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date businessEndTime;
    private Integer businessTimeLong;
    private String businessScope;
    private String companyLogo;
    private String businessLicense;
    private Integer platManagerStatus;
    private String managerLocation;
    private String managerName;
    private String managerCardType;
    private String managerIdCard;
    private String managerPhone;
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date managerIdCardStartTime;
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date managerIdCardEndTime;
    private Integer managerIdCardTimeLong;
    private String managerIdCardFrontPhoto;
    private String managerIdCardBackPhoto;
    private String bankName;
    private String bankBranchName;
    private String bankNo;
    private String bankArea;
    private String bankCity;
    private String operateReason;
    /**
     * The three flags are Integers here, while CompanyConfigurationDto reads them as "0"/"1"
     * strings.
     */
    private Integer traditionAuthenFlag;
    private Integer inspectionServiceFlag;
    private Integer speedInspectionChannelFlag;
    private Integer status;
    private BigDecimal cquota;
    private BigDecimal squota;
    private BigDecimal ceQuota;
    private BigDecimal juQuota;
    private BigDecimal seQuota;
    private BigDecimal vehicleLimit;
    private String registLocationArea;
    private String registLocationCity;
    private String registLocationAddr;
    private Integer taxpayerQualificationType;
    private String taxpayerQualification;
    private String proxyManagerName;
    private String proxyManagerCardType;
    private String proxyManagerIdCard;
    private String proxyManagerPhone;
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date proxyManagerIdCardStartTime;
    @JsonFormat(pattern = "yyyy-MM-dd", timezone = "GMT+8")
    private Date proxyManagerIdCardEndTime;
    private Integer proxyManagerIdCardTimeLong;
    private String proxyManagerIdCardFrontPhoto;
    private String proxyManagerIdCardBackPhoto;
    private Integer identificationType;
    /**
     * hostTenantId is persisted, while hostTenantName and hostTenantCode below are transient.
     */
    private Long hostTenantId;
    /**
     * Timestamps are written with seconds, in GMT+8.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
    private String createrId;
    private String createrName;
    private String updaterId;
    private String updaterName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date effectiveDate;
    private Boolean effective;

    /**
     * Extensions are transient here, so JPA loads none with the company.
     */
    @Transient
    private List<CompanyExtensionDto> extensions;
    @Transient
    private Set<Relation<O>> relations;
    /**
     * Unlike hostTenantId, tenantId is transient and not mapped from this table.
     */
    @Transient
    private Long tenantId;
    @Transient
    private String tenantName;
    @Transient
    private String tenantCode;
    @Transient
    private String hostTenantName;
    @Transient
    private String hostTenantCode;
    /**
     * Host orgs are typed by the class parameter O.
     */
    @Transient
    private List<O> hostOrgs;
}
