/*
 * Holds one parsed row of a user tag import sheet. The reader fills the annotated columns through
 * setters that trim each cell, so " abc " becomes "abc" and an absent cell stays null.
 */
package com.calnelor.business.tenant.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.calnelor.business.excel.DataRow;

import java.io.Serializable;

import lombok.Getter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;

/**
 * One row of a user tag import sheet: the account and its invoice types, printing equipment or
 * ticket opening terminals. Each setter trims its cell.
 */
@Getter
@ToString
public class UserTagImportDTO extends DataRow implements Serializable {
    @ExcelProperty(value = "操作")
    private String action;
    @ExcelProperty(value = "账号")
    private String username;
    @ExcelProperty(value = "手机")
    private String telPhone;
    @ExcelProperty(value = "邮箱")
    private String email;
    /**
     * Each of these three columns is kept as the trimmed text of its cell; nothing here splits or
     * checks the values.
     */
    @ExcelProperty(value = "发票类型")
    private String invoiceType;
    @ExcelProperty(value = "税控设备")
    private String printingEquipment;
    @ExcelProperty(value = "开票终端")
    private String ticketOpeningTerminal;

    public void setAction(String action) {
        this.action = StringUtils.trim(action);
    }
    public void setUsername(String username) {
        this.username = StringUtils.trim(username);
    }

    public void setTelPhone(String telPhone) {
        this.telPhone = StringUtils.trim(telPhone);
    }

    public void setEmail(String email) {
        this.email = StringUtils.trim(email);
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = StringUtils.trim(invoiceType);
    }

    public void setPrintingEquipment(String printingEquipment) {
        this.printingEquipment = StringUtils.trim(printingEquipment);
    }

    public void setTicketOpeningTerminal(String ticketOpeningTerminal) {
        this.ticketOpeningTerminal = StringUtils.trim(ticketOpeningTerminal);
    }
}
