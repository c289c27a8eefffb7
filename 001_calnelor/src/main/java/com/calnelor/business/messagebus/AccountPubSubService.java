/*
 * Declares one operation that publishes an Account, with the transport left to implementations.
 */
package com.calnelor.business.messagebus;

import com.calnelor.entity.Account;

public interface AccountPubSubService {

    void publish(Account account);
}
