/*
 * Stand-in for the audit trail client (outside server): records the given events in the log.
 */
package com.calnelor.client;

import com.calnelor.client.vo.MetricEvent;
import com.calnelor.client.vo.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.util.List;

@Component
public class ActionTrailClient {

    private static final Logger log = LoggerFactory.getLogger("action-trail");

    public Response saveAction(List<MetricEvent> events) {
        if (events != null) {
            for (MetricEvent event : events) {
                log.info("action trail: {}", event);
            }
        }
        return new Response("1", "recorded " + (events == null ? 0 : events.size()));
    }
}
