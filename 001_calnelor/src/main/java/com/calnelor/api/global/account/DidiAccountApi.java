/*
 * Declares one global POST route, /api/global/didi-accounts/notice by default. It takes data,
 * appId, timestamp and sign as optional request parameters and returns a DidiAccountDto.
 */
package com.calnelor.api.global.account;

import com.calnelor.domain.account.DidiAccountDto;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /didi-accounts; DidiAccountController implements them.
 */
@ResponseBody
public interface DidiAccountApi {

    /**
     * This route returns the DTO itself instead of the shared ResponseEntity wrapper. Each absent
     * parameter arrives as null, including the boxed appId.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/didi-accounts/notice")
    DidiAccountDto notice(@RequestParam(value = "data", required = false) String data, @RequestParam(value = "appId", required = false) Long appId, @RequestParam(value = "timestamp", required = false) String timestamp, @RequestParam(value = "sign", required = false) String sign);
}
