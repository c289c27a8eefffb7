/*
 * Holds one import row that creates or deletes a node in a business organization tree, giving the
 * node's code and optionally its parent's code. Every setter trims, so an action cell of " 新建 "
 * passes the StringInclude range check and padded codes match unpadded ones.
 */
package com.calnelor.business.org.virtual.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;
import com.calnelor.validation.constraints.StringInclude;

import javax.validation.constraints.NotBlank;

import org.apache.commons.lang3.StringUtils;

public class OrgVirtualNodeImportDto extends DataRow {
    /**
     * NotBlank rejects an empty action, and StringInclude rejects any value other than the two
     * listed.
     */
    @ExcelProperty("操作")
    @StringInclude(message = "操作 应该为:{\"新建\",\"删除\"}", range = {"新建", "删除"})
    @NotBlank(message = "操作不能为空")
    private String action;
    @ExcelProperty("业务组织树代码")
    @NotBlank(message = "业务组织代码不能为空")
    private String orgCode;
    /**
     * No constraint applies, so the parent code may be absent or empty.
     */
    @ExcelProperty("上级业务组织树代码")
    private String parentOrgCode;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = StringUtils.trim(orgCode);
    }

    public void setParentOrgCode(String parentOrgCode) {
        this.parentOrgCode = StringUtils.trim(parentOrgCode);
    }

    public String getAction(){
        return this.action;
    }

    public String getOrgCode(){
        return this.orgCode;
    }

    public String getParentOrgCode(){
        return this.parentOrgCode;
    }

    @Override
    public String toString() {
        return "OrgVirtualNodeImportDto(action=" + this.getAction() + ", orgCode=" + this.getOrgCode() + ", parentOrgCode=" + this.getParentOrgCode() + ")";
    }
}
