/*
 * Converts an account into an AccountPubDTO, with empty strings in place of missing contact
 * fields, serializes it to JSON and hands it to PubSubAsyncService tagged with channel ALL under
 * the configured pub code. Nothing is sent when that code is empty or the account is null.
 */
package com.calnelor.business.account.service.impl;

import com.calnelor.business.account.dto.AccountPubDTO;
import com.calnelor.business.account.service.AccountPubSubService;
import com.calnelor.business.pub.dto.PubContext;
import com.calnelor.business.pub.service.PubSubAsyncService;
import com.calnelor.entity.Account;

import io.geewit.web.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * @Desc: 账户信息pub接口实现
 */
@Service("com.calnelor.business.account.service.impl.AccountPubSubServiceImpl")
public class AccountPubSubServiceImpl implements AccountPubSubService {
    private static final Logger log = LoggerFactory.getLogger(AccountPubSubServiceImpl.class);

    /**
     * account id参数
     */
    public static final String PARAM_ACCOUNT_ID = "accountId";

    /**
     * 渠道标识
     */
    public static final String PARAM_CHANNEL = "channel";

    /**
     * 渠道字段值：所有
     */
    public static final String CHANNEL_DEFAULT_VALUE = "ALL";


    private final PubSubAsyncService pubSubAsyncService;

    public AccountPubSubServiceImpl(PubSubAsyncService pubSubAsyncService) {
        this.pubSubAsyncService = pubSubAsyncService;

    }

    /**
     * pub码 配置
     */
    @Value("${xforce.pub.account:xforce.tenant.account}")
    private String code;

    @Override
    public void publish(Account account) {
        // The code check runs first, so with an empty code a null account returns here without the
        // null-account warning. Because the property has a default, code is empty only when it is
        // configured as empty.
        if (StringUtils.isEmpty(code)) {
            log.warn("AccountPubDTO pubCode为空，暂不发消息");
            return;
        }
        log.info("account:{}",account);
        if(account == null){
            log.warn("账信息为空，不执行账户消息发送");
            return;
        }

        // 账户信息pub dto
        AccountPubDTO accountPubDTO  = new AccountPubDTO();
        accountPubDTO.setAccountId(account.getAccountId());
        // defaultIfEmpty turns both null and "" into "", so the JSON carries the three contact
        // fields as empty strings rather than nulls, while the account id is copied as is.
        accountPubDTO.setEmail(StringUtils.defaultIfEmpty(account.getEmail(),""));
        accountPubDTO.setTelPhone(StringUtils.defaultIfEmpty(account.getTelPhone(),""));
        accountPubDTO.setUsername(StringUtils.defaultIfEmpty(account.getUsername(),""));
        //默认全部
        accountPubDTO.setChannel(CHANNEL_DEFAULT_VALUE);
        log.info("AccountPubDTO:{}",accountPubDTO.toString());
        // 内容json
        String content = JsonUtils.toJson(accountPubDTO);
        //创建消息 content内容 tag标记
        PubContext pubContext = PubContext.builder().code(code)
                .param(PARAM_CHANNEL,accountPubDTO.getChannel())
                .content(content).build();
        // Only the channel is set as a message parameter; the account id travels only inside the
        // JSON content.
        pubSubAsyncService.send(pubContext);
    }

}
