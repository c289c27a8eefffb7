/*
 * Holds one spreadsheet row that binds or unbinds a resource code to a resource set, matching
 * columns by ExcelProperty header text and checking values with the validation annotations, while
 * setters trim each cell first.
 */
package com.calnelor.business.resource.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import com.calnelor.validation.constraints.StringInclude;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Setter
@Getter
@ToString
public class ResourceSetResourceExcelDTO extends DataRow {
    /**
     * 关联功能集代码
     */
    @ExcelProperty("关联功能集代码")
    @NotEmpty(message = "关联功能集代码不能为空")
    @Size(min = 1, max = 255, message = "关联功能集代码长度介于1~255个字符之间")
    protected String resourceSetCode;

    /**
     * 操作
     */
    @NotBlank(message = "操作 不能为空")
    @StringInclude(message = "操作 应该为:{\"绑定\",\"解绑\"}", range = {"绑定", "解绑"})
    @ExcelProperty("操作")
    private String action;

    /**
     * 资源码Code
     */
    @ExcelProperty("资源码Code")
    @NotEmpty(message = "资源码Code不能为空")
    @Size(min = 1, max = 120, message = "资源码Code长度介于1~120个字符之间")
    private String resourceCode;

    /**
     * Written by hand, so Lombok skips its own setter; a cell of only spaces becomes empty and
     * fails NotEmpty, while null stays null.
     */
    public void setResourceSetCode(String resourceSetCode) {
        this.resourceSetCode = StringUtils.trim(resourceSetCode);
    }

    /**
     * Trimming lets " 绑定 " match the allowed range exactly.
     */
    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    /**
     * Length is counted after trimming, so " AB " is stored and measured as two characters.
     */
    public void setResourceCode(String resourceCode) {
        this.resourceCode = StringUtils.trim(resourceCode);
    }
}
