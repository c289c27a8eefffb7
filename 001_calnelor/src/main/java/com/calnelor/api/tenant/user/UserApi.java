/*
 * Declares the Spring MVC routes for a tenant's users: paging and listing, full and simple create
 * and update, several batch imports, lookups, deletion and status changes. It also covers binding
 * users to roles, orgs and pre-roles, resource queries, tagging and changing the tenant manager.
 * With the prefix and version properties unset, paths resolve to /api/{tenantKey}/users. Most
 * routes that name a user take userKey with byTenantCode and byUserCode switches, each false when
 * omitted. binded-orgs, bind-pre-roles and un-bind-pre-roles take a numeric userId instead.
 */
package com.calnelor.api.tenant.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.model.tenant.PreRoleModel;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.User;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Routes of the tenant-scoped (the tenant named in the path) jobs under /users; UserController implements them.
 */
@ResponseBody
public interface UserApi {

    /**
     * The filter and the Pageable are bound from query parameters, not from a body.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users")
    ResponseEntity<Page<User>> page(@PathVariable("tenantKey") String tenantKey, UserModel.Request.Query query, Pageable pageable);

    /**
     * list is a literal segment, so Spring matches it ahead of GET /users/{userKey}, and a user
     * keyed list can't be read through info.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/list")
    ResponseEntity<List<User>> list(@PathVariable("tenantKey") String tenantKey, UserModel.Request.Query query, Sort sort);

    /**
     * The Save body is validated before the method runs, and only byTenantCode applies because no
     * user key is in the path.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users")
    ResponseEntity<User> create(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid UserModel.Request.Save model);

    /**
     * Has the same shape as create but takes the SimpleSave body; as a two-segment POST it never
     * collides with the per-user POST routes.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/simple-create")
    ResponseEntity<User> simpleCreate(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid UserModel.Request.SimpleSave model);

    /**
     * Unlike the org batch import, the body is a single BatchImport object rather than a list, and
     * the answer is a Boolean.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/batch-import")
    ResponseEntity<Boolean> batchImport(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid UserModel.Request.BatchImport batchImport);

    /**
     * The second segment is read as orgKey here, while sibling routes read the same position as
     * userKey; Spring tells them apart by the literal last segment. The result type is fixed by
     * four method type parameters bounded by UserDto, OrgDto, RoleDto and AccountDto, so its shape
     * comes from the implementation.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{orgKey}/batch-import-into-org")
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto> ResponseEntity<UserModel.Response.BatchCreateResult<U, O, R, A>> batchImportIntoOrg(@PathVariable("tenantKey") String tenantKey, @PathVariable("orgKey") String orgKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestBody @Valid List<UserModel.Request.Save> models);

    /**
     * change-tenant-manager is a literal PUT path with the same segment count, so a userKey equal
     * to that word is routed there instead of here.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}")
    ResponseEntity<User> update(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestBody @Valid UserModel.Request.Save model);

    /**
     * Uses POST rather than PUT and takes the SimpleSave body in place of Save.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/simple-update")
    ResponseEntity<User> simpleUpdate(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestBody @Valid UserModel.Request.SimpleSave model);

    /**
     * loginId and modules arrive as null when omitted, while extraInfoDimension is an int that
     * falls back to 0; a non-numeric value fails conversion before the method runs.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}")
    ResponseEntity<User> info(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "modules", required = false) String modules, @RequestParam(value = "extraInfoDimension", required = false, defaultValue = "0") int extraInfoDimension);

    /**
     * Returns a User rather than a list of orgs, and accepts loginId but not modules or
     * extraInfoDimension.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/orgs-with-full-orgs")
    ResponseEntity<User> orgsWithFullOrgs(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestParam(value = "loginId", required = false) String loginId);

    /**
     * Answers with a String rather than the removed User.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}")
    ResponseEntity<String> delete(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode);

    /**
     * The bind and unbind routes for roles and orgs share one pattern: a POST with userKey, both
     * switches, a validated body type for each action, and a String answer.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/bind-roles")
    ResponseEntity<String> bindRoles(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestBody @Valid UserModel.Request.BindRoles bindRoles);

    /**
     * Counterpart of bind-roles, taking the UnbindRoles body.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/unbind-roles")
    ResponseEntity<String> unbindRoles(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestBody @Valid UserModel.Request.UnbindRoles unbindRoles);

    /**
     * Attaches orgs described by the validated BindOrgs body to the user named by userKey.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/bind-orgs")
    ResponseEntity<String> bindOrgs(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestBody @Valid UserModel.Request.BindOrgs bindOrgs);

    /**
     * Counterpart of bind-orgs, taking the UnbindOrgs body.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/unbind-orgs")
    ResponseEntity<String> unbindOrgs(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestBody @Valid UserModel.Request.UnbindOrgs unbindOrgs);

    /**
     * userId is a primitive long with no by-code switches, so /users/abc/binded-orgs fails
     * conversion before the method runs; results are filtered by the org Query model and ordered
     * by Sort.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userId}/binded-orgs")
    ResponseEntity<List<OrgStruct>> bindedOrgs(@PathVariable("tenantKey") String tenantKey, @PathVariable("userId") long userId, OrgModel.Request.Query query, Sort sort);

    /**
     * status comes before the switches here, so PATCH /users/u1/status/1 binds userKey u1 and
     * status 1. tenant-disable is a two-segment PATCH, so the two routes never collide.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @PathVariable("status") int status, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode);

    /**
     * Mapped to POST although it takes only query parameters and no body; loginId and modules are
     * optional and null when absent, and the answer is a Set of strings.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/resources")
    ResponseEntity<Set<String>> userResources(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "modules", required = false) String modules);

    /**
     * appIds arrives as one optional string, null when omitted, and the answer maps Long keys to
     * sets of strings.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/apps-resources")
    ResponseEntity<Map<Long, Set<String>>> appsResources(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestParam(value = "appIds", required = false) String appIds, @RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "modules", required = false) String modules);

    /**
     * Reads the required multipart part named file and answers with a Boolean.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/batch-import-from-excel")
    ResponseEntity<Boolean> batchImportFromExcel(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam("file") MultipartFile file);

    /**
     * userId is a required query parameter parsed as long rather than a path segment, and there is
     * no byUserCode switch.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/tenant-disable")
    ResponseEntity<String> tenantDisable(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam("userId") long userId);

    /**
     * tagName is optional and arrives as null when omitted.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/tag")
    ResponseEntity<String> userTag(@PathVariable("tenantKey") String tenantKey, @PathVariable("userKey") String userKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byUserCode", required = false, defaultValue = "false") Boolean byUserCode, @RequestParam(value = "tagName", required = false) String tagName);

    /**
     * username and adminId are both optional, so either, both or neither may arrive, each null
     * when absent; byTenantCode comes last in this signature.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/change-tenant-manager")
    ResponseEntity<String> changeTenantManager(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "username", required = false) String username, @RequestParam(value = "adminId", required = false) Long adminId, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode);

    /**
     * userId is numeric, and the byTenantCode switch follows the validated UserBindRoles body; the
     * answer is a typed result model rather than a String.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userId}/bind-pre-roles")
    ResponseEntity<PreRoleModel.Response.UserBindRolesResult> bindPreRoles(@PathVariable("tenantKey") String tenantKey, @PathVariable("userId") long userId, @RequestBody @Valid PreRoleModel.Request.UserBindRoles bindRoles, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode);

    /**
     * Counterpart of bind-pre-roles, using the un-bind-pre-roles segment, the UserUnBindRoles body
     * and its own result type.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userId}/un-bind-pre-roles")
    ResponseEntity<PreRoleModel.Response.UserUnBindRolesResult> unBindPreRoles(@PathVariable("tenantKey") String tenantKey, @PathVariable("userId") long userId, @RequestBody @Valid PreRoleModel.Request.UserUnBindRoles unBindRoles, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode);
}
