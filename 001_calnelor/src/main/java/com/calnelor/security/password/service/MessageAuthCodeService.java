/*
 * Wraps two Feign clients of a remote message service: one pair of methods sends a verification
 * code by SMS or email and returns the message id, the other pair validates a code against that
 * id. Each call passes the tenant id both in the request body and as a string argument to the
 * client. Sends throw unless the reply is non-null, carries the SUCCESS code and has a non-blank
 * message id, appending the reply's description to the error; validations return false instead of
 * throwing.
 */
package com.calnelor.security.password.service;

import com.calnelor.config.MessageTemplateProperties;
import com.calnelor.feign.tenant.message.EmailAuthCodeFeignClient;
import com.calnelor.feign.tenant.message.SmsAuthCodeFeignClient;
import com.calnelor.security.password.common.ResponseCode;
import com.calnelor.security.password.model.FindPasswordCheckReq;
import com.xforececlound.message.model.AuthCodeResp;
import com.xforececlound.message.model.EmailAuthCodeReq;
import com.xforececlound.message.model.EmailValidateReq;
import com.xforececlound.message.model.SmsCodeReq;
import com.xforececlound.message.model.SmsValidateReq;
import com.xforececlound.message.model.SmsValidateResp;

import io.geewit.web.utils.JsonUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MessageAuthCodeService {
    private static final Logger log = LoggerFactory.getLogger(MessageAuthCodeService.class);
    /**
     * Expiry value sent with both SMS and email code requests; its unit is defined by the remote
     * service.
     */
    public static final int EXPIRE_TIME = 3;
    private final SmsAuthCodeFeignClient smsAuthCodeFeignClient;
    private final EmailAuthCodeFeignClient emailAuthCodeFeignClient;
    private final MessageTemplateProperties messageTemplateProperties;

    public MessageAuthCodeService(
            final SmsAuthCodeFeignClient smsAuthCodeFeignClient,
            final EmailAuthCodeFeignClient emailAuthCodeFeignClient,
            MessageTemplateProperties messageTemplateProperties) {
        this.smsAuthCodeFeignClient = smsAuthCodeFeignClient;
        this.emailAuthCodeFeignClient = emailAuthCodeFeignClient;
        this.messageTemplateProperties = messageTemplateProperties;
    }

    /**
     * 发送验证码
     *
     * @param phone
     * @param tenantId
     * @param templateCode
     * @return
     */
    public String sendSmsCode(String phone, Long tenantId, String templateCode) {
        SmsCodeReq smsCodeReq = new SmsCodeReq();
        smsCodeReq.setMobile(phone);
        smsCodeReq.setTenantId(tenantId);
        // A blank template code falls back to the configured SMS template, so callers may pass
        // null.
        if (StringUtils.isNotBlank(templateCode)) {
            smsCodeReq.setTemplateCode(templateCode);
        } else {
            smsCodeReq.setTemplateCode(messageTemplateProperties.getSmsCode());
        }
        smsCodeReq.setExpireTime(EXPIRE_TIME);
        // Fixed signature name applied to every SMS sent from here.
        smsCodeReq.setSignName("票税助手");
        AuthCodeResp authCodeResp = smsAuthCodeFeignClient.sendAuthCode(String.valueOf(tenantId), smsCodeReq);
        // msg holds the reply's description, or stays empty when the reply or its description is
        // missing, leaving the error text as just its prefix.
        String msg = "";
        if (authCodeResp != null) {
            if(!StringUtils.isEmpty(authCodeResp.getDesc())){
                msg = authCodeResp.getDesc();
            }
        }
        // Success is judged by numeric code: a reply with code 1 but a blank msgId still throws,
        // and a null reply falls to the else branch.
        if (authCodeResp != null && authCodeResp.getCode() == ResponseCode.SUCCESS.getCode()) {
            if (StringUtils.isBlank(authCodeResp.getMsgId())) {
                throw new IllegalArgumentException("发送短信验证码失败:" + msg);
            }
        } else {
            throw new IllegalArgumentException("发送短信验证码失败:" + msg);
        }
        // Cannot be null here, since the null reply threw above.
        return authCodeResp.getMsgId();
    }

    /**
     * Same flow as sendSmsCode, but it always uses the configured email template, sets no
     * signature, and logs the request as JSON before sending.
     */
    public String sendEmailCode(String email, Long tenantId) {
        EmailAuthCodeReq emailAuthCodeReq = new EmailAuthCodeReq();
        emailAuthCodeReq.setAppId(1L);
        emailAuthCodeReq.setEmail(email);
        emailAuthCodeReq.setTemplateCode(messageTemplateProperties.getEmailCode());
        emailAuthCodeReq.setExpireTime(EXPIRE_TIME);
        emailAuthCodeReq.setTenantId(tenantId);
        log.info("emailAuthCodeReq---{}", JsonUtils.toJson(emailAuthCodeReq));
        AuthCodeResp authCodeResp = emailAuthCodeFeignClient.sendAuthCode(String.valueOf(tenantId), emailAuthCodeReq);
        String msg = "";
        if (authCodeResp != null) {
            if(!StringUtils.isEmpty(authCodeResp.getDesc())){
                msg = authCodeResp.getDesc();
            }
        }
        if (authCodeResp != null && authCodeResp.getCode() == ResponseCode.SUCCESS.getCode()) {
            if (StringUtils.isBlank(authCodeResp.getMsgId())) {
                throw new IllegalArgumentException("发送邮件验证码失败:" + msg);
            }
        } else {
            throw new IllegalArgumentException("发送邮件验证码失败:" + msg);
        }
        return authCodeResp.getMsgId();
    }

    /**
     * 验证邮箱
     *
     * @param tenantId
     * @param findPasswordCheckReq
     * @return
     */
    public boolean checkEmailAuthCode(Long tenantId, FindPasswordCheckReq findPasswordCheckReq) {
        // Maps the check request onto the email validation body: username becomes the email and
        // authCode the code.
        EmailValidateReq emailValidateReq = new EmailValidateReq();
        emailValidateReq.setMsgId(findPasswordCheckReq.getMsgId());
        emailValidateReq.setEmail(findPasswordCheckReq.getUsername());
        emailValidateReq.setCode(findPasswordCheckReq.getAuthCode());
        return verifyEmailAuthCode(tenantId, emailValidateReq);
    }

    /**
     * Verify邮箱.
     *
     * @param tenantId          the tenantID.
     * @param emailValidateReq  The Email request.
     * @return
     */
    public boolean verifyEmailAuthCode(Long tenantId, EmailValidateReq emailValidateReq) {
        // The email client answers with SmsValidateResp, the same reply type as SMS validation.
        SmsValidateResp emailValidateResp = emailAuthCodeFeignClient.validate(String.valueOf(tenantId), emailValidateReq);
        log.info("verifyEmailAuthCode{}", JsonUtils.toJson(emailValidateResp));
        // A null reply or a non-success code yields false, so callers see a transport failure the
        // same way as a wrong code.
        if (emailValidateResp != null && emailValidateResp.getCode() == ResponseCode.SUCCESS.getCode()) {
            // With a successful reply, isCheck carries whether the code matched.
            return emailValidateResp.isCheck();
        }
        return false;
    }

    /**
     * 验证手机验证码.
     *
     * @param tenantId             The tenantID.
     * @param findPasswordCheckReq The findPasswordCheckReq request.
     * @return
     */
    public boolean checkSmsAuthCode(final Long tenantId, FindPasswordCheckReq findPasswordCheckReq) {

        // Same mapping as the email case, with the username used as the mobile number.
        SmsValidateReq smsValidateReq = new SmsValidateReq();
        smsValidateReq.setMsgId(findPasswordCheckReq.getMsgId());
        smsValidateReq.setMobile(findPasswordCheckReq.getUsername());
        smsValidateReq.setCode(findPasswordCheckReq.getAuthCode());
        return verifySmsAuthCode(tenantId, smsValidateReq);
    }

    /**
     * Verify短信验证码.
     *
     * @param tenantId          the tenantID.
     * @param smsValidateReq       The SMS request.
     * @return
     */
    public boolean verifySmsAuthCode(Long tenantId, SmsValidateReq smsValidateReq) {
        SmsValidateResp smsValidateResp = smsAuthCodeFeignClient.validate(String.valueOf(tenantId), smsValidateReq);
        log.info("verifySmsAuthCode{}", JsonUtils.toJson(smsValidateResp));
        // As with email, only a non-null reply with code 1 lets isCheck decide; anything else
        // returns false.
        if (smsValidateResp != null && smsValidateResp.getCode() == ResponseCode.SUCCESS.getCode()) {
            return smsValidateResp.isCheck();
        }
        return false;
    }
}
