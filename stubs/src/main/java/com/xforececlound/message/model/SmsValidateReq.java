/*
 * Stand-in for the message service's SmsValidateReq (outside code): a check of a texted code against the message it was sent in.
 */
package com.xforececlound.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SmsValidateReq {

    private String msgId;

    private String mobile;

    private String code;
}
