/*
 * Exposes account-to-platform binding operations over the web API by passing each endpoint to
 * AccountPlatformRelService and wrapping its result in the project's ResponseEntity. Lookups come
 * in three shapes: a paged filtered query, a single binding by platform type plus platform id, and
 * a list by user and platform type. The user for that list comes either from the request or from
 * the current user held by UserInfoHolder. The controller keeps no state of its own beyond the
 * injected service.
 */
package com.calnelor.business.account.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.account.AccountPlatformRelApi;
import com.calnelor.api.model.AccountPlatformRelModel;
import com.calnelor.business.account.service.AccountPlatformRelService;
import com.calnelor.entity.AccountPlatformRel;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Controller;

@Tag(name = "帐号平台相关接口", description = "帐号平台相关接口")
@Controller
public class AccountPlatformRelController implements AccountPlatformRelApi {
    private static final Logger log = LoggerFactory.getLogger(AccountPlatformRelController.class);
    /**
     * Injected through the constructor; every endpoint forwards to it.
     */
    private final AccountPlatformRelService accountPlatformRelService;

    public AccountPlatformRelController(AccountPlatformRelService accountPlatformRelService) {
        this.accountPlatformRelService = accountPlatformRelService;
    }

    @Operation(description = "绑定关系查询接口")
    @Override
    public ResponseEntity<Page<AccountPlatformRel>> page(@ParameterObject AccountPlatformRelModel.Request.Query query, @ParameterObject Pageable pageable) {
        // Pagination and filtering are done by the service, and the Page is returned as is,
        // wrapped with ok rather than the okWithCode used by the other endpoints.
        Page<AccountPlatformRel> result = accountPlatformRelService.page(query, pageable);
        return ResponseEntity.ok(result);
    }

    /**
     * 新增第三方关系表
     *
     * @return
     */
    @Override
    public ResponseEntity<AccountPlatformRel> create(AccountPlatformRelModel.Request.Save model) {
        AccountPlatformRel result = accountPlatformRelService.save(model);
        return ResponseEntity.okWithCode(result);
    }

    @Operation(description = "根据平台类型和平台id查询账户关联")
    @Override
    public ResponseEntity<AccountPlatformRel> info(int platformType, String platformId) {
        // The binding is found by the pair of platform type and platform id, not by the binding's
        // own id.
        AccountPlatformRel result = accountPlatformRelService.getInfoByPlatformId(platformType, platformId);
        return ResponseEntity.okWithCode(result);
    }

    /**
     * 根据userId查询平台账户
     *
     * @param userId
     * @param queryByUserId
     * @return
     */
    @Operation(description = "根据userId查询账户关联")
    @Override
    public ResponseEntity<List<AccountPlatformRel>> queryByUserId(Long userId, @ParameterObject AccountPlatformRelModel.Request.QueryByUserId queryByUserId) {
        // Only the platform type is read from the query object; the user comes from the separate
        // userId argument.
        List<AccountPlatformRel> result = accountPlatformRelService.list(userId, queryByUserId.getPlatformType());
        return ResponseEntity.okWithCode(result);
    }

    /**
     * 根据id更改关联关系下状态，包含删除
     *
     * @param request
     * @return
     */
    @Override
    public ResponseEntity<String> updateState(AccountPlatformRelModel.Request.ChangeState request) {
        accountPlatformRelService.updateState(request);
        // The service call returns nothing, so the reply is a fixed success message whenever
        // updateState returns without throwing.
        return ResponseEntity.okWithCode("成功。");
    }

    @Operation(description = "根据平台类型查询当前账户关联")
    @Override
    public ResponseEntity<List<AccountPlatformRel>> currentQuery(int platformType) {
        // Unlike queryByUserId, callers cannot choose the user: the id is read from the logged-in
        // user's context, so this lists only the caller's own bindings.
        Long userId = UserInfoHolder.currentUser().getId();
        List<AccountPlatformRel> result = accountPlatformRelService.list(userId, platformType);
        return ResponseEntity.okWithCode(result);
    }
}
