/*
 * Holds one row of the organization import sheet, mapped by EasyExcel from the column headers in
 * each @ExcelProperty. Text columns are trimmed as they are set. Status, organization type and the
 * two auth columns are stored as read and converted only when read back: their Lombok getters are
 * suppressed, and the hand-written getters turn the sheet's display text into stored values.
 * tenantId, company and companyApply are excluded from column mapping.
 */
package com.calnelor.business.tenant.excel;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.enums.BaseEnum;
import com.calnelor.business.enums.OrgStatusEnum;
import com.calnelor.business.enums.TerminalAndDeviceAuthEnum;
import com.calnelor.business.validator.ValidateOrg;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;
import com.calnelor.entity.OrgStruct;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.excel.MyStringUtils;

import javax.validation.constraints.NotBlank;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@ValidateOrg(actions = {"新建", "修改"})
public class OrgExcelImportData extends ExcelImportData {

    @ExcelIgnore
    private Long tenantId;

    private OrgStruct org;

    @ExcelIgnore
    private Company company;

    @ExcelIgnore
    private CompanyApply companyApply;

    @ExcelProperty("组织代码")
    @NotBlank(message = "组织代码不能为空")
    private String orgCode;

    @ExcelProperty("上级组织代码")
    private String parentCode;

    @ExcelProperty("组织名称")
    private String orgName;

    @ExcelProperty("组织备注")
    private String orgDesc;

    @ExcelProperty("自定义类型")
    private String orgBizType;

    @ExcelProperty("组织状态")
    @Getter(AccessLevel.NONE)
    private String status;

    @ExcelProperty("组织类型")
    @Getter(AccessLevel.NONE)
    private String orgType;

    @ExcelProperty("统一社会信用代码")
    private String taxNum;

    @ExcelProperty("上级组织的统一社会信用代码")
    private String parentTaxNumber;

    @ExcelProperty("终端鉴权")
    @Getter(AccessLevel.NONE)
    private String terminalAuth;

    @ExcelProperty("设备鉴权")
    @Getter(AccessLevel.NONE)
    private String deviceAuth;

    // StringUtils.trim leaves null as null and turns a whitespace-only code into an empty string,
    // which @NotBlank rejects just as it would the untrimmed value.
    public void setOrgCode(String orgCode) {
        this.orgCode = StringUtils.trim(orgCode);
    }

    public void setParentCode(String parentCode) {
        this.parentCode = StringUtils.trim(parentCode);
    }

    public void setOrgName(String orgName) {
        this.orgName = StringUtils.trim(orgName);
    }

    public void setOrgDesc(String orgDesc) {
        this.orgDesc = StringUtils.trim(orgDesc);
    }

    public void setOrgBizType(String orgBizType) {
        this.orgBizType = StringUtils.trim(orgBizType);
    }

    public void setTaxNum(String taxNum) {
        this.taxNum = StringUtils.trim(taxNum);
    }

    public void setParentTaxNumber(String parentTaxNumber) {
        this.parentTaxNumber = StringUtils.trim(parentTaxNumber);
    }

    // Maps the two display labels to OrgType value strings, so a cell reading 公司 yields
    // OrgType.COMPANY.getValueStr() and 其它组织 yields OrgType.NORMAL's. Matching is exact, so any
    // other text, blank or null is returned unchanged, including a value already in stored form.
    public String getOrgType() {
        if (StringUtils.isNotBlank(orgType)) {
            if ("其它组织".equals(orgType)) {
                return OrgType.NORMAL.getValueStr();
            } else if ("公司".equals(orgType)) {
                return OrgType.COMPANY.getValueStr();
            }
        }
        return orgType;
    }

    // Non-blank status text is resolved through BaseEnum.getType against OrgStatusEnum, and
    // MyStringUtils.toString turns the result into a string. Blank or null is returned as is.
    public String getStatus() {
        if (StringUtils.isNotBlank(status)) {
            String result = MyStringUtils.toString(BaseEnum.getType(OrgStatusEnum.class, status));
            return result;
        }
        return status;
    }

    // Same conversion as getStatus but against TerminalAndDeviceAuthEnum; getDeviceAuth applies
    // the identical rule to the device column.
    public String getTerminalAuth() {
        if (StringUtils.isNotBlank(terminalAuth)) {
            return MyStringUtils.toString(BaseEnum.getType(TerminalAndDeviceAuthEnum.class, terminalAuth));
        }
        return terminalAuth;
    }

    public String getDeviceAuth() {
        if (StringUtils.isNotBlank(deviceAuth)) {
            return MyStringUtils.toString(BaseEnum.getType(TerminalAndDeviceAuthEnum.class, deviceAuth));
        }
        return deviceAuth;
    }

}
