/*
 * Holds one spreadsheet row of per-company settings, with each field bound to the column header
 * given in its ExcelProperty annotation and checked by Bean Validation annotations. Lombok adds
 * getters and toString only, so the only setters are the hand-written ones, each of which trims
 * surrounding whitespace before storing; a null cell value stays null.
 */
package com.calnelor.business.excel.company;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@ToString
public class CompanyConfigDTO extends DataRow {

    /**
     * Not validated here; it is protected, unlike the other fields, so subclasses can read it
     * directly.
     */
    @ExcelProperty("操作")
    protected String action;

    @ExcelProperty("公司名称")
    private String companyName;

    @NotBlank(message = "统一社会信用代码不能为空")
    @ExcelProperty("统一社会信用代码")
    private String companyTax;

    /**
     * The three flags are kept as text; the annotations require a non-blank value and declare the
     * allowed range 0 to 1.
     */
    @NotBlank(message = "传统认证不能为空")
    @Max(value = 1, message = "不合法的传统认证值，范围【0，1】")
    @Min(value = 0, message = "不合法的传统认证值，范围【0，1】")
    @ExcelProperty("传统认证")
    private String traditionAuthenFlag;

    @NotBlank(message = "查验服务不能为空")
    @Max(value = 1, message = "不合法的查验服务值，范围【0，1】")
    @Min(value = 0, message = "不合法的查验服务值，范围【0，1】")
    @ExcelProperty("查验服务")
    private String inspectionServiceFlag;

    @NotBlank(message = "极速查验通道不能为空")
    @Max(value = 1, message = "不合法的极速查验通道值，范围【0，1】")
    @Min(value = 0, message = "不合法的极速查验通道值，范围【0，1】")
    @ExcelProperty("极速查验通道")
    private String speedInspectionChannelFlag;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setCompanyName(String companyName) {
        this.companyName = StringUtils.trim(companyName);
    }

    public void setCompanyTax(String companyTax) {
        this.companyTax = StringUtils.trim(companyTax);
    }

    public void setTraditionAuthenFlag(String traditionAuthenFlag) {
        this.traditionAuthenFlag = StringUtils.trim(traditionAuthenFlag);
    }

    public void setInspectionServiceFlag(String inspectionServiceFlag) {
        this.inspectionServiceFlag = StringUtils.trim(inspectionServiceFlag);
    }

    public void setSpeedInspectionChannelFlag(String speedInspectionChannelFlag) {
        this.speedInspectionChannelFlag = StringUtils.trim(speedInspectionChannelFlag);
    }
}
