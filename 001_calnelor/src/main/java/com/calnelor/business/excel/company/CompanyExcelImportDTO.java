/*
 * Holds one company import row, read by column header. Bean Validation requires action, tenant
 * code, company name and tax number, and the other columns are optional text. Every sheet setter
 * trims its cell, and the tenant id is not read from the sheet.
 */
package com.calnelor.business.excel.company;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * One row of the company import sheet. Each setter trims its cell.
 */
@Getter
@ToString
public class CompanyExcelImportDTO extends DataRow {

    /**
     * 操作: 新建 / 修改
     */
    @NotBlank(message = "操作不能为空")
    @ExcelProperty("操作")
    private String action;

    @NotBlank(message = "租户代码不能为空")
    @ExcelProperty("租户代码")
    private String tenantCode;

    /**
     * Filled from the tenant code during the import.
     */
    @ExcelIgnore
    private Long tenantId;

    @NotBlank(message = "公司名称不能为空")
    @ExcelProperty("公司名称")
    private String companyName;

    @NotBlank(message = "统一社会信用代码不能为空")
    @ExcelProperty("统一社会信用代码")
    private String taxNum;

    /**
     * Optional: no constraint, so an empty cell leaves it null.
     */
    @ExcelProperty("公司代码")
    private String companyCode;

    /**
     * 纳税人资质类型: 一般增值税纳税人 (1) / 小规模纳税人 (2)
     */
    @ExcelProperty("纳税人资质类型")
    private String taxpayerQualificationType;

    @ExcelProperty("公司电话")
    private String companyPhone;

    @ExcelProperty("公司地址")
    private String locationAddr;

    @ExcelProperty("开户行")
    private String bankName;

    @ExcelProperty("银行账号")
    private String bankNo;

    /**
     * Trimming here means the validator and the rest of the import see the value without
     * surrounding spaces; StringUtils.trim keeps a missing cell as null.
     */
    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setTenantCode(String tenantCode) {
        this.tenantCode = StringUtils.trim(tenantCode);
    }

    /**
     * A number set by the import, so it is stored as given, without trimming.
     */
    public void setTenantId(Long tenantId) {
        this.tenantId = tenantId;
    }

    public void setCompanyName(String companyName) {
        this.companyName = StringUtils.trim(companyName);
    }

    /**
     * Trimmed so a tax number pasted with spaces around it keeps its plain form.
     */
    public void setTaxNum(String taxNum) {
        this.taxNum = StringUtils.trim(taxNum);
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = StringUtils.trim(companyCode);
    }

    public void setTaxpayerQualificationType(String taxpayerQualificationType) {
        this.taxpayerQualificationType = StringUtils.trim(taxpayerQualificationType);
    }

    public void setCompanyPhone(String companyPhone) {
        this.companyPhone = StringUtils.trim(companyPhone);
    }

    public void setLocationAddr(String locationAddr) {
        this.locationAddr = StringUtils.trim(locationAddr);
    }

    public void setBankName(String bankName) {
        this.bankName = StringUtils.trim(bankName);
    }

    public void setBankNo(String bankNo) {
        this.bankNo = StringUtils.trim(bankNo);
    }
}
