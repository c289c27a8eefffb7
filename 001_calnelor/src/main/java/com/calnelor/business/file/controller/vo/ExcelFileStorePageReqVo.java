/*
 * Holds the optional filters for the Excel task page query. The controller copies these properties
 * by name into ExcelFileDTO, so renaming one silently drops that filter.
 */
package com.calnelor.business.file.controller.vo;

import java.io.Serializable;

/**
 * ExcelFileStorePageReqVo.
 */
public class ExcelFileStorePageReqVo implements Serializable {

    // 文件类型 1 导入， 2 导出
    private Integer excelFileType;
    //ExcelConfigBusinessType  业务类型
    private String businessType;
    /**
     * No values are defined here; the rerun endpoint treats stored status 2 as running.
     */
    private Integer status;
    /**
     * Passed through unchanged by property copy; its values are not interpreted in this class.
     */
    private Integer resultState;

    public void setExcelFileType(final Integer excelFileType) {
        this.excelFileType = excelFileType;
    }

    public void setBusinessType(final String businessType) {
        this.businessType = businessType;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }

    public void setResultState(final Integer resultState) {
        this.resultState = resultState;
    }

    /**
     * These getters are what BeanUtils.copyProperties reads, so each property needs a public
     * getter to be copied.
     */
    public Integer getExcelFileType() {
        return excelFileType;
    }

    public String getBusinessType() {
        return businessType;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getResultState() {
        return resultState;
    }

    @Override
    public String toString() {
        return "ExcelFileStorePageReqVo(excelFileType=" + this.getExcelFileType() + ", businessType=" + this.getBusinessType() + ", status=" + this.getStatus() + ", resultState=" + this.getResultState() + ")";
    }
}
