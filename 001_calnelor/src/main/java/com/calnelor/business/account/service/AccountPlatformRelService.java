/*
 * Links an account and a user to an external platform identity, and looks each link up by platform
 * type plus platform id. save validates the account and the user, then either updates the link
 * that getAccountPlatformRel finds or builds a new one. getInfoByPlatformId wraps the same lookup
 * and fails when nothing matches. list returns a user's links with status 1, updateState rewrites
 * the status of every link the query helper matches, and page pages through that helper's
 * specification.
 */
package com.calnelor.business.account.service;

import com.calnelor.api.model.AccountPlatformRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.AccountPlatformRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Account;
import com.calnelor.entity.AccountPlatformRel;
import com.calnelor.entity.AccountPlatformRel_;
import com.calnelor.entity.User;
import com.calnelor.query.AccountPlatformRelQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AccountPlatformRelService {
    private static final Logger log = LoggerFactory.getLogger(AccountPlatformRelService.class);
    private final AccountPlatformRelDao accountPlatformRelDao;
    private final AccountDao accountDao;
    private final UserDao userDao;

    public AccountPlatformRelService(AccountPlatformRelDao accountPlatformRelDao, AccountDao accountDao, UserDao userDao) {
        this.accountPlatformRelDao = accountPlatformRelDao;
        this.accountDao = accountDao;
        this.userDao = userDao;
    }

    /**
     * Runs in one transaction that rolls back on any exception. The checks run in a fixed order:
     * the account exists, userId parses as a long, a user is found for it, and only then is the
     * platform lookup done. That lookup throws on its own when platformType is not positive or
     * platformId is blank. Example: userId "12a" fails at the parse step, before the user query
     * runs.
     */
    @Transactional(rollbackFor = Exception.class)
    public AccountPlatformRel save(AccountPlatformRelModel.Request.Save model) {
        Optional<Account> accountOptional = accountDao.findById(model.getAccountId());
        if (!accountOptional.isPresent()) {
            throw new IllegalArgumentException("传入accountId非法:" + model.getAccountId());
        }
        long userId;
        try {
            userId = Long.parseLong(model.getUserId());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("传入userId非法:" + model.getUserId());
        }
        Optional<User> user = userDao.findOne(UserModel.Request.Query.builder()
                .userId(userId)
                .attributes(Stream.of("root").collect(Collectors.toSet()))
                .build());
        if (!user.isPresent()) {
            throw new IllegalArgumentException("传入userId非法:" + model.getUserId());
        }
        // The pair (platformType, platformId) works as an upsert key, so a matching row is reused
        // and repeated saves for the same pair update that row instead of adding another.
        AccountPlatformRel accountPlatformRel = getAccountPlatformRel(model.getPlatformType(), model.getPlatformId());
        if (accountPlatformRel == null) {
            accountPlatformRel = new AccountPlatformRel();
            BeanUtils.copyProperties(model, accountPlatformRel);
            // A new link starts with status 1, the value list filters on, and with all three
            // timestamps set to the same moment.
            accountPlatformRel.setStatus(1);
            accountPlatformRel.setEnableTime(new Date());
            accountPlatformRel.setCreateTime(new Date());
            accountPlatformRel.setUpdateTime(new Date());
        } else {
            // A reused link is moved to the given account and user, re-enabled and given a fresh
            // enableTime, but it keeps its createTime. No other request fields are copied onto it.
            accountPlatformRel.setAccountId(model.getAccountId());
            accountPlatformRel.setUserId(model.getUserId());
            accountPlatformRel.setStatus(1);
            accountPlatformRel.setEnableTime(new Date());
            accountPlatformRel.setUpdateTime(new Date());
        }
        return accountPlatformRelDao.save(accountPlatformRel);
    }

    /**
     * Same lookup as getAccountPlatformRel, except that a missing row becomes an
     * IllegalArgumentException, so callers get either a non-null link or an exception.
     */
    public AccountPlatformRel getInfoByPlatformId(int platformType, String platformId) {
        AccountPlatformRel accountPlatformRel = getAccountPlatformRel(platformType, platformId);
        if (accountPlatformRel == null) {
            throw new IllegalArgumentException("未找到实体");
        }
        return accountPlatformRel;
    }

    /**
     * Returns the matching link, or null when none exists. Invalid input throws instead, so null
     * here means only "not found".
     */
    public AccountPlatformRel getAccountPlatformRel(int platformType, String platformId) {
        if (platformType > 0 && !StringUtils.isBlank(platformId)) {
            // The Serializable intersection cast makes the lambda specification serializable. The
            // where clause is set on the query and its restriction is returned as the predicate.
            Optional<AccountPlatformRel> optional = accountPlatformRelDao.findOne((Specification<AccountPlatformRel> & Serializable) (root, query, builder) -> {
                query.where(
                        builder.equal(root.get(AccountPlatformRel_.platformType), platformType),
                        builder.equal(root.get(AccountPlatformRel_.platformId), platformId));
                return query.getRestriction();
            });
            return optional.orElse(null);
        }
        throw new IllegalArgumentException("参数不能为空或不正确(platformType)");
    }

    /**
     * userId is compared as text through String.valueOf, so 42L matches the stored value "42".
     * platformType is optional: when it is null, the user's status-1 links on every platform are
     * returned.
     */
    public List<AccountPlatformRel> list(Long userId, Integer platformType) {
        List<AccountPlatformRel> list = accountPlatformRelDao.findAll((Specification<AccountPlatformRel> & Serializable)(root, query, builder) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(builder.equal(root.get(AccountPlatformRel_.userId), String.valueOf(userId)));
            predicates.add(builder.equal(root.get(AccountPlatformRel_.status), 1));
            if (platformType != null) {
                predicates.add(builder.equal(root.get(AccountPlatformRel_.platformType), platformType));
            }
            query.where(predicates.toArray(new Predicate[predicates.size()]));
            return query.getRestriction();
        });
        return list;
    }

    /**
     * A null or non-numeric userId makes Long.parseLong throw NumberFormatException, which is only
     * logged, so both cases end in the same IllegalArgumentException below. The user must be found
     * before any row changes. After that, each matching link gets the new status and update time
     * and is saved one at a time inside this transaction.
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateState(AccountPlatformRelModel.Request.ChangeState changeState) {
        Long userId = null;
        try {
            userId = Long.parseLong(changeState.getUserId());
        } catch (NumberFormatException e) {
            String message = e.getMessage() + ", id: " + changeState.getUserId();
            log.warn(message);
        }
        if (userId == null) {
            String message = "userId不能为空";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        Optional<User> optionalUser = userDao.findOne(UserModel.Request.Query.builder()
                .userId(userId)
                .attributes(Stream.of("root").collect(Collectors.toSet()))
                .findOne(Boolean.TRUE)
                .build());
        if (!optionalUser.isPresent()) {
            throw new IllegalArgumentException("userId有误!");
        }

        AccountPlatformRelModel.Request.Query query = new AccountPlatformRelModel.Request.Query();
        query.setUserId(changeState.getUserId());
        query.setPlatformType(changeState.getPlatformType());

        Specification<AccountPlatformRel> specification = AccountPlatformRelQueryHelper.querySpecification(query);
        List<AccountPlatformRel> list = accountPlatformRelDao.findAll(specification);
        if (!list.isEmpty()) {
            list.forEach(rel -> {
                rel.setStatus(changeState.getStatus());
                rel.setUpdateTime(new Date());
                accountPlatformRelDao.save(rel);
            });
        }
    }

    /**
     * Filtering is defined by AccountPlatformRelQueryHelper, while paging and sorting come from
     * pageable.
     */
    public Page<AccountPlatformRel> page(AccountPlatformRelModel.Request.Query query, Pageable pageable) {
        Specification<AccountPlatformRel> specification = AccountPlatformRelQueryHelper.querySpecification(query);
        return accountPlatformRelDao.findAll(specification, pageable);
    }
}
