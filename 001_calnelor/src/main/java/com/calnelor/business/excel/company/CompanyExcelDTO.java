package com.calnelor.business.excel.company;

import java.util.Date;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.converters.longconverter.LongStringConverter;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One row of the company export sheet (filled into the template by field name). The ids are
 * written as text: snowflake ids exceed a double's precision, so as numbers Excel would round them.
 */
@Getter
@Setter
@ToString
public class CompanyExcelDTO {
    @ExcelProperty(converter = LongStringConverter.class)
    private Long companyId;
    private String companyCode;
    private String companyName;
    private String taxNum;
    private Integer taxpayerQualificationType;
    private String companyPhone;
    private String locationArea;
    private String locationCity;
    private String locationAddr;
    private String bankName;
    private String bankNo;
    private Integer traditionAuthenFlag;
    private Integer inspectionServiceFlag;
    private Integer speedInspectionChannelFlag;
    private Integer status;
    @ExcelProperty(converter = LongStringConverter.class)
    private Long hostTenantId;
    private Date createTime;
    /**
     * 所属租户名称
     */
    private String tenantName;
    /**
     * 所属租户代码
     */
    private String tenantCode;
}
