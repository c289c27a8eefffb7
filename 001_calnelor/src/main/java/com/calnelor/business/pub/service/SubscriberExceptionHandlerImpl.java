/*
 * Guava EventBus exception handler that logs a subscriber's failure: first the message with its
 * stack trace, then the subscriber context serialized to JSON by fastjson.
 */
package com.calnelor.business.pub.service;

import com.alibaba.fastjson.JSON;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubscriberExceptionHandlerImpl implements SubscriberExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(SubscriberExceptionHandlerImpl.class);
    
    @Override
    public void handleException(Throwable exception, SubscriberExceptionContext context) {
        log.error(exception.getMessage(),exception);
        log.error("context:{}", JSON.toJSONString(context));
    }
}
