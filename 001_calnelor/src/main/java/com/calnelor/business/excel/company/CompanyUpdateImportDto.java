/*
 * Maps one row of a company-update Excel sheet onto fields by column header, applies validation
 * rules to the action and original tax number, and trims surrounding whitespace from each cell in
 * its setter.
 */
package com.calnelor.business.excel.company;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import com.calnelor.validation.constraints.StringInclude;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * 公司更新导入dto
 *
 */

@ToString
@Getter
public class CompanyUpdateImportDto extends DataRow {

    /**
     * Chooses which field the row updates; only the two listed values pass the StringInclude
     * check.
     */
    @ExcelProperty("更新值")
    @NotBlank(message = "更新值不能为空")
    @StringInclude(message = "操作 应该为:{\"公司名称\",\"统一社会信用代码\"}"
            , range = {"公司名称", "统一社会信用代码"})
    protected String action;

    @ExcelProperty("更新后公司名称")
    private String companyName;

    @ExcelProperty("原公司名称")
    private String oldCompanyName;

    @ExcelProperty("更新后统一社会信用代码")
    private String taxNum;

    /**
     * Required, since the message names it the unique key for finding the company.
     */
    @ExcelProperty("原统一社会信用代码")
    @NotBlank(message = "原统一社会信用代码不能为空，是唯一约束条件")
    private String oldTaxNum;

    public void setAction(String action) {
        // Trimming lets a padded cell such as " 公司名称 " match a range entry exactly;
        // StringUtils.trim returns null for null input.
        this.action = StringUtils.trim(action);
    }

    public void setCompanyName(String companyName) {
        this.companyName = StringUtils.trim(companyName);
    }

    public void setOldCompanyName(String oldCompanyName) {
        this.oldCompanyName = StringUtils.trim(oldCompanyName);
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = StringUtils.trim(taxNum);
    }

    public void setOldTaxNum(String oldTaxNum) {
        this.oldTaxNum = StringUtils.trim(oldTaxNum);
    }

}
