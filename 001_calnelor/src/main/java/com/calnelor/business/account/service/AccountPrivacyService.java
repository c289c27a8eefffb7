package com.calnelor.business.account.service;

import com.calnelor.api.model.AccountModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 账号隐私协议确认: which website privacy agreements (and versions) an account has confirmed,
 * kept in Redis as one set per account.
 */
@Service
public class AccountPrivacyService {

    public static final String ACCOUNT_PRIVACY_KEY_PREFIX = "tenant:account:privacy:";

    private static final String VERSION_SEPARATOR = "#";

    private final StringRedisTemplate redisTemplate;

    public AccountPrivacyService(StringRedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Whether the account confirmed the website's agreement; with a version, that version of it.
     */
    public Boolean checkAccountPrivacy(AccountModel.AccountPrivacyInfo request) {
        if (request.getAccountId() == null || StringUtils.isBlank(request.getWebSite())) {
            throw new IllegalArgumentException("账号和网站不能为空");
        }
        Boolean member = redisTemplate.opsForSet().isMember(key(request.getAccountId()), member(request.getWebSite(), request.getVersion()));
        return Boolean.TRUE.equals(member);
    }

    /**
     * Records that the account confirmed the website's agreement (and the version when given).
     */
    public void addAccountPrivacy(AccountModel.AccountPrivacyInfo request) {
        if (request.getAccountId() == null || StringUtils.isBlank(request.getWebSite())) {
            throw new IllegalArgumentException("账号和网站不能为空");
        }
        String webSite = StringUtils.trim(request.getWebSite());
        String key = key(request.getAccountId());
        redisTemplate.opsForSet().add(key, member(webSite, null));
        if (StringUtils.isNotBlank(request.getVersion())) {
            redisTemplate.opsForSet().add(key, member(webSite, request.getVersion()));
        }
    }

    private static String key(Long accountId) {
        return ACCOUNT_PRIVACY_KEY_PREFIX + accountId;
    }

    private static String member(String webSite, String version) {
        String site = StringUtils.trim(webSite);
        return StringUtils.isBlank(version) ? site : site + VERSION_SEPARATOR + StringUtils.trim(version);
    }
}
