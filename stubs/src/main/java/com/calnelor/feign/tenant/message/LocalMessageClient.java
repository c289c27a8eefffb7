/*
 * Stand-in for the message service (outside server): does its work locally. A requested SMS or
 * e-mail code is a random 6-digit number kept in memory under a new message id for expireTime
 * minutes (5 when not given) and written to the log; it validates once, for the same channel (SMS
 * or e-mail), message id, mobile/e-mail and code. Messages built from templates are written to the log.
 */
package com.calnelor.feign.tenant.message;

import com.xforececlound.message.model.AuthCodeResp;
import com.xforececlound.message.model.BaseStatus;
import com.xforececlound.message.model.EmailAuthCodeReq;
import com.xforececlound.message.model.EmailContentReq;
import com.xforececlound.message.model.EmailValidateReq;
import com.xforececlound.message.model.SmsCodeReq;
import com.xforececlound.message.model.SmsMessageReq;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

@Component
public class LocalMessageClient implements SmsAuthCodeFeignClient, EmailAuthCodeFeignClient,
        EmailContentFeignClient, SmsMessageFeignClient {

    private static final Logger log = LoggerFactory.getLogger(LocalMessageClient.class);
    private static final int DEFAULT_EXPIRE_MINUTES = 5;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, SentCode> codes = new ConcurrentHashMap<>();

    private static final class SentCode {
        private final boolean sms;
        private final String target;
        private final String code;
        private final long expiresAt;

        private SentCode(boolean sms, String target, String code, long expiresAt) {
            this.sms = sms;
            this.target = target;
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    @Override
    public AuthCodeResp sendAuthCode(String tenantId, SmsCodeReq request) {
        if (request == null || request.getMobile() == null || request.getMobile().trim().isEmpty()) {
            return new AuthCodeResp(0, "手机号不能为空", null);
        }
        String msgId = keep(true, request.getMobile(), request.getExpireTime());
        log.info("SMS code sent: tenantId={}, mobile={}, template={}, msgId={}, code={}", tenantId,
                request.getMobile(), request.getTemplateCode(), msgId, codes.get(msgId).code);
        return new AuthCodeResp(1, "成功", msgId);
    }

    @Override
    public SmsValidateResp validate(String tenantId, SmsValidateReq request) {
        boolean check = request != null && check(true, request.getMsgId(), request.getMobile(), request.getCode());
        return new SmsValidateResp(1, check ? "成功" : "验证码错误或已失效", check);
    }

    @Override
    public AuthCodeResp sendAuthCode(String tenantId, EmailAuthCodeReq request) {
        if (request == null || request.getEmail() == null || request.getEmail().trim().isEmpty()) {
            return new AuthCodeResp(0, "邮箱不能为空", null);
        }
        String msgId = keep(false, request.getEmail(), request.getExpireTime());
        log.info("E-mail code sent: tenantId={}, email={}, template={}, msgId={}, code={}", tenantId,
                request.getEmail(), request.getTemplateCode(), msgId, codes.get(msgId).code);
        return new AuthCodeResp(1, "成功", msgId);
    }

    @Override
    public SmsValidateResp validate(String tenantId, EmailValidateReq request) {
        boolean check = request != null && check(false, request.getMsgId(), request.getEmail(), request.getCode());
        return new SmsValidateResp(1, check ? "成功" : "验证码错误或已失效", check);
    }

    @Override
    public BaseStatus send(String tenantId, EmailContentReq request) {
        log.info("E-mail sent: tenantId={}, email={}, template={}, props={}", tenantId,
                request.getEmail(), request.getTemplateCode(), request.getProps());
        return new BaseStatus(1, "成功");
    }

    @Override
    public BaseStatus send(String tenantId, SmsMessageReq request) {
        log.info("SMS sent: tenantId={}, mobile={}, template={}, params={}", tenantId,
                request.getMobile(), request.getTemplateCode(), request.getTemplateParamJson());
        return new BaseStatus(1, "成功");
    }

    /**
     * The code kept under the message id, or null when there is none or it has expired (for
     * reading the code in local runs and tests).
     */
    public String findCode(String msgId) {
        SentCode sent = msgId == null ? null : codes.get(msgId);
        return sent == null || sent.expiresAt < System.currentTimeMillis() ? null : sent.code;
    }

    private String keep(boolean sms, String target, Integer expireMinutes) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        int minutes = expireMinutes == null || expireMinutes <= 0 ? DEFAULT_EXPIRE_MINUTES : expireMinutes;
        String msgId = UUID.randomUUID().toString().replace("-", "");
        codes.put(msgId, new SentCode(sms, target.trim(), code, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutes)));
        codes.values().removeIf(sent -> sent.expiresAt < System.currentTimeMillis());
        return msgId;
    }

    private boolean check(boolean sms, String msgId, String target, String code) {
        if (msgId == null || target == null || code == null) {
            return false;
        }
        SentCode sent = codes.get(msgId);
        if (sent == null || sent.sms != sms || sent.expiresAt < System.currentTimeMillis()
                || !Objects.equals(sent.target, target.trim()) || !Objects.equals(sent.code, code.trim())) {
            return false;
        }
        codes.remove(msgId);
        return true;
    }
}
