package com.calnelor.business.account.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 账户信息 pub dto: the account data that goes out on the message bus.
 */
@Getter
@Setter
@ToString
public class AccountPubDTO {
    /**
     * 账户ID
     */
    private Long accountId;
    /**
     * 邮箱
     */
    private String email;
    /**
     * 手机号
     */
    private String telPhone;
    /**
     * 用户名
     */
    private String username;
    /**
     * 渠道
     */
    private String channel;
}
