/*
 * Serves the organisation-role endpoints of OrgRoleApi: paging, creating, reading, editing,
 * deleting, enabling and disabling organisation roles, plus binding and unbinding users and
 * listing resource sets. Each method takes the tenant from the current user in UserInfoHolder and
 * passes it to OrgRoleService, or to the roleService and userService inherited from
 * AbstractController. The methods make no isAdmin or isGradingManager checks of their own; each
 * carries an AuthorizedDefinition read or save resource. Methods that give OrgRoleService only a
 * roleId first run roleService.findByRoleId with the caller's tenant.
 */
package com.calnelor.business.tenant.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.current.user.OrgRoleApi;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.tenant.service.OrgRoleService;
import com.calnelor.domain.tenant.OrgRoleDTO;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.view.UserView;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;

@Api(value = "组织角色管理", tags = {"组织角色管理"})
@Controller
@Validated
public class OrgRoleController extends AbstractController implements OrgRoleApi {

    @Autowired
    private OrgRoleService orgRoleService;

    // Pages organisation roles filtered by the grading role named in query.fromRoleId, within the
    // caller's tenant.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
    @Override
    @ApiOperation(value = "指定分级角色的组织角色分页", tags = {"role"})
    public ResponseEntity<Page<OrgRoleDTO>> currentPage(RoleModel.Request.Query query, Pageable pageable) {
        // Checked before the user is read: a missing fromRoleId fails with
        // IllegalArgumentException, so every page the service builds has a source role id.
        if(null == query.getFromRoleId()){
            throw new IllegalArgumentException("参数错误， 必须指定来源分级角色id");
        }
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        query.setTenantId(tenantId);
        // The Pageable is passed on as received, with no default createTime sort as the user
        // paging below has.
        Page<OrgRoleDTO> page = orgRoleService.page(query,  pageable);
        return ResponseEntity.ok(page);
    }

    // Creates an organisation role with the type forced to 2 and the tenant set to the caller's,
    // overriding the request body.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "新增组织角色", tags = {"role"})
    public ResponseEntity<Role> currentCreate(@ApiParam(value = "model", required = true)  RoleModel.Request.OrgRoleCreate model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        model.setTenantId(tenantId);
        model.setType(2);
        Role role = orgRoleService.create(model);
        return ResponseEntity.ok(role);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
    @Override
    @ApiOperation(value = "组织角色详情", tags = {"role"})
    public ResponseEntity<OrgRoleDTO> currentInfo(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The lookup's result is unused; it runs with the caller's tenant before orgRoleService
        // receives only roleId.
        roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
        return ResponseEntity.ok(orgRoleService.findByRoleId(roleId));
    }

    // Edits an organisation role; tenant and roleId reach the service together, so no lookup is
    // made first.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "组织角色编辑", tags = {"role"})
    public ResponseEntity<OrgRoleDTO> currentUpdate(Long roleId, RoleModel.Request.OrgRoleUpdate model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        OrgRoleDTO result = orgRoleService.updateByTenantId(tenantId, roleId, model);
        return ResponseEntity.ok(result);
    }
    // Deletes an organisation role by the caller's tenant and the given id.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "组织角色删除", tags = {"role"})
    public ResponseEntity<String> currentDelete(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        orgRoleService.deleteByTenantIdAndId(tenantId, roleId);
        return ResponseEntity.ok("删除成功");
    }

    // Pages the users bound to an organisation role through userService; tenant and role id
    // overwrite the query's own values, and descending createTime is the default sort.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
    @Override
    @ApiOperation(value = "组织角色已绑定的用户分页列表", tags = {"role"})
    @JsonView(UserView.UserInfo.class)
    public ResponseEntity<Page<User>> currentBindedUsers(Long roleId,
                                                         UserModel.Request.Query query,
                                                         Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        query.setTenantId(tenantId);
        query.setRoleId(roleId);
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Page<User> result = userService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }


    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "组织角色绑定用户", tags = {"role"})
    public ResponseEntity<String> currentBindRoles(Long roleId, RoleModel.Request.BindUsers bindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // The trailing 2 is the same value currentCreate assigns as an organisation role's type;
        // binding goes through roleService rather than orgRoleService.
        roleService.bindUsers(tenantId, roleId, bindUsers, 2);
        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "组织角色解绑用户", tags = {"role"})
    public ResponseEntity<String> currentUnbindRoles(Long roleId, RoleModel.Request.UnbindUsers unbindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // Unbinding uses the same roleService call as the grading controller, with no type
        // argument.
        roleService.unbindUsers(tenantId, roleId, unbindUsers);
        return ResponseEntity.ok("反绑定成功");
    }

    // Lists the resource sets bound to an organisation role after the tenant-scoped lookup.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
    @Override
    @ApiOperation(value = "获取组织角色的功能集列表", tags = {"role"})
    public ResponseEntity<List<Resourceset>> currentBindedResourcesets(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
        return ResponseEntity.ok(orgRoleService.findBindedResourcesetsByRoleId(roleId));
    }

    // Enables an organisation role after the tenant-scoped lookup and returns a fixed success
    // message.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "组织角色启用", tags = {"role"})
    public ResponseEntity<String> currentEnable(@PathVariable("roleId") Long roleId) {
    	IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
    	roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
    	orgRoleService.enable(roleId);
		return ResponseEntity.ok("操作成功");
    }

    // Disables an organisation role in the same order as currentEnable: lookup first, then the
    // service call.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "组织角色禁用", tags = {"role"})
	public ResponseEntity<String> currentDisable(@PathVariable("roleId") Long roleId) {
    	IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
    	roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
    	orgRoleService.disable(roleId);
		return ResponseEntity.ok("操作成功");
	}
}
