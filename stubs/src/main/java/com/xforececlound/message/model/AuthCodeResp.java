/*
 * Stand-in for the message service's AuthCodeResp (outside code): the answer to a request for an SMS or e-mail code: code 1 when sent, with the id of the sent message.
 */
package com.xforececlound.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthCodeResp {

    private int code;

    private String desc;

    private String msgId;
}
