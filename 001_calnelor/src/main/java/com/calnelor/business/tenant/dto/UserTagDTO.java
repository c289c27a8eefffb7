package com.calnelor.business.tenant.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * One row of a user tag export sheet (invoice types, extension attributes).
 */
@Data
public class UserTagDTO implements Serializable {
    private String username;
    private String telPhone;
    private String email;
    private String invoiceType;
    private String businessExtensionAttribute;
    private String tagType;
    private String ticketOpeningTerminal;
    private String printingEquipment;
}
