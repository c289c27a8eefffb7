/*
 * Declares HTTP routes for users in the current scope: paged search, lookups of a user by login id
 * or by path id, resource sets, full and simple create and update, enable, disable and delete,
 * role and org binding, paged and sorted org lists, bulk export and import, per-app resources,
 * privilege copying, and a username lookup. By default every path starts with /api/current/users.
 * Some routes share a path and differ only by verb or segment count. GET /users/info takes
 * loginId, POST /users/info takes username, and /users/{userId}/info is a separate three-segment
 * route.
 */
package com.calnelor.api.current.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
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
 * Routes of the current user's tenant jobs under /users; UserController implements them.
 */
@ResponseBody
public interface UserApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users")
    ResponseEntity<Page<User>> currentPage(UserModel.Request.Query query, Pageable pageable);

    /**
     * Both parameters are optional. An absent loginId arrives as null, and an absent
     * extraInfoDimension becomes 0 from its default, so a bare GET .../users/info calls
     * currentInfo(null, 0).
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/info")
    ResponseEntity<User> currentInfo(@RequestParam(value = "loginId", required = false) String loginId, @RequestParam(value = "extraInfoDimension", required = false, defaultValue = "0") int extraInfoDimension);

    /**
     * Two-segment literals such as resources, info, simple-create, batch-export and apps-resources
     * use only GET or POST. At that depth {userId} is mapped only for PUT and DELETE, so no
     * literal is ever read as a user id.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/resources")
    ResponseEntity<Set<String>> currentResources();

    /**
     * The flag is named extraInfo here but extraInfoDimension on the login-id lookup, so a client
     * must send the name that matches the route. Here too it defaults to 0 when absent.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/info")
    ResponseEntity<User> currentUserinfo(@PathVariable("userId") long userId, @RequestParam(value = "extraInfo", required = false, defaultValue = "0") int extraInfo);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users")
    ResponseEntity<User> currentCreate(@RequestBody @Valid UserModel.Request.Save model);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}")
    ResponseEntity<User> currentUpdate(@PathVariable("userId") long userId, @RequestBody @Valid UserModel.Request.Save model);

    /**
     * Simple create and simple update take the SimpleSave body instead of Save. The update variant
     * is a POST to {userId}/simple-update, not a PUT on {userId}.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/simple-create")
    ResponseEntity<User> currentSimpleCreate(@RequestBody @Valid UserModel.Request.SimpleSave model);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/simple-update")
    ResponseEntity<User> currentSimpleUpdate(@PathVariable("userId") long userId, @RequestBody @Valid UserModel.Request.SimpleSave model);

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/enable")
    ResponseEntity<String> currentEnable(@PathVariable("userId") long userId);

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/disable")
    ResponseEntity<String> currentDisable(@PathVariable("userId") long userId);

    /**
     * userId is a boxed Long here, while enable, disable and update use primitive long. A matched
     * route always carries the segment, so both forms get a number or fail conversion.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}")
    ResponseEntity<String> currentDeleteUser(@PathVariable("userId") Long userId);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/binded-roles")
    ResponseEntity<Page<Role>> currentBindedRoles(@PathVariable("userId") Long userId, RoleModel.Request.Query query, Pageable pageable);

    /**
     * The role list to bind comes in a validated BindRoles body, and the user comes from the path.
     * Unbinding below mirrors this with an UnbindRoles body.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/bind-roles")
    ResponseEntity<String> currentBindRoles(@PathVariable("userId") Long userId, @RequestBody @Valid UserModel.Request.BindRoles bindRoles);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/unbind-roles")
    ResponseEntity<String> currentUnbindRoles(@PathVariable("userId") Long userId, @RequestBody @Valid UserModel.Request.UnbindRoles unbindRoles);

    /**
     * Org binding returns a typed BindOrgsResult, while the other bind and unbind routes here
     * return a String.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/bind-orgs")
    ResponseEntity<UserModel.Response.BindOrgsResult> currentBindOrgs(@PathVariable("userId") Long userId, @RequestBody @Valid UserModel.Request.BindOrgs bindOrgs);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/unbind-orgs")
    ResponseEntity<String> currentUnbindOrgs(@PathVariable("userId") Long userId, @RequestBody @Valid UserModel.Request.UnbindOrgs unbindOrgs);

    /**
     * binded-orgs-page and binded-orgs are two views of the same bound orgs. This one takes a
     * Pageable and returns one page, while binded-orgs takes only a Sort and returns the whole
     * list in that order.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/binded-orgs-page")
    ResponseEntity<Page<OrgStruct>> bindedOrgsPage(@PathVariable("userId") Long userId, OrgModel.Request.Query query, Pageable pageable);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userId}/binded-orgs")
    ResponseEntity<List<OrgStruct>> bindedOrgs(@PathVariable("userId") Long userId, OrgModel.Request.Query query, Sort sort);

    /**
     * The query is bound from request parameters rather than a body, even though the verb is POST.
     * The raw ResponseEntity leaves the payload type unfixed by this contract.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/batch-export")
    ResponseEntity batchExport(UserModel.Request.Query query);

    /**
     * The file comes from a multipart part named file. The parameter is required, so a request
     * without that part is rejected before the method runs.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/batch-import-data")
    ResponseEntity<ImportFileRespVo> batchImportData(@RequestParam("file") MultipartFile file);

    /**
     * appIds arrives as one optional string rather than a list, and is null when absent. The
     * response maps Long keys to sets of strings.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/apps-resources")
    ResponseEntity<Map<Long, Set<String>>> appsResources(@RequestParam(value = "appIds", required = false) String appIds);

    /**
     * The privilege-copy request is a validated JSON body. The raw ResponseEntity leaves the
     * payload type unfixed.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/copy-privilege")
    ResponseEntity copyPrivilege(@RequestBody @Valid UserModel.Request.CopyPrivilege privilege);

    /**
     * Reads username as a query parameter even though the verb is POST, and username is null when
     * absent.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/info")
    ResponseEntity<User> userInfo(@RequestParam(value = "username", required = false) String username);
}
