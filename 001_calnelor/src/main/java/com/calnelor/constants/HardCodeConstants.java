/*
 * Deprecated string constants for a tenant ID, invoicing equipment kinds and extension field
 * names.
 */
package com.calnelor.constants;

@Deprecated
public interface HardCodeConstants {
    //租户ID
    String WILMAR="wilmar";
    //自动开票
    String PRINTING_EQUIPMENT = "printingEquipment";
    //开票机
    String TICKET_TERMINAL = "ticketOpeningTerminal";
    //发票类型扩展字段
    String INVOICE_TYPE = "invoiceType";
    //业务扩展字段
    String BUSINESS_EXTENSION_ATTRIBUTE = "businessExtensionAttribute";

}
