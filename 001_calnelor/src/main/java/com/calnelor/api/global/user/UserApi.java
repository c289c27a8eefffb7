/*
 * Declares the HTTP contract for platform-level users, from search, creation and lookup through
 * resource queries, role and org binding, batch jobs and device binding. Paths expand from the
 * prefix and version properties, defaulting to /api/global/users. Most routes put userId straight
 * after /users. The device-binding and make-tenant-admin routes put tenantId there and userId
 * last, and batch-create-user puts a String flowId there. So the segment after /users does not
 * mean the same thing on every route.
 */
package com.calnelor.api.global.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.User;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
 * Routes of the global (platform-wide) jobs under /users; UserController implements them.
 */
@ResponseBody
public interface UserApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users")
    ResponseEntity<Page<User>> page(UserModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users")
    ResponseEntity<User> create(@RequestBody @Valid UserModel.Request.Save model);

    /**
     * simple-create and simple-update take the SimpleSave body, while create and update take Save,
     * so the two pairs validate different field sets.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/simple-create")
    ResponseEntity<User> simpleCreate(@RequestBody @Valid UserModel.Request.SimpleSave model);

    /**
     * Only userId is required: loginId and modules stay null when omitted, and extraInfoDimension
     * falls back to 0. So GET /users/9 equals GET /users/9?extraInfoDimension=0, while a
     * non-numeric extraInfoDimension fails conversion.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}")
    ResponseEntity<User> info(@PathVariable("userId") long userId, @RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "modules", required = false) String modules, @RequestParam(value = "extraInfoDimension", required = false, defaultValue = "0") int extraInfoDimension);

    /**
     * A POST that takes only request parameters and no body. All three identifiers are optional,
     * so any combination may arrive, and extraInfoDimension defaults to 0 as in info.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/info")
    ResponseEntity<User> userInfo(@RequestParam(value = "username", required = false) String username, @RequestParam(value = "tenantCode", required = false) String tenantCode, @RequestParam(value = "userCode", required = false) String userCode, @RequestParam(value = "extraInfoDimension", required = false, defaultValue = "0") int extraInfoDimension);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}")
    ResponseEntity<User> update(@PathVariable("userId") long userId, @RequestBody @Valid UserModel.Request.Save model);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/simple-update")
    ResponseEntity<User> simpleUpdate(@PathVariable("userId") long userId, @RequestBody @Valid UserModel.Request.SimpleSave model);

    /**
     * PATCH /users/9/status/1 passes userId 9 and status 1; status is a plain int with no range
     * constraint declared here.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("userId") long userId, @PathVariable("status") int status);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{id}")
    ResponseEntity<String> delete(@PathVariable("id") long id);

    /**
     * userOrgs and userResources are POST routes with only request parameters, while appResources,
     * appsResources, taxNums and companies read the same loginId and modules parameters over GET.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/orgs")
    ResponseEntity<OrgStruct> userOrgs(@PathVariable("userId") long userId, @RequestParam(value = "modules", required = false) String modules);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/resources")
    ResponseEntity<Set<String>> userResources(@PathVariable("userId") long userId, @RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "modules", required = false) String modules);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/app-resources/{appId}")
    ResponseEntity<Set<String>> appResources(@PathVariable("userId") long userId, @PathVariable("appId") long appId, @RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "modules", required = false) String modules);

    /**
     * appIds is optional and arrives as one raw String, not a list, so turning it into ids is left
     * to the implementation. The result maps Long keys to sets of resource strings.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/apps-resources")
    ResponseEntity<Map<Long, Set<String>>> appsResources(@PathVariable("userId") long userId, @RequestParam(value = "appIds", required = false) String appIds, @RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "modules", required = false) String modules);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/bind-roles")
    ResponseEntity<String> bindRoles(@PathVariable("userId") long userId, @RequestBody @Valid UserModel.Request.BindRoles bindRoles);

    /**
     * Carries no request mapping here. It declares that userId must be at least 1 and roleIds
     * non-empty, so userId 0 or an empty list violates these constraints wherever method
     * validation applies.
     */
    ResponseEntity<String> legacyBindRoles(@Valid @javax.validation.constraints.Min(1) long userId, @Valid @javax.validation.constraints.NotEmpty List<Long> roleIds);

    /**
     * Accepts a list body of BindRole items and returns a list of the same type rather than a
     * status string.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/bind-users-and-roles")
    ResponseEntity<List<UserModel.Request.BindRole>> bindUsersAndRoles(@RequestBody @Valid List<UserModel.Request.BindRole> bindRoles);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/bind-orgs")
    ResponseEntity<String> bindOrgs(@PathVariable("userId") long userId, @RequestBody @Valid UserModel.Request.BindOrgs bindOrgs);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/bind-user-and-org")
    ResponseEntity<List<UserModel.Request.BindOrg>> bindUserAndOrg(@RequestBody List<UserModel.Request.BindOrg> bindOrgs);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/batch-sync")
    ResponseEntity<List<UserModel.Response.BatchSyncResult>> batchSync(@RequestBody @Valid UserModel.Request.BatchSync batchSync);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/change-tenant/{tenantId}")
    ResponseEntity<User> changeTenant(@PathVariable("userId") Long userId, @PathVariable("tenantId") Long tenantId);

    /**
     * flowId is a String path segment and companyId a Long. The type variables occur only in the
     * result, so the implementation fixes the concrete user, org, role and account DTO types.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{flowId}/batch-create-user/{companyId}")
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> ResponseEntity<UserModel.Response.BatchCreateResult<U, O, R, A>> batchCreateUser(@PathVariable("flowId") String flowId, @PathVariable("companyId") Long companyId, @RequestBody @Valid List<UserModel.Request.Save> models);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/export")
    ResponseEntity export(@RequestBody UserModel.Export export);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/tax-nums")
    ResponseEntity<Set<String>> taxNums(@PathVariable("userId") Long userId, @RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "modules", required = false) String modules);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/companies")
    ResponseEntity<Set<Company>> companies(@PathVariable("userId") Long userId, @RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "modules", required = false) String modules);

    /**
     * Here tenantId follows /users and userId comes last: POST /users/7/bind-printing-equipment/42
     * passes tenantId 7 and userId 42, with a JSON array of equipment strings as the body. The
     * unbind and ticket-terminal routes below use the same layout.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{tenantId}/bind-printing-equipment/{userId}")
    ResponseEntity<String> bindPrintingEquipment(@PathVariable("tenantId") Long tenantId, @PathVariable("userId") Long userId, @RequestBody List<String> equipmentList);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{tenantId}/unbind-printing-equipment/{userId}")
    ResponseEntity<String> unbindPrintingEquipment(@PathVariable("tenantId") Long tenantId, @PathVariable("userId") Long userId, @RequestBody List<String> equipmentList);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{tenantId}/bind-ticket-terminal/{userId}")
    ResponseEntity<String> bindTicketTerminal(@PathVariable("tenantId") Long tenantId, @PathVariable("userId") Long userId, @RequestBody List<String> terminalList);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{tenantId}/unbind-ticket-terminal/{userId}")
    ResponseEntity<String> unbindTicketTerminal(@PathVariable("tenantId") Long tenantId, @PathVariable("userId") Long userId, @RequestBody List<String> terminalList);

    /**
     * logoff is a DELETE on /users/{userId}/logoff, separate from the plain delete route, and
     * binds a Long id.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/logoff")
    ResponseEntity<String> logoff(@PathVariable("userId") Long userId);

    /**
     * Same layout as the device routes: tenantId first, userId last, both primitive longs.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{tenantId}/make-tenant-admin/{userId}")
    ResponseEntity<String> makeTenantAdmin(@PathVariable("tenantId") long tenantId, @PathVariable("userId") long userId);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/tag")
    ResponseEntity<String> userTag(@PathVariable("userId") Long userId, @RequestParam(value = "tagName", required = false) String tagName);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/batch")
    ResponseEntity<List<UserModel.Request.BatchSaveVo>> createBatch(@RequestBody @Valid List<UserModel.BatchSave> models);
}
