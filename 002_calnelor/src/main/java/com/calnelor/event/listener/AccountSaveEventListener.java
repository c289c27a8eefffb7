/*
 * Enforces tenant password strategies when Account entities are saved and records password history
 * afterwards. Before an account save, accountPreSaveListener finds the tenant ids, applies
 * new-account defaults on insert, then checks the raw password against the pattern strategy and,
 * on update, against recent history, throwing InvalidDataException on failure. After a
 * PasswordHistory save, postSaveListener runs asynchronously once the surrounding transaction
 * commits and stores the password with the configured history depth. Both paths use
 * loadPasswordRepetitionStrategy, so the check and the stored depth agree.
 */
package com.calnelor.event.listener;

import com.calnelor.business.account.service.PasswordHistoryService;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.entity.Account;
import com.calnelor.entity.PasswordHistory;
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
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionalEventListener;

@Component
public class AccountSaveEventListener {

    private static final Logger log = LoggerFactory.getLogger(AccountSaveEventListener.class);

    private final UserDao userDao;
    private final StrategyService strategyService;
    private final PasswordHistoryService passwordHistoryService;

    public AccountSaveEventListener(UserDao userDao,
                                    StrategyService strategyService,
                                    PasswordHistoryService passwordHistoryService) {
        this.userDao = userDao;
        this.strategyService = strategyService;
        this.passwordHistoryService = passwordHistoryService;
    }

    /**
     * 在用户实体保存前，验证用户密码的策略
     *
     * @param event 持久标识实体事件
     */
    @Transactional(readOnly = true, propagation = Propagation.NOT_SUPPORTED, isolation = Isolation.READ_COMMITTED)
    @EventListener(classes = EntityPreSaveEvent.class, condition = "event.source instanceof T(com.calnelor.entity.Account)")
    public void accountPreSaveListener(EntityPreSaveEvent<Account> event) {
        // 1.根据用户标识,加载所属租户标识
        Account account = (Account) event.getSource();
        // Tenant ids choose which tenant strategies apply. Without a tenant id on the account,
        // only updates go on, with tenants taken from the account's users; inserts and other
        // revision types return unchecked.
        Set<Long> tenantIds;
        if (account.getTenantId() == null) {
            if (!RevisionMetadata.RevisionType.UPDATE.equals(event.getRevisionType())) {
                return;
            }
            tenantIds = this.userDao.findTenantIdsByAccountId(account.getAccountId());
        } else {
            tenantIds = Stream.of(account.getTenantId()).collect(Collectors.toSet());
        }

        // Insert defaults come before the raw-password test, so an account saved without a
        // password still gets them.
        if (RevisionMetadata.RevisionType.INSERT.equals(event.getRevisionType())) {
            setExtendProperties(account, tenantIds);
        }

        // 2.不存在原始密码时，不用处理
        if (StringUtils.isBlank(account.getRawPassword())) {
            return;
        }

        // 3.用户密码验证
        validPasswordPattern(account, tenantIds);

        // Repetition is checked only on update, after the pattern check has passed.
        if (RevisionMetadata.RevisionType.UPDATE.equals(event.getRevisionType())) {
            // 4.用户密码重复性验证
            validPasswordRepetition(account, tenantIds);
        }
    }

    /**
     * Copies the first strategy in map order into a fresh instance, so a null or empty map falls
     * back to that instance's defaults. Nothing changes when the result is disabled.
     */
    private void setExtendProperties(Account account, Set<Long> tenantIds) {
        Map<Long, NewAccountStrategy> strategyMap = this.strategyService.loadStrategiesMap(tenantIds, NewAccountStrategy.class);

        NewAccountStrategy defaultStrategy = new NewAccountStrategy();
        if (strategyMap != null) {
            strategyMap.values().stream()
                .findFirst()
                .ifPresent(strategy -> BeanUtils.copyProperties(strategy, defaultStrategy));
        }
        if (!defaultStrategy.isEnabled()) {
            return;
        }

        // bind_auth
        if (StringUtils.isEmpty(account.getTelPhone()) && StringUtils.isEmpty(account.getEmail())) {
            // The bind-contact flag is set only when phone and email are both empty.
            account.setBindAuthFlag(defaultStrategy.getNeedBindContact());
        }

        // change_password
        if (account.getChangePasswordFlag() == null) {
            // A change-password flag already on the account is kept.
            account.setChangePasswordFlag(defaultStrategy.getNeedChangePassword());
        }
    }

