/*
 * Stand-in for the message bus SDK's SubResponse (outside code): the messages received by a pull.
 */
package com.calnelor.janus.message.sdk.response;

import com.calnelor.janus.message.sdk.ResponseMessage;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubResponse {

    private Boolean success;

    private List<ResponseMessage> responseMessages;

    private String error;
}
