/*
 * Holds one row of a resource-set import sheet, with EasyExcel columns matched by header text and
 * Bean Validation rules on each field. Each setter trims its value with StringUtils.trim and
 * leaves null as null. Lombok adds getters only, so the setters are the only writers. Unlike the
 * resource row, this class defines no ordering.
 */
package com.calnelor.business.resource.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import com.calnelor.validation.constraints.StringInclude;

import javax.validation.constraints.Digits;
import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Range;

/**
 * The type Resource set excel dto.
 *
 */
@Getter
@ToString
public class ResourceSetExcelDTO extends DataRow {
    @ExcelProperty("功能集名称")
    @NotEmpty(message = "功能集名称不能为空")
    @Size(min = 1, max = 60, message = "功能集名称长度介于1~60个字符之间")
    protected String resourceSetName;

    @ExcelProperty("功能集代码")
    @NotEmpty(message = "功能集名称不能为空")
    @Size(min = 1, max = 255, message = "功能集名称长度介于1~255个字符之间")
    protected String resourceSetCode;

    @ExcelProperty("应用ID")
    @NotNull(message = "应用ID不能为空")
    @Digits(integer = 12, fraction = 0, message = "应用ID必须是数据类型")
    protected String appId;

    @ExcelProperty("状态")
    @NotNull(message = "状态不能为空")
    @Range(min = 0, max = 1, message = "状态须为:\"0\",\"1\"")
    protected String status;

    @ExcelProperty("操作")
    @NotBlank(message = "操作 不能为空")
    @StringInclude(range = {"新建", "修改"}, message = "操作 应该为:{\"新建\",\"修改\"}")
    private String action;


    public void setResourceSetName(String resourceSetName) {
        this.resourceSetName = StringUtils.trim(resourceSetName);
    }

    public void setResourceSetCode(String resourceSetCode) {
        this.resourceSetCode = StringUtils.trim(resourceSetCode);
    }

    public void setAppId(String appId) {
        this.appId = StringUtils.trim(appId);
    }

    public void setStatus(String status) {
        this.status = StringUtils.trim(status);
    }

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }
}
