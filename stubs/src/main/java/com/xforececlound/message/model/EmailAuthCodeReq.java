/*
 * Stand-in for the message service's EmailAuthCodeReq (outside code): a request to e-mail a one-time code; expireTime in minutes.
 */
package com.xforececlound.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EmailAuthCodeReq {

    private Long appId;

    private String email;

    private String templateCode;

    private Long tenantId;

    private Integer expireTime;
}
