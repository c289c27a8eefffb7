/*
 * Carries one user as text-only fields, so a sheet writer can put each value in a cell without
 * converting it; Lombok writes every getter and setter.
 */
package com.calnelor.domain.user;

import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;

/**
 * Row of the user export sheet; multi-values are joined with "/".
 */
@Getter
@Setter
public class UserExportDto implements Serializable {

    /**
     * Kept as text, unlike the numeric user ids of the other user types.
     */
    private String userId;

    private String userName;

    private String userCode;

    private String userNumber;

    /**
     * Status label.
     */
    private String status;

    private String email;

    private String telPhone;

    private String accountName;

    private String invoices;

    private String ticketOpeningTerminal;

    private String printingEquipment;

    private String orgNames;

    private String orgCodes;

    private String roleNames;

    private String roleCodes;
}
