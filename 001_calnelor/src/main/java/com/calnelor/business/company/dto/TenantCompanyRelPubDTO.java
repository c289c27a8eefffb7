/*
 * Carries a tenant–company relationship together with an operation value: tenant id, name and
 * code, and company id, name, tax number and code. Every String setter passes its value through
 * StringUtils.trim, so " 123 " is stored as "123", all-whitespace input becomes an empty string
 * and null stays null.
 */
package com.calnelor.business.company.dto;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;
import org.apache.commons.lang3.StringUtils;

/**
 * <b>功能名：TenantCompanyRelPubDTO </b>
 */
@Getter
@ToString
@FieldNameConstants
public class TenantCompanyRelPubDTO {
    /**
     * 操作类型
     */
    private String operation;
    /***
     * tenantId
     */
    private Long tenantId;
    /***
     * tenantName
     */
    private String tenantName;
    /***
     * tenantCode
     */
    private String tenantCode;
    /***
     * companyId
     */
    private Long companyId;
    /***
     * companyName
     */
    private String companyName;
    /***
     * taxNum
     */
    private String taxNum;
    /***
     * companyCode
     */
    private String companyCode;

    public void setOperation(String operation){
        this.operation = StringUtils.trim(operation);
    }

    public void setTenantName(String tenantName){
        this.tenantName = StringUtils.trim(tenantName);
    }

    public void setTenantCode(String tenantCode){
        this.tenantCode = StringUtils.trim(tenantCode);
    }

    public void setCompanyName(String companyName){
        this.companyName = StringUtils.trim(companyName);
    }

    public void setTaxNum(String taxNum){
        this.taxNum = StringUtils.trim(taxNum);
    }

    public void setCompanyCode(String companyCode){
        this.companyCode = StringUtils.trim(companyCode);
    }

    /**
     * The Long ids are not normalised: null, zero and negative values are stored as given.
     */
    public void setTenantId(Long tenantId){
        this.tenantId = tenantId;
    }

    public void setCompanyId(Long companyId){
        this.companyId = companyId;
    }
}
