/*
 * Publishes one message on the message bus through MBClient and returns the message id the client
 * gives back.
 */
package com.calnelor.business.pub.service;

import com.calnelor.business.messagebus.bus.MessageBusService;
import com.calnelor.janus.message.sdk.MBClient;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Publishes messages on the message bus (remote.message.bus.server.url / token) through the bus
 * client.
 */
@Service
public class PubsubService implements MessageBusService {

    private static final Logger log = LoggerFactory.getLogger(PubsubService.class);

    /**
     * Both settings default to an empty string when the property is absent.
     */
    @Value("${remote.message.bus.server.url:}")
    private String url;

    @Value("${remote.message.bus.server.token:}")
    private String token;

    /**
     * Returns the message id of the published message.
     */
    @Override
    public String sendMessage(String code, String content, Map<String, String> tagkvs) {
        // A blank code throws before any client is obtained.
        if (StringUtils.isBlank(code)) {
            throw new IllegalArgumentException("pubCode不能为空");
        }
        // The client is looked up with the configured url and token on every call.
        MBClient client = MBClient.getInstance(url, token);
        String msgId = client.pub(code, content, tagkvs);
        // Logs the code, tags and id, but not the content.
        log.info("pub code:{}, tags:{}, msgId:{}", code, tagkvs, msgId);
        return msgId;
    }
}
