/*
 * Stand-in for the message bus SDK's AckRequest (outside code): the receipt handles of the messages
 * to acknowledge.
 */
package com.calnelor.janus.message.sdk.request;

import java.util.List;

public class AckRequest {

    private final List<String> receiptHandles;

    public AckRequest(List<String> receiptHandles) {
        this.receiptHandles = receiptHandles;
    }

    public List<String> getReceiptHandles() {
        return receiptHandles;
    }
}
