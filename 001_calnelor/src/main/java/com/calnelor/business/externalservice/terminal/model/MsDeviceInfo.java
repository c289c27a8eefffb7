/*
 * Device record from the terminal service, keyed by deviceNo in getDeviceMap.
 */
package com.calnelor.business.externalservice.terminal.model;

import lombok.Data;

/**
 * 设备信息
 */
@Data
public class MsDeviceInfo {
    private String deviceNo;
    private String deviceName;
    private MsCompanyInfo companyInfo;
}
