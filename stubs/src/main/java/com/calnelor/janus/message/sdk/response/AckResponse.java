/*
 * Stand-in for the message bus SDK's AckResponse (outside code): whether the acknowledgement
 * succeeded.
 */
package com.calnelor.janus.message.sdk.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AckResponse {

    private Boolean success;

    private String error;
}
