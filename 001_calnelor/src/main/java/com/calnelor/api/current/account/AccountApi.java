/*
 * Maps the current user's account operations onto routes under /accounts. These cover password
 * checks and changes, sending phone and email codes, changing, binding and unbinding phone and
 * email, switching tenant, and checking or adding privacy records. The interface-level
 * @ResponseBody writes each ResponseEntity as the response body. Optional query parameters arrive
 * as null when absent. JSON bodies marked @Valid are checked before the method runs.
 */
package com.calnelor.api.current.account;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AccountModel;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import javax.validation.Valid;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the current user's tenant jobs under /accounts; AccountController implements them.
 */
@ResponseBody
public interface AccountApi {

    /**
     * With the default placeholders this resolves to /api/current/accounts/check-password. Setting
     * the version property to, say, /v2 gives /api/current/v2/accounts/check-password. Every route
     * below follows the same pattern.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/check-password")
    ResponseEntity<String> checkPassword(@RequestBody @Valid AccountModel.Request.CheckPassword request);

    /**
     * phone and email are optional query parameters, so a request without them reaches the
     * implementation with null rather than failing binding.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/send-change-phone-code")
    ResponseEntity<String> sendChangePhoneCode(@RequestParam(value = "phone", required = false) String phone);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/send-change-email-code")
    ResponseEntity<String> sendChangeEmailCode(@RequestParam(value = "email", required = false) String email);

    /**
     * Bean validation runs on the body before the method is entered, and a violated constraint
     * ends the request without calling it.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/change-phone")
    ResponseEntity<String> changePhone(@RequestBody @Valid AccountModel.Request.ChangePhone request);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/change-email")
    ResponseEntity<String> changeEmail(@RequestBody @Valid AccountModel.Request.ChangeEmail request);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/bind-phone")
    ResponseEntity<String> bindPhone(@RequestBody @Valid AccountModel.Request.BindPhone request);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/bind-email")
    ResponseEntity<String> bindEmail(@RequestBody @Valid AccountModel.Request.BindEmail request);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/send-valid-code")
    ResponseEntity<String> sendValidCode(@RequestParam(value = "username", required = false) String username);

    /**
     * Three password routes exist: PUT pwd, PUT password and POST user-update-password. Each is
     * bound to a different request type, so a client must send the body that matches the path.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/pwd")
    ResponseEntity<String> updatePwd(@RequestBody @Valid AccountModel.ChangePwd request);

    /**
     * query-by-username and check-by-username are both GETs returning an Account for an optional
     * username; a missing username arrives as null.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/query-by-username")
    ResponseEntity<Account> currentQueryByUsername(@RequestParam(value = "username", required = false) String username);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/password")
    ResponseEntity<String> currentUpdatePassword(@RequestBody @Valid AccountModel.Request.ChangePassword request);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/un-bind-phone")
    ResponseEntity<String> unBindPhone(@RequestBody @Valid AccountModel.Request.UnBindPhone request);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/un-bind-email")
    ResponseEntity<String> unBindEmail(@RequestBody @Valid AccountModel.Request.UnBindEmail request);

    /**
     * accountId and tenantId are primitive longs taken from the path. A non-numeric segment fails
     * conversion before the method runs, and Spring answers with a client error.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/{accountId}/change-tenant/{tenantId}")
    ResponseEntity<User> changeTenant(@PathVariable("accountId") long accountId, @PathVariable("tenantId") long tenantId);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/user-update-password")
    ResponseEntity<String> currentUserUpdatePassword(@RequestBody @Valid AccountModel.Request.ChangeCurrentPassword request);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/check-by-username")
    ResponseEntity<Account> currentCheckByUsername(@RequestParam(value = "username", required = false) String username);

    /**
     * accountId is a boxed Long from the path, while webSite and version are optional, so either
     * of those two may be null in the implementation.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/{accountId}/check-current-user-privacy")
    ResponseEntity<Boolean> checkCurrentUserPrivacy(@PathVariable("accountId") Long accountId, @RequestParam(value = "webSite", required = false) String webSite, @RequestParam(value = "version", required = false) String version);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/add-current-user-privacy")
    ResponseEntity<String> addCurrentUserPrivacy(@RequestBody @Valid AccountModel.AccountPrivacyInfo request);

    /**
     * The bind and change-bind routes share UpdateAccountWithoutPassword as their body but differ
     * in verb: POST here and PUT below.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/bind-without-password")
    ResponseEntity<String> currentBindWithoutPassword(@RequestBody @Valid AccountModel.Request.UpdateAccountWithoutPassword request);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/accounts/change-bind-without-password")
    ResponseEntity<String> currentChangeBindWithoutPassword(@RequestBody @Valid AccountModel.Request.UpdateAccountWithoutPassword request);
}
