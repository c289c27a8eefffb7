package com.calnelor.business.tenant.excel;

import com.alibaba.excel.annotation.ExcelIgnore;
import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.validator.ValidateOrgCompany;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyApply;

import javax.validation.constraints.NotBlank;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of the "公司" sheet of the org import: the company that a company org of the "组织"
 * sheet (same 统一社会信用代码) stands for. Numbers are read as text and converted on save. The
 * class-level company validator finds the company (or application) of an update row.
 */
@Getter
@Setter
@ToString
@ValidateOrgCompany
public class OrgCompanyExcelImportData extends ExcelImportData {

    /**
     * The existing company of the row, when it is known.
     */
    @ExcelIgnore
    private Company company;

    /**
     * The company application of the row, when it is known.
     */
    @ExcelIgnore
    private CompanyApply companyApply;

    @ExcelProperty("公司名称")
    @NotBlank(message = "公司名称不能为空")
    private String companyName;

    @ExcelProperty("公司代码")
    private String companyCode;

    @ExcelProperty("统一社会信用代码")
    @NotBlank(message = "统一社会信用代码不能为空")
    private String taxNum;

    @ExcelProperty("纳税人资质类型")
    private String taxpayerQualificationType;

    @ExcelProperty("所在省")
    private String locationArea;

    @ExcelProperty("所在市")
    private String locationCity;

    @ExcelProperty("所在地址")
    private String locationAddr;

    @ExcelProperty("公司电话")
    private String companyPhone;

    @ExcelProperty("注册省")
    private String registLocationArea;

    @ExcelProperty("注册市")
    private String registLocationCity;

    @ExcelProperty("注册地址")
    private String registLocationAddr;

    @ExcelProperty("经营范围")
    private String businessScope;

    @ExcelProperty("营业期限是否长期")
    private String businessTimeLong;

    @ExcelProperty("平台管理员状态")
    private String platManagerStatus;

    @ExcelProperty("法人姓名")
    private String managerName;

    @ExcelProperty("法人证件类型")
    private String managerCardType;

    @ExcelProperty("法人证件号码")
    private String managerIdCard;

    @ExcelProperty("法人电话")
    private String managerPhone;

    @ExcelProperty("法人证件是否长期")
    private String managerIdCardTimeLong;

    @ExcelProperty("代理人姓名")
    private String proxyManagerName;

    @ExcelProperty("代理人证件类型")
    private String proxyManagerCardType;

    @ExcelProperty("代理人证件号码")
    private String proxyManagerIdCard;

    @ExcelProperty("代理人电话")
    private String proxyManagerPhone;

    @ExcelProperty("代理人证件是否长期")
    private String proxyManagerIdCardTimeLong;

    @ExcelProperty("开户行")
    private String bankName;

    @ExcelProperty("开户支行")
    private String bankBranchName;

    @ExcelProperty("银行账号")
    private String bankNo;

    @ExcelProperty("开户行省")
    private String bankArea;

    @ExcelProperty("开户行市")
    private String bankCity;
}
