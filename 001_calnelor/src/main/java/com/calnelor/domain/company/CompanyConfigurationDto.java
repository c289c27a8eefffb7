/*
 * One import row checked by Bean Validation: the tax number must not be blank, and each of the
 * three flags must be a non-blank string matching "0" or "1".
 */
package com.calnelor.domain.company;

import lombok.Getter;
import lombok.Setter;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

/**
 * One row of the company configuration import sheet.
 */
@Getter
@Setter
public class CompanyConfigurationDto {
    @NotBlank(message = "公司税号不能为空")
    private String companyTax;
    /**
     * The pattern must match the whole value, so "01" or " 1" fail; a blank value gets the
     * NotBlank message.
     */
    @NotBlank(message = "传统认证开关不能为空")
    @Pattern(regexp = "[01]", message = "传统认证开关只能为0或1")
    private String traditionAuthenFlag;
    @NotBlank(message = "查验服务开关不能为空")
    @Pattern(regexp = "[01]", message = "查验服务开关只能为0或1")
    private String inspectionServiceFlag;
    @NotBlank(message = "极速查验通道开关不能为空")
    @Pattern(regexp = "[01]", message = "极速查验通道开关只能为0或1")
    private String speedInspectionChannelFlag;
}
