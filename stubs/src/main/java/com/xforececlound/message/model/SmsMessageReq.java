/*
 * Stand-in for the message service's SmsMessageReq (outside code): a text message built from a template and its JSON parameters.
 */
package com.xforececlound.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SmsMessageReq {

    private String mobile;

    private String signName;

    private String templateCode;

    private Long tenantId;

    private String templateParamJson;
}
