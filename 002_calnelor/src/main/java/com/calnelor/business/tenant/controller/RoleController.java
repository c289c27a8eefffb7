/*
 * Serves role management over three request scopes: global roles, roles under a tenant named in
 * the path, and roles of the signed-in user's own tenant. Methods with no mapping of their own
 * implement the three RoleApi interfaces the class declares; the rest map their own routes.
 * Tenant-scoped methods first turn tenantKey into a tenant id and only then turn roleKey into a
 * role id, because the role lookup needs that tenant. Current-user methods take the tenant from
 * UserInfoHolder instead of the request. Reads and simple writes go straight to roleService or
 * userService; richer writes build a PersistenceRoleContext, hand it to
 * saveRoleService.persistenceRole, and read the saved role back from that same context afterwards.
 */
package com.calnelor.business.tenant.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseBoolenEntity;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.user.RoleApi;
import com.calnelor.api.model.ResourceModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.role.context.PersistenceRoleContext;
import com.calnelor.business.role.service.SaveRoleService;
import com.calnelor.business.role.service.SaveRolesService;
import com.calnelor.business.tenant.service.PreRoleService;
import com.calnelor.business.tenant.service.TenantPolicyService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.domain.TreeNode;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.validation.ValidationGroup;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Role;
import com.calnelor.entity.User;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.view.RoleView;
import com.calnelor.tenant.security.core.domain.view.UserView;

import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.geewit.data.jpa.essential.domain.SortFactory;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.SearchFilter;
import io.geewit.data.jpa.essential.web.servlet.Servlets;
import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;

import springfox.documentation.annotations.ApiIgnore;

