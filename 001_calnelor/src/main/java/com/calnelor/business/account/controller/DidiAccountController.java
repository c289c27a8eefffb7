/*
 * Answers every notice call with a fixed error, errno -1 and a message that the interface is being
 * retired. The call's parameters are logged and nothing else is done with them.
 */
package com.calnelor.business.account.controller;

import com.calnelor.api.global.account.DidiAccountApi;
import com.calnelor.domain.account.DidiAccountDto;

import io.swagger.annotations.Api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;

@Deprecated
@Api(value = "滴滴帐号相关接口",description = "滴滴帐号相关接口")
@Controller
public class DidiAccountController implements DidiAccountApi {

    private static final Logger log = LoggerFactory.getLogger(DidiAccountController.class);

    @Override
    public DidiAccountDto notice(String data, Long appId, String timestamp, String sign) {
        // All four parameters, sign included, are only logged.
        log.info("data=={}, appId=={}, timestamp=={},sign=={}", data,appId,timestamp,sign);

        DidiAccountDto didiAccountDto = new DidiAccountDto();
        didiAccountDto.setErrno(Integer.valueOf(-1));
        didiAccountDto.setErrmsg("接口废弃中.");

        return didiAccountDto;
    }


}
