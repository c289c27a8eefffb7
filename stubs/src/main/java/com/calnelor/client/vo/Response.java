/*
 * Stand-in for the audit trail client's Response (outside code): the answer to a save.
 */
package com.calnelor.client.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Response {

    private String code;

    private String message;
}
