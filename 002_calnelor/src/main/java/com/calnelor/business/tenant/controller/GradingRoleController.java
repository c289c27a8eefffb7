/*
 * Serves the grading-role endpoints declared by GradingRoleApi: paging, creating, reading,
 * editing, enabling, disabling and deleting grading roles, and managing the users, organisations
 * and resource sets bound to them. Each method first reads the caller from UserInfoHolder and
 * throws AccessDeniedException before any service call unless the caller passes its check. Four
 * reads (the role page, the role details, the organisation scope and the resource sets) admit
 * admins and grading managers, while every write and the bound-user list admit admins only. The
 * caller's tenant id is then placed into the query or the service arguments. The work goes to
 * GradingRoleService, or to the roleService and userService inherited from AbstractController, and
 * nothing is kept between requests beyond these injected services.
 */
package com.calnelor.business.tenant.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.current.user.GradingRoleApi;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.tenant.service.GradingRoleService;
import com.calnelor.domain.tenant.GradingRoleDTO;
import com.calnelor.domain.tenant.GradingRoleOrg;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.exception.AccessDeniedException;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.view.RoleView;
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

@Api(value = "分级角色管理", tags = {"分级角色管理"})
@Controller
@Validated
public class GradingRoleController extends AbstractController implements GradingRoleApi {

    // Handles most grading-role work; role lookups, user unbinding and user paging go through the
    // inherited roleService and userService instead.
    @Autowired
    private GradingRoleService gradingRoleService;

    // Lists grading roles one page at a time, passing descending createTime to
    // PageableFactory.ofDefaultSort as the default order.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
    @Override
    @ApiOperation(value = "当前用户的分级管理角色分页", tags = {"role"})
    public ResponseEntity<Page<GradingRoleDTO>> currentPage(RoleModel.Request.Query query,
                                                         Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // Admins and grading managers pass; anyone else is rejected before the query is touched.
        if(!authorizedUser.isAdmin() && !authorizedUser.isGradingManager()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        // After the check above, a non-admin here must be a grading manager, so their own id
        // replaces any userId the client sent; for example, manager id 7 makes query.userId 7,
        // while an admin's query keeps the client's userId.
        if(!authorizedUser.isAdmin() && authorizedUser.isGradingManager()){
            //分级管理员
            query.setUserId(authorizedUser.getId());
        }
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable,  Sort.by(Sort.Direction.DESC, "createTime"));
        // Overwrites any tenant id supplied by the client, so the service is always queried within
        // the caller's tenant.
        query.setTenantId(authorizedUser.getTenantId());

        Page<GradingRoleDTO> page = gradingRoleService.page(query, currentPageable);
        return ResponseEntity.ok(page);
    }

    // Creates a grading role; only admins get past the check.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "新增分级管理角色", tags = {"role"})
    public ResponseEntity<Role> currentCreate(@ApiParam(value = "model", required = true) RoleModel.Request.GradingRoleCreate model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        // Type is forced to 1 and tenant to the caller's, whatever the request body held, so this
        // endpoint cannot create a role of another type or tenant.
        model.setType(1);
        model.setTenantId(authorizedUser.getTenantId());
        Role result = gradingRoleService.create(model);
        return ResponseEntity.ok(result);
    }

    // Returns one grading role, serialised through the RoleView.RoleInfo JSON view; open to admins
    // and grading managers.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
    @Override
    @ApiOperation(value = "分级管理角色详情", tags = {"role"})
    @JsonView(RoleView.RoleInfo.class)
    public ResponseEntity<GradingRoleDTO> currentInfo(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin() && !authorizedUser.isGradingManager()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        // The lookup's result is discarded; it runs with the caller's tenant before
        // gradingRoleService, which receives only roleId, so it is the one step here that involves
        // the tenant. The same order recurs in the enable, organisation and resource-set methods
        // below.
        roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
        GradingRoleDTO result = gradingRoleService.findByRoleId(roleId);
        return ResponseEntity.ok(result);
    }

    // Edits a grading role for admins; the service receives the caller's tenant id together with
    // roleId, so no separate lookup is made first.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "分级管理角色编辑", tags = {"role"})
    @JsonView(RoleView.RoleInfo.class)
    public ResponseEntity<GradingRoleDTO> currentUpdate(Long roleId, RoleModel.Request.Update model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        long tenantId = authorizedUser.getTenantId();
        GradingRoleDTO result = gradingRoleService.updateByTenantId(tenantId, roleId, model);
        return ResponseEntity.ok(result);
    }


    // Enables a grading role for admins, after the tenant-scoped roleService lookup.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "启用分级角色", tags = {"role"})
    public ResponseEntity<String> currentEnable(
            @PathVariable("roleId") Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
        gradingRoleService.enable(roleId);
        return ResponseEntity.ok("启用成功");
    }

