/*
 * Serves predefined roles (type PRE) through two API interfaces. The admin operations (page,
 * create, update, enable, disable, delete, info) are guarded by operation resources. The
 * current-user operations (currentPage, detailInfo, bindUsers, unBindUsers, currentBindedRoles)
 * take the tenant from UserInfoHolder's current user. Most methods look the role up through
 * RoleService, check its type and sometimes its status here, and then delegate to PreRoleService
 * or RoleService. Failed checks are thrown as IllegalArgumentException rather than returned as
 * failure responses.
 */
package com.calnelor.business.tenant.controller;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.user.PreRoleApi;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.tenant.dto.PreRoleDetailDTO;
import com.calnelor.business.tenant.service.PreRoleService;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.domain.tenant.PreRoleDTO;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

@Api(value = "预置角色相关接口", description = "预置角色相关接口", tags = "role")
@Validated
@Controller
public class PreRoleController extends AbstractController implements PreRoleApi, com.calnelor.api.current.user.PreRoleApi {

    /**
     * Handles the pre-role work: admin paging, creation, status changes, detail assembly, tenant
     * visibility and filtering user ids.
     */
    private final PreRoleService preRoleService;

    /**
     * Handles generic role work shared with other role kinds: lookup by id, update, binding and
     * unbinding users.
     */
    private final RoleService roleService;

    public PreRoleController(PreRoleService preRoleService, RoleService roleService) {
        this.preRoleService = preRoleService;
        this.roleService = roleService;
    }

