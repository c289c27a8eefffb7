/*
 * Flat row of one audit revision of a company/package relation: revision number and type, the
 * relation's columns, then the company, tenant, package and app names used for display; dates are
 * written with seconds in GMT+8.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Getter;
import lombok.Setter;

import java.util.Date;

/**
 * One audit row of a company-service package relation, with names filled in for display.
 */
@Getter
@Setter
public class CompanyServicePackageAuditDto {
    private Long id;
    private Integer rev;
    private Integer revtype;
    private Long companyId;
    private Long tenantId;
    private Long servicePackageId;
    private Integer status;
    private String operateReason;
    private String remarks;
    private String createUserName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
    private String updateUserName;
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
    private String taxNum;
    private String companyName;
    private String tenantCode;
    private String tenantName;
    private String servicePackageCode;
    private String servicePackageName;
    private String appName;
}
