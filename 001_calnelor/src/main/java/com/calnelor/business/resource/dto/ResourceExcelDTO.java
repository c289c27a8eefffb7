/*
 * Holds one row of a resource-code import sheet. EasyExcel matches each field to a column by its
 * header text, and Bean Validation annotations set the accepted values. Each hand-written setter
 * trims its input with StringUtils.trim, which leaves null as null. Lombok adds only getters, so
 * these setters are the only writers. compareTo lets rows be sorted so that rows without a parent
 * code come first.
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

/**
 * The type Resource excel dto.
 *
 */
@Getter
@ToString
public class ResourceExcelDTO extends DataRow implements Comparable<ResourceExcelDTO>{
    @ExcelProperty("操作")
    @NotBlank(message = "操作 不能为空")
    @StringInclude(range = {"新建", "修改"}, message = "操作 应该为:{\"新建\",\"修改\"}")
    private String action;

    @ExcelProperty("资源码名称")
    @NotEmpty(message = "资源码名称不能为空")
    @Size(min = 1, max = 120, message = "资源码名称长度介于1~120个字符之间")
    private String resourceName;

    @NotEmpty(message = "资源码Code不能为空")
    @Size(min = 1, max = 120, message = "资源码Code长度介于1~120个字符之间")
    @ExcelProperty("资源码Code")
    private String resourceCode;

    @ExcelProperty("应用ID")
    @NotNull(message = "应用ID不能为空")
    @Digits(integer = 12, fraction = 0, message = "应用ID必须是数据类型")
    private String appId;

    @ExcelProperty("上级资源码")
    @Size(min = 1, max = 120, message = "上级资源码长度介于1~120个字符之间")
    private String parentResourceCode;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setResourceName(String resourceName) {
        this.resourceName = StringUtils.trim(resourceName);
    }

    public void setResourceCode(String resourceCode) {
        this.resourceCode = StringUtils.trim(resourceCode);
    }

    public void setAppId(String appId) {
        this.appId = StringUtils.trim(appId);
    }

    public void setParentResourceCode(String parentResourceCode) {
        this.parentResourceCode = StringUtils.trim(parentResourceCode);
    }

    /**
     * Orders rows by whether the parent code is blank, then by resourceCode, with blank codes
     * first and the rest ordered by String.compareTo. Example: a row with no parent and code "b"
     * sorts before a row with parent "x" and code "a", because the parent test returns -1 before
     * any code is compared. The parent's value itself is never compared.
     */
    @Override
    public int compareTo(ResourceExcelDTO that) {
        if (StringUtils.isBlank(this.parentResourceCode) && StringUtils.isNotBlank(that.parentResourceCode)) {
            return -1;
        } else if (StringUtils.isNotBlank(this.parentResourceCode) && StringUtils.isBlank(that.parentResourceCode)) {
            return 1;
        } else {
            if (StringUtils.isBlank(this.resourceCode)) {
                return StringUtils.isBlank(that.resourceCode)? 0 : -1;
            } else if (StringUtils.isBlank(that.resourceCode)) {
                return  1;
            } else {
                return this.resourceCode.compareTo(that.resourceCode);
            }
        }
    }
}
