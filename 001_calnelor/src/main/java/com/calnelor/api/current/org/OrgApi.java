/*
 * Maps the current user's organisation operations onto routes under /orgs. These cover creating,
 * updating, deleting, enabling and disabling an org, listing and tree views (roots, children,
 * descendants and parents), user membership and admin flags, and role bindings and defaults within
 * an org. Two path styles coexist: numeric {orgId} routes, and {orgKey} routes paired with a
 * byOrgCode flag that defaults to false. Query objects, Pageable and Sort bind from request
 * parameters, and bodies marked @Valid are validated first.
 */
package com.calnelor.api.current.org;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleOrgModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import java.util.List;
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

/**
 * Routes of the current user's tenant jobs under /orgs; OrgController implements them.
 */
@ResponseBody
public interface OrgApi {

    /**
     * GET /orgs and POST /orgs share one path and are told apart only by method; the list filter
     * binds from query parameters rather than from a body.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs")
    ResponseEntity<Page<OrgStruct>> currentPage(OrgModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs")
    ResponseEntity<OrgStruct> currentCreate(@RequestBody @Valid OrgModel.Request.Save model);

    /**
     * Literal paths such as /orgs/list, /orgs/check-name, /orgs/roots and /orgs/tree outrank this
     * {orgId} pattern, so those words never reach currentInfo as an id. Any other non-numeric
     * segment fails Long conversion.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}")
    ResponseEntity<OrgStruct> currentInfo(@PathVariable("orgId") Long orgId);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}")
    ResponseEntity<OrgStruct> currentUpdate(@PathVariable("orgId") Long orgId, @RequestBody OrgModel.Request.Save model);

    /**
     * Sort is bound from sort query parameters such as sort=field,asc, and with none given it is
     * unsorted.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/list")
    ResponseEntity<List<OrgStruct>> currentList(OrgModel.Request.Query query, Sort sort);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}")
    ResponseEntity<String> currentDelete(@PathVariable("orgId") Long orgId);

    /**
     * enable and disable are PATCH requests with no body, so the org id in the path is their only
     * input.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/enable")
    ResponseEntity<String> currentEnable(@PathVariable("orgId") Long orgId);

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/disable")
    ResponseEntity<String> currentDisable(@PathVariable("orgId") Long orgId);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/check-name")
    ResponseEntity<Boolean> currentCheckName(@RequestParam(value = "orgName", required = false) String orgName);

    /**
     * This read route takes orgKey with no byOrgCode flag, whereas the user write routes below add
     * byOrgCode, which is false unless the request sends it.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/users")
    ResponseEntity<Page<User>> currentOrgUsers(@PathVariable("orgKey") String orgKey, UserModel.Request.Query query, Pageable pageable);

    /**
     * byOrgCode is a boxed Boolean with a default, so a request that omits it yields false rather
     * than null.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/user")
    ResponseEntity<User> currentCreateOrgUser(@PathVariable("orgKey") String orgKey, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestBody @Valid UserModel.Request.SimpleSave model);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/user/{userId}")
    ResponseEntity<User> currentUpdateOrgUser(@PathVariable("orgKey") String orgKey, @PathVariable("userId") long userId, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestBody @Valid UserModel.Request.SimpleSave model);

    /**
     * Removing a user from an org uses DELETE here. currentUnbindUser at the end of this interface
     * removes one through POST, with numeric ids and no byOrgCode flag.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/user/{userId}")
    ResponseEntity<String> currentDeleteOrgUser(@PathVariable("orgKey") String orgKey, @PathVariable("userId") long userId, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode);

    /**
     * Bulk bind and unbind are both POSTs on sibling paths, each with its own validated body type.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/bind-users")
    ResponseEntity<String> currentOrgBindUsers(@PathVariable("orgKey") String orgKey, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestBody @Valid OrgModel.Request.BindUsers bindUsers);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/unbind-users")
    ResponseEntity<String> currentOrgUnbindUsers(@PathVariable("orgKey") String orgKey, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestBody @Valid OrgModel.Request.UnbindUsers unbindUsers);

    /**
     * Like currentOrgUsers, the role listing reads orgKey without byOrgCode; binded-org-roles
     * below does the same.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/roles")
    ResponseEntity<Page<Role>> currentOrgRoles(@PathVariable("orgKey") String orgKey, RoleModel.Request.Query query, Pageable pageable);

    /**
     * The path carries both the org key and the user id. The roles are paged by Pageable and
     * filtered by RoleModel.Request.Query from query parameters.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/binded-org-roles/{userId}")
    ResponseEntity<Page<Role>> currentBindedOrgRoles(@PathVariable("orgKey") String orgKey, @PathVariable("userId") long userId, RoleModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/bind-roles/{userId}")
    ResponseEntity<String> currentBindRoles(@PathVariable("orgKey") String orgKey, @PathVariable("userId") long userId, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestBody @Valid UserModel.Request.BindRoles bindRoles);

    /**
     * user-org-tree, user-org-roots and the two user-org-children routes are POSTs that read no
     * body. TreeQuery binds from request parameters, and currentUserOrgRoots takes no input at
     * all.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/user-org-tree")
    ResponseEntity<OrgStruct> currentUserOrgTree(OrgModel.Request.TreeQuery treeQuery);

    /**
     * Unlike its neighbours, the first segment after /orgs here is a user id, not an org; orgName
     * is optional and null when absent.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{userId}/tree-by-user-id")
    ResponseEntity<OrgStruct> currentOrgTreeByUserId(@PathVariable("userId") Long userId, @RequestParam(value = "orgName", required = false) String orgName);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/user-org-roots")
    ResponseEntity<List<OrgStruct>> currentUserOrgRoots();

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/user-org-children")
    ResponseEntity<List<OrgStruct>> currentUserOrgChildren(@PathVariable("orgKey") String orgKey, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode);

    /**
     * Unlike user-org-children, this route also binds a TreeQuery from request parameters and
     * returns one OrgStruct rather than a list.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/user-org-children-tree")
    ResponseEntity<OrgStruct> currentUserOrgChildrenTree(@PathVariable("orgKey") String orgKey, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, OrgModel.Request.TreeQuery treeQuery);

    /**
     * parent-tree returns one OrgStruct and parent-list returns a List, both for the same key,
     * flag and TreeModel query.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/parent-tree")
    ResponseEntity<OrgStruct> currentOrgParentTree(@PathVariable("orgKey") String orgKey, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, TreeModel.Request.Query treeQuery);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/parent-list")
    ResponseEntity<List<OrgStruct>> currentOrgParentList(@PathVariable("orgKey") String orgKey, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, TreeModel.Request.Query treeQuery);

    /**
     * checkPermission, set-admin and cancel-admin address the org by numeric id only, with no
     * byOrgCode form.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/check-permission")
    ResponseEntity<Boolean> checkPermission(@PathVariable("orgId") Long orgId);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/set-admin")
    ResponseEntity<String> currentOrgSetAdmin(@PathVariable("orgId") Long orgId, @RequestBody @Valid UserModel.Request.SetOrgAdmin request);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/cancel-admin")
    ResponseEntity<String> currentOrgCancelAdmin(@PathVariable("orgId") Long orgId, @RequestBody @Valid UserModel.Request.CancelOrgAdmin request);

    /**
     * userId and withUserBoundFlag are optional and arrive as null when absent; withUserBoundFlag
     * has no default, unlike byOrgCode.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/roots")
    ResponseEntity<List<OrgStruct>> currentRoots(@RequestParam(value = "userId", required = false) Long userId, @RequestParam(value = "withUserBoundFlag", required = false) Boolean withUserBoundFlag);

    /**
     * Takes the same optional userId and flag as roots, plus the orgKey and byOrgCode pair.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/children")
    ResponseEntity<List<OrgStruct>> currentChildren(@PathVariable("orgKey") String orgKey, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode, @RequestParam(value = "userId", required = false) Long userId, @RequestParam(value = "withUserBoundFlag", required = false) Boolean withUserBoundFlag);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgKey}/descendants")
    ResponseEntity<List<OrgStruct>> currentDescendants(@PathVariable("orgKey") String orgKey, @RequestParam(value = "byOrgCode", required = false, defaultValue = "false") Boolean byOrgCode);

    /**
     * GET /orgs/tree here and POST /orgs/user-org-tree take the same TreeQuery type but differ in
     * path and verb.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/tree")
    ResponseEntity<OrgStruct> currentTree(OrgModel.Request.TreeQuery treeQuery);

    /**
     * Role defaults are switched with PATCH on role-default-enable or role-default-disable, each
     * naming both the org and the role by id in the path.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/role-default-enable/{roleId}")
    ResponseEntity<String> currentOrgRoleDefaultEnable(@PathVariable("orgId") Long orgId, @PathVariable("roleId") Long roleId);

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/role-default-disable/{roleId}")
    ResponseEntity<String> currentOrgRoleDefaultDisable(@PathVariable("orgId") Long orgId, @PathVariable("roleId") Long roleId);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/role-delete/{roleId}")
    ResponseEntity<String> currentOrgRoleDelete(@PathVariable("orgId") Long orgId, @PathVariable("roleId") Long roleId);

    /**
     * Role-user binding takes RoleOrgModel bodies, not the UserModel ones used by bind-roles
     * above, and unbinding is a POST rather than a DELETE.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/role-bind-users/{roleId}")
    ResponseEntity<String> currentOrgRoleBindUsers(@PathVariable("orgId") Long orgId, @PathVariable("roleId") Long roleId, @RequestBody @Valid RoleOrgModel.Request.BindUsers bindUsers);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/role-un-bind-users/{roleId}")
    ResponseEntity<String> currentOrgRoleUnBindUsers(@PathVariable("orgId") Long orgId, @PathVariable("roleId") Long roleId, @RequestBody @Valid RoleOrgModel.Request.UnBindUsers bindUsers);

    /**
     * Both ids are boxed Longs from the path, and no body is read.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/orgs/{orgId}/unbind-user/{userId}")
    ResponseEntity<String> currentUnbindUser(@PathVariable("orgId") Long orgId, @PathVariable("userId") Long userId);
}
