package com.calnelor.business.externalservice.terminal.model;

import lombok.Data;

/**
 * The company that a terminal or device of the taxware terminal service belongs to.
 */
@Data
public class MsCompanyInfo {
    private String companyName;
    private String taxNo;
}
