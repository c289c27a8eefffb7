/*
 * Declares the HTTP contract for global roles: paged search, CRUD, status changes, the users and
 * resources of a role, binding users and resource sets, and role export. Routes nest under
 * /roles/{roleId}; for example, GET /api/global/roles/12/users with default properties pages the
 * users of role 12.
 */
package com.calnelor.api.global.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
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
 * Routes of the global (platform-wide) jobs under /roles; RoleController implements them.
 */
@ResponseBody
public interface RoleApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles")
    ResponseEntity<Page<Role>> page(RoleModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles")
    ResponseEntity<Role> create(@RequestBody @Valid RoleModel.Request.Save model);

    /**
     * create and update take the same Save body, so they share validation rules; update returns
     * the resulting Role.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}")
    ResponseEntity<Role> update(@PathVariable("roleId") long roleId, @RequestBody @Valid RoleModel.Request.Save model);

    /**
     * Both ids come from the path: PATCH /roles/12/status/0 passes roleId 12 and status 0. status
     * is a plain int with no range constraint declared at this layer.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("roleId") long roleId, @PathVariable("status") int status);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}")
    ResponseEntity<Role> info(@PathVariable("roleId") long roleId);

    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}")
    ResponseEntity<String> delete(@PathVariable("roleId") long roleId);

    /**
     * The users and resources listings are paged by the request's Pageable, so a large role
     * membership comes back one page at a time.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}/users")
    ResponseEntity<Page<User>> users(@PathVariable("roleId") long roleId, Pageable pageable);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}/resources")
    ResponseEntity<Page<Resource>> resources(@PathVariable("roleId") long roleId, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}/bind-users")
    ResponseEntity<String> bindUsers(@PathVariable("roleId") long roleId, @RequestBody @Valid RoleModel.Request.BindUsers bindUsers);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}/bind-resource-sets")
    ResponseEntity<String> bindResourceSets(@PathVariable("roleId") long roleId, @RequestBody @Valid RoleModel.Request.BindResourceSets bindResourceSets);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/export-roles")
    ResponseEntity<ImportFileRespVo> exportRoles(@RequestBody RoleModel.Request.Export query);
}
