/*
 * Checks account changes before they are saved and runs follow-up work after they commit, both
 * driven by per-tenant security strategies. Before a save, validListener works out which tenants
 * apply, fills new-account flags on inserts, and checks a raw password against the pattern
 * strategy. On updates it also rejects a password found in recent history; either failure throws
 * InvalidDataException back to the code that published the event. After commit, three async
 * listeners publish the saved Account, record a PasswordHistory entry and send the new-account
 * notice. loadPasswordRepetitionStrategy serves both the pre-save check and the history recording,
 * so both use the same repetition count.
 */
package com.calnelor.event.listener;

import com.calnelor.business.account.service.PasswordHistoryService;
import com.calnelor.business.message.service.MessageService;
import com.calnelor.business.messagebus.AccountPubSubService;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.entity.Account;
import com.calnelor.entity.PasswordHistory;
import com.calnelor.event.dto.AccountChangedValid;
import com.calnelor.event.model.AccountCreatedMessageEvent;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.EntityPreSaveEvent;
import com.calnelor.security.password.utils.PasswordRegBuilderUtils;
import com.calnelor.security.strategy.model.NewAccountStrategy;
import com.calnelor.security.strategy.model.PasswordPatternStrategy;
import com.calnelor.security.strategy.model.PasswordRepetitionStrategy;
import com.calnelor.security.strategy.service.StrategyService;
import com.calnelor.utils.PasswordCheckUtils;

