/*
 * Terminal query reply; getTerminalMap reads only result, not the code or message fields.
 */
package com.calnelor.business.externalservice.terminal.model;

import java.util.List;

import lombok.Data;

/**
 * 终端查询结果 (code "1" is success).
 */
@Data
public class MsQueryTerminalResponse {
    private String code;
    private String message;
    private List<MsTerminalQueryResponseInfo> result;
}
