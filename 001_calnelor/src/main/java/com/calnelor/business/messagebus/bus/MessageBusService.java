package com.calnelor.business.messagebus.bus;

import java.util.Map;

/**
 * Publishes a message on the message bus and returns its message id.
 */
public interface MessageBusService {

    String sendMessage(String code, String content, Map<String, String> tagkvs);
}