@Api(value = "全局角色相关接口" , description = "全局角色相关接口")
@Validated
@Controller
public class RoleController extends AbstractController implements RoleApi, com.calnelor.api.tenant.user.RoleApi,
        com.calnelor.api.current.user.RoleApi {
    /**
     * Only batchCreate logs, once for each entry that fails.
     */
    private static final Logger log = LoggerFactory.getLogger(RoleController.class);
    private final SaveRolesService saveRolesService;
    /**
     * Backs both resource-code listing endpoints, global and tenant-scoped.
     */
    private final ResourceService resourceService;
    /**
     * Used by the tenant-scoped batchImportBind, which returns this service's response unchanged.
     */
    private final ExcelService excelService;
    /**
     * Stores the uploaded workbook for the current-user role-to-account import.
     */
    private final ImportFileService importFileService;
    /**
     * Starts the asynchronous role export in exportRoles.
     */
    private final ExportFileService exportFileService;
    private final TenantPolicyService tenantPolicyService;
    private final PreRoleService preRoleService;


    /**
     * Every write that goes through a PersistenceRoleContext calls this service; its result is
     * read from the context, not from a return value.
     */
    private final SaveRoleService saveRoleService;

    /**
     * Constructor injection; each dependency is assigned once and the fields are final.
     */
    public RoleController(SaveRolesService saveRolesService, ResourceService resourceService, ExcelService excelService, ImportFileService importFileService, ExportFileService exportFileService, TenantPolicyService tenantPolicyService, PreRoleService preRoleService, SaveRoleService saveRoleService) {
        this.saveRolesService = saveRolesService;
        this.resourceService = resourceService;
        this.excelService = excelService;
        this.importFileService = importFileService;
        this.exportFileService = exportFileService;
        this.tenantPolicyService = tenantPolicyService;
        this.preRoleService = preRoleService;

        this.saveRoleService = saveRoleService;
    }


    /**
     * 用户分页列表
     * @param request          request
     * @param pageable         分页参数
     * @return Page<Role>
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @ApiIgnore
    @ApiOperation(value = "获取用户分页", notes = "通过分页参数，获取用户分页", tags = "role")
    @ResponseBody
    @RequestMapping(
            name = "用户分页列表查询",
            value = "/api/global/roles/query",
            method = RequestMethod.GET)
    public Page<Role> page(
            WebRequest request,
            @ApiParam("pageable")
            Pageable pageable
    ) {
        // Only request parameters whose names begin with search_ are gathered here; any other
        // parameter has no effect on the filter.
        Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
        Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
        // The parsed filters are combined into one JPA Specification; with no search_ parameters
        // the filter collection is empty and the page is taken over the unfiltered role set.
        Specification<Role> specification = DynamicSpecifications.bySearchFilter(filters);
        // Unlike the other paging endpoints, this one applies no default sort, so the pageable is
        // used exactly as bound from the request.
        Page<Role> page = roleService.page(specification, pageable);
        return page;
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @ApiOperation(value = "获取系统全局角色分页列表", notes = "通过分页参数，获取系统全局角色分页列表", tags = "role")
    @JsonView(RoleView.RoleInfo.class)
    public ResponseEntity<Page<Role>> page(
            @ApiParam("request")
            RoleModel.Request.Query query,
            @ApiParam("pageable")
            Pageable pageable) {

        // Supplies createTime descending as the default ordering for the page, so newest roles
        // come first when the caller names no sort.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));

        // A missing type becomes 0, while a type the caller sends is kept; the tenant-scoped page
        // and list overwrite type with 0 unconditionally.
        if (query.getType() == null) {
            query.setType(0);
        }
        Page<Role> result = roleService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    /**
     * 获取角色列表
     *
     * @param query request
     * @param sort 排序参数
     * @return List<Role>
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @ApiIgnore
    @ApiOperation(value = "获取全局角色列表", notes = "通过参数，获取全局角色列表", tags = "role")
    @JsonView(RoleView.RoleInfo.class)
    @ResponseBody
    @RequestMapping(
            name = "全局角色列表",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/list",
            method = RequestMethod.GET)
    public ResponseEntity<List<Role>> list(
            @ApiParam("request")
                    RoleModel.Request.Query query,
            @ApiParam("sort")
                    Sort sort
    ) {
        // The global list defaults to id descending, whereas the tenant-scoped list defaults to
        // createTime descending.
        Sort currentSort = SortFactory.ofDefaultSort(sort, Sort.by(Sort.Direction.DESC, "id"));

        if (query.getType() == null) {
            query.setType(0);
        }
        List<Role> result = roleService.list(query, currentSort);
        return ResponseEntity.ok(result);
    }

    /**
     * 新增角色
     * @param model model
     * @return Role
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "新增全局角色", tags = "role")
    public ResponseEntity<Role> create(
            @ApiParam(value = "model", required = true)
                    RoleModel.Request.Save model
    ) {
        // Only a GLOBAL type is accepted; a null type or any other value throws before
        // roleService.create runs, so nothing is saved. batchCreate, by contrast, also lets a null
        // type through.
        if (model.getType() != null && Objects.equals(RoleTypeEnum.GLOBAL.value(), model.getType())) {
            Role result = roleService.create(model);
            return ResponseEntity.ok(result);
        } else {
            throw new IllegalArgumentException("新增角色的类型不合法");
        }
    }

    /**
     * 更新全局角色
     * @param roleId roleId
     * @param model model
     * @return Role
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "更新全局角色", tags = "role")
    public ResponseEntity<Role> update(
            @ApiParam(value = "roleId", required = true)
                    long roleId,
            @ApiParam(value = "model", required = true)
                    RoleModel.Request.Save model
    ) {
        // Goes straight to roleService.update with no prior updateByCheck call, unlike
        // updateStatus and the tenant-scoped update.
        Role result = roleService.update(roleId, model);
        return ResponseEntity.ok(result);
    }

    /**
     * 全局角色状态变更
     * @param roleId roleId
     * @param status status
     * @return String
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "更新全局角色状态", tags = "role")
    public ResponseEntity<String> updateStatus(
            long roleId,
            int status
    ) {

        // The check runs first so that, if it throws, the status change on the next line never
        // happens.
        roleService.updateByCheck(null,roleId);

        // The status value is passed through as given; the current-user enable and disable
        // endpoints fix it to 1 and 0.
        roleService.updateStatus(roleId, status);

        return ResponseEntity.ok("更新成功");
    }

    /**
     * 启用
     * @param roleId roleId
     * @return String
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiIgnore
    @ApiOperation(value = "启用全局角色", tags = "role")
    @ResponseBody
    @RequestMapping(
            name = "启用全局角色",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}/enable",
            method = RequestMethod.PUT)
    public ResponseEntity<String> enable(
            @PathVariable("roleId")
                    long roleId) {
        // Mapped here as PUT .../roles/{roleId}/enable; roleId comes from the path.
        roleService.enable(roleId);
        return ResponseEntity.ok("启用成功");
    }

    /**
     * 禁用
     *
     * @param roleId roleId
     * @return String
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiIgnore
    @ApiOperation(value = "禁用全局角色", tags = "role")
    @ResponseBody
    @RequestMapping(
            name = "禁用全局角色",
            value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}/disable",
            method = RequestMethod.PUT)
    public ResponseEntity<String> disable(
            @PathVariable("roleId")
                    long roleId) {
        // Same shape as enable, at .../roles/{roleId}/disable.
        roleService.disable(roleId);
        return ResponseEntity.ok("禁用成功");
    }

    /**
     * 获取全局角色信息
     * @param roleId roleId
     * @return Role
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @JsonView(RoleView.RoleInfo.class)
    @ApiOperation(value = "获取全局角色信息", tags = "role")
    public ResponseEntity<Role> info(
            @ApiParam(value = "roleId", required = true)
                    long roleId
    ) {
        // Looks the role up by id alone; the tenant-scoped info uses findByTenantId so the role
        // must also belong to that tenant.
        Role result = roleService.findById(roleId);
        return ResponseEntity.ok(result);
    }

    /**
     * 删除
     * @param roleId roleId
     * @return String
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "根据id删除全局角色", tags = "role")
    public ResponseEntity<String> delete(
            @ApiParam(value = "roleId", required = true)
                    long roleId
    ) {
        // Deletes by id alone; the tenant and current-user deletes go through
        // deleteByTenantIdAndId instead.
        roleService.deleteById(roleId);
        return ResponseEntity.ok("删除成功");
    }

    /**
     * 根据角色id获取用户列表
     * @param roleId      roleId
     * @param pageable 分页参数
     * @return Page
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @ApiOperation(value = "全局角色用户列表", tags = "role")
    @JsonView(UserView.UserInfo.class)
    public ResponseEntity<Page<User>> users(
            @ApiParam(value = "roleId", required = true)
                    long roleId,
            Pageable pageable) {

        // Defaults the user page to id descending.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "id"));

        // A fresh query is built carrying only the role id, so no user filter from the request
        // reaches userService.page.
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setRoleId(roleId);
        Page<User> result = userService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    /**
     * 角色资源列表
     *
     * @param roleId   roleId
     * @param pageable 分页参数
     * @return Page
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role-resourceset:read")
    @ApiOperation(value = "全局角色资源码列表", tags = "role")
    public ResponseEntity<Page<Resource>> resources(
            @ApiParam(value = "roleId", required = true)
                    long roleId,
            Pageable pageable) {
        // Resource codes default to resourceId descending.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "resourceId"));
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setRoleId(roleId);
        // Status is fixed at 1, so only resources with that status are listed whatever the caller
        // asks.
        query.setStatus(1);

        Page<Resource> result = resourceService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    /**
     * 批量绑定用户至角色
     * @param roleId roleId
     * @param bindUsers bindUsers
     * @return String
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:users:save")
    @ApiOperation(value = "全局角色批量绑定用户",
            notes = "全局角色批量绑定用户",
            tags = "role")
    public ResponseEntity<String> bindUsers(
            @ApiParam(value = "roleId", required = true)
                    long roleId,
            RoleModel.Request.BindUsers bindUsers) {
        // Delegates the whole bind request, including any overwrite setting it carries, to
        // roleService.
        roleService.bindUsers(roleId,bindUsers);
        return ResponseEntity.ok("绑定成功");
    }

    /**
     * 兼容旧接口
     * 批量绑定用户至角色
     * @param roleId roleId
     * @param userIds userIds
     * @return String
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:users:save")
    @ApiOperation(value = "全局角色批量绑定用户(废弃)", tags = "role")
    @Deprecated
    @ResponseBody
    @RequestMapping(
            name = "全局角色批量绑定用户(废弃)",
            value = "/api/global/roles/{roleId}/users/legacy",
            method = RequestMethod.POST)
    public ResponseEntity<String> legacyBindRoles(@PathVariable("roleId") long roleId, @RequestBody List<Long> userIds) {
        // Null ids are dropped before binding, e.g. [5, null, 7] becomes [5, 7]; because the
        // result is a List, repeated ids stay. A null body itself is not guarded here.
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        // This global legacy route passes true as the third argument, while the tenant-scoped
        // legacy route passes false.
        roleService.bindUsers(roleId, userIds, true);
        return ResponseEntity.ok("绑定成功");
    }

    /**
     * 绑定角色
     *
     * @param roleId           roleId
     * @param bindResourceSets bindResourceSets
     * @return String
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role-resourceset:save")
    @ApiOperation(value = "全局角色批量绑定功能集", notes = "全局角色批量绑定功能集", tags = "role")
    public ResponseEntity<String> bindResourceSets(
            @ApiParam(value = "roleId", required = true)
                    long roleId,
            RoleModel.Request.BindResourceSets bindResourceSets
    ) {
        // The role id and the whole bind request go to roleService unchanged.
        roleService.bindResourceSets(roleId, bindResourceSets);
        return ResponseEntity.ok("绑定成功");
    }

    /**
     * 获取全局角色分页列表
     * @param tenantKey tenantKey
     * @param query   query
     * @param pageable 分页参数
     * @return Page
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @JsonView(RoleView.RoleInfo.class)
    @ApiOperation(value = "获取全局角色分页", notes = "通过分页参数，获取全局角色分页", tags = "role")
    public ResponseEntity<Page<Role>> page(
            @ApiParam(value = "tenantKey", required = true)
            String tenantKey,
            @ApiParam("request")
            RoleModel.Request.Query query,
            @ApiParam("pageable")
            Pageable pageable
    ) {

        // Default ordering is createTime descending.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));

        // byTenantCode travels inside the query object here rather than as a separate parameter;
        // toTenantId uses it to decide how to read tenantKey.
        final long tenantId = super.toTenantId(tenantKey, query.getByTenantCode());
        // The resolved id overwrites any tenantId the caller put in the query, so the path always
        // decides the tenant.
        query.setTenantId(tenantId);

        // Type is forced to 0 even if the caller supplied another, so this endpoint lists only
        // that type.
        query.setType(0);

        Page<Role> result = roleService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    /**
     * 全局角色列表
     * @param tenantKey tenantKey
     * @param query request
     * @param sort 排序参数
     * @return List<Role>
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @ApiIgnore
    @ApiOperation(value = "获取全局角色列表", notes = "通过参数，获取全局角色列表", tags = "role")
    @ResponseBody
    @RequestMapping(
            name = "全局角色列表",
            value = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/list",
            method = RequestMethod.GET)
    public ResponseEntity<List<Role>> list(
            @ApiParam(value = "tenantKey", required = true)
            @PathVariable("tenantKey")
                    String tenantKey,
            @ApiParam("request")
            @SpringQueryMap
                    RoleModel.Request.Query query,
            @ApiParam("sort")
                    Sort sort
    ) {

        // The tenant list defaults to createTime descending, not id as in the global list.
        Sort currentSort = SortFactory.ofDefaultSort(sort, Sort.by(Sort.Direction.DESC, "createTime"));

        // As in the tenant page, byTenantCode is read from the query and the resolved id replaces
        // any tenantId the caller sent.
        final long tenantId = super.toTenantId(tenantKey, query.getByTenantCode());
        query.setTenantId(tenantId);

        // Type is overwritten with 0 regardless of input.
        query.setType(0);

        List<Role> result = roleService.list(query, currentSort);
        return ResponseEntity.ok(result);
    }

    /**
     * 新增角色
     * @param tenantKey tenantKey
     * @param byTenantCode byTenantCode
     * @param model model
     * @return Role
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "租户新增全局角色", tags = "role")
    public ResponseEntity<Role> create(

            @ApiParam(value = "tenantKey", required = true)
                    String tenantKey,

            @ApiParam(value = "byTenantCode", required = false)
                    Boolean byTenantCode,

            @ApiParam(value = "model", required = true)
                    RoleModel.Request.Save model
    ) {

        // The tenant id is written into the model before the checks below so preCheckRoleInput and
        // the save both see the path's tenant.
        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        model.setTenantId(tenantId);

        //新增走预置角色校验
        if (model.getId() == null || model.getId() == 0) {
            // Only a model with no id, or id 0, is treated as new and must be GLOBAL; a non-GLOBAL
            // new role throws. A model carrying a nonzero id, e.g. 42, skips both the type check
            // and preCheckRoleInput and goes straight to persistence.
            if (model.getType() != null && Objects.equals(RoleTypeEnum.GLOBAL.value(), model.getType())) {
                roleService.preCheckRoleInput(model);
            } else {
                throw new IllegalArgumentException("新增角色的类型不合法");
            }
        }

        // The context carries the caller from UserInfoHolder.get(), the model and tenant-admin
        // overwrite set to TRUE; it sets no tenantId or roleId itself, so the tenant reaches the
        // save only through the model.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .roleRequest(model)
                .isTenantAdminOverwrite(Boolean.TRUE)
                .build();

        // persistenceRole reports its result by filling the context, so it must run before getRole
        // is read below.
        saveRoleService.persistenceRole(context);

        Role result = context.getRole();
        return ResponseEntity.ok(result);
    }

    /**
     * 批量新增角色
     *
     * @param tenantKey tenantKey
     * @param byTenantCode byTenantCode
     * @param models 角色保存模型列表
     * @return List<Role>
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "批量创建全局角色2.0-2", tags = "role")
    public <R extends RoleDto> ResponseEntity<List<R>> batchCreate(
            String tenantKey,
            @ApiParam(value = "byTenantCode", required = false)
                    Boolean byTenantCode,
            List<RoleModel.Request.Save> models
    ) {
        // Resolved once before the loop; a failure here is not inside the per-entry try, so it
        // aborts the whole batch.
        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        // Roles that save successfully accumulate here and are returned even when other entries
        // fail.
        List<R> roles = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        // Each entry has its own try block, so one bad entry is recorded and the loop moves on to
        // the next.
        for (RoleModel.Request.Save save : models) {
            try {

                // Every entry is forced into the resolved tenant, overriding any tenantId it
                // carried.
                save.setTenantId(tenantId);

                // Unlike create, a null type is accepted here as well as GLOBAL; any other type
                // throws and is caught as a failure for this entry.
                if (save.getType() == null || Objects.equals(RoleTypeEnum.GLOBAL.value(), save.getType())) {
                    // Saved through saveOld rather than the context-based path; the result is cast
                    // unchecked to the caller's R type.
                    final R result = (R) roleService.saveOld(save);
                    roles.add(result);
                } else {
                    throw new IllegalArgumentException("新增角色的类型不合法");
                }
            } catch (Exception e) {
                log.error("新增角色异常batchCreate：{}", e);
                // Each failure is recorded as roleCode:message, e.g. an entry with code R1
                // rejected for its type gives "R1:新增角色的类型不合法".
                failures.add(save.getRoleCode() + ":" + e.getMessage());
            }
        }
        // Entries that failed are named, beside the roles that were created.
        if (!failures.isEmpty()) {
            // The response pairs FAIL_CODE with every failure joined by semicolons, e.g.
            // "新增角色失败:R1:x;R2:y", and still includes the roles that were saved.
            return new ResponseEntity<>(ResponseEntity.FAIL_CODE, "新增角色失败:" + String.join(";", failures), roles);
        }
        // Success is returned only when no entry failed; an empty input list also ends here with
        // an empty role list.
        return ResponseEntity.ok(roles);
    }

    /**
     * 更新全局角色
     * @param tenantKey tenantKey
     * @param roleKey roleKey
     * @param byTenantCode byTenantCode
     * @param byRoleCode byRoleCode
     * @param model model
     * @return Role
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "租户更新全局角色", tags = "role")
    public ResponseEntity<Role> update(
            @ApiParam(value = "tenantKey", required = true)
                    String tenantKey,
            @ApiParam(value = "roleKey", required = true)
                    String roleKey,
            @ApiParam(value = "byTenantCode", required = false)
                    Boolean byTenantCode,
            @ApiParam(value = "byRoleCode", required = false)
                    Boolean byRoleCode,
            @ApiParam(value = "model", required = true)
                    RoleModel.Request.Save model
    ) {

        // Tenant is resolved first because toRoleId needs the tenant id to look up roleKey,
        // whether read as an id or, with byRoleCode, as a role code.
        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        final long roleId = super.toRoleId(tenantId, roleKey, byRoleCode);

        // The check runs before any save so a rejected role is left unchanged.
        roleService.updateByCheck(null, roleId);

        // Unlike tenant create, this context names tenantId and roleId explicitly, so persistence
        // targets the role resolved from the path rather than any id inside the model.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .tenantId(tenantId)
                .roleId(roleId)
                .roleRequest(model)
                .isTenantAdminOverwrite(Boolean.TRUE)
                .build();

        saveRoleService.persistenceRole(context);

        // Read after persistenceRole, which fills the role into the context.
        Role result = context.getRole();
        return ResponseEntity.ok(result);
    }

    /**
     * 全局角色状态变更
     * @param tenantKey tenantKey
     * @param roleKey roleKey
     * @param byTenantCode byTenantCode
     * @param byRoleCode byRoleCode
     * @param status status
     * @return String
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "租户更新全局角色状态", tags = "role")
    public ResponseEntity<String> updateStatus(
            @ApiParam(value = "tenantKey", required = true)
                    String tenantKey,
            @ApiParam(value = "roleKey", required = true)
                    String roleKey,
            @ApiParam(value = "byTenantCode", required = false)
                    Boolean byTenantCode,
            @ApiParam(value = "byRoleCode", required = false)
                    Boolean byRoleCode,
            @ApiParam(value = "status", required = true)
                    int status
    ) {

        // Tenant then role, in that order, as toRoleId depends on the tenant id.
        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        final long roleId = super.toRoleId(tenantId, roleKey, byRoleCode);

        // Runs before the status write so a failed check leaves the status untouched.
        roleService.updateByCheck(null, roleId);

        // The tenant-scoped status update passes the tenant id too, unlike the global
        // updateStatus.
        roleService.updateStatus(tenantId, roleId, status);

        return ResponseEntity.ok("更新成功");
    }

    /**
     * 全局角色信息查询
     * @param tenantKey tenantKey
     * @param roleKey roleKey
     * @param byTenantCode byTenantCode
     * @param byRoleCode byRoleCode
     * @return Role
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @JsonView(RoleView.RoleInfo.class)
    @ApiOperation(value = "根据id获取全局角色信息", tags = "role")
    public ResponseEntity<Role> info(
        @ApiParam(value = "tenantKey", required = true)
        String tenantKey,
        @ApiParam(value = "roleKey", required = true)
        String roleKey,
        @ApiParam(value = "byTenantCode", required = false)
        Boolean byTenantCode,
        @ApiParam(value = "byRoleCode", required = false)
        Boolean byRoleCode
    ) {

        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        // Resolved within the tenant, then fetched with findByTenantId so the lookup is bound to
        // that tenant.
        final long roleId = super.toRoleId(tenantId, roleKey, byRoleCode);

        Role result = roleService.findByTenantId(tenantId, roleId);
        return ResponseEntity.ok(result);
    }

    /**
     * 租户作用下全局角色删除
     * @param tenantKey tenantKey
     * @param roleKey roleKey
     * @param byTenantCode byTenantCode
     * @param byRoleCode byRoleCode
     * @return String
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "租户根据id删除全局角色", tags = "role")
    public ResponseEntity<String> delete(
            @ApiParam(value = "tenantKey", required = true)
                    String tenantKey,
            @ApiParam(value = "roleKey", required = true)
                    String roleKey,
            @ApiParam(value = "byTenantCode", required = false)
                    Boolean byTenantCode,
            @ApiParam(value = "byRoleCode", required = false)
                    Boolean byRoleCode
    ) {

        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        final long roleId = super.toRoleId(tenantId, roleKey, byRoleCode);
        // Deletion is keyed on both tenant and role ids.
        roleService.deleteByTenantIdAndId(tenantId, roleId);
        return ResponseEntity.ok("删除成功");
    }


    /**
     * 租户作用下根据角色获取用户列表
     * @param tenantKey      tenantKey
     * @param roleKey roleKey
     * @param query query
     * @param pageable pageable
     * @return  ResponseEntity
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @ApiOperation(value = "租户全局角色用户列表", tags = "role")
    @SuppressWarnings("unused")
    public ResponseEntity<Page<User>> users(
            @ApiParam(value = "tenantKey", required = true)
            String tenantKey,
            @ApiParam(value = "roleKey", required = true)
            String roleKey,
            UserModel.Request.Query query,
            Pageable pageable
    ) {

        // User pages here default to createTime descending, whereas the global users endpoint
        // defaults to id.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));

        // Both byTenantCode and byRoleCode are read from the user query object rather than from
        // separate parameters.
        final long tenantId = super.toTenantId(tenantKey, query.getByTenantCode());
        final long roleId = super.toRoleId(tenantId, roleKey, query.getByRoleCode());

        // The resolved ids overwrite any tenantId or roleId in the query, while the caller's other
        // user filters are kept.
        query.setTenantId(tenantId);
        query.setRoleId(roleId);

        Page<User> result = userService.page(query, currentPageable);

        return ResponseEntity.ok(result);
    }

    /**
     * 租户作用下根据角色获取资源码列表
     * @param tenantKey      tenantKey
     * @param roleKey roleKey
     * @param byTenantCode byTenantCode
     * @param byRoleCode byRoleCode
     * @param pageable pageable
     * @return ResponseEntity
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role-resourceset:read")
    @ApiOperation(value = "租户全局角色资源码列表", tags = "role")
    @SuppressWarnings("unused")
    public ResponseEntity<Page<Resource>> resources(
            String tenantKey,
            String roleKey,
            @ApiParam(value = "byTenantCode", required = false)
                    Boolean byTenantCode,
            @ApiParam(value = "byRoleCode", required = false)
                    Boolean byRoleCode,
            Pageable pageable) {
        // Unlike the global resources endpoint, the default order here is createTime descending.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));

        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        final long roleId = super.toRoleId(tenantId, roleKey, byRoleCode);

        // A new query is built, so only tenant, role and status 1 narrow the resource page.
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setTenantId(tenantId);
        query.setRoleId(roleId);
        query.setStatus(1);

        Page<Resource> result = resourceService.page(query, currentPageable);

        return ResponseEntity.ok(result);
    }

    /**
     * 角色绑定用户
     * @param tenantKey      tenantKey
     * @param roleKey roleKey
     * @param byTenantCode byTenantCode
     * @param byRoleCode byRoleCode
     * @param bindUsers bindUsers
     * @return ResponseEntity
     */
    @ApiOperation(value = "租户角色绑定用户列表", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
        public ResponseEntity<String> bindUsers(
                String tenantKey,
                String roleKey,
                @ApiParam(value = "byTenantCode", required = false)
                        Boolean byTenantCode,
                @ApiParam(value = "byRoleCode", required = false)
                        Boolean byRoleCode,
                RoleModel.Request.BindUsers bindUsers
        ) {

        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        final long roleId = super.toRoleId(tenantId, roleKey, byRoleCode);

        // The tenant-scoped bind passes the tenant id along with the role id and the bind request.
        roleService.bindUsers(tenantId, roleId, bindUsers);

        return ResponseEntity.ok("绑定成功");
    }

    /**
     * 兼容旧接口
     * 批量绑定用户至角色
     * @param tenantKey   租户key
     * @param roleKey     角色key
     * @param byTenantCode 是否根据租户code查询
     * @param byRoleCode 是否根据角色code查询
     * @param userIds    userIds
     * @return String
     */
    @ApiOperation(value = "全局角色批量绑定用户(废弃)", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Deprecated
    @ResponseBody
    @RequestMapping(
            name = "全局角色批量绑定用户(废弃)",
            value = "/api/{tenantKey}/roles/{roleKey}/users/legacy",
            method = RequestMethod.POST)
        public ResponseEntity<String> legacyBindUsers(
                @PathVariable("tenantKey") String tenantKey,
                @PathVariable("roleKey") String roleKey,
                @RequestParam(value = "byTenantCode", required = false)
                @ApiParam(value = "byTenantCode", required = false)
                        Boolean byTenantCode,
                @RequestParam(value = "byRoleCode", required = false)
                @ApiParam(value = "byRoleCode", required = false)
                        Boolean byRoleCode,
                @RequestBody List<Long> userIds
        ) {

        // Nulls are removed before anything is resolved, e.g. [1, null] becomes [1]; repeats
        // remain because the result is a List.
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toList());

        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        final long roleId = super.toRoleId(tenantId, roleKey, byRoleCode);

        // This route passes false as the fourth argument, unlike the global legacy route which
        // passes true.
        roleService.bindUsers(tenantId, roleId, userIds, false);

        return ResponseEntity.ok("绑定成功");
    }

    

    /**
     * 角色解绑用户
     * @param tenantKey      tenantKey
     * @param roleKey roleKey
     * @param byTenantCode byTenantCode
     * @param byRoleCode byRoleCode
     * @param unbindUsers unbindUsers
     * @return ResponseEntity
     */
    @ApiOperation(value = "租户角色反绑定用户列表", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    public ResponseEntity<String> unbindUsers(
            String tenantKey,
            String roleKey,
            @ApiParam(value = "byTenantCode", required = false)
                    Boolean byTenantCode,
            @ApiParam(value = "byRoleCode", required = false)
                    Boolean byRoleCode,
            RoleModel.Request.UnbindUsers unbindUsers
    ) {

        final long tenantId = super.toTenantId(tenantKey, byTenantCode);
        final long roleId = super.toRoleId(tenantId, roleKey, byRoleCode);

        // Unbinding is scoped to the resolved tenant and role.
        roleService.unbindUsers(tenantId, roleId, unbindUsers);

        return ResponseEntity.ok("反绑定成功");
    }


    /**
     * 全局角色批量用户
     *
     * @param tenantKey    租户Key
     * @param byTenantCode 是否根据租户code查询
     * @param file         上传的文件
     * @return 文件id
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @ApiOperation(value = "批量导入关联账号和全局角色", tags = "role")
    public ResponseEntity<Long> batchImportBind(String tenantKey,
                                                @ApiParam(value = "byTenantCode", required = false)
                                                        Boolean byTenantCode,
                                                MultipartFile file) {
        // The response from excelService is returned as is; this controller adds nothing to it.
        Long tenantId = super.toTenantId(tenantKey, byTenantCode);
        return excelService.batchImportRoles(tenantId, file);
    }

    /**
     * 当前用户的全局角色分页
     *
     * @param query    查询参数
     * @param pageable 分页
     * @return 角色分页
     */
    @ApiOperation(value = "当前用户的全局角色分页", tags = "role")
    public ResponseEntity<Page<Role>> currentPage(RoleModel.Request.Query query, Pageable pageable) {
        // The tenant always comes from the signed-in user, overriding any tenantId in the query.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        query.setTenantId(authorizedUser.getTenantId());
        // When excludeBoundCurrent is TRUE a userId is required; a null excludeBoundCurrent counts
        // as false and needs no userId.
        if (query.getExcludeBoundCurrent() != null && query.getExcludeBoundCurrent() && query.getUserId() == null) {
            String message = "缺少参数: userId";
            throw new IllegalArgumentException(message);
        }
        final Pageable currentPageable;

        // With no single type given, the query is widened to the GLOBAL and PRE types together and
        // ordered by type descending, then createTime descending, so the two kinds are grouped.
        if (query.getType() == null) {
            query.setTypes(Stream.of(RoleTypeEnum.GLOBAL.value(), RoleTypeEnum.PRE.value()).collect(Collectors.toSet()));

            currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "type", "createTime"));
        } else {
            // With an explicit type only createTime descending is the default.
            currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        }

        Page<Role> page = roleService.page(query, currentPageable);

        return ResponseEntity.ok(page);
    }

    /**
     * 当前用户直接新建角色
     *
     * @param model 保存模型
     * @return 角色
     */
    @ApiOperation(value = "当前用户新建角色", tags = "role")
    @JsonView(RoleView.RoleInfo.class)
    public ResponseEntity<Role> currentCreate(RoleModel.Request.Save model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The tenant is taken from the current user before the check and the save, replacing
        // whatever the model carried.
        model.setTenantId(authorizedUser.getTenantId());

        //新增走预置角色校验
        if (model.getId() == null || model.getId() == 0) {
            roleService.preCheckRoleInput(model);
        }

        // FilterScopeByAuthorizedUser TRUE and tenant-admin overwrite FALSE are the settings the
        // current-user writes share, in contrast to TRUE overwrite on the tenant-scoped writes.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(authorizedUser)
                .roleRequest(model)
                .filterScopeByAuthorizedUser(Boolean.TRUE)
                .isTenantAdminOverwrite(Boolean.FALSE)
                .build();

        saveRoleService.persistenceRole(context);
        // Read back from the context after persistenceRole has filled it.
        Role result = context.getRole();

        return ResponseEntity.ok(result);
    }

    /**
     * 当前用户获取角色详情
     *
     * @param roleId 角色ID
     * @return 角色
     */
    @ApiOperation(value = "当前用户角色详情", tags = "role")
    @JsonView(RoleView.RoleInfo.class)
    public ResponseEntity<Role> currentInfo(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The lookup is bound to the caller's tenant, so a role id from another tenant is looked
        // up against the wrong tenant.
        long tenantId = authorizedUser.getTenantId();
        Role result = roleService.findByTenantId(tenantId, roleId);

        return ResponseEntity.ok(result);
    }

    /**
     * 当前用户直接修改角色
     *
     * @param roleId 角色ID
     * @param model  保存模型
     * @return 角色
     */
    @ApiOperation(value = "当前用户更新角色", tags = "role")
    @JsonView(RoleView.RoleInfo.class)
    public ResponseEntity<Role> currentUpdate(Long roleId,
                                              @Validated(ValidationGroup.OnCurrentTenantCreate.class) RoleModel.Request.Save model) {
        // The model is validated with the OnCurrentTenantCreate group before this body runs.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();

        // The check precedes the save so a rejected role is not modified.
        roleService.updateByCheck(null, roleId);

        long tenantId = authorizedUser.getTenantId();
        // The tenant comes from the current user and the role from the path argument; the context
        // also limits scope by the authorized user.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .tenantId(tenantId)
                .roleId(roleId)
                .filterScopeByAuthorizedUser(Boolean.TRUE)
                .isTenantAdminOverwrite(Boolean.FALSE)
                .roleRequest(model)
                .build();

        saveRoleService.persistenceRole(context);
        Role result = context.getRole();
        return ResponseEntity.ok(result);
    }

    /**
     * 当前用户删除角色
     *
     * @param roleId 角色ID
     * @return String
     */
    @ApiOperation(value = "当前用户删除角色", tags = "role")
    public ResponseEntity<String> currentDelete(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // Deletion is keyed on the caller's tenant together with the role id.
        long tenantId = authorizedUser.getTenantId();
        roleService.deleteByTenantIdAndId(tenantId, roleId);
        return ResponseEntity.ok("删除成功");
    }

    /**
     * 当前用户获取角色绑定用户列表
     *
     * @param roleId 角色ID
     * @return 用户列表
     */
    @ApiOperation(value = "当前用户获取角色绑定用户列表", tags = "role")
    @JsonView(UserView.UserInfo.class)
    public ResponseEntity<Page<User>> currentBindedRoles(Long roleId, UserModel.Request.Query query, Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // Tenant and role ids overwrite any set in the incoming user query; its other filters
        // remain.
        query.setTenantId(tenantId);
        query.setRoleId(roleId);

        // Defaults the user page to createTime descending.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));

        Page<User> result = userService.page(query, currentPageable);

        return ResponseEntity.ok(result);
    }

    /**
     * 角色绑定用户列表
     *
     * @param roleId    角色ID
     * @param bindUsers 角色绑定模型
     * @return String
     */
    @ApiOperation(value = "角色绑定用户列表", tags = "role")
    public ResponseEntity<String> currentBindRoles(Long roleId, RoleModel.Request.BindUsers bindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // Copying the ids into a HashSet collapses duplicates, e.g. [3, 3, 4] becomes {3, 4},
        // before the context is built.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(authorizedUser)
                .tenantId(tenantId)
                .roleId(roleId)
                .bindingUserIds(new HashSet<>(bindUsers.getUserIds()))
                .isUserOverwrite(bindUsers.isOverwrite()) //设置为true 代表触发全量绑定逻辑
                .isTenantAdminOverwrite(Boolean.FALSE)
                .build();

        // Nothing is read back from the context; only a success message is returned.
        saveRoleService.persistenceRole(context);

        return ResponseEntity.ok("绑定成功");
    }

    /**
     * 角色反绑定用户列表
     *
     * @param roleId      角色ID
     * @param unbindUsers 角色绑定模型
     * @return String
     */
    @ApiOperation(value = "当前用户角色反绑定用户列表", tags = "role")
    public ResponseEntity<String> currentUnbindRoles(Long roleId, RoleModel.Request.UnbindUsers unbindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // Unlike binding, unbinding goes directly to roleService rather than through a
        // PersistenceRoleContext.
        roleService.unbindUsers(tenantId, roleId, unbindUsers);

        return ResponseEntity.ok("反绑定成功");
    }

    /**
     * 角色启用
     *
     * @param roleId 角色ID
     * @return 是否成功
     */
    @ApiOperation(value = "当前用户角色启用", tags = "role")
    public ResponseEntity<String> currentEnable(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // Enable writes status 1 for the caller's tenant, with no updateByCheck beforehand.
        roleService.updateStatus(tenantId, roleId, 1);
        return ResponseEntity.ok("更新成功");
    }

    /**
     * 角色禁用
     *
     * @param roleId 角色ID
     * @return 是否成功
     */
    @ApiOperation(value = "当前用户角色禁用", tags = "role")
    public ResponseEntity<String> currentDisable(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // Disable writes status 0, the counterpart of currentEnable.
        roleService.updateStatus(tenantId, roleId, 0);
        return ResponseEntity.ok("更新成功");
    }

    /**
     * 当前用户角色导出
     *
     * @param query 角色导出查询
     * @return 导出文件信息
     */
    @ApiOperation(value = "当前用户角色异步导出", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:users:export")
    public ResponseEntity<ImportFileRespVo> exportRoles(@RequestBody RoleModel.Request.Export query) {
        // ArrayUtils.isEmpty is true for both a null and a zero-length sheets array, so either is
        // rejected before any export starts.
        if (ArrayUtils.isEmpty(query.getSheets())) {
            throw new IllegalArgumentException("请先选择导出模板");
        }
        // The whole export query is passed under the single key P_QUERY in the parameter map.
        QueryParam queryParam = QueryParam.builder().param("P_QUERY", query).build();
        ExcelConfigBusinessType businessType = ExcelConfigBusinessType.ROLE_EXCEL_FILE;
        // Only the stored file record comes back here; the response carries its id and the
        // business name, not the file contents.
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), businessType);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(excelFileStore.getId());
        respVo.setBusinessType(businessType.getBusinessName());
        return ResponseEntity.ok(respVo);
    }

    /**
     * 全局角色批量绑定用户
     *
     * @param roleId  角色ID
     * @param userIds 用户列表
     * @return 是否成功
     */
    @ApiOperation("当前用户全局角色批量绑定用户(废弃)")
    @Deprecated
    @ResponseBody
    @RequestMapping(
            name = "当前用户全局角色批量绑定用户(废弃)",
            value = "/api/current/roles/{roleId}/users/legacy",
            method = RequestMethod.POST)
    public ResponseEntity<String> currentLegacyBindRoles(@PathVariable("roleId") long roleId,
                                                         @RequestBody List<Long> userIds) {
        // Collecting into a Set drops nulls and duplicates together, e.g. [2, null, 2, 9] becomes
        // {2, 9}.
        Set<Long> bindingUserIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());

        // The tenant comes from UserInfoHolder.get(), and the context forces user overwrite to
        // TRUE for every call.
        long tenantId = UserInfoHolder.get().getTenantId();
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .tenantId(tenantId)
                .roleId(roleId)
                .bindingUserIds(bindingUserIds)
                .isUserOverwrite(Boolean.TRUE)
                .isTenantAdminOverwrite(Boolean.FALSE)
                .build();

        saveRoleService.persistenceRole(context);

        return ResponseEntity.ok("绑定成功");
    }

    /**
     * 全局角色批量绑定账号导入excel
     *
     * @param file 上传的文件
     * @return 导入文件信息
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:users:batchsave")
    @ApiOperation("全局角色批量绑定账号导入excel")
    @ResponseBody
    @RequestMapping(
            name = "全局角色批量绑定账号导入excel",
            value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/account/import",
            produces = "application/json",
            method = RequestMethod.POST)
    public ResponseEntity<ImportFileRespVo> batchImportBind(
            @RequestParam("file")
                    MultipartFile file) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // Tenant and user id of the caller are stored with the uploaded file.
        Long tenantId = authorizedUser.getTenantId();
        Long userId=authorizedUser.getId();
        ExcelConfigBusinessType excelConfigBusinessType = ExcelConfigBusinessType.ROLE_BIND_ACCOUNT_IMPORT;
        // The enum constant's name() is used as the business type string here, whereas exportRoles
        // reports getBusinessName().
        String businessType = excelConfigBusinessType.name();
        ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, businessType, userId,tenantId);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(businessType);
        // The response gives both the source file id and the stored record's id.
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }

    /**
     * 当前用户组织角色新建
     *
     * @param model 保存模型
     * @return 角色
     */
    @ApiOperation(value = "创建组织角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    public ResponseEntity<Role> currentOrgRoleCreate(RoleModel.Request.OrgRoleSave model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // A null, zero or negative orgStructId is rejected before anything else happens.
        if (model.getOrgStructId() == null || model.getOrgStructId() <= 0) {
            throw new IllegalArgumentException("缺少orgStructId");
        }

        // Type and tenant are set before validBeforeCurrentCreateOrgRole so the validation sees
        // the ORG type and the caller's tenant, not values from the request.
        model.setType(RoleTypeEnum.ORG.value());
        model.setTenantId(authorizedUser.getTenantId());
        roleService.validBeforeCurrentCreateOrgRole(model);

        // The single orgStructId becomes a one-element set of org ids bound to the new role.
        Set<Long> orgIds = Stream.of(model.getOrgStructId()).collect(Collectors.toSet());

        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .roleRequest(model)
                .bindingOrgIds(orgIds)
                .filterScopeByAuthorizedUser(Boolean.TRUE)
                .isTenantAdminOverwrite(Boolean.FALSE)
                .build();

        saveRoleService.persistenceRole(context);
        Role result = context.getRole();

        return ResponseEntity.ok(result);
    }


    /**
     * 当前用户修改组织角色
     *
     * @param roleId 角色ID
     * @param model  保存模型
     * @return 角色
     */
    @ApiOperation(value = "修改组织角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    public ResponseEntity<Role> currentOrgRoleUpdate(Long roleId, RoleModel.Request.OrgRoleSave model) {
        // Unlike create, the update forces neither type nor orgStructId and runs no prior check;
        // the model goes to persistence as given.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();

        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(authorizedUser)
                .tenantId(tenantId)
                .roleId(roleId)
                .filterScopeByAuthorizedUser(Boolean.TRUE)
                .isTenantAdminOverwrite(Boolean.FALSE)
                .roleRequest(model)
                .build();

        saveRoleService.persistenceRole(context);

        // Read from the context once persistenceRole has filled it.
        Role result = context.getRole();
        return ResponseEntity.ok(result);
    }

    /**
     * 查询角色对应的服务包
     *
     * @return 服务包树
     */
    @ApiOperation(value = "查询角色对应的服务包", tags = "role")
    @ResponseBody
    public ResponseEntity<List<TreeNode>> currentPermissionTree() {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The tree is built from the caller's own user id and tenant id; no request input affects
        // it.
        List<TreeNode> result = roleService.treeTenantPackageNodeList(authorizedUser.getId(), authorizedUser.getTenantId());
        return ResponseEntity.ok(result);
    }

    /**
     * 批量绑定全局角色和功能集合2.0-6
     *
     * @param tenantKey 租户Key
     * @param byTenantCode 是否根据租户code查询
     * @param bindResourceSets 角色与功能集绑定列表
     * @return 绑定结果
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role-resourceset:save")
    @ApiOperation(value = "批量绑定全局角色和功能集合2.0-6", tags = "role")
    public ResponseBoolenEntity<Boolean, RoleModel.Request.BindResourceSet> bindResourceSets(String tenantKey,
                                                                                             @ApiParam(value = "byTenantCode", required = false)
                                                                                                     Boolean byTenantCode,
                                                                                             List<RoleModel.Request.BindResourceSet> bindResourceSets) {
        // The resolved tenant id is discarded; bindResourceSetsOld receives only the list, so the
        // tenant path value affects nothing beyond what toTenantId itself does.
        super.toTenantId(tenantKey, byTenantCode);
        // The per-item result object from roleService is returned directly as the response.
        return roleService.bindResourceSetsOld(bindResourceSets);
    }
}