    /**
     * Picks one strategy. A single entry is used directly. Otherwise the tenant-0 entry is
     * removed, and a lone remaining entry is used, or PasswordRegBuilderUtils picks among the
     * rest. For example, {0: A, 7: B} uses B.
     */
    private void validPasswordPattern(Account account, Set<Long> tenantIds) {
        Map<Long, PasswordPatternStrategy> strategyMap = this.strategyService.loadStrategiesMap(tenantIds, PasswordPatternStrategy.class);
        if (strategyMap == null) {
            return;
        }
        PasswordPatternStrategy strategy;
        if (strategyMap.size() == 1) {
            strategy = strategyMap.values().iterator().next();
        } else {
            // 去掉租户标识为0的设置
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
            boolean matches = pattern
                .getPattern()
                .matcher(account.getRawPassword())
                .matches();// 判断字符串是否匹配
            // On a mismatch the detailed check runs first. If it returns, the strategy's own
            // message is thrown, so a mismatch always ends the save.
            if (!matches) {
                PasswordCheckUtils.check(account.getRawPassword(), strategy);
                throw new InvalidDataException(strategy.getMessage());
            }
        }

        // The strategy's minimum length is stored on the account even when no pattern is set.
        int passwordLength = strategy.minLength();
        account.setPasswdLength(passwordLength);
    }

    private void validPasswordRepetition(Account account, Set<Long> tenantIds) {
        PasswordRepetitionStrategy strategy = loadPasswordRepetitionStrategy(tenantIds);
        if (!strategy.isEnabled()) {
            return;
        }
        // A repetition depth that is null, zero or negative turns the history check off.
        if (strategy.getRepetition() == null || strategy.getRepetition() <= 0) {
            return;
        }

        // 校验用户(类别)密码重复性
        boolean exist = this.passwordHistoryService.existPasswordInHistory(account.getAccountId(), account.getPassword(), strategy.getRepetition());
        if (exist) {
            throw new InvalidDataException(strategy.getMessage());
        }
    }

    /**
     * Disabled strategies are dropped and the greatest by compareTo is copied into a fresh
     * instance. With none enabled, the fresh default is returned for callers to test with
     * isEnabled.
     */
    private PasswordRepetitionStrategy loadPasswordRepetitionStrategy(Set<Long> tenantIds) {
        Map<Long, PasswordRepetitionStrategy> strategyMap = this.strategyService.loadStrategiesMap(tenantIds, PasswordRepetitionStrategy.class);
        PasswordRepetitionStrategy defaultStrategy = new PasswordRepetitionStrategy();
        if (strategyMap != null) {
            strategyMap.values().stream()
                .filter(PasswordRepetitionStrategy::isEnabled)
                .max(PasswordRepetitionStrategy::compareTo)
                .ifPresent(strategy -> BeanUtils.copyProperties(strategy, defaultStrategy));
        }
        return defaultStrategy;
    }

    /**
     * 在用户密码实体保存后、保存历史密码记录
     *
     * @param event 持久标识实体事件
     */
    @Async("asyncThreadPoolExecutor")
    @TransactionalEventListener(classes = EntityPostSaveEvent.class,
        condition = "event.source instanceof T(com.calnelor.entity.PasswordHistory)")
    public void postSaveListener(EntityPostSaveEvent<PasswordHistory> event) {
        // 1.根据用户标识,加载所属租户标识
        PasswordHistory passwordHistory = (PasswordHistory) event.getSource();
        Set<Long> tenantIds;
        // History rows without a tenant id take their tenants from the account's users.
        if (passwordHistory.getTenantId() == null) {
            tenantIds = this.userDao.findTenantIdsByAccountId(passwordHistory.getAccountId());
        } else {
            tenantIds = Stream.of(passwordHistory.getTenantId()).collect(Collectors.toSet());
        }

        // 2.加载用户密码重复性策略
        PasswordRepetitionStrategy strategy = loadPasswordRepetitionStrategy(tenantIds);
        if (!strategy.isEnabled()) {
            return;
        }
        // The same depth rule as the pre-save check applies, so nothing is stored when the check
        // is off.
        if (strategy.getRepetition() == null || strategy.getRepetition() <= 0) {
            return;
        }

        // 3.保存用户密码重复性记录
        try {
            this.passwordHistoryService.savePassword(passwordHistory.getAccountId(),
                passwordHistory.getPassword(),
                strategy.getRepetition());
        } catch (Exception e) {
            // Failures are only logged at warn level with the message, so nothing is rethrown from
            // this async handler.
            log.warn(e.getMessage());
        }
    }
}
