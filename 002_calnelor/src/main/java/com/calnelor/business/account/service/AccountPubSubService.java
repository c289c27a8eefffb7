/*
 * Declares the single operation for publishing an account entity as a message.
 */
package com.calnelor.business.account.service;

import com.calnelor.entity.Account;

public interface AccountPubSubService {

    /**
     * 账户信息pub消息
     * @param account 待pub的account实体
     */
    void publish(Account account);
}
