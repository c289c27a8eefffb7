/*
 * Stand-in for the message service's SmsValidateResp (outside code): the answer to a code check (of an SMS or e-mail code): code 1 when checked, check true when the code is right.
 */
package com.xforececlound.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SmsValidateResp {

    private int code;

    private String desc;

    private boolean check;
}