    // Disables a grading role for admins; the tenant id goes directly into the service call
    // instead of a prior roleService lookup.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "禁用分级角色", tags = {"role"})
    public ResponseEntity<String> currentDisable(
            @PathVariable("roleId") Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        gradingRoleService.disable(authorizedUser.getTenantId(),roleId);
        return ResponseEntity.ok("禁用成功");
    }

    // Deletes a grading role by tenant and id; admins only.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "分级管理角色删除", tags = {"role"})
    public ResponseEntity<String> currentDelete(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        long tenantId = authorizedUser.getTenantId();
        gradingRoleService.deleteByTenantIdAndId(tenantId, roleId);
        return ResponseEntity.ok("删除成功");
    }

    // Pages the users bound to a grading role through userService, with UserView.UserInfo limiting
    // the serialised fields; unlike the other reads, only admins may call it.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
    @Override
    @ApiOperation(value = "分级管理角色已绑定的用户分页列表", tags = {"role"})
    @JsonView(UserView.UserInfo.class)
    public ResponseEntity<Page<User>> currentBindedUsers(Long roleId,
                                                         UserModel.Request.Query query,
                                                         Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        long tenantId = authorizedUser.getTenantId();
        // Tenant and role come from the caller and the path, replacing any values already in the
        // query, and descending createTime is given as the default sort.
        query.setTenantId(tenantId);
        query.setRoleId(roleId);
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Page<User> result = userService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }


    // Binds users to a grading role through gradingRoleService, scoped by the caller's tenant;
    // admins only.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "分级管理角色绑定用户", tags = {"role"})
    public ResponseEntity<String> currentBindRoles(Long roleId, RoleModel.Request.BindUsers bindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        long tenantId = authorizedUser.getTenantId();
        gradingRoleService.bindUsers(tenantId, roleId, bindUsers);
        return ResponseEntity.ok("绑定成功");
    }

    // Unbinding goes through the inherited roleService rather than gradingRoleService, with the
    // caller's tenant id; admins only.
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    @Override
    @ApiOperation(value = "分级管理角色解绑用户", tags = {"role"})
    public ResponseEntity<String> currentUnbindRoles(Long roleId, RoleModel.Request.UnbindUsers unbindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        long tenantId = authorizedUser.getTenantId();
        roleService.unbindUsers(tenantId, roleId, unbindUsers);
        return ResponseEntity.ok("反绑定成功");
    }

    // Returns the organisations in a grading role's scope; admins and grading managers may read it
    // once the tenant-scoped lookup has run.
    @Override
    @ApiOperation(value = "获取分级管理角色的组织范围", tags = {"role"})
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
    public ResponseEntity<List<GradingRoleOrg>> currentBindedOrgs(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin() && !authorizedUser.isGradingManager()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
        return ResponseEntity.ok(gradingRoleService.findBindedOrgsByRoleId(roleId));
    }

    // Saves the organisation scope of a grading role for admins, with the tenant-scoped lookup run
    // before the service call.
    @Override
    @ApiOperation(value = "更新分级管理角色的组织范围", tags = {"role"})
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    public ResponseEntity<String> currentBindOrgs(Long roleId, RoleModel.Request.BindOrgs bindOrgs) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
        gradingRoleService.saveGradingRoleOrgs(roleId, bindOrgs);
        return ResponseEntity.ok("操作成功");
    }


    // Lists the resource sets bound to a grading role; open to admins and grading managers after
    // the tenant-scoped lookup.
    @Override
    @ApiOperation(value = "获取分级管理角色的功能集列表", tags = {"role"})
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:read")
    public ResponseEntity<List<Resourceset>> currentBindedResourcesets(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin() && !authorizedUser.isGradingManager()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
        return ResponseEntity.ok(gradingRoleService.findBindedResourcesetsByRoleId(roleId));
    }

    // Saves the resource sets of a grading role for admins, running the tenant-scoped lookup
    // first.
    @Override
    @ApiOperation(value = "更新分级管理角色的功能集", tags = {"role"})
    @AuthorizedDefinition(resources = "xforce:ucenter:roleclass:save")
    public ResponseEntity<String> currentBindResourcesets(Long roleId, RoleModel.Request.BindResourceSets bindResourceSets) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        if(!authorizedUser.isAdmin()){
            throw new AccessDeniedException("操作受限，请确保有权限操作！");
        }
        roleService.findByRoleId(authorizedUser.getTenantId(), roleId);
        gradingRoleService.saveGradingRoleResourcesets(roleId, bindResourceSets);
        return ResponseEntity.ok("操作成功");
    }
}
