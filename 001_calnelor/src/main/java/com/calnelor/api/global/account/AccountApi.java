/*
 * Declares global HTTP routes for accounts: login, paged search, lookup by username or id, single,
 * registration and batch creation, update, status, lock and unlock, deletion, several password
 * changes, last-login time, and two boolean flags. With default properties each path starts with
 * /api/global/accounts. Literal segments such as login, query-by-username, register, batch and
 * password sit at the same level as {accountId}, and Spring prefers the literal match. So PUT
 * /api/global/accounts/password reaches updatePassword instead of update with accountId
 * "password".
 */
package com.calnelor.api.global.account;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AccountModel;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import java.util.List;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /accounts; AccountController implements them.
 */
@ResponseBody
public interface AccountApi {

    /**
     * Credentials come in a validated JSON body, while extraInfoDimension is a query parameter
     * that defaults to 0. A POST .../accounts/login with only a body therefore calls login(body,
     * 0).
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/login")
    ResponseEntity<User> login(@RequestBody @Valid AccountModel.Request.Login login, @RequestParam(value = "extraInfoDimension", required = false, defaultValue = "0") int extraInfoDimension);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts")
    ResponseEntity<Page<Account>> page(AccountModel.Request.Query query, Pageable pageable);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/query-by-username")
    ResponseEntity<Account> queryByUsername(@RequestParam(value = "username", required = false) String username);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts")
    ResponseEntity<Account> create(@RequestBody @Valid AccountModel.Request.Create model);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/register")
    ResponseEntity<String> register(@RequestBody @Valid AccountModel.Request.Regist regist);

    /**
     * The element type T is a method type parameter bounded by AccountDto, which a Java caller
     * chooses at compile time. Over HTTP, only the list that is actually returned gets serialized.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/batch")
    <T extends AccountDto> ResponseEntity<List<T>> createBatch(@RequestBody @Valid List<AccountModel.Request.Create> models);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}")
    ResponseEntity<Account> update(@PathVariable("accountId") long accountId, @RequestBody @Valid AccountModel.Request.Update model);

    /**
     * Both the account and the new status come from the path, so PATCH .../accounts/7/status/1
     * calls updateStatus(7, 1). A non-numeric status fails conversion before the call.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("accountId") long accountId, @PathVariable("status") int status);

    /**
     * Lock and unlock are body-less PATCH calls keyed only by the account id in the path.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/lock")
    ResponseEntity<String> accountLock(@PathVariable("accountId") long accountId);

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/unlock")
    ResponseEntity<String> accountUnlock(@PathVariable("accountId") long accountId);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}")
    ResponseEntity<Account> info(@PathVariable("accountId") long accountId);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}")
    ResponseEntity<String> delete(@PathVariable("accountId") long accountId);

    /**
     * The three password routes differ in where the account comes from. password and
     * password-ciphertext take only a body, while password-by-account-id names the account in the
     * path.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/password")
    ResponseEntity<String> updatePassword(@RequestBody @Valid AccountModel.Request.ChangePassword request);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/password-ciphertext")
    ResponseEntity<String> updatePasswordCiphertext(@RequestBody @Valid AccountModel.Request.UpdatePasswordCiphertext request);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/password-by-account-id")
    ResponseEntity<String> updatePasswordByAccountId(@PathVariable("accountId") long accountId, @RequestBody @Valid AccountModel.Request.ChangePasswordById request);

    /**
     * The raw ResponseEntity leaves the payload type unfixed, and the account is picked only by
     * the path.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/last-login-time")
    ResponseEntity updateLastLoginTime(@PathVariable("accountId") long accountId);

    /**
     * accountId is a boxed Long here, while the other account routes use primitive long. On a
     * matched route the segment is present either way.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/get-encrypt-password")
    ResponseEntity<String> getEncryptPassword(@PathVariable("accountId") Long accountId);

    /**
     * An absent status becomes false from its default, so PUT .../accounts/7/double-auth with no
     * parameter calls updateDoubleAuth(7, false). bind-auth below follows the same rule.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/double-auth")
    ResponseEntity<String> updateDoubleAuth(@PathVariable("accountId") long accountId, @RequestParam(value = "status", required = false, defaultValue = "false") boolean status);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/bind-auth")
    ResponseEntity<String> updateBindAuth(@PathVariable("accountId") long accountId, @RequestParam(value = "status", required = false, defaultValue = "false") boolean status);
}
