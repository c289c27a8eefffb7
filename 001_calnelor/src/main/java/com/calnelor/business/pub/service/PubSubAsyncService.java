/*
 * Publishes messages off the caller's thread. send posts a PubContext on a Guava AsyncEventBus,
 * whose executor runs PubListener, which passes the code, content and tags to PubsubService. The
 * pool and the bus are created in afterPropertiesSet, which Spring calls after construction. The
 * pool is shut down in destroy.
 */
package com.calnelor.business.pub.service;

import com.calnelor.business.pub.dto.PubContext;
import com.calnelor.config.ThreadPoolConfig;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Service;

/**
 * Publishes messages off the caller's thread: each message is posted on an async event bus whose
 * subscriber hands it to PubsubService. Failures are only logged.
 */
@Service
public class PubSubAsyncService implements InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(PubSubAsyncService.class);

    private final PubsubService pubsubService;

    private ThreadPoolExecutor threadPoolExecutor;

    private AsyncEventBus asyncEventBus;

    public PubSubAsyncService(PubsubService pubsubService) {
        this.pubsubService = pubsubService;
    }

    @Override
    public void afterPropertiesSet() {
        threadPoolExecutor = ThreadPoolConfig.config().name("pub-sub-pool-").build();
        // Exceptions thrown by the subscriber go to SubscriberExceptionHandlerImpl, not back to
        // the caller of send.
        asyncEventBus = new AsyncEventBus(threadPoolExecutor, new SubscriberExceptionHandlerImpl());
        asyncEventBus.register(new PubListener());
    }

    @Override
    public void destroy() {
        if (threadPoolExecutor != null) {
            // shutdown lets messages already queued run but accepts no new ones.
            threadPoolExecutor.shutdown();
        }
    }

    public void send(PubContext pubContext) {
        // A null context or a blank code is logged and dropped here, on the caller's thread.
        if (pubContext == null || StringUtils.isBlank(pubContext.getCode())) {
            log.warn("pubContext without code, nothing sent: {}", pubContext);
            return;
        }
        asyncEventBus.post(pubContext);
    }

    public void sendMessage(String code, Map<String, String> tagkvs, String content) {
        PubContext.Builder builder = PubContext.builder().code(code).content(content);
        if (tagkvs != null) {
            // Null tags give an empty params map, not a null one.
            tagkvs.forEach(builder::param);
        }
        this.send(builder.build());
    }

    /**
     * Runs on the pool thread.
     */
    protected class PubListener {
        /**
         * Guava invokes this on a pool thread for each posted PubContext.
         */
        @Subscribe
        public void doProcess(PubContext pubContext) {
            pubsubService.sendMessage(pubContext.getCode(), pubContext.getContent(), pubContext.getParams());
        }
    }
}
