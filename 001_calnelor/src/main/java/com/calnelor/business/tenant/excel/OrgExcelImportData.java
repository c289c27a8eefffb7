/*
 * Maps one row of the organisation import sheet: the annotated string columns come from the
 * spreadsheet, while tenantId, company and companyApply are excluded from column mapping and hold
 * values set by other code. Setters for the free-text columns trim their input, and the getters
 * for orgType, status, terminalAuth and deviceAuth turn readable labels into stored codes while
 * passing codes through. Lombok supplies the remaining getters and setters and skips any that are
 * written out here.
 */
package com.calnelor.business.tenant.excel;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.enums.BaseEnum;
import com.calnelor.business.enums.OrgStatusEnum;
import com.calnelor.business.enums.TerminalAndDeviceAuthEnum;
import com.calnelor.business.validator.ValidateOrg;
import com.calnelor.domain.validation.ValidationGroup;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;
import com.calnelor.entity.OrgStruct;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.excel.MyStringUtils;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

@Getter
@Setter
@ToString
@ValidateOrg(actions = {ExcelImportData.ACTION_NEW, ExcelImportData.ACTION_UPDATE})
public class OrgExcelImportData extends ExcelImportData {

    // Set by code rather than read from the sheet, since ExcelIgnore removes it from column
    // mapping.
    @ExcelIgnore
    private Long tenantId;

    private OrgStruct org;

    @ExcelIgnore
    private Company company;

    @ExcelIgnore
    private CompanyApply companyApply;

    /**
     * 组织代码
     */
    @ExcelProperty("组织代码")
    @NotBlank(message = "组织代码不能为空", groups = ValidationGroup.OnUpdate.class)
    private String orgCode;

    /**
     * 上级组织代码
     */
    @ExcelProperty("上级组织代码")
    private String parentCode;

    /**
     * 组织名称
     */
    @ExcelProperty("组织名称")
    private String orgName;

    /**
     * 组织备注
     */
    @ExcelProperty("组织备注")
    private String orgDesc;

    /**
     * 自定义类型
     */
    @ExcelProperty("自定义类型")
    private String orgBizType;

    /**
     * 组织状态
     */
    @ExcelProperty("组织状态")
    private String status;

    /**
     * 组织类型
     */
    @ExcelProperty("组织类型")
    private String orgType;

    /**
     * 统一社会信用代码
     */
    @ExcelProperty("统一社会信用代码")
    private String taxNum;

    /**
     * 上级组织的统一社会信用代码
     */
    @ExcelProperty("上级组织的统一社会信用代码")
    private String parentTaxNumber;

    /**
     * 终端鉴权
     */
    @ExcelProperty("终端鉴权")
    private String terminalAuth;

    /**
     * 设备鉴权
     */
    @ExcelProperty("设备鉴权")
    private String deviceAuth;

    // The NotBlank check on orgCode runs only when validation is invoked with the OnUpdate group,
    // so a creation row may leave it empty; trimming turns a whitespace-only cell into an empty
    // string that fails that check.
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

    // Status, orgType, terminalAuth and deviceAuth have no hand-written setter, so Lombok's
    // setters store them untrimmed and only the custom getters below interpret them.
    public void setTaxNum(String taxNum) {
        this.taxNum = StringUtils.trim(taxNum);
    }

    public void setParentTaxNumber(String parentTaxNumber) {
        this.parentTaxNumber = StringUtils.trim(parentTaxNumber);
    }

    // Maps the two sheet labels through getValueStr: "其它组织" gives the NORMAL value and "公司" gives
    // the COMPANY value; blank input, an existing code or any other label comes back unchanged, so
    // an unknown label reaches later checks as raw text.
    public String getOrgType() {
        if (StringUtils.isNotBlank(orgType)) {
            if ("其它组织".equals(orgType)) {
                return OrgType.NORMAL.getValueStr();
            }
            if ("公司".equals(orgType)) {
                return OrgType.COMPANY.getValueStr();
            }
        }
        return orgType;
    }

    // Blank values and strings made only of digits are treated as codes and returned as they are;
    // anything else is looked up in OrgStatusEnum through BaseEnum.getType and converted with
    // MyStringUtils.toString. StringUtils.isNumeric accepts no sign or decimal point, so "1"
    // passes through while "-1" is looked up.
    public String getStatus() {
        if (StringUtils.isNotBlank(status) && !StringUtils.isNumeric(status)) {
            return MyStringUtils.toString(BaseEnum.getType(OrgStatusEnum.class, status));
        }
        return status;
    }

    // Same rule as getStatus but looked up in TerminalAndDeviceAuthEnum, which getDeviceAuth below
    // also uses.
    public String getTerminalAuth() {
        if (StringUtils.isNotBlank(terminalAuth) && !StringUtils.isNumeric(terminalAuth)) {
            return MyStringUtils.toString(BaseEnum.getType(TerminalAndDeviceAuthEnum.class, terminalAuth));
        }
        return terminalAuth;
    }

    public String getDeviceAuth() {
        if (StringUtils.isNotBlank(deviceAuth) && !StringUtils.isNumeric(deviceAuth)) {
            return MyStringUtils.toString(BaseEnum.getType(TerminalAndDeviceAuthEnum.class, deviceAuth));
        }
        return deviceAuth;
    }

    // One string constant per field declared in this class, for code that refers to properties by
    // name; it hides ExcelImportData.Fields, so the action constant must be reached through that
    // class.
    public static final class Fields {

        public static final String tenantId = "tenantId";

        public static final String org = "org";

        public static final String company = "company";

        public static final String companyApply = "companyApply";

        public static final String orgCode = "orgCode";

        public static final String parentCode = "parentCode";

        public static final String orgName = "orgName";

        public static final String orgDesc = "orgDesc";

        public static final String orgBizType = "orgBizType";

        public static final String status = "status";

        public static final String orgType = "orgType";

        public static final String taxNum = "taxNum";

        public static final String parentTaxNumber = "parentTaxNumber";

        public static final String terminalAuth = "terminalAuth";

        public static final String deviceAuth = "deviceAuth";

        private Fields(){
        }
    }

}
