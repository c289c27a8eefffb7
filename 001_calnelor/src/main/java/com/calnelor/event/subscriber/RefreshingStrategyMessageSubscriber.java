/*
 * Turns each message on its Redis channel into a local Spring application event that carries the
 * decoded body as a refresh id. In-process listeners of RefreshingStrategyCacheEvent then rebuild
 * the strategy cache. Spring supplies the event publisher through the Aware callback during bean
 * setup.
 */
package com.calnelor.event.subscriber;

import com.calnelor.security.strategy.event.RefreshingStrategyCacheEvent;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.stereotype.Service;

@Service
public class RefreshingStrategyMessageSubscriber implements ApplicationEventPublisherAware, MessageListener {

    private static final Logger log = LoggerFactory.getLogger(RefreshingStrategyMessageSubscriber.class);

    private ApplicationEventPublisher publisher;

    @Override
    public void setApplicationEventPublisher(final ApplicationEventPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void onMessage(Message message, byte[] pattern) {
        String refreshId = new String(message.getBody(), StandardCharsets.UTF_8);
        log.info("onMessage with redis subscribe: " + refreshId);

        // The body is passed on unchanged as the event's id. If setApplicationEventPublisher was
        // never called, publisher is null and this line throws.
        publisher.publishEvent(new RefreshingStrategyCacheEvent(refreshId));
        log.info("----------refresh strategy cache done-----------{}", refreshId);
    }
}
