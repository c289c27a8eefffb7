/*
 * Stand-in for the message bus SDK's MBClient (outside server): an in-process bus. One client per
 * server url and token; pub() queues a message on it, sub() hands out the queued messages that are
 * not acknowledged yet (each again after 60 s until acknowledged), ack()
 * removes them. So a message published in this process reaches the project's pulling
 * subscribers (TaxPayerSyncService, ZeusPayerSyncService).
 */
package com.calnelor.janus.message.sdk;

import com.calnelor.janus.message.sdk.request.AckRequest;
import com.calnelor.janus.message.sdk.response.AckResponse;
import com.calnelor.janus.message.sdk.response.SubResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class MBClient {

    private static final Logger log = LoggerFactory.getLogger(MBClient.class);
    private static final Map<String, MBClient> CLIENTS = new ConcurrentHashMap<>();
    private static final long INVISIBLE_MILLIS = 60_000L;

    private final Map<String, ResponseMessage> pending = new LinkedHashMap<>();
    private final Map<String, Long> invisibleUntil = new ConcurrentHashMap<>();

    private MBClient() {
    }

    public static MBClient getInstance(String url, String token) {
        return CLIENTS.computeIfAbsent(url + "|" + token, key -> new MBClient());
    }

    /**
     * Queues a message on the topic pubCode and returns its id.
     */
    public synchronized String pub(String pubCode, String content) {
        return pub(pubCode, content, null);
    }

    /**
     * Queues a message with its tags on the topic pubCode and returns its id.
     */
    public synchronized String pub(String pubCode, String content, Map<String, String> tags) {
        String id = UUID.randomUUID().toString().replace("-", "");
        pending.put(id, new ResponseMessage(id, pubCode, content, id, tags));
        log.info("message published: id={}, pubCode={}, tags={}", id, pubCode, tags);
        return id;
    }

    public synchronized SubResponse sub() {
        long now = System.currentTimeMillis();
        List<ResponseMessage> messages = new ArrayList<>();
        for (ResponseMessage message : pending.values()) {
            Long until = invisibleUntil.get(message.getId());
            if (until != null && until > now) {
                continue;
            }
            invisibleUntil.put(message.getId(), now + INVISIBLE_MILLIS);
            messages.add(message);
        }
        return new SubResponse(Boolean.TRUE, messages, null);
    }

    public synchronized AckResponse ack(AckRequest request) {
        if (request == null || request.getReceiptHandles() == null) {
            return new AckResponse(Boolean.FALSE, "no receipt handles");
        }
        boolean all = true;
        for (String handle : request.getReceiptHandles()) {
            if (pending.remove(handle) == null) {
                all = false;
            }
            invisibleUntil.remove(handle);
        }
        return new AckResponse(all, all ? null : "unknown receipt handle");
    }
}
