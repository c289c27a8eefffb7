/*
 * Groups a tax code, device number, invoicing machine number, deviceUn and taxpayer nature with a
 * list of LimitInfo entries, each holding an invoice type's limits.
 */
package com.calnelor.business.company.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;

@FieldNameConstants
@Getter
@Setter
@ToString
public class CompanyTaxwareDto {

    private String taxCode;

    private String deviceNo;

    private String invoicingMachineNo;

    private String deviceUn;
    private String natureTaxPayer;

    private List<LimitInfo> limitInfoList;

}
