/*
 * Declares the HTTP contract for organisation roles in the current scope: paged listing, create,
 * read, update, delete, enable and disable of a role, plus binding users to a role and listing the
 * users and resource sets bound to it. Every path is built from two property placeholders. With
 * neither property set, the base resolves to /api/current/org-roles. Setting the version property
 * to /v2 gives /api/current/v2/org-roles. Because the interface carries @ResponseBody, each
 * returned ResponseEntity is written as the response body rather than resolved as a view name.
 */
package com.calnelor.api.current.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.tenant.OrgRoleDTO;
import com.calnelor.entity.Resourceset;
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
 * Routes of the current user's tenant jobs under /org-roles; OrgRoleController implements them.
 */
@ResponseBody
public interface OrgRoleApi {

    /**
     * The query object and the Pageable have no annotation, so Spring binds them from request
     * parameters. Pageable reads page, size and sort when Spring Data web support is active.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles")
    ResponseEntity<Page<OrgRoleDTO>> currentPage(RoleModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles")
    ResponseEntity<Role> currentCreate(@RequestBody @Valid RoleModel.Request.OrgRoleCreate model);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}")
    ResponseEntity<OrgRoleDTO> currentInfo(@PathVariable("roleId") Long roleId);

    @PutMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}")
    ResponseEntity<OrgRoleDTO> currentUpdate(@PathVariable("roleId") Long roleId, @RequestBody @Valid RoleModel.Request.OrgRoleUpdate model);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}")
    ResponseEntity<String> currentDelete(@PathVariable("roleId") Long roleId);

    /**
     * Combines a path variable with a parameter-bound user filter and paging. For example, GET
     * .../org-roles/5/binded-users?page=0&size=20 asks for the first page of 20 users for role 5.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/binded-users")
    ResponseEntity<Page<User>> currentBindedUsers(@PathVariable("roleId") Long roleId, UserModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/bind-roles")
    ResponseEntity<String> currentBindRoles(@PathVariable("roleId") Long roleId, @RequestBody @Valid RoleModel.Request.BindUsers bindUsers);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/unbind-roles")
    ResponseEntity<String> currentUnbindRoles(@PathVariable("roleId") Long roleId, @RequestBody @Valid RoleModel.Request.UnbindUsers unbindUsers);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/binded-resourcesets")
    ResponseEntity<List<Resourceset>> currentBindedResourcesets(@PathVariable("roleId") Long roleId);

    /**
     * Enable and disable are PATCH calls with no body, and the role is picked only by the path
     * variable. A non-numeric roleId fails type conversion before any method is reached.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/enable")
    ResponseEntity<String> currentEnable(@PathVariable("roleId") Long roleId);

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/org-roles/{roleId}/disable")
    ResponseEntity<String> currentDisable(@PathVariable("roleId") Long roleId);
}