import io.geewit.core.utils.reflection.BeanUtils;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class AccountSaveEventListener {
    private static final Logger log = LoggerFactory.getLogger(AccountSaveEventListener.class);
    private final UserDao userDao;
    private final StrategyService strategyService;
    private final PasswordHistoryService passwordHistoryService;
    private final MessageService messageService;
    private final AccountPubSubService accountPubSubService;

    public AccountSaveEventListener(UserDao userDao, StrategyService strategyService, PasswordHistoryService passwordHistoryService, MessageService messageService, AccountPubSubService accountPubSubService) {
        this.userDao = userDao;
        this.strategyService = strategyService;
        this.passwordHistoryService = passwordHistoryService;
        this.messageService = messageService;
        this.accountPubSubService = accountPubSubService;
    }

    /**
     * Runs synchronously in the publisher's thread; NOT_SUPPORTED suspends any caller transaction,
     * so the strategy lookups run outside it. Without a tenant id, only updates are checked: their
     * tenants come from the user records linked to the account, and an insert without a tenant
     * returns at once. The steps run in a fixed order. New-account flags are set before the
     * blank-password return, so an insert with no raw password still gets them. The repetition
     * check runs only on updates, and only after the pattern check passes.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    @EventListener(id = "accountSaveValidEventListener", classes = EntityPreSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.event.dto.AccountChangedValid)")
    public void validListener(EntityPreSaveEvent<AccountChangedValid> event) {
        AccountChangedValid changedValid = event.getSource();
        Set<Long> tenantIds;
        if (changedValid.getTenantId() == null) {
            if (!RevisionMetadata.RevisionType.UPDATE.equals(event.getRevisionType())) {
                return;
            }
            tenantIds = userDao.findTenantIdsByAccountId(changedValid.getAccountId());
        } else {
            tenantIds = Stream.of(changedValid.getTenantId()).collect(Collectors.toSet());
        }

        if (RevisionMetadata.RevisionType.INSERT.equals(event.getRevisionType())) {
            setExtendProperties(changedValid, tenantIds);
        }
        // A blank raw password skips both password checks.
        if (StringUtils.isBlank(changedValid.getRawPassword())) {
            return;
        }
        validPasswordPattern(changedValid, tenantIds);
        if (RevisionMetadata.RevisionType.UPDATE.equals(event.getRevisionType())) {
            validPasswordRepetition(changedValid, tenantIds);
        }
    }

    /**
     * Copies the first strategy the map yields onto a fresh NewAccountStrategy. With several
     * tenants, only that one counts; with none, the defaults of a new NewAccountStrategy apply. A
     * true ignoreStrategyListener skips all of this. The bind flag is set only when the account
     * has neither phone nor email. A change-password flag already set by the caller wins over the
     * strategy.
     */
    private void setExtendProperties(AccountChangedValid changedValid, Set<Long> tenantIds) {
        if (changedValid.getIgnoreStrategyListener() != null && changedValid.getIgnoreStrategyListener()) {
            return;
        }
        Map<Long, NewAccountStrategy> strategyMap = strategyService.loadStrategiesMap(tenantIds, NewAccountStrategy.class);
        NewAccountStrategy defaultStrategy = new NewAccountStrategy();
        if (strategyMap != null) {
            strategyMap.values().stream().findFirst()
                    .ifPresent(strategy -> BeanUtils.copyProperties(strategy, defaultStrategy));
        }

        if (!defaultStrategy.isEnabled()) {
            return;
        }
        if (StringUtils.isEmpty(changedValid.getTelPhone()) && StringUtils.isEmpty(changedValid.getEmail())) {
            changedValid.setBindAuthFlag(defaultStrategy.getNeedBindContact());
        }
        if (changedValid.getChangePasswordFlag() == null) {
            changedValid.setChangePasswordFlag(defaultStrategy.getNeedChangePassword());
        }
    }

    /**
     * Picks one pattern strategy. A single entry is used as it is. Otherwise the entry under
     * tenant key 0 (the key loadPasswordRepetitionStrategy also uses as its fallback) is dropped,
     * so tenant entries win. If several still remain, PasswordRegBuilderUtils.getSuitableStrategy
     * chooses among them. For example, {0: A, 7: B} drops A and uses B, while {0: A, 7: B, 9: C}
     * leaves B and C to getSuitableStrategy.
     */
    private void validPasswordPattern(AccountChangedValid changedValid, Set<Long> tenantIds) {
        Map<Long, PasswordPatternStrategy> strategyMap = strategyService.loadStrategiesMap(tenantIds, PasswordPatternStrategy.class);
        if (strategyMap == null) {
            return;
        }

        PasswordPatternStrategy strategy;

        if (strategyMap.size() == 1) {
            strategy = strategyMap.values().iterator().next();
        } else {
            strategyMap.remove(0L);
            if (strategyMap.size() == 1) {
                strategy = strategyMap.values().iterator().next();
            } else {
                strategy = PasswordRegBuilderUtils.getSuitableStrategy(strategyMap.values());
            }
        }

        if (!strategy.isEnabled()) {
            return;
        }
        if (StringUtils.isNotBlank(strategy.getPattern())) {
            PasswordPatternStrategy.PatternModel pattern = strategy.getPatternModel();
            // On a mismatch, PasswordCheckUtils.check is called before the strategy's own message
            // is thrown, so any exception it throws takes precedence.
            if (!pattern.getPattern().matcher(changedValid.getRawPassword()).matches()) {
                PasswordCheckUtils.check(changedValid.getRawPassword(), strategy);
                throw new InvalidDataException(strategy.getMessage());
            }
        }
        // Reached only for enabled strategies that pass or have no pattern; the minimum length is
        // stored on the change even when no pattern is set.
        int passwordLength = strategy.minLength();
        changedValid.setPasswdLength(passwordLength);
    }

    /**
     * Rejects the password if it is among the last N stored for the account, where N is the
     * strategy's repetition; a null or non-positive N turns the check off. It passes getPassword,
     * not the raw password, to the history lookup.
     */
    private void validPasswordRepetition(AccountChangedValid changedValid, Set<Long> tenantIds) {
        PasswordRepetitionStrategy strategy = loadPasswordRepetitionStrategy(tenantIds);
        if (strategy.isEnabled() && strategy.getRepetition() != null && strategy.getRepetition() > 0) {
            boolean exist = passwordHistoryService.existPasswordInHistory(changedValid.getAccountId(),
                    changedValid.getPassword(), strategy.getRepetition());
            if (exist) {
                throw new InvalidDataException(strategy.getMessage());
            }
        }
    }

    /**
     * Among the tenants' enabled strategies, the one highest by compareTo wins. If none is
     * enabled, or the map is null, the tenant 0 strategy is used. Failing that, a new
     * PasswordRepetitionStrategy is returned, so this method never returns null.
     */
    private PasswordRepetitionStrategy loadPasswordRepetitionStrategy(Set<Long> tenantIds) {
        Map<Long, PasswordRepetitionStrategy> strategyMap = strategyService.loadStrategiesMap(tenantIds, PasswordRepetitionStrategy.class);
        PasswordRepetitionStrategy loadedStrategy = null;
        if (strategyMap != null) {
            loadedStrategy = strategyMap.values().stream()
                    .filter(PasswordRepetitionStrategy::isEnabled)
                    .max(PasswordRepetitionStrategy::compareTo)
                    .orElse(null);
        }
        if (loadedStrategy != null) {
            return loadedStrategy;
        }
        PasswordRepetitionStrategy defaultStrategy = strategyService.loadStrategy(0L, PasswordRepetitionStrategy.class);
        if (defaultStrategy == null) {
            return new PasswordRepetitionStrategy();
        } else {
            return defaultStrategy;
        }
    }

    /**
     * Publishes the saved Account on the async pool once the surrounding transaction has
     * committed, which is the default phase of a transactional listener.
     */
    @Async("asyncThreadPoolExecutor")
    @TransactionalEventListener(id = "postSaveAccountPubEventListener", classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.Account)")
    public void postSavePubListener(EntityPostSaveEvent<Account> event) {
        final Account account = event.getSource();
        accountPubSubService.publish(account);
    }

    /**
     * Adds the password to history on the async pool after commit. It uses the same strategy
     * lookup as the pre-save check, so the kept depth matches the N that check reads. Nothing is
     * stored unless the strategy is enabled with a positive repetition.
     */
    @Async("asyncThreadPoolExecutor")
    @TransactionalEventListener(id = "postSaveAccountEventListener", classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.entity.PasswordHistory)")
    public void postSaveListener(EntityPostSaveEvent<PasswordHistory> event) {
        PasswordHistory passwordHistory = event.getSource();
        Set<Long> tenantIds;
        if (passwordHistory.getTenantId() == null) {
            tenantIds = userDao.findTenantIdsByAccountId(passwordHistory.getAccountId());
        } else {
            tenantIds = Stream.of(passwordHistory.getTenantId()).collect(Collectors.toSet());
        }
        PasswordRepetitionStrategy strategy = loadPasswordRepetitionStrategy(tenantIds);
        if (!strategy.isEnabled()) {
            return;
        }
        final Integer repetition = strategy.getRepetition();
        if (repetition == null || repetition <= 0) {
            return;
        }
        try {
            passwordHistoryService.savePassword(passwordHistory.getAccountId(),
                    passwordHistory.getPassword(), strategy.getRepetition());
        } catch (Exception e) {
            log.warn(e.getMessage());
        }
    }

    /**
     * Sends the created-account notice after commit, passing the plain password together with
     * contact details, the tenant name and any customized notice info.
     */
    @Async("asyncThreadPoolExecutor")
    @TransactionalEventListener(id = "postSaveAccountNoticeEventListener", classes = EntityPostSaveEvent.class,
            condition = "event.source instanceof T(com.calnelor.event.model.AccountCreatedMessageEvent)")
    public void postSaveSendNoticeEventListener(EntityPostSaveEvent<AccountCreatedMessageEvent> event) {
        AccountCreatedMessageEvent accountCreatedMessageEvent = event.getSource();
        messageService.sendMessage(accountCreatedMessageEvent.getTenantId(),
                accountCreatedMessageEvent.getEmail(), accountCreatedMessageEvent.getTelPhone(),
                accountCreatedMessageEvent.getPlantPassword(), accountCreatedMessageEvent.getTenantName(),
                accountCreatedMessageEvent.getUsername(), accountCreatedMessageEvent.getCustomizedNoticeInfo());
    }
}
