/*
 * Checks that a user code is unique before a user is saved and, after the save commits, publishes
 * the user together with its account and tenant. The validator runs synchronously and throws to
 * stop the save. The publisher runs on the async executor and loads any association not already
 * attached to the user before handing all three to UserPubService.
 */
package com.calnelor.event.listener;

import com.calnelor.api.model.UserModel;
import com.calnelor.business.messagebus.UserPubService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.event.dto.UserChangedValid;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.query.UserQueryHelper;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class UserSaveEventListener {

    private static final Logger log = LoggerFactory.getLogger(UserSaveEventListener.class);
    private final UserDao userDao;
    private final AccountDao accountDao;
    private final TenantDao tenantDao;
    private final UserPubService userPubService;

    public UserSaveEventListener(UserDao userDao, AccountDao accountDao, TenantDao tenantDao, UserPubService userPubService) {
        this.userDao = userDao;
        this.accountDao = accountDao;
        this.tenantDao = tenantDao;
        this.userPubService = userPubService;
    }

    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    @EventListener(id = "userValidEventListener", classes = EntityPreSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.event.dto.UserChangedValid)")
    public void validListener(EntityPreSaveEvent<UserChangedValid> event) {
        // Runs in the publisher's thread before the save, with any current transaction suspended.
        // Nothing is checked unless the code is part of the change.
        UserChangedValid userChangedValid = event.getSource();
        Pair<String, String> codePair = userChangedValid.getCodePair();

        if(codePair != null) {
            Long tenantId = userChangedValid.getTenantId();

            // Uniqueness is scoped to one tenant. The count covers users of the same tenant whose
            // code equals the pair's left element, excluding this user's own id, and any match
            // throws error code UCTSCM0003.
            UserModel.Request.Query query = UserModel.Request.Query.builder()
                    .tenantId(tenantId)
                    .noneId(userChangedValid.getId())
                    .userCode(codePair.getLeft()).build();

            long count = userDao.count(UserQueryHelper.querySpecification(query));
            if (count > 0) {
                throw new InvalidDataException("UCTSCM0003", "租户(" + tenantId + ")下已存在重复的userCode("+codePair.getLeft()+")");
            }
        }
    }

    @Async("asyncThreadPoolExecutor")
    @TransactionalEventListener(id = "postSaveUserPubEventListener", classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.User)")
    public void pubListener(EntityPostSaveEvent<User> event) {
        // Runs only after the saving transaction commits and only for User sources. A null source
        // ends the handler without publishing.
        final User user = event.getSource();
        if(user == null) {
            return;
        }

        Long accountId = user.getAccountId();
        // Uses the account already attached to the user if there is one, otherwise loads it by id.
        // A missing account throws IllegalArgumentException, which skips publishing and, on this
        // async thread, does not reach the original save.
        Account account = user.getAccount();
        if(account == null) {
            account = accountDao.findById(user.getAccountId()).orElseThrow(
                    () -> new IllegalArgumentException("无法找到该账号(" + accountId + ")"));
        }

        Long tenantId = user.getTenantId();
        // The tenant is resolved the same way, so publishing happens only once both associations
        // are available.
        Tenant tenant = user.getTenant();
        if(tenant == null) {
            tenant = tenantDao.findById(user.getTenantId()).orElseThrow(
                    () -> new IllegalArgumentException("无法找到该租户(" + tenantId + ")"));
        }
        this.userPubService.pub(user, account, tenant);
    }

}
