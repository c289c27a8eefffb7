package com.calnelor.business.externalservice.terminal.model;

import java.util.List;

import lombok.Data;

/**
 * 终端查询请求 of the taxware terminal service.
 */
@Data
public class MsConfigTemialQueryRequest {
    /**
     * 终端编号
     */
    private List<String> terminalNoList;
}
