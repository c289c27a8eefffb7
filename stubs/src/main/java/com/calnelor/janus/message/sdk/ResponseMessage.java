/*
 * Stand-in for the message bus SDK's ResponseMessage (outside code): a message taken from the bus,
 * with the topic (pubCode) it was published on and the handle that acknowledges it.
 */
package com.calnelor.janus.message.sdk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseMessage {

    private String id;

    private String pubCode;

    private String content;

    private String receiptHandle;
}
