/*
 * Serves preset (PRE-type) roles to two audiences. Tenant-user endpoints (detail, page, bind and
 * unbind users, list bound users) take the tenant id from UserInfoHolder.currentUser(), and most
 * of them gate on preRoleService.isVisiable. Operation-admin endpoints are guarded by
 * @AuthorizedDefinition resource codes and create, update, enable, disable, delete and inspect
 * preset roles. Single-role lookups go through RoleService, while preset-specific queries and
 * changes go through PreRoleService. The only state is the two services injected at construction.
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
import com.calnelor.domain.tenant.PreRoleModel;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.ObjectCheckAndExcuteUtils;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

/**
 * Implements two interfaces that are both named PreRoleApi, one imported from the global user
 * package and one written fully qualified from the current user package.
 */
@Api(value = "预置角色相关接口",description = "预置角色相关接口", tags = "role")
@Validated
@Controller
public class PreRoleController extends AbstractController implements  PreRoleApi, com.calnelor.api.current.user.PreRoleApi {

    private final PreRoleService preRoleService;
    private final RoleService roleService;


    /**
     * Both services arrive through constructor injection and are never reassigned.
     */
    public PreRoleController(PreRoleService preRoleService, RoleService roleService) {
        this.preRoleService = preRoleService;
        this.roleService = roleService;
    }

    private static final Logger logger = LoggerFactory.getLogger(PreRoleController.class);


    @Override
    @ApiOperation(value = "当前用户角色信息", tags = "role")
    public ResponseEntity<PreRoleDetailDTO> detailInfo(long roleId) {

        // The caller's tenant id is what isVisiable later checks the role against.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();



        Role role = roleService.findById(roleId);
        // The predicate requires a non-null role whose status equals 1 and whose type equals the
        // PRE type, so disabled or non-preset roles are rejected before any tenant check.
        ObjectCheckAndExcuteUtils.docheckAndExcute(role,
                x-> Objects.nonNull(x) && x.getStatus().compareTo(1) == 0 && x.getType().compareTo(RoleTypeEnum.PRE.getType()) == 0,
                x->x,
                new IllegalArgumentException("该角色当前不可见"));

        // isVisiable returns an int, and anything at or below zero counts as not visible: 0
        // throws, while 1 proceeds.
        int res = preRoleService.isVisiable(tenantId,roleId);
        if(res<=0)
            throw new IllegalArgumentException("当前用户无法访问此角色信息");

        // The already-loaded role is handed over together with its id, so the service receives the
        // entity as well as the key.
        PreRoleDetailDTO roleDetailDTO = preRoleService.queryPreRoleInfo(roleId,role);

        return ResponseEntity.ok(roleDetailDTO);
    }

    @Override
    @ApiOperation(value = "当前用户角色分页列表", tags = "role")
    public ResponseEntity<Page<PreRoleModel>> currentPage(RoleModel.Request.PreRoleQuery query, Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();

        // Empty strings are turned into null, so the service sees null as "no filter": a roleCode
        // of "" becomes null, while "R01" stays "R01".
        String code = Objects.isNull(query)?null:
                (StringUtils.isEmpty(query.getRoleCode())?null:query.getRoleCode());


        String name = Objects.isNull(query)?null:
                (StringUtils.isEmpty(query.getRoleName())?null:query.getRoleName());


        Page<PreRoleModel> roles = preRoleService.queryPreRoleListByTenantId(tenantId,query.getId(),code,name,pageable);

        return ResponseEntity.ok(roles);
    }


