package com.calnelor.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Getter;
import lombok.Setter;
import org.hibernate.annotations.GenericGenerator;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 公司申请: the data of a company that a tenant applied for, waiting for approval.
 */
@Getter
@Setter
@Entity
@Table(name = "bss_company_apply")
public class CompanyApply {
    @Id
    @GeneratedValue(generator = "snowflake")
    @GenericGenerator(name = "snowflake", strategy = "io.geewit.data.jpa.essential.id.SnowflakeGenerator")
    private Long companyApplyId;
    private Long tenantId;
    private Long orgStructId;
    private Long companyId;
    private Long hostTenantId;
    private String companyCode;
    private String companyName;
    private String taxNum;
    private String locationArea;
    private String locationCity;
    private String locationAddr;
    private String companyPhone;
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
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
    private Long createrId;
    private String createrName;
    private Long updaterId;
    private String updaterName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date effectiveDate;
}
