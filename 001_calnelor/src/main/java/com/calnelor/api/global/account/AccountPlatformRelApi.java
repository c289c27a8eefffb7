/*
 * Declares global HTTP routes for account–platform relations, under
 * /api/global/account-platform-rels by default. They cover paged search, create, lookup by
 * platform type and platform id, a list by user id, a state change, and a current-query list
 * filtered by platform type.
 */
package com.calnelor.api.global.account;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.AccountPlatformRelModel;
import com.calnelor.entity.AccountPlatformRel;
import java.util.List;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /account-platform-rels; AccountPlatformRelController implements them.
 */
@ResponseBody
public interface AccountPlatformRelApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/account-platform-rels")
    ResponseEntity<Page<AccountPlatformRel>> page(AccountPlatformRelModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/account-platform-rels")
    ResponseEntity<AccountPlatformRel> create(@RequestBody @Valid AccountPlatformRelModel.Request.Save model);

    /**
     * platformType is a required primitive int, while platformId is optional. A call with only
     * platformType=2 reaches info(2, null), and omitting platformType rejects the request.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/account-platform-rels/info")
    ResponseEntity<AccountPlatformRel> info(@RequestParam("platformType") int platformType, @RequestParam(value = "platformId", required = false) String platformId);

    /**
     * The user id comes from the path, and any further filters are bound from request parameters
     * into QueryByUserId. info and current-query are one-segment literals, so they never match
     * this two-segment route.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/account-platform-rels/{userId}/query-by-user-id")
    ResponseEntity<List<AccountPlatformRel>> queryByUserId(@PathVariable("userId") Long userId, AccountPlatformRelModel.Request.QueryByUserId queryByUserId);

    /**
     * The state change is a PATCH on a fixed path, with all of its input in the validated body.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/account-platform-rels/state")
    ResponseEntity<String> updateState(@RequestBody @Valid AccountPlatformRelModel.Request.ChangeState request);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/account-platform-rels/current-query")
    ResponseEntity<List<AccountPlatformRel>> currentQuery(@RequestParam("platformType") int platformType);
}
