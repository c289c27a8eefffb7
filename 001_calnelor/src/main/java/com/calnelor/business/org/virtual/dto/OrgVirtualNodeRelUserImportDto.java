package com.calnelor.business.org.virtual.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import com.calnelor.validation.constraints.StringInclude;

import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;

public class OrgVirtualNodeRelUserImportDto extends DataRow {

    @ExcelProperty("操作")
    @StringInclude(message = "操作 应该为:{\"绑定\",\"解绑\"}", range = {"绑定","解绑"})
    @NotBlank(message = "操作不能为空")
    private String action;
    @ExcelProperty("业务组织树代码")
    @NotBlank(message = "业务组织代码不能为空")
    private String orgCode;
    @ExcelProperty("账号")
    @NotBlank(message = "账号不能为空")
    private String username;
    @ExcelProperty("管控下级")
    @StringInclude(message = "管控下级 应该为:{\"当前组织\",\"当前组织及下级组织\"}", range = {"当前组织","当前组织及下级组织"})
    @NotBlank(message = "管控下级不能为空")
    private String controlFlag;
    @ExcelProperty("管理员标识")
    private String adminFlag;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = StringUtils.trim(orgCode);
    }

    public void setUsername(String username) {
        this.username = StringUtils.trim(username);
    }

    public void setControlFlag(String controlFlag) {
        this.controlFlag = StringUtils.trim(controlFlag);
    }

    public void setAdminFlag(String adminFlag) {
        this.adminFlag = StringUtils.trim(adminFlag);
    }

    @lombok.Generated
    public String getAction() {
        return this.action;
    }
    @lombok.Generated
    public String getOrgCode() {
        return this.orgCode;
    }
    @lombok.Generated
    public String getUsername() {
        return this.username;
    }
    @lombok.Generated
    public String getControlFlag() {
        return this.controlFlag;
    }
    @lombok.Generated
    public String getAdminFlag() {
        return this.adminFlag;
    }
    @lombok.Generated
    public String toString() {
        return "OrgVirtualNodeRelUserImportDto(action=" + this.getAction() + ", orgCode=" + this.getOrgCode() + ", username=" + this.getUsername() + ", controlFlag=" + this.getControlFlag() + ", adminFlag=" + this.getAdminFlag() + ")";
    }
}