    /**
     * 绑定用户
     */
    @Override
    @ApiOperation(value = "当前用户角色批量绑定用户", tags = "role")
    public ResponseEntity<String> bindUsers(long roleId,
                                            RoleModel.Request.BindUsers bindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();


        // The request body is validated before any lookup. A null body or an empty id list is
        // rejected, and more than 500 ids is rejected, so exactly 500 is allowed.
        if(bindUsers == null || CollectionUtils.isEmpty(bindUsers.getUserIds())){
            throw new IllegalArgumentException("用户信息错误！");
        }else if(bindUsers.getUserIds().size()>500){
            throw new IllegalArgumentException("用户数量超过 500限制！");
        }

        Role role = roleService.findById(roleId);
        // Binding requires an enabled preset role (status 1), whereas unBindUsers below checks
        // only the type.
        ObjectCheckAndExcuteUtils.docheckAndExcute(role,
                x-> Objects.nonNull(x) && x.getStatus().compareTo(1) == 0 && x.getType().compareTo(RoleTypeEnum.PRE.getType()) == 0,
                x->x,
                new IllegalArgumentException("只支持有效预置角色的绑定"));

        // checkUser returns the ids accepted for this tenant, and wrongUserIds is whatever was
        // requested but not returned. For example, requesting [1,2,3] with [1,3] returned leaves
        // wrongUserIds as [2].
        List<Long> userIds = preRoleService.checkUser(bindUsers.getUserIds(),tenantId);
        List<Long> wrongUserIds = bindUsers.getUserIds().stream().filter(
                item -> userIds.stream().noneMatch(userId->userId.equals(item)))
                .collect(Collectors.toList());

        //根据角色查询租户过滤
        int roleRes = preRoleService.isVisiable(tenantId,roleId);
        // The visibility check runs after the user ids are sorted out but before anything is
        // written.
        if(roleRes<=0)
            throw new IllegalArgumentException("当前用户无法访问此角色信息");

        // Only the accepted ids are bound, and the overwrite flag from the request is passed
        // through unchanged.
        roleService.bindUsers(roleId, userIds, bindUsers.isOverwrite());

        // Binding of the accepted ids has already happened at this point. The response is still
        // "fail" with code "0" when some ids were rejected, for example "包含错误的userId:[2]".
        if(wrongUserIds.isEmpty())
            return ResponseEntity.ok("绑定成功");
        else
            return ResponseEntity.fail("0", "包含错误的userId:"+wrongUserIds.toString());
    }


    @Override
    @ApiOperation(value = "当前用户角色批量解绑用户", tags = "role")
    public ResponseEntity<String> unBindUsers(long roleId, RoleModel.Request.UnbindUsers bindUsers){
        // Unbinding checks only that the role is a preset role, not its status, so a disabled
        // preset role can still have users unbound. There is no isVisiable call; the tenant id
        // goes to unbindUsers instead.
        Role role = roleService.findById(roleId);
        Long tenant_id = UserInfoHolder.currentUser().getTenantId();
        ObjectCheckAndExcuteUtils.docheckAndExcute(role,
                x-> Objects.nonNull(x) && x.getType().compareTo(RoleTypeEnum.PRE.getType()) == 0,
                x->x,
                new IllegalArgumentException("只支持预置角色的解绑"));
        roleService.unbindUsers(tenant_id,roleId, bindUsers);

        return ResponseEntity.ok("解绑成功");
    }


    @Override
    @ApiOperation(value = "当前用户获取角色绑定用户列表", tags = "role")
    public ResponseEntity<Page<User>> currentBindedRoles(Long roleId, UserModel.Request.Query query, Pageable pageable) {
        Role role = roleService.findById(roleId);

        // The gate is the same type-only predicate as in unbinding, and it reuses the unbinding
        // error message.
        ObjectCheckAndExcuteUtils.docheckAndExcute(role,
                x-> Objects.nonNull(x) && x.getType().compareTo(RoleTypeEnum.PRE.getType()) == 0,
                x->x,
                new IllegalArgumentException("只支持预置角色的解绑"));

        Long currentTenantId = UserInfoHolder.currentUser().getTenantId();
        int roleRes = preRoleService.isVisiable(currentTenantId, roleId);
        if(roleRes<=0)
            throw new IllegalArgumentException("当前用户无法访问此角色信息");

        // Bound users are paged under the caller's tenant, once it is confirmed to see the role.
        query.setTenantId(currentTenantId);
        // Along with the tenant, the role id narrows the user page to users bound to this role.
        query.setRoleId(roleId);

        // Supplies createTime descending as the default sort for the bound-user page.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));

        Page<User> result = userService.page(query, currentPageable);

        return ResponseEntity.ok(result);
    }

