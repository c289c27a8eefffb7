/*
 * Exposes account management through the global and current-user account APIs. Each handler hands
 * the request to AccountService, UserService or AccountPrivacyService and wraps what comes back in
 * ResponseEntity. The three services are final fields set once through the constructor, and
 * handlers share no other state between requests. Handlers on the current-user side read the
 * caller from UserInfoHolder to get a tenant code or account id, so they need an authenticated
 * request context. Access is declared per method with AuthorizedDefinition: either a required
 * resource, or authentication = false for flows such as password reset, code sending and phone or
 * email binding.
 */
package com.calnelor.business.account.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.account.AccountApi;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountPrivacyService;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.tenant.service.UserService;
import com.calnelor.business.user.context.SaveUserOutput;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.account.AccountExceptionDto;
import com.calnelor.domain.account.AccountType;
import com.calnelor.dto.user.AccountUserDTO;
import com.calnelor.entity.Account;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.core.jackson.view.View;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.SearchFilter;
import io.geewit.data.jpa.essential.web.servlet.Servlets;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;

import springfox.documentation.annotations.ApiIgnore;

/**
 * 工作台账户Object实体操作接口实现类
 */

@Api(value = "帐号相关接口",description = "帐号相关接口")
@Validated
@Controller
public class AccountController implements AccountApi, com.calnelor.api.current.account.AccountApi {

    /**
     * Only createBatch writes to this logger, logging each failed item's message at warn level
     * before recording the failure.
     */
    private static final Logger logger = LoggerFactory.getLogger(AccountController.class);

    /**
     * Receives most calls in this controller: lookups, paging, creation, status and password
     * changes, code sending, and phone or email binding.
     */
    private final AccountService accountService;

    /**
     * Used for login, registration and tenant switching.
     */
    private final UserService userService;

    /**
     * Used only by the handlers that check and add privacy agreements.
     */
    private final AccountPrivacyService accountPrivacyService;

    public AccountController(AccountService accountService
            , UserService userService
            , AccountPrivacyService accountPrivacy) {
        this.accountService = accountService;
        this.userService = userService;
        this.accountPrivacyService = accountPrivacy;
    }

    @ApiOperation("登录并获取用户详情")
    public ResponseEntity<User> login(AccountModel.Request.Login login, int extraInfoDimension) {
        // extraInfoDimension is passed to UserService.login unchanged, and the service decides
        // what it affects.
        User result = userService.login(login, extraInfoDimension);
        return ResponseEntity.ok(result);
    }

    @JsonView(View.List.class)
    @ApiOperation("获取account的User列表")
    @ResponseBody
    @RequestMapping(name = "获取account的User列表",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/users",
            method = RequestMethod.GET)
    public ResponseEntity<List<AccountUserDTO>> accountUserList(@ApiParam(value = "accountId", required = true) @PathVariable("accountId") long accountId){
        // accountId is bound from the path segment, and the service's list is rendered with the
        // List JSON view.
        return ResponseEntity.ok(accountService.accountUserList(accountId));
    }

    /**
     * 通过分页参数，获取帐号分页
     *
     * @param request
     * @param pageable
     * @return
     */
    @ApiIgnore
    @JsonView(View.List.class)
    @ApiOperation(value = "获取帐号分页", notes = "通过分页参数，获取帐号分页")
    @AuthorizedDefinition(resources = {"xforce:operation:account:view"})
    @ResponseBody
    @RequestMapping(name = "帐号分页列表查询", value = "/api/global/accounts/query", method = RequestMethod.GET)
    public Page<Account> page(WebRequest request,
                                                          @ApiParam("pageable") Pageable pageable) {
        // Only request parameters whose names start with "search_" take part in filtering; other
        // parameters are not read here.
        Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
        Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
        // The parsed filters become one JPA Specification, which AccountService applies together
        // with the caller's page and sort.
        Specification<Account> specification = DynamicSpecifications.bySearchFilter(filters);
        Page<Account> page = accountService.page(specification, pageable);
        return page;
    }

