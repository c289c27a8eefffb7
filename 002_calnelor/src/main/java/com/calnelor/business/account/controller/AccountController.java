/*
 * Spring MVC controller that implements both the global and the current AccountApi interfaces and
 * serves account login, lookup, paging, creation, status, password, phone/email binding,
 * privacy-agreement and tenant endpoints. Each handler forwards its input to AccountService,
 * UserService or AccountPrivacyService and wraps the result in ResponseEntity.
 * AuthorizedDefinition marks which handlers need a named resource permission and which need no
 * authentication. Handlers that act on the caller read IAuthorizedUser from UserInfoHolder to get
 * its tenant code or account id. In this class, only accountUserList and the WebRequest-based page
 * declare their own request mappings.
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
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.security.limit.Limit;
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

@Api(value = "帐号相关接口", description = "帐号相关接口")
@Validated
@Controller
public class AccountController implements AccountApi, com.calnelor.api.current.account.AccountApi {
    /**
     * Used only by createBatch, to log the message of each model that failed to save.
     */
    private final static Logger logger = LoggerFactory.getLogger(AccountController.class);

    private final AccountService accountService;
    private final UserService userService;

    private final AccountPrivacyService accountPrivacyService;

    public AccountController(final AccountService accountService, final UserService userService, final AccountPrivacyService accountPrivacy) {
        this.accountService = accountService;
        this.userService = userService;
        this.accountPrivacyService = accountPrivacy;
    }


    @ApiOperation(value = "登录并获取用户详情")
    @Limit(key = "login")
    public ResponseEntity<User> login(AccountModel.Request.Login login, int extraInfoDimension) {
        // extraInfoDimension is passed unchanged to UserService.login, and the User that comes
        // back is returned as-is.
        User result = userService.login(login, extraInfoDimension);
        return ResponseEntity.ok(result);
    }

    /**
     * The path prefix and version come from properties. With the defaults, /api and an empty
     * version, the path is /api/global/accounts/{accountId}/users.
     */
    @JsonView(View.List.class)
    @ApiOperation(value = "获取account的User列表")
    @ResponseBody
    @RequestMapping(value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/accounts/{accountId}/users", method = RequestMethod.GET, name = "获取account的User列表")
    public ResponseEntity<List<AccountUserDTO>> accountUserList(@ApiParam(value = "accountId", required = true) @PathVariable("accountId") long accountId) {
        return ResponseEntity.ok(accountService.accountUserList(accountId));
    }

    @ApiIgnore
    @JsonView(View.List.class)
    @ApiOperation(value = "获取帐号分页", notes = "通过分页参数，获取帐号分页")
    @AuthorizedDefinition(resources = "xforce:operation:account:view")
    @ResponseBody
    @RequestMapping(value = "/api/global/accounts/query", method = RequestMethod.GET, name = "帐号分页列表查询")
    public Page<Account> page(final WebRequest request, @ApiParam("pageable") final Pageable pageable) {
        // Only request parameters whose names start with search_ become filters. They are parsed
        // into SearchFilters and combined into one JPA Specification for AccountService.page.
        final Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
        final Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
        final Specification<Account> specification = DynamicSpecifications.bySearchFilter(filters);
        final Page<Account> page = accountService.page(specification, pageable);
        return page;
    }


    @JsonView(View.List.class)
    @ApiOperation(value = "获取帐号分页", notes = "通过分页参数，获取帐号分页")
    @AuthorizedDefinition(resources = "xforce:operation:account:view")
    public ResponseEntity<Page<Account>> page(@ApiParam("request") final AccountModel.Request.Query query, @ApiParam("pageable") final Pageable pageable) {
        // createTime descending is the default sort, so a query that gives no sort lists the
        // newest accounts first.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        final Page<Account> result = accountService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    @JsonView(View.Info.class)
    @ApiOperation(value = "通过用户名获取帐号详情", notes = "通过用户名获取帐号详情")
    public ResponseEntity<Account> queryByUsername(@PathVariable("username") final String username) {
        // Needs no authentication and does not limit the lookup to a tenant, whereas
        // currentQueryByUsername passes the caller's tenant code.
        Account result = accountService.findOneByUsername(username);
        return ResponseEntity.ok(result);
    }

    @JsonView(View.List.class)
    @ApiOperation(value = "新增帐号")
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<Account> create(@ApiParam(value = "account", required = true) AccountModel.Request.Save model) {
        Account result = accountService.create(model);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> register(AccountModel.Request.Regist regist) {
        UserModel.Request.Save userModel = new UserModel.Request.Save();
        AccountModel.Request.Save accountModel = new AccountModel.Request.Save();
        // copyProperties copies every property with a matching name and type from the registration
        // request into the account model.
        BeanUtils.copyProperties(regist, accountModel);
        // The account model is attached by reference, so setting its type further down still takes
        // effect in userModel.
        userModel.setAccount(accountModel);
        // Email and phone are copied to the user only when they are neither null nor empty, so
        // blank values leave the user fields unset.
        if (!StringUtils.isEmpty(regist.getEmail())) {
            userModel.setUserEmailAddr(regist.getEmail());
        }
        if (!StringUtils.isEmpty(regist.getTelPhone())) {
            userModel.setUserPhone(regist.getTelPhone());
        }
        // 状态固定 启用
        userModel.setStatus(1);
        //账号类型固定 手机+邮箱
        accountModel.setType(AccountType.PHONE_EMAIL);
        // The openId goes to UserService.register as its own argument. A null result is reported
        // as failure code -1 rather than thrown.
        SaveUserOutput userOutput = userService.register(userModel, regist.getOpenId());
        if (userOutput != null) {
            return ResponseEntity.ok("注册成功");
        }
        return ResponseEntity.fail("-1", "注册失败");

    }

    @JsonView(View.List.class)
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public <T extends AccountDto> ResponseEntity<List<T>> createBatch(List<AccountModel.Request.Save> models) {
        List<T> resultList = new ArrayList<>();
        for (final AccountModel.Request.Save create : models) {
            try {
                // saveOriginPassword is called here instead of create, which the single-account
                // create endpoint uses.
                Account result = accountService.saveOriginPassword(create);
                resultList.add((T) result);
            } catch (Exception e) {
                logger.warn(e.getMessage());
                // The failed entry carries only the exception message, so the caller can match
                // failures to inputs by position.
                resultList.add((T) new AccountExceptionDto(e.getMessage()));
            }

        }
        return ResponseEntity.ok(resultList);
    }

    @JsonView(View.List.class)
    @ApiOperation(value = "修改帐号")
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<Account> update(@ApiParam(value = "accountId", required = true) long accountId, @ApiParam(value = "account", required = true) AccountModel.Request.Save model) {
        Account result = accountService.update(accountId, model);
        return ResponseEntity.ok(result);
    }


    @ApiOperation(value = "修改帐号状态")
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> updateStatus(@ApiParam(value = "accountId", required = true) long accountId, @ApiParam(value = "status", required = true) int status) {
        // The status value is passed through as given. accountLock and accountUnlock call this
        // same service method with 0 and 1.
        accountService.updateStatus(accountId, status);
        return ResponseEntity.ok("修改成功");
    }

    @ApiOperation(value = "账号锁定")
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> accountLock(@ApiParam(value = "accountId", required = true) long accountId) {
        // Locking is a status update to 0. accountUnlock restores status 1.
        accountService.updateStatus(accountId, 0);
        return ResponseEntity.ok("锁定成功");
    }

    @ApiOperation(value = "账号解锁")
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> accountUnlock(@ApiParam(value = "accountId", required = true) long accountId) {
        accountService.updateStatus(accountId, 1);
        return ResponseEntity.ok("解锁成功");
    }


    @JsonView(View.Info.class)
    @ApiOperation(value = "根据id获取帐号信息")
    @AuthorizedDefinition(resources = "xforce:operation:account:view")
    public ResponseEntity<Account> info(final long accountId) {
        Account result = accountService.findById(accountId);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    @ApiOperation("根据username更改账户密码")
    public ResponseEntity<String> updatePassword(AccountModel.Request.ChangePassword request) {
        // Needs no authentication and has the same body as currentUpdatePassword.
        // AccountService.resetPassword alone decides whether the request is accepted.
        accountService.resetPassword(request);
        return ResponseEntity.ok("更改成功");
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    @ApiOperation("示例客户根据accountId更改账户密码")
    public ResponseEntity<String> updatePasswordCiphertext(AccountModel.Request.UpdatePasswordCiphertext request) {
        accountService.updatePasswordCiphertext(request);
        return ResponseEntity.ok("更改成功");
    }

    @Override
    @ApiOperation("根据accountId更改账户密码")
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> updatePasswordByAccountId(long accountId, AccountModel.Request.ChangePasswordById request) {
        // Only the password field of the request is used. The target account comes from the
        // accountId argument.
        accountService.changePassword(accountId, request.getPassword());
        return ResponseEntity.ok("更改成功");
    }

    @Override
    public ResponseEntity<String> checkPassword(AccountModel.Request.CheckPassword request) {
        // The account is always the caller's own, taken from the user context, never from the
        // request. This dereferences currentUser() directly, so it depends on a user context being
        // present.
        Long accountId = UserInfoHolder.currentUser().getAccountId();
        accountService.checkPasswordByAccountId(accountId, request.getPassword());
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> sendChangePhoneCode(String phone) {
        // The body is the message id returned by the service, not a fixed text.
        String msgId = accountService.sendChangePhoneCode(phone);
        return ResponseEntity.ok(msgId);
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> sendChangeEmailCode(String email) {
        String msgId = accountService.sendChangeEmailCode(email);
        return ResponseEntity.ok(msgId);
    }

    @Override
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> changePhone(AccountModel.Request.ChangePhone request) {
        // Only AccountService.changePhone checks the request and applies the change; this layer
        // adds the resource permission requirement.
        accountService.changePhone(request);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> changeEmail(AccountModel.Request.ChangeEmail request) {
        accountService.changeEmail(request);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> bindPhone(AccountModel.Request.BindPhone request) {
        // Needs no authentication, unlike changePhone and unBindPhone, which need the account save
        // permission.
        accountService.bindPhone(request);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> bindEmail(AccountModel.Request.BindEmail request) {
        accountService.bindEmail(request);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> sendValidCode(String username) {
        // Needs no authentication. The service returns a message id, which goes back as the
        // response body.
        String msgId =accountService.sendValidCode(username);
        return ResponseEntity.ok(msgId);
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> updatePwd(AccountModel.ChangePwd request) {
        accountService.updatePwd(request);
        return ResponseEntity.ok();
    }

    @Override
    @JsonView(View.Info.class)
    public ResponseEntity<Account> currentQueryByUsername(String username) {
        // The lookup is scoped to the caller's tenant code from the user context.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        String tenantCode = authorizedUser.getTenantCode();
        Account result = accountService.findOneByUsername(tenantCode,username);
        return ResponseEntity.ok(result);
    }

    @Override
    @AuthorizedDefinition(authentication = false)
    public ResponseEntity<String> currentUpdatePassword(AccountModel.Request.ChangePassword request) {
        // Same delegation as updatePassword, exposed through the current-user API and also open
        // without authentication.
        accountService.resetPassword(request);
        return ResponseEntity.ok("更改成功");
    }

    @Override
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> unBindPhone(AccountModel.Request.UnBindPhone request) {
        accountService.unBindPhone(request);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> unBindEmail(AccountModel.Request.UnBindEmail request) {
        accountService.unBindEmail(request);
        return ResponseEntity.ok();
    }

    @Override
    public ResponseEntity<User> changeTenant(long accountId, long tenantId) {
        // The User returned by UserService for the chosen account and tenant is sent back
        // unchanged.
        User user = userService.changeTenantByAccount(accountId, tenantId);
        return ResponseEntity.ok(user);
    }

    @Override
    public ResponseEntity<String> currentUserUpdatePassword(AccountModel.Request.ChangeCurrentPassword request) {
        // Unlike updatePasswordByAccountId, the target account is not passed in here.
        accountService.resetCurrentUserPassword(request);
        return ResponseEntity.ok();
    }

    @Override
    @JsonView(View.Info.class)
    public ResponseEntity<Account> currentCheckByUsername(String username){
        // commons-lang isEmpty rejects only null and "", so a whitespace-only username still
        // reaches the service. The check runs before the user context is read.
        if(org.apache.commons.lang3.StringUtils.isEmpty(username)){
            throw new IllegalArgumentException("用户名格式错误");
        }
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        String tenantCode = authorizedUser.getTenantCode();
        // Uses findOneByUsernameV2, scoped by tenant code, instead of the findOneByUsername
        // variant used by currentQueryByUsername.
        Account result = accountService.findOneByUsernameV2(tenantCode,username);
        return ResponseEntity.ok(result);
    }

    @Override
    public ResponseEntity updateLastLoginTime(long accountId) {
        // Has no AuthorizedDefinition in this class and returns an empty ok body.
        accountService.updateLastLoginTime(accountId);
        return ResponseEntity.ok();
    }

    @Override
    @ApiOperation(value = "检查当前账号是否确认过该网站的隐私协议")
    public ResponseEntity<Boolean> checkCurrentUserPrivacy(Long accountId, String webSite, String version) {
        UserInfoHolder.currentUser();
        AccountModel.AccountPrivacyInfo request = new AccountModel.AccountPrivacyInfo();
        request.setAccountId(accountId);
        // webSite is always trimmed, while version is set only when non-empty. A version of " 1.0
        // " becomes "1.0", and an empty version leaves the field unset for the service.
        request.setWebSite(StringUtils.trimWhitespace(webSite));
        if (!StringUtils.isEmpty(version)) {
            request.setVersion(StringUtils.trimWhitespace(version));
        }

        Boolean checkResult = accountPrivacyService.checkAccountPrivacy(request);
        return ResponseEntity.ok(checkResult);
    }

    @Override
    @ApiOperation(value = "添加隐私协议")
    public ResponseEntity<String> addCurrentUserPrivacy(AccountModel.AccountPrivacyInfo request) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The request is accepted only when its accountId equals the caller's. Long.equals
        // compares values, so a null request accountId never matches and raises
        // IllegalArgumentException.
        if (authorizedUser.getAccountId().equals(request.getAccountId())) {
            accountPrivacyService.addAccountPrivacy(request);
        }else {
            throw new IllegalArgumentException("账号信息与当前用户不匹配");
        }
        return ResponseEntity.ok();
    }

    @Override
    @ApiOperation(value = "查询帐号加密密码")
    public ResponseEntity<String> getEncryptPassword(Long accountId) {
        // Returns the string from AccountService.getEncryptedPwd unchanged.
        return ResponseEntity.ok(accountService.getEncryptedPwd(accountId));
    }

    @Override
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> updateDoubleAuth(long accountId, boolean status) {
        // The boolean flag is passed straight to the service. updateBindAuth below follows the
        // same pattern for its own flag.
        accountService.updateDoubleAuth(accountId, status);
        return ResponseEntity.ok();
    }

    @Override
    @AuthorizedDefinition(resources = "xforce:operation:account:save")
    public ResponseEntity<String> updateBindAuth(long accountId, boolean status) {
        accountService.updateBindAuth(accountId, status);
        return ResponseEntity.ok();
    }

    @Override
    @ApiOperation(value = "当前用户免密绑写手机或者邮箱")
    public ResponseEntity<String> currentBindWithoutPassword(AccountModel.Request.UpdateAccountWithoutPassword request) {
        // Has no AuthorizedDefinition in this class. bindWithoutPassword and
        // changeBindWithoutPassword use the same request type for first-time binding and for
        // rebinding.
        accountService.bindWithoutPassword(request);
        return ResponseEntity.ok();
    }
    @Override
    @ApiOperation(value = "当前用户免密换绑手机或者邮箱")
    public ResponseEntity<String> currentChangeBindWithoutPassword(AccountModel.Request.UpdateAccountWithoutPassword request) {
        accountService.changeBindWithoutPassword(request);
        return ResponseEntity.ok();
    }
    @Override
    @ApiOperation(value = "根据账号(ID)获取该帐号作为租户管理员的租户信息")
    public ResponseEntity<List<Tenant>> getTenantListByAccount(String account, Boolean byAccount) {
        // Both the account string and the byAccount flag are passed unchanged, and the service
        // decides how to match the account.
        List<Tenant> list = accountService.getTenantsByAccountId(account, byAccount);
        return ResponseEntity.ok(list);
    }
}
