/*
 * Stand-in for the message service's EmailContentReq (outside code): an e-mail built from a template and its properties.
 */
package com.xforececlound.message.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EmailContentReq {

    private Long appId;

    private String email;

    private String templateCode;

    private Long tenantId;

    private Map<String, String> props;
}
