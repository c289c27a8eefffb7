/*
 * Carries the business type for a file import request.
 */
package com.calnelor.business.file.controller.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("文件导入请求参数")
public class ImportFileReqVo {
    /**
     * The field is public and also has accessors, so it can be set directly or through the setter.
     */
    @ApiModelProperty("业务类型")
    public String businessType;

    public void setBusinessType(final String businessType) {
        this.businessType = businessType;
    }

    public String getBusinessType() {
        return businessType;
    }

    @Override
    public String toString() {
        return "ImportFileReqVo(businessType=" + this.getBusinessType() + ")";
    }
}
