/*
 * Terminal record from the terminal service, keyed by terminalNo in getTerminalMap.
 */
package com.calnelor.business.externalservice.terminal.model;

import lombok.Data;

/**
 * 终端信息
 */
@Data
public class MsTerminalQueryResponseInfo {
    private String terminalNo;
    private String terminalName;
    private MsCompanyInfo companyInfo;
}
