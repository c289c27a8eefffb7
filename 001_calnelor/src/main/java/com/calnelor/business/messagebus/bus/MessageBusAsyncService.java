/*
 * Publishes a message to the message bus on the asyncThreadPoolExecutor, so the caller returns
 * before the publish finishes. When no MessageBusService bean exists, the call only logs a
 * warning. Publish errors are logged and not rethrown, so the caller never sees a failure.
 */
package com.calnelor.business.messagebus.bus;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class MessageBusAsyncService {

    private static final Logger log = LoggerFactory.getLogger(MessageBusAsyncService.class);

    private final Optional<MessageBusService> messageBusServiceOptional;

    public MessageBusAsyncService(Optional<MessageBusService> messageBusServiceOptional) {
        this.messageBusServiceOptional = messageBusServiceOptional;
    }

    @Async("asyncThreadPoolExecutor")
    public void sendMessage(String code, Map<String, String> tagkvs, String content) {
        // The Optional is empty when the application context holds no MessageBusService bean,
        // which makes publishing optional.
        if (!messageBusServiceOptional.isPresent()) {
            log.warn("messageBusService enable:{}", false);
            return;
        }
        try {
            MessageBusService messageBusService = messageBusServiceOptional.get();
            String messagePubResponse = messageBusService.sendMessage(code, content, tagkvs);
            log.info("code:{},messagePubResponse:{}", code, messagePubResponse);
        } catch (Exception ex) {
            // publish errors are logged and not rethrown
            log.error("messageBus sendMessage failed, code:{}", code, ex);
        }
    }
}