    /**
     * 通过分页参数，获取帐号分页
     * @param pageable
     * @return
     */
    @JsonView(View.List.class)
    @ApiOperation(value = "获取帐号分页", notes = "通过分页参数，获取帐号分页")
    @AuthorizedDefinition(resources = {"xforce:operation:account:view"})
    public ResponseEntity<Page<Account>> page(@ApiParam("request") AccountModel.Request.Query query,
                                                                              @ApiParam("pageable") Pageable pageable) {
        // Supplies createTime descending as the default order, so an unsorted request lists the
        // newest accounts first.
        final Pageable currentPageable = PageableFactory
                .ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        final Page<Account> result = accountService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    /**
     * 通过帐号Username获取工作台帐号
     * @param username 工作台帐号Username
     * @return 工作台帐号对象
     */
    @AuthorizedDefinition(authentication = false)
    @JsonView(View.Info.class)
    @ApiOperation(value = "通过用户名获取帐号详情", notes = "通过用户名获取帐号详情")
    public ResponseEntity<Account> queryByUsername(@PathVariable("username") String username) {
        // Looks up by username alone, with no tenant code, and requires no authentication. Compare
        // currentQueryByUsername, which also passes the caller's tenant code.
        final Account result = accountService.findOneByUsername(username);
        return ResponseEntity.ok(result);
    }

    /**
     * 新增帐号
     *
     * @param model 帐号对象
     * @return
     */
    @JsonView(View.List.class)
    @ApiOperation(value = "新增帐号")
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<Account> create(@ApiParam(value = "account", required = true) AccountModel.Request.Create model) {
        // Validation and persistence happen inside AccountService.create, and the saved account is
        // returned under the List view.
        final Account result = accountService.create(model);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> register(AccountModel.Request.Regist regist) {
        // Registration is built as a user create request that carries a nested account create
        // request, then passed to UserService.register with the openId.
        UserModel.Request.Create userModel = new UserModel.Request.Create();
        AccountModel.Request.Create accountModel = new AccountModel.Request.Create();
        // Spring's copyProperties fills accountModel from regist wherever a property matches by
        // name and type. Anything without a match stays unset.
        BeanUtils.copyProperties(regist, accountModel);
        userModel.setAccount(accountModel);
        // Email and phone are set on the user only when non-empty, so a registration with just a
        // phone leaves the user email unset.
        if (!StringUtils.isEmpty(regist.getEmail())) {
            userModel.setUserEmailAddr(regist.getEmail());
        }
        if (!StringUtils.isEmpty(regist.getTelPhone())) {
            userModel.setUserPhone(regist.getTelPhone());
        }
        // New users start with status 1, and the account type is set to PHONE_EMAIL, replacing any
        // type copied from regist.
        userModel.setStatus(1);
        accountModel.setType(AccountType.PHONE_EMAIL);
        SaveUserOutput userOutput = userService.register(userModel, regist.getOpenId());
        // A null output is the only failure checked here, and it maps to code "-1". Exceptions
        // thrown by register propagate to the caller.
        if (userOutput != null) {
            return ResponseEntity.ok("注册成功");
        } else {
            return ResponseEntity.fail("-1", "注册失败");
        }
    }

    /**
     * 批量新增工作台帐号
     * @param models
     * @return
     */
    @JsonView(View.List.class)
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public <T extends AccountDto> ResponseEntity<List<T>> createBatch(
            List<AccountModel.Request.Create> models) {

        // holds saved accounts and per-item failures side by side
        final List<Object> resultList = new ArrayList<>();
        // Each item is saved separately with saveOriginPassword. An exception from one item is
        // caught, so the rest of the batch still runs.
        for (AccountModel.Request.Create create : models) {
            try {
                Account result = accountService.saveOriginPassword(create);
                resultList.add(result);
            } catch (Exception e) {
                logger.warn(e.getMessage());
                // The failure takes the item's place, so results stay in input order. For three
                // models where the second throws, the list is [Account, AccountExceptionDto,
                // Account].
                resultList.add(new AccountExceptionDto(e.getMessage()));
            }
        }
        // The double cast is needed because the list mixes Account and AccountExceptionDto, so
        // callers must check each element's type.
        return ResponseEntity.ok((List<T>) (List<?>) resultList);
    }

    /**
     * 更新帐号
     *
     * @param accountId 帐号id
     * @param model     帐号对象
     * @return
     */
    @JsonView(View.List.class)
    @ApiOperation(value = "修改帐号")
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<Account> update(
            @ApiParam(value = "accountId", required = true) long accountId,
            @ApiParam(value = "account", required = true) AccountModel.Request.Update model) {
        // accountId selects the account and model carries the new values; the service applies them
        // and returns the updated account.
        final Account result = accountService.update(accountId, model);
        return ResponseEntity.ok(result);
    }


    /**
     * 修改帐号状态
     *
     * @param accountId 帐号ID
     * @param status    帐号状态(0:锁定;1:正常)
     * @return
     */
    @ApiOperation(value = "修改帐号状态")
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> updateStatus(@ApiParam(value = "accountId", required = true) long accountId,
                                               @ApiParam(value = "status", required = true) int status) {
        // status follows the convention in the comment above, 0 locked and 1 normal. accountLock
        // and accountUnlock below call this same method with those fixed values.
        accountService.updateStatus(accountId, status);
        return ResponseEntity.ok("修改成功");
    }


    @ApiOperation(value = "账号锁定")
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> accountLock(@ApiParam(value = "accountId", required = true) long accountId) {
        // Locking is updateStatus with 0.
        accountService.updateStatus(accountId, 0);
        return ResponseEntity.ok("锁定成功");
    }

    @ApiOperation(value = "账号解锁")
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> accountUnlock(@ApiParam(value = "accountId", required = true) long accountId) {
        // Unlocking is updateStatus with 1.
        accountService.updateStatus(accountId, 1);
        return ResponseEntity.ok("解锁成功");
    }

    @ApiOperation(value = "删除帐号")
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> delete(@ApiParam(value = "accountId", required = true) long accountId) {
        // The response text is fixed; any failure inside deleteById surfaces as an exception
        // instead.
        accountService.deleteById(accountId);
        return ResponseEntity.ok("删除成功");
    }


    /**
     * 根据Id获取工作台帐号
     *
     * @param accountId 工作台帐号Id
     * @return 工作台帐号对象
     */
    @JsonView(View.Info.class)
    @ApiOperation(value = "根据id获取帐号信息")
    @AuthorizedDefinition(resources = {"xforce:operation:account:view"})
    public ResponseEntity<Account> info(
            long accountId) {
        final Account result = accountService.findById(accountId);
        return ResponseEntity.ok(result);
    }

    /**
     * 忘记密码
     * @param request
     * @return
     */
    @AuthorizedDefinition(authentication = false)
    @ApiOperation(value = "根据username更改账户密码")
    public ResponseEntity<String> updatePassword(AccountModel.Request.ChangePassword request) {
        // Requires no authentication, so the request alone identifies which account's password
        // changes.
        accountService.resetPassword(request);
        return ResponseEntity.ok("更改成功");
    }

    /**
     * 加密明文跟换密码
     * @param request
     * @return
     */
    @AuthorizedDefinition(authentication = false)
    @ApiOperation(value = "示例集团根据accountId更改账户密码")
    public ResponseEntity<String> updatePasswordCiphertext(AccountModel.Request.UpdatePasswordCiphertext request) {
        // Also open without authentication; every check on the request happens inside
        // AccountService.updatePasswordCiphertext.
        accountService.updatePasswordCiphertext(request);
        return ResponseEntity.ok("更改成功");
    }

    /**
     * 根据accountId更改密码
     *
     * @param accountId
     * @param request
     * @return
     */
    @ApiOperation(value = "根据accountId更改账户密码")
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> updatePasswordByAccountId(long accountId,
                                                            AccountModel.Request.ChangePasswordById request) {
        // Only the password from the request is used; the account comes from the accountId
        // argument, and the caller needs the account save permission.
        accountService.changePassword(accountId, request.getPassword());
        return ResponseEntity.ok("更改成功");
    }

    /**
     * 校验变更密码
     *
     * @param request
     * @return
     */
    @Override
    public ResponseEntity<String> checkPassword(AccountModel.Request.CheckPassword request) {
        // The account checked is always the caller's own, taken from the security context, never
        // one named in the request. Success returns an empty body.
        Long accountId=  UserInfoHolder.currentUser().getAccountId();
        accountService.checkPasswordByAccountId(accountId,request.getPassword());
        return ResponseEntity.ok();
    }

    /**
     * 发送更换手机验证码
     *
     * @param phone
     * @return
     */
    @AuthorizedDefinition(authentication = false)
    @Override
    public ResponseEntity<String> sendChangePhoneCode(String phone) {
        // Open without authentication. The response body is the message id that AccountService
        // returns for the sent code.
        String msgId = accountService.sendChangePhoneCode(phone);
        return ResponseEntity.ok(msgId);
    }

    /**
     * 发送更换邮箱验证码
     *
     * @param email
     * @return
     */
    @AuthorizedDefinition(authentication = false)
    @Override
    public ResponseEntity<String> sendChangeEmailCode(String email) {
        // Same flow as the phone variant, keyed by email address.
        String msgId = accountService.sendChangeEmailCode(email);
        return ResponseEntity.ok(msgId);
    }


    /**
     * 更换手机账号
     *
     * @param request
     * @return
     */
    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> changePhone(AccountModel.Request.ChangePhone request) {
        // All checks on the change happen in the service, and success returns an empty body.
        accountService.changePhone(request);
        return ResponseEntity.ok();
    }

    /**
     * 更换邮箱账号
     *
     * @param request
     * @return
     */
    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> changeEmail(AccountModel.Request.ChangeEmail request) {
        accountService.changeEmail(request);
        return ResponseEntity.ok();
    }


    /**
     * 绑定手机
     *
     * @param request
     * @return
     */
    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> bindPhone(AccountModel.Request.BindPhone request) {
        // Reachable without authentication, so everything that identifies the account must come in
        // the request.
        accountService.bindPhone(request);
        return ResponseEntity.ok();
    }


    /**
     * 绑定邮箱
     *
     * @param request
     * @return
     */
    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> bindEmail(AccountModel.Request.BindEmail request) {
        // Like bindPhone, open without authentication and driven entirely by the request.
        accountService.bindEmail(request);
        return ResponseEntity.ok();
    }

    /**
     * 获取安全验证码
     *
     * @param username
     * @return
     */
    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> sendValidCode(String username) {
        // Open without authentication; the username picks the account, and the service's message
        // id is returned.
        String msgId = accountService.sendValidCode(username);
        return ResponseEntity.ok(msgId);
    }

    /**
     * 更换密码
     *
     * @param request
     * @return
     */
    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> updatePwd(AccountModel.ChangePwd request) {
        // Takes AccountModel.ChangePwd rather than a Request model and needs no authentication.
        accountService.updatePwd(request);
        return ResponseEntity.ok();
    }

    /**
     * 根据用户名查询
     *
     * @param username
     * @return
     */
    @Override
    @JsonView(View.Info.class)
    public ResponseEntity<Account> currentQueryByUsername(String username) {
        // The caller's tenant code is passed along with the username, unlike queryByUsername,
        // which searches by username alone.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        String tenantCode = authorizedUser.getTenantCode();
        final Account result = accountService.findOneByUsername(tenantCode, username);
        return ResponseEntity.ok(result);
    }

    /**
     * 根据当前账号更新密码
     *
     * @param request
     * @return
     */
    @AuthorizedDefinition(authentication = false)
    @Override
    public ResponseEntity<String> currentUpdatePassword(AccountModel.Request.ChangePassword request) {
        // Makes the same service call as updatePassword, exposed on the current-user API and also
        // open without authentication.
        accountService.resetPassword(request);
        return ResponseEntity.ok("更改成功");
    }

    /**
     * 根据当前账户解绑手机号码
     *
     * @param request
     * @return
     */
    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> unBindPhone(AccountModel.Request.UnBindPhone request) {
        // Requires the account save permission; the service works out the account and phone number
        // from the request.
        accountService.unBindPhone(request);
        return ResponseEntity.ok();
    }

    /**
     * 根据当前账户解绑邮箱
     *
     * @param request
     * @return
     */
    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> unBindEmail(AccountModel.Request.UnBindEmail request) {
        // Mirrors unBindPhone for the email address.
        accountService.unBindEmail(request);
        return ResponseEntity.ok();
    }

    /**
     * 根据当前用户切换租户
     *
     * @param accountId
     * @param tenantId
     * @return
     */
    @Override
    public ResponseEntity<User> changeTenant(long accountId, long tenantId) {
        // Both ids are taken as given rather than read from UserInfoHolder. The returned User
        // comes from UserService after the switch.
        User user = userService.changeTenantByAccount(accountId, tenantId);
        return ResponseEntity.ok(user);
    }

    /**
     * 变更当前密码
     *
     * @param request
     * @return
     */
    @Override
    public ResponseEntity<String> currentUserUpdatePassword(AccountModel.Request.ChangeCurrentPassword request) {
        // Nothing is read from UserInfoHolder here; the service resolves whose password changes.
        accountService.resetCurrentUserPassword(request);
        return ResponseEntity.ok();
    }

    /**
     * 根据用户名查询
     *
     * @param username
     * @return
     */
    @Override
    @JsonView(View.Info.class)
    public ResponseEntity<Account> currentCheckByUsername(String username) {
        // isEmpty is true for both null and "", so either is rejected before any lookup.
        if (StringUtils.isEmpty(username)){
            throw new IllegalArgumentException("用户名格式错误");
        }
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        String tenantCode = authorizedUser.getTenantCode();
        // Uses findOneByUsernameV2, scoped by the caller's tenant code like
        // currentQueryByUsername.
        final Account result = accountService.findOneByUsernameV2(tenantCode, username);
        return ResponseEntity.ok(result);
    }

    @Override
    public ResponseEntity updateLastLoginTime(long accountId) {
        // Returns an empty success body once the service has recorded the time.
        accountService.updateLastLoginTime(accountId);
        return ResponseEntity.ok();
    }

    /**
     * 检查当前账号是否确认过该网站的隐私协议
     * @param webSite 网站
     * @param version 版本
     * @return
     */
    @Override
    @ApiOperation(value = "检查当前账号是否确认过该网站的隐私协议")
    public ResponseEntity<Boolean> checkCurrentUserPrivacy(Long accountId, String webSite, String version) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        AccountModel.AccountPrivacyInfo request = new AccountModel.AccountPrivacyInfo();
        request.setAccountId(accountId);
        // trimWhitespace strips leading and trailing whitespace, so " siteA " is checked as
        // "siteA".
        request.setWebSite(StringUtils.trimWhitespace(webSite));
        // A null or empty version is never set, so the service receives the request with no
        // version.
        if (!StringUtils.isEmpty(version)){
            request.setVersion(StringUtils.trimWhitespace(version));
        }
        // The Boolean from the service is passed back as is.
        Boolean checkResult = accountPrivacyService.checkAccountPrivacy(request);
        return ResponseEntity.ok(checkResult);
    }

    /**
     * 添加隐私协议
     * @param request
     * @return
     */
    @Override
    @ApiOperation(value = "添加隐私协议")
    public ResponseEntity<String> addCurrentUserPrivacy(AccountModel.AccountPrivacyInfo request) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // Only the caller's own account may record an agreement. With a current account id of 42,
        // a request for 42 is saved and a request for 7 throws IllegalArgumentException.
        if (authorizedUser.getAccountId().equals(request.getAccountId())){
            accountPrivacyService.addAccountPrivacy(request);
        }else {
            throw new IllegalArgumentException("账号信息与当前用户不匹配");
        }
        return ResponseEntity.ok();
    }

