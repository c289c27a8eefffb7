/*
 * Holds one spreadsheet row that links a company, identified by tenant code and tax number, to a
 * product service package code; these three are required non-blank. The explicit setters trim
 * whitespace before storing and take the place of the Lombok-generated setters for the same
 * fields.
 */
package com.calnelor.business.excel.company;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
public class CompanyPackageDTO extends DataRow {

    @ExcelProperty("操作")
    protected String action;

    /**
     * Fields without ExcelProperty, such as this name, carry no required-value check here.
     */
    private String tenantName;

    @NotBlank(message = "租户代码不能为空")
    @ExcelProperty("租户代码")
    private String tenantCode;

    @NotBlank(message = "公司税号不能为空")
    @ExcelProperty("统一社会信用代码")
    private String taxNum;

    private String companyName;

    /**
     * updaterName and updateTime have no hand-written setter, so Lombok's generated setters store
     * them untrimmed.
     */
    private String updaterName;

    private String updateTime;
    
    @NotBlank(message = "服务包code不能为空")
    @ExcelProperty("产品服务包代码")
    private String packageCode;

    private String packageName;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setTenantName(String tenantName) {
        this.tenantName = StringUtils.trim(tenantName);
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = StringUtils.trim(tenantCode);
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = StringUtils.trim(taxNum);
    }

    public void setCompanyName(String companyName) {
        this.companyName = StringUtils.trim(companyName);
    }

    public void setPackageCode(String packageCode) {
        this.packageCode = StringUtils.trim(packageCode);
    }

    public void setPackageName(String packageName) {
        this.packageName = StringUtils.trim(packageName);
    }
}
