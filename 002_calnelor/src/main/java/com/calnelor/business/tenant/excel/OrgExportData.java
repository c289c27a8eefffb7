/*
 * Flat display row for the organization export sheet. OrgExcelExportService.writeSheet2 copies
 * OrgStruct properties into it, then overwrites the parent, type, status, company-number and auth
 * fields with text.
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
