/*
 * When xforce.taxpayer.sync.enabled is true, polls a message bus every minute and passes messages
 * whose pub code matches the configured topic to CompanyService. afterPropertiesSet first builds
 * an AsyncEventBus on the shared asyncThreadPoolExecutor, registers the listener and tries to
 * create the MBClient; if that attempt fails, the scheduled poll retries it. The poll posts each
 * matching message to the event bus, and the listener parses its JSON content and acks the message
 * only when handling returns true. Messages that fail, and messages with other pub codes, are not
 * acked by this class.
 */
package com.calnelor.business.messagebus.bus;

import com.alibaba.fastjson.JSON;
import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.Subscribe;
import com.calnelor.business.company.dto.CompanyTaxwareDto;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.janus.message.sdk.MBClient;
import com.calnelor.janus.message.sdk.ResponseMessage;
import com.calnelor.janus.message.sdk.request.AckRequest;
import com.calnelor.janus.message.sdk.response.AckResponse;
import com.calnelor.janus.message.sdk.response.SubResponse;

import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
@ConditionalOnExpression(value = "${xforce.taxpayer.sync.enabled:false}")
public class TaxPayerSyncService implements InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(TaxPayerSyncService.class);

    private final CompanyService companyService;

    /**
     * The url and token default to empty strings when the properties are absent.
     */
    @Value("${remote.message.bus.server.url:}")
    private String url;
    @Value("${remote.message.bus.server.token:}")
    private String token;
    /**
     * Compared case-insensitively with each message's pub code in pullTaxPayerMessage.
     */
    @Value("${xforce.taxpayer.topic.name:taxware_device_qualifications}")
    private String requestName;

    private MBClient client;
    private final ThreadPoolExecutor threadPoolExecutor;
    private AsyncEventBus asyncEventBus;

    public TaxPayerSyncService(CompanyService companyService,
                               @Qualifier("asyncThreadPoolExecutor") ThreadPoolExecutor threadPoolExecutor) {
        this.companyService = companyService;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    /**
     * 定时任务拉取税号，1分钟拉取一次
     */
    @Scheduled(fixedRate = 60 * 1000)
    public void pullTaxPayerMessage() {
        log.info("polling taxPayer message...");
        // client is assigned in afterPropertiesSet. If MBClient init failed there, it is retried here.
        if (client == null) {
            try {
                client = MBClient.getInstance(url, token);
            } catch (Exception e) {
                log.error("error while initializing pubsub config:{}", e.getMessage());
                return;
            }
        }
        // The sub call runs only after a client exists; a failed subscription is logged and
        // nothing is posted in that cycle.
        SubResponse subResponse = client.sub();
        if (subResponse.getSuccess()) {
            subResponse.getResponseMessages().forEach(
                    message -> {
                        if (requestName.equalsIgnoreCase(message.getPubCode())) {
                            log.info("get message id:{},content:{}", message.getId(), message.getContent());
                            // post returns at once; handling and acking run later on executor
                            // threads, so one poll does not wait for the messages it fetched.
                            asyncEventBus.post(message);
                        }
                    }
            );
        } else {
            log.error("pull taxware message error:{}", subResponse.getError());
        }
    }

    @Override
    public void afterPropertiesSet() {
        // Exceptions thrown by subscribers reach this handler and are only logged.
        asyncEventBus = new AsyncEventBus(threadPoolExecutor, (throwable, subscriberExceptionContext) -> {
            log.error(throwable.getMessage(), throwable);
        });
        asyncEventBus.register(new AsyncEventProcessListener());
        try {
            log.info("starting init MBClient...");
            client = MBClient.getInstance(
                    url,
                    token
            );
        } catch (Exception e) {
            log.error("error while initializing pubsub config:{}", e.getMessage());
        }
    }

    /**
     * Returns true when the message may be acked. Empty content returns true, so such a message is
     * acked rather than fetched again; otherwise CompanyService decides. A JSON parse failure
     * throws out of this method, so that message is not acked.
     */
    public boolean handleMessage(ResponseMessage message) {
        if (message == null) {
            log.error("cannot handle null message");
            return true;
        }
        String content = message.getContent();
        if (ObjectUtils.isEmpty(content)) {
            log.error("cannot handle null content, messageId {}", message.getId());
            return true;
        }
        CompanyTaxwareDto companyTaxwareDto = JSON.parseObject(content, CompanyTaxwareDto.class);
        return companyService.handleTaxwareMessage(companyTaxwareDto);
    }

    /**
     * 这个类处理eventbus接受的message，正常情况返回true 表示可以处理，告诉pubsub可以删除
     */
    private class AsyncEventProcessListener {
        @Subscribe
        public void process(ResponseMessage responseMessage) {
            try {
                //校验内容
                boolean result = handleMessage(responseMessage);
                if (result) {
                    AckRequest ackRequest = new AckRequest(Collections.singletonList(responseMessage.getReceiptHandle()));
                    AckResponse ackResponse = client.ack(ackRequest);
                    if (!ackResponse.getSuccess()) {
                        log.error("ack message error:[{}]", responseMessage.getId());
                    }
                } else {
                    log.info("failed to handle message:{}", JSON.toJSONString(responseMessage));
                }
            } catch (Exception e) {
                log.error("error while handling message with messageId:{}, exception: {}", responseMessage.getId(), e.getMessage());
            }
        }

    }


}
