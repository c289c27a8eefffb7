/*
 * Declares the Spring MVC routes for a tenant's roles: paging, single and batch create, update,
 * status change, lookup and delete, plus links from a role to users, resources and resource sets.
 * With the prefix and version properties unset, paths resolve to /api/{tenantKey}/roles. Routes
 * that name a role take roleKey together with byTenantCode and byRoleCode switches, each false
 * when omitted. Responses use the project's own ResponseEntity, and resource-set binding uses
 * ResponseBoolenEntity.
 */
package com.calnelor.api.tenant.user;

import com.calnelor.api.common.response.ResponseBoolenEntity;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.entity.Resource;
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
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Routes of the tenant-scoped (the tenant named in the path) jobs under /roles; RoleController implements them.
 */
@ResponseBody
public interface RoleApi {

    /**
     * The filter and the Pageable are bound from query parameters; this route offers no
     * byTenantCode switch.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles")
    ResponseEntity<Page<Role>> page(@PathVariable("tenantKey") String tenantKey, RoleModel.Request.Query query, Pageable pageable);

    /**
     * The Save body is validated before the method runs; no role key exists yet, so only
     * byTenantCode is offered.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles")
    ResponseEntity<Role> create(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid RoleModel.Request.Save model);

    /**
     * Returns the created roles as a list typed by R, a method type parameter bounded by RoleDto,
     * so the element type is whatever the implementation supplies.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/batch-create")
    <R extends RoleDto> ResponseEntity<List<R>> batchCreate(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid List<RoleModel.Request.Save> models);

    /**
     * The switches come in the order byTenantCode, then byRoleCode, both ahead of the validated
     * body.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}")
    ResponseEntity<Role> update(@PathVariable("tenantKey") String tenantKey, @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byRoleCode", required = false, defaultValue = "false") Boolean byRoleCode, @RequestBody @Valid RoleModel.Request.Save model);

    /**
     * Here status is the last parameter, after the switches, whereas the org and user status
     * routes place it before them; PATCH /roles/r9/status/0 binds roleKey r9 and status 0.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/status/{status}")
    ResponseEntity<String> updateStatus(@PathVariable("tenantKey") String tenantKey, @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byRoleCode", required = false, defaultValue = "false") Boolean byRoleCode, @PathVariable("status") int status);

    /**
     * No literal GET route has this shape, so any roleKey reaches this lookup.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}")
    ResponseEntity<Role> info(@PathVariable("tenantKey") String tenantKey, @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byRoleCode", required = false, defaultValue = "false") Boolean byRoleCode);

    /**
     * Answers with a String rather than the removed Role.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}")
    ResponseEntity<String> delete(@PathVariable("tenantKey") String tenantKey, @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byRoleCode", required = false, defaultValue = "false") Boolean byRoleCode);

    /**
     * Pages the users holding the role with a UserModel filter; like the org users route, it takes
     * no by-code switches.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/users")
    ResponseEntity<Page<User>> users(@PathVariable("tenantKey") String tenantKey, @PathVariable("roleKey") String roleKey, UserModel.Request.Query query, Pageable pageable);

    /**
     * Pages Resource rows using only a Pageable, with no filter model, while still honouring both
     * switches.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/resources")
    ResponseEntity<Page<Resource>> resources(@PathVariable("tenantKey") String tenantKey, @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byRoleCode", required = false, defaultValue = "false") Boolean byRoleCode, Pageable pageable);

    /**
     * POST with a validated BindUsers body that names the users to attach to roleKey; the answer
     * is a String.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/bind-users")
    ResponseEntity<String> bindUsers(@PathVariable("tenantKey") String tenantKey, @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byRoleCode", required = false, defaultValue = "false") Boolean byRoleCode, @RequestBody @Valid RoleModel.Request.BindUsers bindUsers);

    /**
     * Counterpart of bind-users with its own UnbindUsers body type, using the same key and switch
     * handling.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/{roleKey}/unbind-users")
    ResponseEntity<String> unbindUsers(@PathVariable("tenantKey") String tenantKey, @PathVariable("roleKey") String roleKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam(value = "byRoleCode", required = false, defaultValue = "false") Boolean byRoleCode, @RequestBody @Valid RoleModel.Request.UnbindUsers unbindUsers);

    /**
     * Takes a multipart request whose part named file is required, and answers with a Long; no
     * validation annotation applies to the upload.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/batch-import-bind")
    ResponseEntity<Long> batchImportBind(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestParam("file") MultipartFile file);

    /**
     * Takes a validated list of BindResourceSet entries, and the answer's second type is that same
     * request model, so the response is typed to the input entries alongside the Boolean.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/bind-resource-sets")
    ResponseBoolenEntity<Boolean, RoleModel.Request.BindResourceSet> bindResourceSets(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false, defaultValue = "false") Boolean byTenantCode, @RequestBody @Valid List<RoleModel.Request.BindResourceSet> bindResourceSets);
}
