/*
 * Resets a forgotten password through two unauthenticated POST endpoints. The send step looks the
 * user up by username through the user service and asks the find-password service to send an
 * authorization code for that user's tenant, returning the resulting message id. The set-password
 * step takes that message id, the code, the username and the new password and hands them to the
 * account service's password update. Calls must go in that order, because set-password rejects a
 * request that has no message id.
 */
package com.calnelor.security.password.controler;

import com.calnelor.api.common.response.GatewayResponseEntity;
import com.calnelor.api.model.AccountModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.domain.user.UserDto;
import com.calnelor.security.password.common.ResponseCode;
import com.calnelor.security.password.model.FindPasswordSendReq;
import com.calnelor.security.password.model.FindPasswordSetReq;
import com.calnelor.security.password.service.FindPasswordService;
import com.calnelor.security.password.utils.RandomUtils;
import com.calnelor.security.password.utils.SmsCodeUtils;
import com.calnelor.tenant.core.exception.TenantFeignException;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class FindPasswordController {
    private static final Logger logger = LoggerFactory.getLogger(FindPasswordController.class);

    @Resource
    private FindPasswordService findPasswordService;

    private final AccountService accountService;

    private final UserService userService;

    /**
     * The account and user services arrive through this constructor, while the find-password
     * service is injected into its field by the container.
     */
    public FindPasswordController(AccountService accountService, UserService userService) {
        this.accountService = accountService;
        this.userService = userService;
    }

    /**
     * 发送验证码
     */
    @ResponseBody
    @RequestMapping(name = "发送验证码", value = "/api/security/find-password/send", method = RequestMethod.POST)
    @AuthorizedDefinition(authentication = false, authorization = false)
    public GatewayResponseEntity<String> send(@RequestBody FindPasswordSendReq findPasswordReq) {
        logger.info("tenant-service send sms=={}", findPasswordReq);
        GatewayResponseEntity<String> result = GatewayResponseEntity.ok();
        // A blank username (null, empty or whitespace only) ends the request with the FAIL code
        // and a prompt message, and no lookup is made.
        if (StringUtils.isBlank(findPasswordReq.getUsername())) {
            result.setCode(ResponseCode.FAIL.getCode());
            result.setMessage("请填写用户账号。");
            return result;
        }

        UserDto userDto = null;
        try {
            // The second argument is passed as 0, and the result is cast to UserDto, whose tenant
            // id scopes the code that is sent.
            userDto = (UserDto) userService.findByUsername(findPasswordReq.getUsername(), 0);
        } catch (TenantFeignException e) {
            // When the lookup throws TenantFeignException, no code is sent, the response keeps its
            // ok status, and its data becomes "R" followed by RandomUtils.getRandomNum(18) instead
            // of a real message id.
            logger.warn("找回密码 error", e);
            result.setData("R" + RandomUtils.getRandomNum(18));
            return result;
        }

        // The returned message id is what the client must send back as msgId to set-password.
        String msgId = findPasswordService.sendAuthCode(findPasswordReq.getUsername(), userDto.getTenantId());
        result.setData(msgId);
        return result;
    }

    /**
     * 重置密码
     */
    @AuthorizedDefinition(authentication = false, authorization = false)
    @ResponseBody
    @RequestMapping(name = "重置密码", value = "/api/security/find-password/set-password", method = RequestMethod.POST)
    public GatewayResponseEntity<String> setPassword(@RequestBody FindPasswordSetReq findPasswordSetReq) {
        GatewayResponseEntity<String> baseResponse = GatewayResponseEntity.ok();
        logger.info("tenant-service findPasswordSetReq.username=={}", findPasswordSetReq.getUsername());

        // A request without a message id fails here, before the account service is called.
        if (StringUtils.isBlank(findPasswordSetReq.getMsgId())) {
            baseResponse.setCode(ResponseCode.FAIL.getCode());
            baseResponse.setMessage("请先发送验证码。");
            return baseResponse;
        }

        SmsCodeUtils.formatSmsCode(findPasswordSetReq.getAuthCode());

        // The message id, username, new password and code are copied through unchanged, and this
        // controller never compares the code with the one that was sent.
        AccountModel.ChangePwd request = new AccountModel.ChangePwd();
        request.setMsgId(findPasswordSetReq.getMsgId());
        request.setPassword(findPasswordSetReq.getPassword());
        request.setUsername(findPasswordSetReq.getUsername());
        request.setValidCode(findPasswordSetReq.getAuthCode());
        request.setEncodePassword(false);
        accountService.updatePwd(request);

        // SUCCESS is set only after updatePwd returns, and any exception thrown from it propagates
        // out of this method.
        baseResponse.setCode(ResponseCode.SUCCESS.getCode());
        return baseResponse;
    }

}
