package com.calnelor.business.account.service;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 历史密码: the last passwords of each account (newest first), kept in Redis as a list trimmed
 * to the repetition count of the password repetition strategy.
 */
@Service
public class PasswordHistoryService {

    private static final Logger log = LoggerFactory.getLogger(PasswordHistoryService.class);

    public static final String PASSWORD_HISTORY_KEY_PREFIX = "tenant:account:password:history:";

    private final StringRedisTemplate redisTemplate;

    public PasswordHistoryService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Whether the password is one of the last {@code repetition} passwords of the account.
     */
    public boolean existPasswordInHistory(Long accountId, String password, int repetition) {
        if (accountId == null || StringUtils.isEmpty(password) || repetition <= 0) {
            return false;
        }
        List<String> passwords = redisTemplate.opsForList().range(key(accountId), 0, repetition - 1L);
        return passwords != null && passwords.contains(password);
    }

    /**
     * Records the password as the newest of the account and keeps only the last {@code repetition}.
     */
    public void savePassword(Long accountId, String password, int repetition) {
        if (accountId == null || StringUtils.isEmpty(password) || repetition <= 0) {
            return;
        }
        String key = key(accountId);
        redisTemplate.opsForList().leftPush(key, password);
        redisTemplate.opsForList().trim(key, 0, repetition - 1L);
        log.debug("saved password history of account {}", accountId);
    }

    private static String key(Long accountId) {
        return PASSWORD_HISTORY_KEY_PREFIX + accountId;
    }
}
