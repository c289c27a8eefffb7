/*
 * Validates an Excel process notice, logs it with the app id from ExcelConfig, and stores its JSON
 * in a Redis list keyed by tenant and sender. Each send pushes on the left and then trims the
 * list, so the head is the newest notice and the list never holds more than MAX_NOTICES entries.
 */
package com.calnelor.business.notice.service;

import com.calnelor.business.excel.ExcelConfig;
import com.calnelor.business.notice.entity.ExcelProcessNotice;

import io.geewit.web.utils.JsonUtils;

import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 站内消息: the notices of Excel imports and exports. Each notice is logged and kept in the
 * user's notice list in Redis (newest first, the last 100).
 */
@Service
public class NoticeService {

    private static final Logger log = LoggerFactory.getLogger(NoticeService.class);

    public static final String NOTICE_KEY_PREFIX = "tenant:notice:excel:";

    private static final long MAX_NOTICES = 100L;

    private final StringRedisTemplate redisTemplate;

    private final Validator validator;

    public NoticeService(StringRedisTemplate redisTemplate, Validator validator) {
        this.redisTemplate = redisTemplate;
        this.validator = validator;
    }

    public void sendExcelProcessNotice(ExcelProcessNotice notice) {
        // Any constraint violation stops the send before logging or Redis. The violation messages
        // are joined with ';', so two violations give "a;b".
        Set<ConstraintViolation<ExcelProcessNotice>> violations = validator.validate(notice);
        if (!violations.isEmpty()) {
            String message = violations.stream().map(ConstraintViolation::getMessage).collect(Collectors.joining(";"));
            throw new IllegalArgumentException(message);
        }
        log.info("excel notice, appId = {}, notice = {}", ExcelConfig.getAppId(), notice);
        // Tenant 7 and sender 42 give the key tenant:notice:excel:7:42.
        String key = NOTICE_KEY_PREFIX + notice.getTenantId() + ":" + notice.getSenderId();
        redisTemplate.opsForList().leftPush(key, JsonUtils.toJson(notice));
        // Keeps indices 0 to 99 and drops the oldest entries past the hundredth.
        redisTemplate.opsForList().trim(key, 0, MAX_NOTICES - 1);
    }
}
