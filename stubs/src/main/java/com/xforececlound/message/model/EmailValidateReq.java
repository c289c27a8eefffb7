/*
 * Stand-in for the message service's EmailValidateReq (outside code): a check of an e-mailed code against the message it was sent in.
 */
package com.xforececlound.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class EmailValidateReq {

    private String msgId;

    private String email;

    private String code;
}