    @Override
    @ApiOperation(value = "预置角色分页列表", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:view")
    public ResponseEntity<Page<PreRoleDTO>> page(RoleModel.Request.Query query, Pageable pageable) {
        // Supplies createTime descending as the default sort for the caller's pageable.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Page<PreRoleDTO> page = preRoleService.queryPreRoleListByAdmin(query, currentPageable);
        return ResponseEntity.ok(page);
    }

    @Override
    @ApiOperation(value = "新增预置角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<Role> create(RoleModel.Request.Save model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The current user's id is handed to the service together with the request model.
        Role role = preRoleService.createPreRole(model, authorizedUser.getId());
        return ResponseEntity.ok(role);
    }

    @Override
    @ApiOperation(value = "修改预置角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<Role> update(long roleId, RoleModel.Request.Save model) {
        Role existRole = roleService.findById(roleId);
        // A missing role, or one of any type other than PRE, skips the update and reaches the
        // exception below.
        if (existRole != null && RoleTypeEnum.PRE.value() == existRole.getType()) {
            // Setting the type to PRE means the request cannot carry a different type into the
            // update, and the request's role code is dropped before the model reaches it.
            model.setType(RoleTypeEnum.PRE.value());
            model.setRoleCode(null);
            Role role = roleService.update(existRole, model);
            return ResponseEntity.ok(role);
        }
        throw new IllegalArgumentException("修改的角色类型非法");
    }

    @Override
    @ApiOperation(value = "预置角色启用", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<String> enable(Long roleId) throws Throwable {
        // Enable and disable differ only in the status value (1 here, 0 in disable) and the
        // message. The type predicate and a prebuilt exception are passed to the service along
        // with the status.
        this.preRoleService.updatePreRoleStatus(roleId, 1, x -> x.getType().compareTo(RoleTypeEnum.PRE.value()) == 0, new IllegalArgumentException("只能启用预置角色"));
        return ResponseEntity.ok("启用成功");
    }

    @Override
    @ApiOperation(value = "预置角色禁用", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<String> disable(Long roleId) throws Throwable {
        this.preRoleService.updatePreRoleStatus(roleId, 0, x -> x.getType().compareTo(RoleTypeEnum.PRE.value()) == 0, new IllegalArgumentException("只能禁用预置角色"));
        return ResponseEntity.ok("禁用成功");
    }

    @Override
    @ApiOperation(value = "删除预置角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<String> delete(long roleId) {
        preRoleService.delete(roleId);
        return ResponseEntity.ok("删除成功");
    }

    @Override
    @ApiOperation(value = "预置角色详情", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:view")
    public ResponseEntity<PreRoleDetailDTO> info(long roleId) {
        // The role from this lookup is passed to the service together with its id.
        Role role = roleService.findById(roleId);
        PreRoleDetailDTO roleDetailDTO = preRoleService.queryPreRoleInfo(roleId, role);
        return ResponseEntity.ok(roleDetailDTO);
    }

    @Override
    @ApiOperation(value = "当前用户角色分页列表", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    public ResponseEntity<Page<Role>> currentPage(RoleModel.Request.Query query, Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();
        // Tenant, status 1 and type PRE replace whatever the client put in these query fields, so
        // the listing is limited to the caller's tenant and its enabled pre-roles.
        query.setTenantId(tenantId);
        query.setStatus(1);
        query.setType(RoleTypeEnum.PRE.value());
        Page<Role> roles = this.preRoleService.currentPage(query, pageable);
        return  ResponseEntity.ok(roles);
    }

    @ApiOperation(value = "当前用户角色信息", tags = "role")
    @Override
    public ResponseEntity<PreRoleDetailDTO> detailInfo(long roleId) {
        // 当前登录用户信息
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();
        // 校验角色可见
        Role role = roleService.findById(roleId);
        // A role is visible only if it exists, its status is not 0 and its type is PRE. Visibility
        // for the caller's tenant is then decided separately by the service.
        if(role == null || role.getStatus() == 0 || role.getType() != RoleTypeEnum.PRE.value()) {
            throw new IllegalArgumentException("该角色当前不可见");
        }
        boolean visiable = this.preRoleService.isVisiable(tenantId, roleId);
        if (!visiable) {
            throw new IllegalArgumentException("当前用户无法访问此角色信息");
        }
        // 返回角色信息
        PreRoleDetailDTO roleDetailDTO = preRoleService.queryPreRoleInfo(roleId, role);
        return ResponseEntity.ok(roleDetailDTO);
    }

    @Override
    @ApiOperation(value = "当前用户角色批量绑定用户", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    public ResponseEntity<String> bindUsers(long roleId, RoleModel.Request.BindUsers bindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();
        // A null body and an empty id list are both rejected before any lookup.
        if(bindUsers == null || CollectionUtils.isEmpty(bindUsers.getUserIds())) {
            throw new IllegalArgumentException("用户信息错误！");
        }
        // The limit is inclusive: 500 ids pass and 501 fail.
        if(bindUsers.getUserIds().size() > 500) {
           throw new IllegalArgumentException("用户数量超过 500限制！");
        }
        // 校验角色状态
        Role role = roleService.findById(roleId);
        // Unlike detailInfo, which rejects only status 0, binding requires status exactly 1.
        if(role == null || role.getStatus() != 1 || RoleTypeEnum.PRE.value() != role.getType()) {
            throw new IllegalArgumentException("只支持有效预置角色的绑定");
        }
        // 校验角色和绑定用户
        List<Long> userIds = this.preRoleService.checkUser(bindUsers.getUserIds(), tenantId);
        // Rejected ids are the requested ones missing from the accepted list. For example, a
        // request of [1,2,3] with [1,3] accepted gives [2]. Each id is scanned against the whole
        // list, which is bounded by the 500 limit.
        List<Long> wrongUserIds = bindUsers.getUserIds().stream().filter(item -> (userIds.stream().noneMatch(userId -> (userId.equals(item)))))
                .collect(Collectors.toList());
        // The visibility check comes after the user filtering, but binding still happens only when
        // it passes.
        boolean visiable = this.preRoleService.isVisiable(tenantId, roleId);
        if (!visiable) {
            throw new IllegalArgumentException("当前用户无法访问此角色信息");
        }
        // 角色绑定用户
        this.roleService.bindUsers(roleId, userIds, bindUsers.isOverwrite());
        if(wrongUserIds.isEmpty()) {
            return ResponseEntity.ok("绑定成功");
        }
        // On partial success the accepted ids are already bound, yet the response is a failure
        // with code "0" that lists the rejected ids.
        return ResponseEntity.fail("0", "包含错误的userId:" + wrongUserIds.toString());
    }

    @Override
    @ApiOperation(value = "当前用户角色批量解绑用户", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    public ResponseEntity<String> unBindUsers(long roleId, RoleModel.Request.UnbindUsers bindUsers) {
        // 校验角色类型
        Role role = roleService.findById(roleId);
        // Only the type is checked here, so a disabled pre-role can still have users unbound.
        if(role == null || role.getType() != RoleTypeEnum.PRE.value()) {
            throw new IllegalArgumentException("只支持预置角色的解绑");
        }
        // 解绑
        Long tenantId = UserInfoHolder.currentUser().getTenantId();
        // The caller's tenant is passed with the role id and the raw request.
        this.roleService.unbindUsers(tenantId, roleId, bindUsers);
        return ResponseEntity.ok("解绑成功");
    }

    @Override
    @ApiOperation(value = "当前用户获取角色绑定用户列表", tags = "role")
    public ResponseEntity<Page<User>> currentBindedRoles(Long roleId, UserModel.Request.Query query, Pageable pageable) {
        Role role = roleService.findById(roleId);
        if (role != null && role.getType() == RoleTypeEnum.PRE.value()) {
            // Bound users are listed under the caller's tenant, and the query is narrowed to this
            // role.
            long tenantId = UserInfoHolder.currentUser().getTenantId();
            query.setTenantId(tenantId);
            query.setRoleId(roleId);
            // Uses the same createTime descending default sort as the admin page.
            Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
            Page<User> result = userService.page(query, currentPageable);
            return ResponseEntity.ok(result);
        }
        // Also reached when no role exists for the id.
        throw new IllegalArgumentException("只支持预置角色的绑定");
    }

}
