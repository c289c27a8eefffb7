/*
 * Holds a single nullable Boolean tenant configuration flag with a plain getter and setter.
 */
package com.calnelor.business.conf.dto;

public class SaasConfigDto {

   //租户配置
    private  Boolean enableTaxwareMenu;

    public void setEnableTaxwareMenu(Boolean enableTaxwareMenu) {
        this.enableTaxwareMenu = enableTaxwareMenu;
    }

    public Boolean getEnableTaxwareMenu() {
        return enableTaxwareMenu;
    }

}
