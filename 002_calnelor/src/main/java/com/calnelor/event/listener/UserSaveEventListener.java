/*
 * Reacts to user saves in two ways. validListener runs synchronously when a pre-save event carries
 * a UserCodeChanged, and it throws if the userCode already exists in the same tenant.
 * pubsubListener runs after the save of a User commits and hands the user, with its account and
 * tenant, to UserPubService for publishing.
 */
package com.calnelor.event.listener;

import com.calnelor.business.messagebus.UserPubService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.entity.Account;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.event.dto.OrgCodeChanged;
import com.calnelor.event.dto.UserCodeChanged;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Isolation;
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

    public UserSaveEventListener(
            UserDao userDao,
            AccountDao accountDao, TenantDao tenantDao,
            UserPubService userPubService) {
        this.userDao = userDao;
        this.accountDao = accountDao;
        this.tenantDao = tenantDao;
        this.userPubService = userPubService;
    }


    /**
     * NOT_SUPPORTED runs the count outside any transaction the publisher holds. A plain
     * EventListener is called at publish time, so the exception thrown below reaches the code that
     * published the pre-save event.
     */
    @Transactional(
            readOnly = true,
            propagation = Propagation.NOT_SUPPORTED,
            isolation = Isolation.READ_COMMITTED
    )
    @EventListener(
            classes = EntityPreSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.event.dto.UserCodeChanged)"
    )
    public void validListener(final EntityPreSaveEvent<UserCodeChanged> event) {
        final UserCodeChanged userCodeValidation = (UserCodeChanged) event.getSource();
        final User user = userCodeValidation.getEntity();
        // Any stored user with the same tenant id and userCode counts. A count of 1 or more throws
        // InvalidDataException with code UCTSCM0003.
        final long count = userDao.countByTenantIdAndUserCode(user.getTenantId(), user.getUserCode());
        if (count > 0) {
            throw new InvalidDataException("UCTSCM0003", "租户(" + (user.getTenantId()) + ")下已存在重复的userCode(" + user.getUserCode() + ")");
        }
    }

    /**
     * After commit the publisher's transaction is finished, so the lookups below run in a new
     * read-only one.
     */
    @Transactional(
            readOnly = true,
            propagation = Propagation.REQUIRES_NEW,
            isolation = Isolation.READ_COMMITTED
    )
    @TransactionalEventListener(
            classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.User)"
    )
    public void pubsubListener(final EntityPostSaveEvent<OrgCodeChanged> event) {
        User user = (User) event.getSource();
        if (user == null) {
            return;
        }

        Long accountId = user.getAccountId();
        Account account = user.getAccount();
        // An account or tenant already attached to the user is used as it is. Only when one is
        // missing is it read by the user's id, and an id with no row throws
        // IllegalArgumentException, so nothing is published.
        if (account == null) {
            account = accountDao.findById(user.getAccountId())
                                .orElseThrow(() -> new IllegalArgumentException("无法找到该账号(" + accountId + ")"));
        }
        Long tenantId = user.getTenantId();
        Tenant tenant = user.getTenant();
        if (tenant == null) {
            tenant = tenantDao.findById(user.getTenantId())
                              .orElseThrow(() -> new IllegalArgumentException("无法找到该租户(" + tenantId + ")"));
        }

        userPubService.pub(user, account, tenant);
    }
}
