/*
 * Publishes an account's id and contact fields to the message bus as JSON. When publish is called
 * through the Spring proxy, it runs on the executor named asyncThreadPoolExecutor. Nothing is sent
 * if the topic code is empty or the account is null. Each message is tagged with the account id
 * and a fixed channel.
 */
package com.calnelor.business.messagebus.impl;

import com.calnelor.business.account.dto.AccountPubDTO;
import com.calnelor.business.messagebus.AccountPubSubService;
import com.calnelor.business.messagebus.bus.MessageBusAsyncService;
import com.calnelor.entity.Account;

import io.geewit.web.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class AccountPubSubServiceImpl implements AccountPubSubService {
    private static final Logger log = LoggerFactory.getLogger(AccountPubSubServiceImpl.class);
    public static final String PARAM_CHANNEL = "channel";
    public static final String CHANNEL_DEFAULT_VALUE = "ALL";

    /**
     * Topic code, falling back to xforce.tenant.account when the property is absent; a configured
     * empty value disables publishing entirely.
     */
    @Value("${xforce.pub.account:xforce.tenant.account}")
    private String code;

    private final MessageBusAsyncService messageBusAsyncService;

    @Override
    @Async("asyncThreadPoolExecutor")
    public void publish(final Account account) {
        // The code check comes first, so with an empty topic even a null account produces only
        // this warning.
        if (StringUtils.isEmpty(code)) {
            log.warn("AccountPubDTO pubCode为空，暂不发消息");
            return;
        }

        if (null == account) {
            log.warn("账信息为空，不执行账户消息发送");
            return;
        }
        log.info("account:{}", account);

        AccountPubDTO pubDTO = new AccountPubDTO();
        pubDTO.setAccountId(account.getAccountId());
        // Null or empty contact fields become empty strings, so the DTO never holds null for
        // email, phone or username.
        pubDTO.setEmail(StringUtils.defaultIfEmpty(account.getEmail(), ""));
        pubDTO.setTelPhone(StringUtils.defaultIfEmpty(account.getTelPhone(), ""));
        pubDTO.setUsername(StringUtils.defaultIfEmpty(account.getUsername(), ""));

        // 渠道字段固定按"ALL"处理
        pubDTO.setChannel(CHANNEL_DEFAULT_VALUE);
        log.info("AccountPubDTO:{}", pubDTO);

        // 标签
        Map<String, String> tagkvs = new HashMap<>();
        // toString is called on the account id, so it must be non-null here; the tag value is the
        // id's decimal text, e.g. 42 gives "42".
        tagkvs.put("businessNo", account.getAccountId().toString());
        tagkvs.put(PARAM_CHANNEL, pubDTO.getChannel());

        String content = JsonUtils.toJson(pubDTO);

        messageBusAsyncService.sendMessage(code, tagkvs, content);
    }

    public AccountPubSubServiceImpl(MessageBusAsyncService messageBusAsyncService) {
        this.messageBusAsyncService = messageBusAsyncService;
    }
}
