/*
 * Maps one spreadsheet row that binds or unbinds a resource set code and a service package code.
 * The setters trim input, so the @NotEmpty and @Size checks run on trimmed text. The field
 * annotations declare the validation for each row.
 */
package com.calnelor.business.resource.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import com.calnelor.validation.constraints.StringInclude;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.Size;

import org.apache.commons.lang3.StringUtils;

public class ServicePackageResourceSetExcelDTO extends DataRow {

  public void setResourceSetCode(String resourceSetCode) {
    this.resourceSetCode = StringUtils.trim(resourceSetCode);

  }

  public void setServicePackageCode(String servicePackageCode) {
    this.servicePackageCode = StringUtils.trim(servicePackageCode);
  }

  public void setAction(String action) {
    this.action = StringUtils.trim(action);
  }

  public String getResourceSetCode() {
    return resourceSetCode;
  }

  public String getServicePackageCode() {
    return servicePackageCode;
  }

  public String getAction() {
    return action;
  }

  @ExcelProperty("功能集代码")
  @NotEmpty(message = "功能集名称不能为空")
  @Size(min = 1, max = 255, message = "功能集名称长度介于1~255个字符之间")
  protected String resourceSetCode;

  @ExcelProperty("关联产品服务代码")
  @NotEmpty(message = "关联产品服务代码不能为空")
  @Size(min = 1, max = 255, message = "关联产品服务代码长度介于1~255个字符之间")
  protected String servicePackageCode;

  @NotBlank(message = "操作 不能为空")
  @StringInclude(message = "操作 应该为:{\"绑定\",\"解绑\"}", range = {"绑定", "解绑"})
  @ExcelProperty("操作")
  private String action;

  @Override
  public String toString() {
    return "ServicePackageResourceSetExcelDTO(resourceSetCode=" + this.getResourceSetCode() + ", servicePackageCode=" + this.getServicePackageCode() + ", action=" + this.getAction() + ")";
  }
}
