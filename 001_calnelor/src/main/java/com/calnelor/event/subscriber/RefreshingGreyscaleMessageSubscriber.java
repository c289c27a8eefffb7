/*
 * Listens on a Redis channel and reloads the greyscale configuration through
 * GreyscaleConfigService each time a message arrives. The message body is decoded only to be
 * logged. Its content does not change what is refreshed.
 */
package com.calnelor.event.subscriber;

import com.calnelor.business.greyscale.service.GreyscaleConfigService;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.stereotype.Service;

@Service
public class RefreshingGreyscaleMessageSubscriber implements MessageListener{

    private static final Logger log = LoggerFactory.getLogger(RefreshingGreyscaleMessageSubscriber.class);

    private final GreyscaleConfigService greyscaleConfigService;

    public RefreshingGreyscaleMessageSubscriber(final GreyscaleConfigService greyscaleConfigService) {
        this.greyscaleConfigService = greyscaleConfigService;
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        String uuid = new String(message.getBody(), StandardCharsets.UTF_8);
        log.info("onMessage with message {}: will refresh greyscale cache", uuid);
        // Each message triggers one full refresh, so duplicate messages simply refresh again.
        greyscaleConfigService.refresh();
    }
}
