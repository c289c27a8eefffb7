/*
 * Holds one spreadsheet row mapping an organization code to a company number, both required
 * non-blank; setters for the row's text columns trim whitespace before storing.
 */
package com.calnelor.business.excel.company;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * 机构公司编号配置
 */
@Getter
@Setter
@ToString
public class OrgCompanyNumberDTO extends DataRow {

    @ExcelProperty("操作")
    protected String action;

    @ExcelProperty("组织代码")
    @NotBlank(message = "组织代码不能为空")
    private String orgCode;

    @ExcelProperty("公司编号")
    @NotBlank(message = "公司编号不能为空")
    private String companyNumber;

    /**
     * ExcelIgnore keeps this out of the sheet mapping, so it is not read from the file; it is
     * filled through the Lombok setter.
     */
    @ExcelIgnore
    private Long orgId;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = StringUtils.trim(orgCode);
    }

    public void setCompanyNumber(String companyNumber) {
        this.companyNumber = StringUtils.trim(companyNumber);
    }
}
