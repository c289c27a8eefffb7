/*
 * Declares one POST endpoint that takes a validated save model for an SSO account and answers with
 * the resulting Account, wrapped in the project's own ResponseEntity type.
 */
package com.calnelor.api.global.account;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.SsoAccountModel;
import com.calnelor.entity.Account;
import javax.validation.Valid;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /sso-accounts; SsoAccountController implements them.
 */
@ResponseBody
public interface SsoAccountApi {

    /**
     * Spring fills the path placeholders from properties. With the prefix unset and the version
     * empty, the path resolves to /api/global/sso-accounts.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/sso-accounts")
    ResponseEntity<Account> create(@RequestBody @Valid SsoAccountModel.Request.Save model);
}
