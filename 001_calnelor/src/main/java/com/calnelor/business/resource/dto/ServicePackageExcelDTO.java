/*
 * Holds one row of a service-package import sheet: name, code, application ID and status, matched
 * to columns by header text through EasyExcel and checked by Bean Validation. The setters trim
 * each value with StringUtils.trim, so surrounding spaces do not count toward the length limits.
 */
package com.calnelor.business.resource.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.tenant.excel.ExcelImportData;

import javax.validation.constraints.Digits;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.constraints.Range;

/**
 * The type Service package excel dto.
 *
 */
@Getter
@ToString
public class ServicePackageExcelDTO extends ExcelImportData {
    /**
     * Like the other sheets, this row extends ExcelImportData and so reads the 操作 (action) column.
     */
    @ExcelProperty("产品服务包名称")
    @NotEmpty(message = "产品服务包名称不能为空")
    @Size(min = 1, max = 120, message = "产品服务包名称长度介于1~120个字符之间")
    protected String servicePackageName;

    @ExcelProperty("产品服务包代码")
    @NotEmpty(message = "产品服务包代码不能为空")
    @Size(min = 1, max = 255, message = "产品服务包代码长度介于1~255个字符之间")
    protected String servicePackageCode;

    @ExcelProperty("应用ID")
    @NotEmpty(message = "应用ID不能等于空")
    @Digits(integer = 12, fraction = 0, message = "应用ID必须是数据类型")
    protected String appId;

    @NotEmpty(message = "状态不能为空")
    @Range(min = 0, max = 1, message = "状态：请输入0或者 0-代表停用 1-代表启用")
    @ExcelProperty("状态")
    protected String status;

    public void setServicePackageName(String servicePackageName) {
        this.servicePackageName = StringUtils.trim(servicePackageName);
    }

    public void setServicePackageCode(String servicePackageCode) {
        this.servicePackageCode = StringUtils.trim(servicePackageCode);
    }

    public void setAppId(String appId) {
        this.appId = StringUtils.trim(appId);
    }

    public void setStatus(String status) {
        this.status = StringUtils.trim(status);
    }
}
