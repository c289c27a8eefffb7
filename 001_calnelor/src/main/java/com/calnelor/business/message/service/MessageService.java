/*
 * Sends one-time verification codes by email or SMS, checks codes that users enter, and sends
 * account-created notices, all through four Feign clients. A send method returns a msgId from the
 * remote service, and the matching check method needs that msgId together with the entered code
 * and the same address. Every call puts the tenant id both in the request body and, as a string,
 * in the first client argument. sendMessage sends one notice: by email when the email is valid,
 * otherwise by SMS when the phone is valid, otherwise nothing.
 */
package com.calnelor.business.message.service;

import com.calnelor.api.model.AccountModel;
import com.calnelor.feign.tenant.message.EmailAuthCodeFeignClient;
import com.calnelor.feign.tenant.message.EmailContentFeignClient;
import com.calnelor.feign.tenant.message.SmsAuthCodeFeignClient;
import com.calnelor.feign.tenant.message.SmsMessageFeignClient;
import com.calnelor.utils.PropertiesUtils;
import com.calnelor.utils.RegExUtil;
import com.xforececlound.message.model.AuthCodeResp;
import com.xforececlound.message.model.BaseStatus;
import com.xforececlound.message.model.EmailAuthCodeReq;
import com.xforececlound.message.model.EmailContentReq;
import com.xforececlound.message.model.EmailValidateReq;
import com.xforececlound.message.model.SmsCodeReq;
import com.xforececlound.message.model.SmsMessageReq;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

