/*
 * Extends UserTagDTO with a company name, a tax number and a device number. Each is trimmed when
 * set, so null stays null and blanks around the text are dropped.
 */
package com.calnelor.business.tenant.dto;

import org.apache.commons.lang3.StringUtils;

public class UserTerminalDTO extends UserTagDTO {
    private java.lang.String companyName;
    private java.lang.String taxNum;
    private java.lang.String devNum;

    public void setCompanyName(String companyName) {
        this.companyName = StringUtils.trim(companyName);
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = StringUtils.trim(taxNum);
    }

    public void setDevNum(String devNum) {
        this.devNum = StringUtils.trim(devNum);
    }

    public java.lang.String getCompanyName() {
        return this.companyName;
    }

    public java.lang.String getTaxNum() {
        return this.taxNum;
    }

    public java.lang.String getDevNum() {
        return this.devNum;
    }

    /**
     * Prints only these three fields; anything held by UserTagDTO is not shown.
     */
    public java.lang.String toString() {
        return "UserTerminalDTO(companyName=" + this.getCompanyName() + ", taxNum=" + this.getTaxNum() + ", devNum=" + this.getDevNum() + ")";
    }
}
