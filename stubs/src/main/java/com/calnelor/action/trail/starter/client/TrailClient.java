/*
 * Stand-in for the audit trail starter's TrailClient (outside server): records the given changes
 * in the log.
 */
package com.calnelor.action.trail.starter.client;

import com.calnelor.action.trail.core.domain.OperationMessage;
import com.calnelor.action.trail.core.domain.TrailInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrailClient {

    private static final Logger log = LoggerFactory.getLogger("action-trail");
    private static final TrailClient INSTANCE = new TrailClient();

    private TrailClient() {
    }

    public static TrailClient getInstance() {
        return INSTANCE;
    }

    public void send(TrailInfo trailInfo, OperationMessage operationMessage) {
        log.info("action trail: {} {}", trailInfo, operationMessage);
    }
}