    /**
     * 获取加密密码
     * @param accountId
     * @return
     */
    @Override
    @ApiOperation(value = "查询帐号加密密码")
    public ResponseEntity<String> getEncryptPassword(Long accountId) {
        // Returns whatever AccountService.getEncryptedPwd yields for the given id.
        return ResponseEntity.ok(accountService.getEncryptedPwd(accountId));
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> updateDoubleAuth(long accountId,boolean status) {
        // status is passed straight through, and the service interprets true or false.
        accountService.updateDoubleAuth(accountId,status);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(resources = {"xforce:operation:account:save"})
    public ResponseEntity<String> updateBindAuth(long accountId,boolean status) {
        // Same shape as updateDoubleAuth but for the bind setting, under the same save permission.
        accountService.updateBindAuth(accountId,status);
        return ResponseEntity.ok();
    }

    @Override
    @ApiOperation(value = "当前用户免密绑写手机或者邮箱")
    public ResponseEntity<String> currentBindWithoutPassword(AccountModel.Request.UpdateAccountWithoutPassword request) {
        // No AuthorizedDefinition is declared; the service takes the new phone or email from the
        // request.
        accountService.bindWithoutPassword(request);
        return ResponseEntity.ok();
    }

    @Override
    @ApiOperation(value = "当前用户免密换绑手机或者邮箱")
    public ResponseEntity<String> currentChangeBindWithoutPassword(AccountModel.Request.UpdateAccountWithoutPassword request) {
        // The change-binding counterpart of currentBindWithoutPassword, with the same request
        // type.
        accountService.changeBindWithoutPassword(request);
        return ResponseEntity.ok();
    }
}
