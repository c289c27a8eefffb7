package com.calnelor.business.excel;

import com.alibaba.excel.annotation.ExcelIgnore;

/**
 * One data row of an imported sheet: its row index and the result of validating it.
 */
public abstract class DataRow {

    /**
     * 行号 (0-based sheet row index)
     */
    @ExcelIgnore
    private Integer rowIndex;

    /**
     * 校验是否通过
     */
    @ExcelIgnore
    private Boolean validatedStatus = Boolean.TRUE;

    /**
     * 校验失败信息
     */
    @ExcelIgnore
    private String validatedMessage;

    public Integer getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(Integer rowIndex) {
        this.rowIndex = rowIndex;
    }

    public Boolean getValidatedStatus() {
        return validatedStatus;
    }

    public void setValidatedStatus(Boolean validatedStatus) {
        this.validatedStatus = validatedStatus;
    }

    public String getValidatedMessage() {
        return validatedMessage;
    }

    public void setValidatedMessage(String validatedMessage) {
        this.validatedMessage = validatedMessage;
    }
}
