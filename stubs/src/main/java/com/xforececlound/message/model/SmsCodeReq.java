/*
 * Stand-in for the message service's SmsCodeReq (outside code): a request to text a one-time code; expireTime in minutes.
 */
package com.xforececlound.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SmsCodeReq {

    private String mobile;

    private String signName;

    private String templateCode;

    private Long tenantId;

    private Integer expireTime;
}
