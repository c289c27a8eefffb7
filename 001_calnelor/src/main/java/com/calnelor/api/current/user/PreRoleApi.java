/*
 * Declares HTTP routes for preset roles in the current scope: a detail view, a paged listing,
 * binding and unbinding users, and a paged list of users bound to a role. The paths resolve from
 * the same placeholders, so by default they sit under /api/current/pre-roles.
 */
package com.calnelor.api.current.user;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.tenant.dto.PreRoleDetailDTO;
import com.calnelor.domain.tenant.PreRoleModel;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import javax.validation.Valid;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Routes of the current user's tenant jobs under /pre-roles; PreRoleController implements them.
 */
@ResponseBody
public interface PreRoleApi {

    /**
     * roleId is a primitive long here, so the path segment must parse as a number and there is no
     * null case. currentBindedRoles below uses a boxed Long, but on a matched route the segment is
     * present either way.
     */
    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles/{roleId}/detail-info")
    ResponseEntity<PreRoleDetailDTO> detailInfo(@PathVariable("roleId") long roleId);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles")
    ResponseEntity<Page<Role>> currentPage(RoleModel.Request.Query query, Pageable pageable);

    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles/{roleId}/bind-users")
    ResponseEntity<String> bindUsers(@PathVariable("roleId") long roleId, @RequestBody @Valid RoleModel.Request.BindUsers bindUsers);

    /**
     * The body is validated as UnbindUsers before the call. The un-bind-users segment keeps this
     * route apart from bind-users, which uses the same verb on the same role.
     */
    @PostMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles/{roleId}/un-bind-users")
    ResponseEntity<String> unBindUsers(@PathVariable("roleId") long roleId, @RequestBody @Valid RoleModel.Request.UnbindUsers bindUsers);

    @GetMapping("${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/pre-roles/{roleId}/binded-roles")
    ResponseEntity<Page<User>> currentBindedRoles(@PathVariable("roleId") Long roleId, UserModel.Request.Query query, Pageable pageable);
}
