/*
 * Stand-in for the message bus SDK's ResponseMessage (outside code): a message taken from the bus,
 * with the topic (pubCode) it was published on, the handle that acknowledges it and its tags.
 */
package com.calnelor.janus.message.sdk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ResponseMessage {

    private String id;

    private String pubCode;

    private String content;

    private String receiptHandle;

    private Map<String, String> tags;
}