import io.geewit.web.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MessageService {

    private static final Logger log = LoggerFactory.getLogger(MessageService.class);

    private final EmailAuthCodeFeignClient emailAuthCodeFeignClient;
    private final SmsAuthCodeFeignClient smsAuthCodeFeignClient;
    private final EmailContentFeignClient emailContentFeignClient;
    private final SmsMessageFeignClient smsMessageFeignClient;

    public MessageService(EmailContentFeignClient emailContentFeignClient,
                          SmsMessageFeignClient smsMessageFeignClient,
                          EmailAuthCodeFeignClient emailAuthCodeFeignClient,
                          SmsAuthCodeFeignClient smsAuthCodeFeignClient) {
        this.emailContentFeignClient = emailContentFeignClient;
        this.smsMessageFeignClient = smsMessageFeignClient;
        this.emailAuthCodeFeignClient = emailAuthCodeFeignClient;
        this.smsAuthCodeFeignClient = smsAuthCodeFeignClient;
    }

    /**
     * Returns 0 on every call, so the code and check methods below all address tenant 0, sent as
     * the string "0".
     */
    private Long getTenantId() {
        return 0L;
    }

    /**
     * Builds an email code request with app id 1, the change-phone template and expire time 3, and
     * returns the remote msgId for a later checkAuthEmailCode call.
     */
    public String sendAuthEmailCode(String email) {
        final Long tenantId = getTenantId();
        EmailAuthCodeReq emailAuthCodeReq = new EmailAuthCodeReq();
        emailAuthCodeReq.setAppId(1L);
        emailAuthCodeReq.setEmail(email);
        emailAuthCodeReq.setTemplateCode(PropertiesUtils.EMAIL_CHANGE_PHONE);
        emailAuthCodeReq.setTenantId(tenantId);
        emailAuthCodeReq.setExpireTime(3);
        AuthCodeResp resp = emailAuthCodeFeignClient.sendAuthCode(String.valueOf(tenantId),emailAuthCodeReq);
        if (resp == null) {
            throw new IllegalArgumentException("发送验证码失败。");
        }
        // Only code 1 counts as success; any other code becomes an IllegalArgumentException
        // carrying the remote description, and a null response gets a fixed message.
        if (resp.getCode() != 1) {
            throw new IllegalArgumentException(resp.getDesc());
        }
        return resp.getMsgId();
    }
    /**
     * SMS counterpart of sendAuthEmailCode with the same success rule; unlike the email request,
     * it sets a sign name instead of an app id and sets no expire time.
     */
    public String sendAuthSmsCode(String phone) {
        final Long tenantId = getTenantId();
        SmsCodeReq smsCodeReq = new SmsCodeReq();
        smsCodeReq.setMobile(phone);
        smsCodeReq.setSignName("票税助手");
        smsCodeReq.setTemplateCode(PropertiesUtils.SMS_CHANGE_PHONE);
        smsCodeReq.setTenantId(tenantId);
        AuthCodeResp resp = smsAuthCodeFeignClient.sendAuthCode(String.valueOf(tenantId),smsCodeReq);
        if (resp == null) {
            throw new IllegalArgumentException("发送验证码失败。");
        }
        if (resp.getCode() != 1) {
            throw new IllegalArgumentException(resp.getDesc());
        }
        return  resp.getMsgId();
    }

    /**
     * Returns true only when a response arrives and its isCheck flag is set, so a null response
     * and a wrong code both give false.
     */
    public boolean checkAuthEmailCode(String captcha, String email, String msgId) {
        final Long tenantId = getTenantId();
        EmailValidateReq emailValidateReq = new EmailValidateReq();
        emailValidateReq.setCode(captcha);
        emailValidateReq.setEmail(email);
        emailValidateReq.setMsgId(msgId);
        SmsValidateResp resp = emailAuthCodeFeignClient.validate(tenantId+"", emailValidateReq);
        if (null != resp && resp.isCheck()) {
            return true;
        }
        return false;
    }

    /**
     * Same rule as checkAuthEmailCode, sent through the SMS client with the phone number in place
     * of the email.
     */
    public boolean checkAuthSmsCode(String captcha, String phone, String msgId) {
        final Long tenantId = getTenantId();
        SmsValidateReq smsValidateReq = new SmsValidateReq();
        smsValidateReq.setCode(captcha);
        smsValidateReq.setMobile(phone);
        smsValidateReq.setMsgId(msgId);
        SmsValidateResp resp = smsAuthCodeFeignClient.validate(tenantId+"", smsValidateReq);
        if (null != resp && resp.isCheck()) {
            return true;
        }
        return false;
    }
    /**
     * 发送短信或邮件.
     * @param tenantId 租户ID
     * @param email 邮件账户
     * @param telPhone 手机号码
     * @param plantPassword 密码明文
     * @param tenantName 集团公司名称
     * @param username tenantCode
     * @param customizedNoticeInfo params
     */
    public void sendMessage(
            Long tenantId,
            String email,
            String telPhone,
            String plantPassword,
            String tenantName,
            String username,
            AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo) {
        log.info("email = {}, telPhone = {}, username = {}",email,telPhone,username);
        // The early return needs all three values blank; a request with only a username passes
        // this guard but still reaches the final warning, because the channel is chosen from email
        // and phone alone.
        if (StringUtils.isBlank(email)
                && StringUtils.isBlank(telPhone)
                && StringUtils.isBlank(username)) {
            log.info("StringUtils.isBlank(email) && StringUtils.isBlank(telPhone) && StringUtils.isBlank(username), return");
            return;
        }
        // A null tenant falls back to 0, the same tenant the code methods use.
        if (tenantId == null ) {
            tenantId = 0L;
        }
        String emailTemplate = PropertiesUtils.EMAIL_USER_CREATE;
        String smsTemplate = PropertiesUtils.SMS_USER_CREATE;
        //参数
        Map<String, String> params = new HashMap<>();
        // Custom info replaces both templates and seeds the params first; the fixed keys put below
        // then overwrite any custom entry of the same name, e.g. a custom "password" value. Its
        // params must be non-null, because HashMap.putAll throws NullPointerException on null.
        if (customizedNoticeInfo != null) {
            emailTemplate = customizedNoticeInfo.getEmailTemplate();
            smsTemplate = customizedNoticeInfo.getSmsTemplate();
            params.putAll(customizedNoticeInfo.getParams());
        }
        // Email takes priority: when the email passes the check, no SMS is sent, even if the phone
        // number is also valid.
        if (RegExUtil.checkEmail(email)) {
            params.put("account", email);
            params.put("password", plantPassword);
            params.put("tenantName", tenantName);
            params.put("userName", username);
            EmailContentReq emailContentReq = new EmailContentReq();
            emailContentReq.setEmail(email);
            emailContentReq.setTemplateCode(emailTemplate);
            emailContentReq.setTenantId(tenantId);
            emailContentReq.setProps(params);
            emailContentReq.setAppId(1L);
            log.info("send message to email = {}", email);
            // The result is only logged; a null result or a failure code raises nothing, and an
            // exception thrown by the client call is not caught here.
            BaseStatus sendResult = emailContentFeignClient.send(String.valueOf(tenantId),emailContentReq);
            if (sendResult != null) {
                log.info("send message to email = {},result={}", email, sendResult.getCode());
            }
        } else if (RegExUtil.checkMobile(telPhone)) {
            params.put("password", plantPassword);
            params.put("tenant", tenantName);
            params.put("username", telPhone);
            SmsMessageReq smsMessageReq = new SmsMessageReq();
            smsMessageReq.setMobile(telPhone);
            smsMessageReq.setTemplateCode(smsTemplate);
            smsMessageReq.setTemplateParamJson(JsonUtils.toJson(params));
            smsMessageReq.setTenantId(tenantId);
            smsMessageReq.setSignName("票税助手");
            log.info("send message to telphone = {}", telPhone);
            BaseStatus sendResult = smsMessageFeignClient.send(String.valueOf(tenantId),smsMessageReq);
            if (sendResult != null) {
                log.info("send message to phone = {},result={}", telPhone, sendResult.getCode());
            }
        } else {
            log.warn("do not send any message, because of none email or telphone");
        }
    }
}
