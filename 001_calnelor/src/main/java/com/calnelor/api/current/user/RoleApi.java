/*
 * Declares HTTP routes for roles in the current scope: paged listing, create, read, update,
 * delete, enable, disable, binding and unbinding, a separate org-role create and update pair, and
 * a permission tree. With default properties every path starts with /api/current/roles. Literal
 * segments such as permission-tree sit beside the {roleId} pattern, and Spring's matching prefers
 * the more specific literal path. So GET /api/current/roles/permission-tree reaches
 * currentPermissionTree rather than currentInfo with roleId "permission-tree".
 */
package com.calnelor.api.current.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.TreeNode;
import com.calnelor.entity.Role;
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
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the current user's tenant jobs under /roles; RoleController implements them.
 */
@ResponseBody
public interface RoleApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles")
    ResponseEntity<Page<Role>> currentPage(RoleModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles")
    ResponseEntity<Role> currentCreate(@RequestBody @Valid RoleModel.Request.Save model);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/{roleId}")
    ResponseEntity<Role> currentInfo(@PathVariable("roleId") Long roleId);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/{roleId}")
    ResponseEntity<Role> currentUpdate(@PathVariable("roleId") Long roleId, @RequestBody RoleModel.Request.Save model);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/{roleId}")
    ResponseEntity<String> currentDelete(@PathVariable("roleId") Long roleId);

    /**
     * Users bound to the role are paged with a parameter-bound user filter, for example
     * ?page=1&size=10 for the second page of ten.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/{roleId}/binded-roles")
    ResponseEntity<Page<User>> currentBindedRoles(@PathVariable("roleId") Long roleId, UserModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/{roleId}/bind-roles")
    ResponseEntity<String> currentBindRoles(@PathVariable("roleId") Long roleId, @RequestBody @Valid RoleModel.Request.BindUsers bindUsers);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/{roleId}/unbind-roles")
    ResponseEntity<String> currentUnbindRoles(@PathVariable("roleId") Long roleId, @RequestBody @Valid RoleModel.Request.UnbindUsers unbindUsers);

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/{roleId}/enable")
    ResponseEntity<String> currentEnable(@PathVariable("roleId") Long roleId);

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/{roleId}/disable")
    ResponseEntity<String> currentDisable(@PathVariable("roleId") Long roleId);

    /**
     * A POST to the literal org-role-create segment takes a validated OrgRoleSave body. It stays
     * distinct from the plain POST /roles, which has one segment fewer and takes Save.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/org-role-create")
    ResponseEntity<Role> currentOrgRoleCreate(@RequestBody @Valid RoleModel.Request.OrgRoleSave model);

    /**
     * Org-role update is a POST on {roleId}/org-role-update, not a PUT on {roleId}. It is
     * therefore a separate route from currentUpdate, and its OrgRoleSave body is validated.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/{roleId}/org-role-update")
    ResponseEntity<Role> currentOrgRoleUpdate(@PathVariable("roleId") Long roleId, @RequestBody @Valid RoleModel.Request.OrgRoleSave model);

    /**
     * No parameters are declared, so any query string sent to this route is not bound to anything.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/permission-tree")
    ResponseEntity<List<TreeNode>> currentPermissionTree();
}
