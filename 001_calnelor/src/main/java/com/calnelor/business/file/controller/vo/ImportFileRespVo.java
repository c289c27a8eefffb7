/*
 * Returns the business type and two identifiers after a file import request. The field comments
 * label id as the import record and fileId as the file, so callers must not swap them.
 */
package com.calnelor.business.file.controller.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("文件导入响应参数")
public class ImportFileRespVo {
    @ApiModelProperty("业务类型")
    public String businessType;
    /**
     * Boxed Long, so null is possible when no record id has been set.
     */
    @ApiModelProperty("导入记录")
    private Long id;
    /**
     * Kept separate from id, so one import record can point to its file by this value.
     */
    @ApiModelProperty("文件ID")
    private Long fileId;

    public void setBusinessType(final String businessType) {
        this.businessType = businessType;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setFileId(final Long fileId) {
        this.fileId = fileId;
    }

    public String getBusinessType() {
        return businessType;
    }

    public Long getId() {
        return id;
    }

    public Long getFileId() {
        return fileId;
    }

    @Override
    public String toString() {
        return "ImportFileRespVo(businessType=" + this.getBusinessType() + ", id=" + this.getId() + ", fileId=" + this.getFileId() + ")";
    }
}
