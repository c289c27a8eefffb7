/*
 * Holds one company row of the org export, with every column as text. Five number-like columns
 * each have two setters: an Integer one that converts the value to text, and a String one that
 * stores it as given. A caller can therefore fill them from either kind of source. Lombok adds the
 * getters and the setters of the other fields.
 */
package com.calnelor.business.tenant.excel;

import lombok.Getter;
import lombok.Setter;

/**
 * One exported company row of the org export ("公司" sheet); the columns match the company sheet
 * of the org import. Numbers are held as text, as in the import.
 */
@Getter
@Setter
public class CompanyExportData {
    private String companyName;
    private String companyCode;
    private String taxNum;
    private String taxpayerQualificationType;
    private String locationArea;
    private String locationCity;
    private String locationAddr;
    private String companyPhone;
    private String registLocationArea;
    private String registLocationCity;
    private String registLocationAddr;
    private String businessScope;
    private String businessTimeLong;
    private String platManagerStatus;
    private String managerName;
    private String managerCardType;
    private String managerIdCard;
    private String managerPhone;
    private String managerIdCardTimeLong;
    private String proxyManagerName;
    private String proxyManagerCardType;
    private String proxyManagerIdCard;
    private String proxyManagerPhone;
    private String proxyManagerIdCardTimeLong;
    private String bankName;
    private String bankBranchName;
    private String bankNo;
    private String bankArea;
    private String bankCity;

    /**
     * A null Integer stays null instead of becoming the text "null" that String.valueOf would
     * give; 1 is stored as "1".
     */
    public void setTaxpayerQualificationType(Integer taxpayerQualificationType) {
        this.taxpayerQualificationType = taxpayerQualificationType == null ? null : String.valueOf(taxpayerQualificationType);
    }

    public void setBusinessTimeLong(Integer businessTimeLong) {
        this.businessTimeLong = businessTimeLong == null ? null : String.valueOf(businessTimeLong);
    }

    public void setPlatManagerStatus(Integer platManagerStatus) {
        this.platManagerStatus = platManagerStatus == null ? null : String.valueOf(platManagerStatus);
    }

    public void setManagerIdCardTimeLong(Integer managerIdCardTimeLong) {
        this.managerIdCardTimeLong = managerIdCardTimeLong == null ? null : String.valueOf(managerIdCardTimeLong);
    }

    public void setProxyManagerIdCardTimeLong(Integer proxyManagerIdCardTimeLong) {
        this.proxyManagerIdCardTimeLong = proxyManagerIdCardTimeLong == null ? null : String.valueOf(proxyManagerIdCardTimeLong);
    }

    /**
     * The String overloads share their names with the Integer ones, so a call with a bare literal
     * null is ambiguous and will not compile; the null needs a typed argument.
     */
    public void setTaxpayerQualificationType(String taxpayerQualificationType) {
        this.taxpayerQualificationType = taxpayerQualificationType;
    }

    public void setBusinessTimeLong(String businessTimeLong) {
        this.businessTimeLong = businessTimeLong;
    }

    public void setPlatManagerStatus(String platManagerStatus) {
        this.platManagerStatus = platManagerStatus;
    }

    public void setManagerIdCardTimeLong(String managerIdCardTimeLong) {
        this.managerIdCardTimeLong = managerIdCardTimeLong;
    }

    public void setProxyManagerIdCardTimeLong(String proxyManagerIdCardTimeLong) {
        this.proxyManagerIdCardTimeLong = proxyManagerIdCardTimeLong;
    }
}
