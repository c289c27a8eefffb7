/*
 * Declares publishing of a User together with its Account and Tenant, and sending a User with a
 * tenant id.
 */
package com.calnelor.business.messagebus;

import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;

public interface UserPubService {
    void pub(User entity, Account account, Tenant tenant);

    void sendUserToPubsub(User user, Long tenantId);
}
