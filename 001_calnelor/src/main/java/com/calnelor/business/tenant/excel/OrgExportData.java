/*
 * Flat row of organisation export values, all held as strings, with Lombok getters and setters and
 * no trimming or conversion of its own.
 */
package com.calnelor.business.tenant.excel;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OrgExportData {

    private String orgCode;

    private String parentCode;

    private String parentName;

    private String orgName;

    private String orgDesc;

    private String status;

    private String companyName;

    private String companyNos;

    private String orgBizType;

    private String authSwitch;

    private String deviceAuthSwitch;

    private String orgType;

    private String taxNum;

}
