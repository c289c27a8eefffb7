/*
 * Offers one deprecated single sign-on account-creation endpoint for SsoAccountApi. It checks the
 * request's phone number with PhoneUtils.checkPhoneNumber, passes the model to
 * SsoAccountService.save, and wraps the stored Account in an ok response. The route and the
 * request binding come from the SsoAccountApi interface.
 */
package com.calnelor.business.account.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.account.SsoAccountApi;
import com.calnelor.api.model.SsoAccountModel;
import com.calnelor.business.account.service.SsoAccountService;
import com.calnelor.entity.Account;
import com.calnelor.utils.PhoneUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;

@Api(value = "单点登录-帐号相关接口" ,description = "单点登录-帐号相关接口")
@Validated
@Controller
public class SsoAccountController implements SsoAccountApi {
    private static final Logger log = LoggerFactory.getLogger(SsoAccountController.class);

    @Resource
    private SsoAccountService ssoAccountService;

    @Deprecated
    @Override
    @ApiOperation(value = "单点登录-新增帐号" )
    public ResponseEntity<Account> create(@ApiParam(value = "account", required = true) SsoAccountModel.Request.Save model) {
        // The phone check runs before save, so a bad number throws IllegalArgumentException and
        // nothing reaches the service. How that exception becomes an HTTP reply is decided outside
        // this class.
        if (!PhoneUtils.checkPhoneNumber(model.getTelPhone())) {
            throw new IllegalArgumentException("手机格式错误");
        }
        Account result = ssoAccountService.save(model);
        return ResponseEntity.ok(result);
    }
}