    @Override
    @ApiOperation(value = "预置角色分页列表", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:view")
    public ResponseEntity<Page<PreRoleDTO>> page(RoleModel.Request.PreRoleQuery query, Pageable pageable) {
        // The admin listing passes the whole query to the service with no tenant id taken from the
        // caller.
        Page<PreRoleDTO> page = preRoleService.queryPreRoleListByAdmin(query,pageable);
        return ResponseEntity.ok(page);
    }

    @Override
    @ApiOperation(value = "新增预置角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<Role> create(RoleModel.Request.PreCreate model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The creating user's id goes to bindServicePackageRole, which returns the role that is
        // sent back.
        Role role = preRoleService.bindServicePackageRole(model, authorizedUser.getId());
        return ResponseEntity.ok(role);
    }

    @Override
    @ApiOperation(value = "修改预置角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<Role> update(long roleId, RoleModel.Request.BaseCreate model) {

        Role tmp = roleService.findById(roleId);

        // Updates are limited to existing preset roles; unlike binding, status is not checked.
        ObjectCheckAndExcuteUtils.docheckAndExcute(tmp,
                x->Objects.nonNull(x) && x.getType().compareTo(RoleTypeEnum.PRE.getType())==0,
                x->x,
                new IllegalArgumentException("修改的角色类型非法"));

        // The caller's type is overwritten with PRE and its roleCode is cleared before copying, so
        // the Create passed on carries type PRE and a null code.
        model.setType(RoleTypeEnum.PRE.getType());
        model.setRoleCode(null);

        // roleService.update takes a Create, so matching properties are copied over from the
        // BaseCreate with Spring BeanUtils.copyProperties.
        RoleModel.Request.Create create = new RoleModel.Request.Create();
        BeanUtils.copyProperties(model,create);


        Role role = roleService.update(roleId, create);
        return ResponseEntity.ok(role);
    }

    @Override
    @ApiOperation(value = "预置角色启用", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<String> enable(Long roleId) throws Throwable{
        // Status 1 means enabled. The type predicate and its exception are handed to the service,
        // which applies them to the role it loads.
        preRoleService.updatePreRoleStatus(roleId,1,x->x.getType().compareTo(RoleTypeEnum.PRE.getType())==0,
                new IllegalArgumentException("只能启用预置角色"));
        return ResponseEntity.ok("启用成功");
    }


    @Override
    @ApiOperation(value = "预置角色禁用", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<String> disable(Long roleId) throws Throwable{
        // Status 0 means disabled. It uses the same type predicate as enabling, with its own
        // message.
        preRoleService.updatePreRoleStatus(roleId,0,x->x.getType().compareTo(RoleTypeEnum.PRE.getType())==0,
                new IllegalArgumentException("只能禁用预置角色"));
        return ResponseEntity.ok("禁用成功");
    }

    @Override
    @ApiOperation(value = "删除预置角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:save")
    public ResponseEntity<String> delete(long roleId) {
        // Deletion is delegated directly; no type, status or visibility check happens in this
        // method.
        preRoleService.delete(roleId);
        return ResponseEntity.ok("删除成功");
    }



    @Override
    @ApiOperation(value = "预置角色详情", tags = "role")
    @AuthorizedDefinition(resources = "xforce:operation:PreDefineRole:view")
    public ResponseEntity<PreRoleDetailDTO> info(long roleId) {
        // The admin detail view loads the role and queries its info without the status, type and
        // tenant checks that detailInfo applies.
        Role role = roleService.findById(roleId);
        PreRoleDetailDTO roleDetailDTO = preRoleService.queryPreRoleInfo(roleId,role);
        return ResponseEntity.ok(roleDetailDTO);
    }


}
