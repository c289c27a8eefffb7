/*
 * Device query reply; getDeviceMap reads only result, not the code or message.
 */
package com.calnelor.business.externalservice.terminal.model;

import java.util.List;

import lombok.Data;

/**
 * 设备查询结果 (code "1" is success).
 */
@Data
public class MsQueryDeviceResponse {
    private String code;
    private String message;
    private List<MsDeviceInfo> result;
}
