/*
 * Stand-in for the message service's BaseStatus (outside code): the answer to a sent message: code 1 when sent.
 */
package com.xforececlound.message.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BaseStatus {

    private int code;

    private String desc;
}
