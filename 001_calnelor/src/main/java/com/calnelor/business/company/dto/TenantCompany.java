/*
 * Serializable pairing of a tenant's code and name with a company id. The setters trim both
 * strings through StringUtils.trim, so padding is removed and null stays null, while the company
 * id is stored unchanged.
 */
package com.calnelor.business.company.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldNameConstants;
import org.apache.commons.lang3.StringUtils;

@FieldNameConstants
@Getter
@ToString
public class TenantCompany implements Serializable {

    private String tenantCode;
    private String tenantName;
    private Long companyId;

    public void setTenantCode(String tenantCode){
        this.tenantCode = StringUtils.trim(tenantCode);
    }

    public void setTenantName(String tenantName){
        this.tenantName = StringUtils.trim(tenantName);
    }

    public void setCompanyId(Long companyId){
        this.companyId = companyId;
    }

}
