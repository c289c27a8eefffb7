/*
 * Spring application event whose source is the given event id string, paired with a fixed topic
 * constant.
 */
package com.calnelor.security.strategy.event;

import org.springframework.context.ApplicationEvent;

public class RefreshingStrategyCacheEvent extends ApplicationEvent {

    public static final String TOPIC = "refresh:strategy";

    public RefreshingStrategyCacheEvent(String eventId) {
        super(eventId);
    }
}
