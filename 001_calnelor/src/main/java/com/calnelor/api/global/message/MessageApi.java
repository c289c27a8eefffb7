/*
 * Declares a POST that sends an authorization code to a phone number or email address and a GET
 * that checks a code, both selected by a required numeric type.
 */
package com.calnelor.api.global.message;

import com.calnelor.api.common.response.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /messages; MessageController implements them.
 */
@ResponseBody
public interface MessageApi {

    /**
     * The type parameter is required and boxed, so a request that omits it fails binding.
     * phoneOrEmail may be absent, in which case it arrives as null.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/messages/send-auth-code")
    ResponseEntity<String> sendAuthCode(@RequestParam(value = "phoneOrEmail", required = false) String phoneOrEmail, @RequestParam("type") Integer type);

    /**
     * msgId, captcha and phoneOrEmail are all optional, and the check answers with a Boolean.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/messages/check-auth-code")
    ResponseEntity<Boolean> checkAuthCode(@RequestParam(value = "msgId", required = false) String msgId, @RequestParam(value = "captcha", required = false) String captcha, @RequestParam(value = "phoneOrEmail", required = false) String phoneOrEmail, @RequestParam("type") Integer type);
}
