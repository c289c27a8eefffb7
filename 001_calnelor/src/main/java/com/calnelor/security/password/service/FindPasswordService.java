/*
 * Runs both steps of password recovery: sendAuthCode delivers a code by email or SMS and returns
 * the message id, and setPassword later validates that id and code through the same channel before
 * changing the account's password. Both steps choose the channel by whether the username contains
 * '@', so the caller must use the same username in each. Every failure surfaces as an
 * IllegalArgumentException rather than a return value.
 */
package com.calnelor.security.password.service;

import com.calnelor.business.account.service.AccountService;
import com.calnelor.config.MessageTemplateProperties;
import com.calnelor.security.password.model.FindPasswordSetReq;
import com.calnelor.security.password.utils.EmailUtils;
import com.calnelor.security.password.utils.PhoneUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class FindPasswordService {
    private final AccountService accountService;
    private final MessageAuthCodeService messageAuthCodeService;
    private final MessageTemplateProperties messageTemplateProperties;

    public FindPasswordService(AccountService accountService,
                               MessageAuthCodeService messageAuthCodeService,
                               MessageTemplateProperties messageTemplateProperties) {
        this.accountService = accountService;
        this.messageAuthCodeService = messageAuthCodeService;
        this.messageTemplateProperties = messageTemplateProperties;
    }

    /**
     * A username with '@' goes to email; otherwise it goes by SMS only if
     * PhoneUtils.formatPhoneNumber gives a non-blank result, else the call is rejected before
     * anything is sent.
     */
    public String sendAuthCode(String username, Long tenantId) {
        String msgId = null;
        if (username.contains("@")) {
            msgId = this.messageAuthCodeService.sendEmailCode(username, tenantId);

        } else if (StringUtils.isNotBlank(PhoneUtils.formatPhoneNumber(username))) {
            // The raw username, not the formatted number, is passed as the mobile.
            msgId = this.messageAuthCodeService.sendSmsCode(username, tenantId, messageTemplateProperties.getSmsCode());
        } else {
            throw new IllegalArgumentException("输入用户名格式有误");
        }
        // The send methods already throw on a blank id; this keeps the guarantee that a blank id
        // is never returned.
        if (StringUtils.isBlank(msgId)) {
            throw new IllegalArgumentException("发送验证码失败");
        }
        return msgId;
    }

    /**
     * accountId selects the account to change; the request's username only picks the channel and
     * is validated together with the code and message id.
     */
    public boolean setPassword(final Long tenantId,
                               final Long accountId,
                               FindPasswordSetReq findPasswordSetReq) {
        boolean check;
        if (findPasswordSetReq.getUsername().contains("@")) {
            EmailUtils.formatEmail(findPasswordSetReq.getUsername());
            check = this.messageAuthCodeService.checkEmailAuthCode(tenantId, findPasswordSetReq);
            if (!check) {
                throw new IllegalArgumentException("邮件验证码校验失败。");
            }
        } else {
            // Any username without '@' is validated as SMS, with no phone format check here.
            check = this.messageAuthCodeService.checkSmsAuthCode(tenantId, findPasswordSetReq);
            if (!check) {
                throw new IllegalArgumentException("短信验证码校验失败。");
            }
        }
        // Reached only after the channel's check returned true, so the method either returns true
        // or throws.
        this.accountService.changePassword(accountId, findPasswordSetReq.getPassword());
        return true;
    }


}
