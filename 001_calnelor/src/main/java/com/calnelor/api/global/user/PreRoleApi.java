/*
 * Declares the HTTP contract for pre-roles: paged listing, create, update, enable, disable, delete
 * and detail under /pre-roles. Listing and detail return DTO views (PreRoleDTO, PreRoleDetailDTO),
 * while create and update return the Role entity. Clients therefore get different shapes from
 * reads and writes.
 */
package com.calnelor.api.global.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.business.tenant.dto.PreRoleDetailDTO;
import com.calnelor.domain.tenant.PreRoleDTO;
import com.calnelor.entity.Role;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the global (platform-wide) jobs under /pre-roles; PreRoleController implements them.
 */
@ResponseBody
public interface PreRoleApi {

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles")
    ResponseEntity<Page<PreRoleDTO>> page(RoleModel.Request.Query query, Pageable pageable);

    /**
     * update and create share the RoleModel.Request.Save body type, so both apply the same
     * validation rules. update also needs a numeric roleId.
     */
    @PutMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}")
    ResponseEntity<Role> update(@PathVariable("roleId") long roleId, @RequestBody @Valid RoleModel.Request.Save model);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles")
    ResponseEntity<Role> create(@RequestBody @Valid RoleModel.Request.Save model);

    /**
     * Enabling and disabling are separate PATCH routes with no body. Both declare throws
     * Throwable, so any caller holding this interface must catch or rethrow Throwable.
     */
    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}/enable")
    ResponseEntity<String> enable(@PathVariable("roleId") Long roleId) throws Throwable;

    @PatchMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}/disable")
    ResponseEntity<String> disable(@PathVariable("roleId") Long roleId) throws Throwable;

    /**
     * delete and info take a primitive long, whereas enable and disable take Long; in both cases a
     * non-numeric segment fails conversion.
     */
    @DeleteMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}")
    ResponseEntity<String> delete(@PathVariable("roleId") long roleId);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/pre-roles/{roleId}")
    ResponseEntity<PreRoleDetailDTO> info(@PathVariable("roleId") long roleId);
}
