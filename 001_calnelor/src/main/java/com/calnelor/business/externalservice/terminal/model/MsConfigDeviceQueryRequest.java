package com.calnelor.business.externalservice.terminal.model;

import java.util.List;

import lombok.Data;

/**
 * 设备查询请求 of the taxware terminal service.
 */
@Data
public class MsConfigDeviceQueryRequest {
    /**
     * 设备编号
     */
    private List<String> deviceNoList;
}
