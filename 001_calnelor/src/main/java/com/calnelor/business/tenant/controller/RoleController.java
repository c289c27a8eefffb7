/*
 * Serves role management over HTTP through the global, tenant and current-user RoleApi contracts
 * this class implements. Each handler turns a path key or the signed-in user into a tenant id and
 * role id, fills defaults such as role type and sort order into the request model, and then hands
 * off to roleService, userService, resourceService or saveRoleService. Save paths that also change
 * bindings build a PersistenceRoleContext carrying the caller, the ids, the request model and the
 * overwrite flags. After persistenceRole returns, they read the saved Role back from that context.
 * Excel import and export pass the upload or query to the file services and return the id of the
 * stored file record.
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
import com.calnelor.entity.Tenant;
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
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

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
import org.springdoc.api.annotations.ParameterObject;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;

/**
 * 全局角色相关接口
 *
 */
@Tag(name = "全局角色相关接口", description = "全局角色相关接口")
@Validated
@Controller
public class RoleController extends AbstractController implements RoleApi, com.calnelor.api.tenant.user.RoleApi, com.calnelor.api.current.user.RoleApi {

    private static final Logger log = LoggerFactory.getLogger(RoleController.class);

    private final SaveRolesService saveRolesService;

    private final ResourceService resourceService;

    private final ExcelService excelService;

    private final ImportFileService importFileService;

    private final ExportFileService exportFileService;

    private final TenantPolicyService tenantPolicyService;

    private final PreRoleService preRoleService;

    private final SaveRoleService saveRoleService;

    /**
     * Spring supplies all eight collaborators through this constructor, and each is kept in a
     * final field. The roleService and userService used by the handlers are not among them; they
     * are inherited.
     */
    public RoleController(SaveRolesService saveRolesService,
                          ResourceService resourceService,
                          ExcelService excelService,
                          ImportFileService importFileService,
                          ExportFileService exportFileService,
                          TenantPolicyService tenantPolicyService,
                          PreRoleService preRoleService,
                          SaveRoleService saveRoleService) {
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
     * 用户分页列表查询
     *
     * @param request 请求Request
     * @param pageable 分页请求
     * @return 用户分页列表
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @Operation(description = "获取用户分页", summary = "通过分页参数，获取用户分页", tags = "role")
    @ResponseBody
    @RequestMapping(name = "用户分页列表查询", value = {"/api/global/roles/query"}, method = RequestMethod.GET)
    public Page<Role> page(WebRequest request, @ParameterObject Pageable pageable) {
        // Only request parameters whose names begin with search_ are read here. They are parsed
        // into SearchFilters and combined into one Specification. The pageable is passed on as
        // given, with no default sort, unlike the other page handlers.
        Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
        Collection<SearchFilter> filters = SearchFilter.parse(searchParams);

        Specification<Role> specification = DynamicSpecifications.bySearchFilter(filters);
        Page<Role> page = roleService.page(specification, pageable);
        return page;
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @Operation(description = "获取系统全局角色分页列表", summary = "通过分页参数，获取系统全局角色分页列表", tags = "role")
    @JsonView(value = RoleView.RoleInfo.class)
    @Override
    public ResponseEntity<Page<Role>> page(@ParameterObject RoleModel.Request.Query query, @ParameterObject Pageable pageable) {
        // PageableFactory.ofDefaultSort receives createTime descending as the default order for
        // the requested page.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // A missing type is filled with 0 before the query, so a request without type only lists
        // roles of type 0. An explicit type is kept as sent.
        if (query.getType() == null) {
            query.setType(0);
        }
        Page<Role> result = this.roleService.page(query, currentPageable);

        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @Operation(description = "获取全局角色列表", summary = "通过参数，获取全局角色列表", tags = "role")
    @JsonView(value = RoleView.RoleInfo.class)
    @ResponseBody
    @RequestMapping(name = "全局角色列表", value = {"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/list"}, method = RequestMethod.GET)
    @Override
    public ResponseEntity<List<Role>> list(@ParameterObject RoleModel.Request.Query query, @ParameterObject Sort sort) {
        // The default order here is id descending, while the global page handler above uses
        // createTime.
        Sort currentSort = SortFactory.ofDefaultSort(sort, Sort.by(Sort.Direction.DESC, "id"));
        if (query.getType() == null) {
            query.setType(0);
        }
        List<Role> result = this.roleService.list(query, currentSort);

        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "新增全局角色", tags = "role")
    @Override
    public ResponseEntity<Role> create(RoleModel.Request.Save model) {
        // Creation is refused unless type is present and equals RoleTypeEnum.GLOBAL's value. A
        // null type fails here instead of taking a default, so roleService.create only ever sees
        // global-typed models.
        if (null == model.getType() || !Objects.equals(RoleTypeEnum.GLOBAL.value(), model.getType())) {
            throw new IllegalArgumentException("新增角色的类型不合法");
        }
        Role result = this.roleService.create(model);

        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "更新全局角色", tags = "role")
    @Override
    public ResponseEntity<Role> update(@Parameter(required = true) long roleId, RoleModel.Request.Save model) {
        // No type check runs on update; the role is picked by the path id alone and the model goes
        // to roleService.update unchanged.
        Role result = this.roleService.update(roleId, model);

        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "更新全局角色状态", tags = "role")
    @Override
    public ResponseEntity<String> updateStatus(long roleId, int status) {
        // updateByCheck is called with a null role and the id before the status is written. If it
        // throws, updateStatus is never reached.
        this.roleService.updateByCheck(null, roleId);
        roleService.updateStatus(roleId, status);
        return ResponseEntity.ok("更新成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "启用全局角色", tags = "role")
    @ResponseBody
    @RequestMapping(name = "启用全局角色", value = {"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}/enable"}, method = RequestMethod.PUT)
    @Override
    public ResponseEntity<String> enable(@PathVariable("roleId") long roleId) {
        // Enable and disable take only the role id, with no tenant key, and leave any checks to
        // roleService.
        this.roleService.enable(roleId);
        return ResponseEntity.ok("启用成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "禁用全局角色", tags = "role")
    @ResponseBody
    @RequestMapping(name = "禁用全局角色", value = {"${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/roles/{roleId}/disable"}, method = RequestMethod.PUT)
    @Override
    public ResponseEntity<String> disable(@PathVariable("roleId") long roleId) {
        this.roleService.disable(roleId);
        return ResponseEntity.ok("禁用成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @JsonView(value = RoleView.RoleInfo.class)
    @Operation(description = "获取全局角色信息", tags = "role")
    @Override
    public ResponseEntity<Role> info(@Parameter(required = true) long roleId) {
        // Lookup is by id alone, with no tenant scope, unlike the tenant and current-user info
        // handlers below.
        Role result = this.roleService.findById(roleId);

        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "根据id删除全局角色", tags = "role")
    @Override
    public ResponseEntity<String> delete(@Parameter(required = true) long roleId) {
        // Deletes by id only; the tenant-scoped handlers use deleteByTenantIdAndId instead.
        this.roleService.deleteById(roleId);
        return ResponseEntity.ok("删除成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @Operation(description = "全局角色用户列表", tags = "role")
    @JsonView(value = UserView.UserInfo.class)
    @Override
    public ResponseEntity<Page<User>> users(@Parameter(required = true) long roleId, @ParameterObject Pageable pageable) {
        // A fresh user query is built holding only roleId, so the page covers that role's users
        // without a tenant filter. The default order is id descending.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "id"));
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setRoleId(roleId);
        Page<User> result = this.userService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role-resourceset:read")
    @Operation(description = "全局角色资源码列表", tags = "role")
    @Override
    public ResponseEntity<Page<Resource>> resources(@Parameter(required = true) long roleId, @ParameterObject Pageable pageable) {
        // Only resources with status 1 are listed for the role, ordered by resourceId descending
        // unless the request sorts otherwise.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "resourceId"));
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setRoleId(roleId);
        query.setStatus(1);
        Page<Resource> result = this.resourceService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }


    @AuthorizedDefinition(resources = "xforce:ucenter:role:users:save")
    @Operation(description = "全局角色批量绑定用户", summary = "全局角色批量绑定用户", tags = "role")
    @Override
    public ResponseEntity<String> bindUsers(@Parameter(required = true) long roleId, RoleModel.Request.BindUsers bindUsers) {
        // The bind model goes to roleService unchanged; whether existing bindings are replaced is
        // left to that service.
        this.roleService.bindUsers(roleId, bindUsers);
        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:users:save")
    @Operation(description = "全局角色批量绑定用户(废弃)", tags = "role")
    @Deprecated
    @ResponseBody
    @RequestMapping(name = "全局角色批量绑定用户(废弃)", value = {"/api/global/roles/{roleId}/users/legacy"}, method = RequestMethod.POST)
    public ResponseEntity<String> legacyBindRoles(@PathVariable("roleId") long roleId, @RequestBody List<Long> userIds) {
        // Null ids are dropped before binding, so a body like [5, null, 9] binds 5 and 9. A
        // missing body never gets here, because @RequestBody is required by default. The trailing
        // true is passed as is to roleService.bindUsers.
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        this.roleService.bindUsers(roleId, userIds, true);
        return ResponseEntity.ok("绑定成功");
    }


    @AuthorizedDefinition(resources = "xforce:ucenter:role-resourceset:save")
    @Operation(description = "全局角色批量绑定功能集", summary = "全局角色批量绑定功能集", tags = "role")
    @Override
    public ResponseEntity<String> bindResourceSets(@Parameter(required = true) long roleId, RoleModel.Request.BindResourceSets bindResourceSets) {
        // The bind model goes to roleService unchanged, keyed by the path role id.
        this.roleService.bindResourceSets(roleId, bindResourceSets);
        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @JsonView(value = RoleView.RoleInfo.class)
    @Operation(description = "获取全局角色分页", summary = "通过分页参数，获取全局角色分页", tags = "role")
    @Override
    public ResponseEntity<Page<Role>> page(@Parameter(required = true) String tenantKey,
                                           @ParameterObject RoleModel.Request.Query query,
                                           @ParameterObject Pageable pageable) {
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // The tenant id comes from the path key, read according to the query's own byTenantCode
        // flag, and replaces any tenantId sent in the query. The type is then forced to 0 even
        // when the client sent another value, unlike the global page, which only fills a missing
        // type.
        long tenantId = this.toTenantId(tenantKey, query.getByTenantCode());
        query.setTenantId(tenantId);
        query.setType(0);
        Page<Role> result = this.roleService.page(query, currentPageable);

        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @Operation(description = "获取全局角色列表", summary = "通过参数，获取全局角色列表", tags = "role")
    @ResponseBody
    @RequestMapping(name = "全局角色列表", value = {"${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/roles/list"}, method = RequestMethod.GET)
    @Override
    public ResponseEntity<List<Role>> list(@Parameter(required = true) @PathVariable("tenantKey") String tenantKey,
                                           @ParameterObject @SpringQueryMap RoleModel.Request.Query query,
                                           @ParameterObject Sort sort) {
        // Ordering defaults to createTime descending here, while the global list handler defaults
        // to id descending. The tenant and type overrides match the tenant page handler.
        Sort currentSort = SortFactory.ofDefaultSort(sort, Sort.by(Sort.Direction.DESC, "createTime"));
        long tenantId = this.toTenantId(tenantKey, query.getByTenantCode());
        query.setTenantId(tenantId);
        query.setType(0);
        List<Role> result = this.roleService.list(query, currentSort);

        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "租户新增全局角色", tags = "role")
    @Override
    public ResponseEntity<Role> create(@Parameter(required = true) String tenantKey,
                                       @Parameter(required = false) Boolean byTenantCode,
                                       RoleModel.Request.Save model) {
        // The tenant id resolved from the path replaces any tenantId in the body, so the role is
        // always saved under the addressed tenant.
        long tenantId = this.toTenantId(tenantKey, byTenantCode);
        model.setTenantId(tenantId);
        // The type check and preCheckRoleInput only run for a new role, meaning id null or 0. With
        // id 5 and any type, both are skipped and the model goes straight to persistenceRole.
        if (model.getId() == null || model.getId() == 0) {
            if (null == model.getType() || !Objects.equals(RoleTypeEnum.GLOBAL.value(), model.getType())) {
                throw new IllegalArgumentException("新增角色的类型不合法");
            }
            roleService.preCheckRoleInput(model);
        }

        // Each overwrite flag is true only when its binding block is present and reports
        // isOverwrite. A missing block leaves the flag false. Boolean.FALSE and Boolean.TRUE unbox
        // into the primitive locals.
        boolean isResourceOverwrite = Boolean.FALSE ;
        if (model.getBindResources() != null && model.getBindResources().isOverwrite()) {
            isResourceOverwrite = Boolean.TRUE ;
        }
        boolean isResourcesetOverwrite = Boolean.FALSE ;
        if (model.getBindResourceSets() != null && model.getBindResourceSets().isOverwrite()) {
            isResourcesetOverwrite = Boolean.TRUE ;
        }

        // The caller comes from UserInfoHolder.get(), and tenant-admin overwrite is on for this
        // tenant endpoint. No tenantId or roleId is set on the builder, so the tenant only reaches
        // persistence through the model's tenantId set above.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .roleRequest(model)
                .isResourceOverwrite(isResourceOverwrite)
                .isResourcesetOverwrite(isResourcesetOverwrite)
                .isTenantAdminOverwrite(Boolean.TRUE)
                .build();
        saveRoleService.persistenceRole( context);

        // The saved role is read back from the context, not from a return value of
        // persistenceRole.
        Role result = context.getRole();
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "批量创建全局角色2.0-2", tags = "role")
    @Override
    public <R extends RoleDto> ResponseEntity<List<R>> batchCreate(@Parameter(required = true) String tenantKey,
                                                                   @Parameter(required = false) Boolean byTenantCode,
                                                                   List<RoleModel.Request.Save> models) {
        // The tenant is resolved once, before the loop. If toTenantId throws, no entry is
        // attempted.
        long tenantId = this.toTenantId(tenantKey, byTenantCode);
        List<R> roles = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        for (RoleModel.Request.Save save : models) {
            try {
                save.setTenantId(tenantId);
                // Unlike single create, a null type is accepted here; only a non-null, non-GLOBAL
                // type is rejected. The throw is caught below, so it fails just this entry.
                if (save.getType() != null && !Objects.equals(RoleTypeEnum.GLOBAL.value(), save.getType())) {
                    throw new IllegalArgumentException("新增角色的类型不合法");
                }
                roles.add(this.roleService.saveOld(save));
            } catch (Exception e){
                log.error("新增角色异常batchCreate：{}", e);
                // Failures are recorded as roleCode:message. For example, with codes A, B and C
                // where B fails with message dup, the response carries FAIL_CODE, the message
                // 新增角色失败:B:dup, and the two roles created for A and C.
                failures.add(save.getRoleCode() + ":" + e.getMessage());
            }
        }
        // Entries that failed are named, beside the roles that were created.
        if (!failures.isEmpty()) {
            return new ResponseEntity<>(ResponseEntity.FAIL_CODE, "新增角色失败:" + String.join(";", failures), roles);
        }
        return ResponseEntity.ok(roles);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "租户更新全局角色", tags = "role")
    @Override
    public ResponseEntity<Role> update(@Parameter(required = true) String tenantKey,
                                       @Parameter(required = true) String roleKey,
                                       @Parameter(required = false) Boolean byTenantCode,
                                       @Parameter(required = false) Boolean byRoleCode,
                                       RoleModel.Request.Save model) {
        // Here the whole Tenant and Role entities are resolved, not just their ids. Both the
        // entities and their ids are then placed in the context.
        Tenant tenant = this.toTenant(tenantKey, byTenantCode);
        long tenantId = tenant.getTenantId();

        // The role is looked up inside the resolved tenant, with roleKey read according to
        // byRoleCode.
        Role role = this.toRole(tenantId, roleKey, byRoleCode) ;
        long roleId = role.getId() ;

        // This path passes the loaded role to updateByCheck, whereas the other update paths pass
        // null with just the id. The check runs before any persistence, so a failure leaves the
        // role untouched.
        this.roleService.updateByCheck(role, roleId);
        // Same derivation as in create: a flag is true only when its binding block exists and
        // isOverwrite is set.
        boolean isResourceOverwrite = Boolean.FALSE ;
        if (model.getBindResources() != null && model.getBindResources().isOverwrite()) {
            isResourceOverwrite = Boolean.TRUE ;
        }
        boolean isResourcesetOverwrite = Boolean.FALSE ;
        if (model.getBindResourceSets() != null && model.getBindResourceSets().isOverwrite()) {
            isResourcesetOverwrite = Boolean.TRUE ;
        }

        // Unlike tenant create, the builder here gets the tenant and role both as entities and as
        // ids. Tenant-admin overwrite is on.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .tenant(tenant)
                .tenantId(tenantId)
                .role(role)
                .roleId(roleId)
                .roleRequest(model)
                .isResourceOverwrite(isResourceOverwrite)
                .isResourcesetOverwrite(isResourcesetOverwrite)
                .isTenantAdminOverwrite(Boolean.TRUE)
                .build();
        saveRoleService.persistenceRole(context);

        Role result = context.getRole();
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "租户更新全局角色状态", tags = "role")
    @Override
    public ResponseEntity<String> updateStatus(@Parameter(required = true) String tenantKey,
                                               @Parameter(required = true) String roleKey,
                                               @Parameter(required = false) Boolean byTenantCode,
                                               @Parameter(required = false) Boolean byRoleCode,
                                               @Parameter(required = true) int status) {
        // Both keys are resolved in order: the tenant first, then the role inside that tenant. The
        // three-argument updateStatus then carries the tenant id as well as the role id.
        long tenantId = this.toTenantId(tenantKey, byTenantCode);
        long roleId = this.toRoleId(tenantId, roleKey, byRoleCode);
        this.roleService.updateByCheck(null, roleId);
        roleService.updateStatus(tenantId, roleId, status);
        return ResponseEntity.ok("更新成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @JsonView(value = RoleView.RoleInfo.class)
    @Operation(description = "根据id获取全局角色信息", tags = "role")
    @Override
    public ResponseEntity<Role> info(@Parameter(required = true) String tenantKey,
                                     @Parameter(required = true) String roleKey,
                                     @Parameter(required = false) Boolean byTenantCode,
                                     @Parameter(required = false) Boolean byRoleCode) {
        long tenantId = this.toTenantId(tenantKey, byTenantCode);
        long roleId = this.toRoleId(tenantId, roleKey, byRoleCode);
        // Lookup is scoped by the resolved tenant id together with the role id.
        Role result = this.roleService.findByTenantId(tenantId, roleId);

        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "租户根据id删除全局角色", tags = "role")
    @Override
    public ResponseEntity<String> delete(@Parameter(required = true) String tenantKey,
                                         @Parameter(required = true) String roleKey,
                                         @Parameter(required = false) Boolean byTenantCode,
                                         @Parameter(required = false) Boolean byRoleCode) {
        long tenantId = this.toTenantId(tenantKey, byTenantCode);
        long roleId = this.toRoleId(tenantId, roleKey, byRoleCode);
        // Deletion is scoped to the resolved tenant through deleteByTenantIdAndId.
        this.roleService.deleteByTenantIdAndId(tenantId, roleId);
        return ResponseEntity.ok("删除成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:read")
    @Operation(description = "租户全局角色用户列表", tags = "role")
    @Override
    public ResponseEntity<Page<User>> users(@Parameter(required = true) String tenantKey,
                                            @Parameter(required = true) String roleKey,
                                            UserModel.Request.Query query,
                                            Pageable pageable) {
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        // The byTenantCode and byRoleCode flags come from the query object, not from separate
        // parameters. The resolved ids then overwrite the query's tenantId and roleId, so values
        // sent in those fields are ignored.
        long tenantId = this.toTenantId(tenantKey, query.getByTenantCode());
        long roleId = this.toRoleId(tenantId, roleKey, query.getByRoleCode());
        query.setTenantId(tenantId);
        query.setRoleId(roleId);
        Page<User> result = this.userService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role-resourceset:read")
    @Operation(description = "租户全局角色资源码列表", tags = "role")
    @Override
    public ResponseEntity<Page<Resource>> resources(@Parameter(required = true) String tenantKey,
                                                    @Parameter(required = true) String roleKey,
                                                    @Parameter(required = false) Boolean byTenantCode,
                                                    @Parameter(required = false) Boolean byRoleCode,
                                                    Pageable pageable) {
        // This is the tenant counterpart of the global resources list. It filters by tenant as
        // well as role, still only takes status 1, and orders by createTime descending.
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        long tenantId = this.toTenantId(tenantKey, byTenantCode);
        long roleId = this.toRoleId(tenantId, roleKey, byRoleCode);
        ResourceModel.Request.Query query = new ResourceModel.Request.Query();
        query.setTenantId(tenantId);
        query.setRoleId(roleId);
        query.setStatus(1);
        Page<Resource> result = this.resourceService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @Operation(description = "租户角色绑定用户列表", tags = "role")
    @Override
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    public ResponseEntity<String> bindUsers(@Parameter(required = true) String tenantKey,
                                            @Parameter(required = true) String roleKey,
                                            @Parameter(required = false) Boolean byTenantCode,
                                            @Parameter(required = false) Boolean byRoleCode,
                                            RoleModel.Request.BindUsers bindUsers) {
        // The tenant and role keys are resolved first; the bind model then goes to roleService
        // with both ids.
        long tenantId = this.toTenantId(tenantKey, byTenantCode);
        long roleId = this.toRoleId(tenantId, roleKey, byRoleCode);
        this.roleService.bindUsers(tenantId, roleId, bindUsers);
        return ResponseEntity.ok("绑定成功");
    }

    @Operation(description = "全局角色批量绑定用户(废弃)", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Deprecated
    @ResponseBody
    @RequestMapping(name = "全局角色批量绑定用户(废弃)", value = {"/api/{tenantKey}/roles/{roleKey}/users/legacy"}, method = RequestMethod.POST)
    public ResponseEntity<String> legacyBindUsers(@PathVariable("tenantKey") @Parameter(required = true) String tenantKey,
                                                  @PathVariable("roleKey") @Parameter(required = true) String roleKey,
                                                  @RequestParam(value = "byTenantCode", required = false) @Parameter(required = false) Boolean byTenantCode,
                                                  @RequestParam(value = "byRoleCode", required = false) @Parameter(required = false) Boolean byRoleCode,
                                                  @RequestBody List<Long> userIds) {
        // Null ids are filtered out, as in the global legacy handler. The trailing argument here
        // is false, while the global legacy endpoint passes true.
        userIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toList());
        long tenantId = this.toTenantId(tenantKey, byTenantCode);
        long roleId = this.toRoleId(tenantId, roleKey, byRoleCode);
        this.roleService.bindUsers(tenantId, roleId, userIds, false);
        return ResponseEntity.ok("绑定成功");
    }

    @Operation(description = "租户角色反绑定用户列表", tags = "role")
    @Override
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    public ResponseEntity<String> unbindUsers(@Parameter(required = true) String tenantKey,
                                              @Parameter(required = true) String roleKey,
                                              @Parameter(required = false) Boolean byTenantCode,
                                              @Parameter(required = false) Boolean byRoleCode,
                                              RoleModel.Request.UnbindUsers unbindUsers) {
        long tenantId = this.toTenantId(tenantKey, byTenantCode);
        long roleId = this.toRoleId(tenantId, roleKey, byRoleCode);
        // Unbinding is scoped by the resolved tenant and role ids; the unbind model is passed on
        // unchanged.
        this.roleService.unbindUsers(tenantId, roleId, unbindUsers);
        return ResponseEntity.ok("反绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Operation(description = "批量导入关联账号和全局角色", tags = "role")
    @Override
    public ResponseEntity<Long> batchImportBind(@Parameter(required = true) String tenantKey,
                                                @Parameter(required = false) Boolean byTenantCode,
                                                MultipartFile file) {
        // The tenant id is boxed to Long for the Excel service. That service's response is
        // returned as it is, not wrapped again.
        Long tenantId = this.toTenantId(tenantKey, byTenantCode);

        return excelService.batchImportRoles(tenantId, file) ;
    }

    @Operation(description = "当前用户的全局角色分页", tags = "role")
    @Override
    public ResponseEntity<Page<Role>> currentPage(@ParameterObject RoleModel.Request.Query query,
                                                  @ParameterObject Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The tenant always comes from the signed-in user and replaces any tenantId in the query.
        query.setTenantId(authorizedUser.getTenantId());
        // Excluding the current bindings needs a userId. A true excludeBoundCurrent with a null
        // userId is rejected, while a null or false flag skips the check.
        if (query.getExcludeBoundCurrent() != null && query.getExcludeBoundCurrent() && query.getUserId() == null) {
            String message = "缺少参数: " + "userId";
            throw new IllegalArgumentException(message);
        }

        Pageable currentPageable;
        // Without a type, both GLOBAL and PRE roles are queried, sorted by type descending and
        // then by createTime descending. With an explicit type, only createTime descending is used
        // as the default.
        if (query.getType() == null) {
            query.setTypes(Stream.of(RoleTypeEnum.GLOBAL.value(), RoleTypeEnum.PRE.value()).collect(Collectors.toSet()));
            currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "type", "createTime"));
        } else {
            currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        }
        Page<Role> page = this.roleService.page(query, currentPageable);
        return ResponseEntity.ok(page);
    }

    @Operation(description = "当前用户新建角色", tags = "role")
    @JsonView(value = RoleView.RoleInfo.class)
    @Override
    public ResponseEntity<Role> currentCreate(RoleModel.Request.Save model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The tenant comes from the signed-in user. Unlike tenant create, no type check runs; only
        // preCheckRoleInput, and only when id is null or 0.
        model.setTenantId(authorizedUser.getTenantId());
        if (model.getId() == null || model.getId() == 0) {
            this.roleService.preCheckRoleInput(model);
        }

        boolean isResourceOverwrite = Boolean.FALSE ;
        if (model.getBindResources() != null && model.getBindResources().isOverwrite()) {
            isResourceOverwrite = Boolean.TRUE ;
        }
        boolean isResourcesetOverwrite = Boolean.FALSE ;
        if (model.getBindResourceSets() != null && model.getBindResourceSets().isOverwrite()) {
            isResourcesetOverwrite = Boolean.TRUE ;
        }

        // Differs from the tenant create context: scope filtering by the authorized user is on and
        // tenant-admin overwrite is off. The tenant again reaches persistence only through the
        // model.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(authorizedUser)
                .roleRequest(model)
                .filterScopeByAuthorizedUser(Boolean.TRUE)
                .isResourceOverwrite(isResourceOverwrite)
                .isResourcesetOverwrite(isResourcesetOverwrite)
                .isTenantAdminOverwrite(Boolean.FALSE)
                .build();
        saveRoleService.persistenceRole(context) ;

        Role result = context.getRole();
        return ResponseEntity.ok(result);
    }

    @Operation(description = "当前用户角色详情", tags = "role")
    @JsonView(value = RoleView.RoleInfo.class)
    @Override
    public ResponseEntity<Role> currentInfo(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // The role is looked up inside the signed-in user's tenant, so an id from another tenant
        // is not fetched through this path.
        Role result = this.roleService.findByTenantId(tenantId, roleId);

        return ResponseEntity.ok(result);
    }

    @Operation(description = "当前用户更新角色", tags = "role")
    @JsonView(value = RoleView.RoleInfo.class)
    @Override
    public ResponseEntity<Role> currentUpdate(Long roleId, @Validated(ValidationGroup.OnCurrentTenantCreate.class) RoleModel.Request.Save model) {
        // updateByCheck runs with a null role before any persistence work. If it throws, nothing
        // is saved. The model has already been validated against the OnCurrentTenantCreate group.
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        this.roleService.updateByCheck(null, roleId);
        long tenantId = authorizedUser.getTenantId();

        boolean isResourceOverwrite = Boolean.FALSE ;
        if (model.getBindResources() != null && model.getBindResources().isOverwrite()) {
            isResourceOverwrite = Boolean.TRUE ;
        }

        boolean isResourcesetOverwrite = Boolean.FALSE ;
        if (model.getBindResourceSets() != null && model.getBindResourceSets().isOverwrite()) {
            isResourcesetOverwrite = Boolean.TRUE ;
        }

        // The builder gets the tenant id and the path role id but no role entity. Scope filtering
        // is on and tenant-admin overwrite is off, as in currentCreate.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .tenantId(tenantId)
                .roleId(roleId)
                .filterScopeByAuthorizedUser(Boolean.TRUE)
                .isTenantAdminOverwrite(Boolean.FALSE)
                .isResourcesetOverwrite(isResourcesetOverwrite)
                .isResourceOverwrite(isResourceOverwrite)
                .roleRequest(model)
                .build();
        saveRoleService.persistenceRole(context);

        Role result = context.getRole();
        return ResponseEntity.ok(result);
    }

    @Operation(description = "当前用户删除角色", tags = "role")
    @Override
    public ResponseEntity<String> currentDelete(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // Deletion is limited to the signed-in user's tenant by passing its id with the role id.
        this.roleService.deleteByTenantIdAndId(tenantId, roleId);
        return ResponseEntity.ok("删除成功");
    }

    @Operation(description = "当前用户获取角色绑定用户列表", tags = "role")
    @JsonView(value = UserView.UserInfo.class)
    @Override
    public ResponseEntity<Page<User>> currentBindedRoles(Long roleId,
                                                         @ParameterObject UserModel.Request.Query query,
                                                         @ParameterObject Pageable pageable) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The tenant and role overwrite whatever the query held. Other query fields still filter
        // the page, which defaults to createTime descending.
        long tenantId = authorizedUser.getTenantId();
        query.setTenantId(tenantId);
        query.setRoleId(roleId);
        Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime"));
        Page<User> result = this.userService.page(query, currentPageable);
        return ResponseEntity.ok(result);
    }

    @Operation(description = "角色绑定用户列表", tags = "role")
    @Override
    public ResponseEntity<String> currentBindRoles(Long roleId, RoleModel.Request.BindUsers bindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();

        // Bindings go through saveRoleService with no role request. Copying into a HashSet removes
        // duplicates, so [3, 3, 7] becomes {3, 7}. getUserIds must not be null, since HashSet's
        // copy constructor throws NullPointerException. The overwrite flag comes from the request.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(authorizedUser)
                .tenantId(tenantId)
                .roleId(roleId)
                .bindingUserIds(new HashSet<>(bindUsers.getUserIds()))
                .isUserOverwrite(bindUsers.isOverwrite())
                .isTenantAdminOverwrite(Boolean.FALSE)
                .build();
        saveRoleService.persistenceRole(context);
        return ResponseEntity.ok("绑定成功");
    }

    @Operation(description = "当前用户角色反绑定用户列表", tags = "role")
    @Override
    public ResponseEntity<String> currentUnbindRoles(Long roleId, RoleModel.Request.UnbindUsers unbindUsers) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // Unbinding is limited to the signed-in user's tenant; the unbind model is passed on
        // unchanged.
        this.roleService.unbindUsers(tenantId, roleId, unbindUsers);
        return ResponseEntity.ok("反绑定成功");
    }

    @Operation(description = "当前用户角色启用", tags = "role")
    @Override
    public ResponseEntity<String> currentEnable(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        // Status 1 is written here and status 0 in currentDisable. Neither calls updateByCheck
        // first, unlike the global and tenant updateStatus handlers.
        roleService.updateStatus(tenantId, roleId, 1);
        return ResponseEntity.ok("更新成功");
    }

    @Operation(description = "当前用户角色禁用", tags = "role")
    @Override
    public ResponseEntity<String> currentDisable(Long roleId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        roleService.updateStatus(tenantId, roleId, 0);
        return ResponseEntity.ok("更新成功");
    }

    @Operation(description = "当前用户角色异步导出", tags = "role")
    @Override
    @AuthorizedDefinition(resources="xforce:ucenter:role:users:export")
    public ResponseEntity<ImportFileRespVo> exportRoles(@RequestBody RoleModel.Request.Export query) {
        // ArrayUtils.isEmpty is true for both null and a zero-length array, so at least one sheet
        // must be chosen.
        if (ArrayUtils.isEmpty(query.getSheets())) {
            throw new IllegalArgumentException("请先选择导出模板");
        }
        // The whole export query is stored under the single key P_QUERY. asyncExcelExport returns
        // a file record, and only its id and the business type's display name go back to the
        // caller.
        QueryParam queryParam = QueryParam.builder().param("P_QUERY", query).build();
        ExcelConfigBusinessType businessType = ExcelConfigBusinessType.ROLE_EXCEL_FILE;
        ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), businessType);
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setId(excelFileStore.getId());
        respVo.setBusinessType(businessType.getBusinessName());
        return ResponseEntity.ok(respVo);
    }

    @Operation(description = "当前用户全局角色批量绑定用户(废弃)")
    @Deprecated
    @ResponseBody
    @RequestMapping(name = "当前用户全局角色批量绑定用户(废弃)", value = {"/api/current/roles/{roleId}/users/legacy"}, method = RequestMethod.POST)
    public ResponseEntity<String> currentLegacyBindRoles(@PathVariable("roleId") long roleId, @RequestBody List<Long> userIds) {
        // Collecting into a Set drops both null and duplicate ids.
        Set<Long> bindingUserIds = userIds.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        long tenantId = UserInfoHolder.get().getTenantId();

        // The overwrite flag is fixed to TRUE here, while currentBindRoles takes it from the
        // request. The tenant is read from UserInfoHolder.get().
        PersistenceRoleContext persistenceRoleContext = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .tenantId(tenantId)
                .roleId(roleId)
                .bindingUserIds(bindingUserIds)
                .isUserOverwrite(Boolean.TRUE)
                .isTenantAdminOverwrite(Boolean.FALSE)
                .build();
        saveRoleService.persistenceRole(persistenceRoleContext);

        return ResponseEntity.ok("绑定成功");
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role:users:batchsave")
    @Operation(description = "全局角色批量绑定账号导入excel")
    @ResponseBody
    @RequestMapping(name = "全局角色批量绑定账号导入excel", value = {"${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/roles/account/import"},
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public ResponseEntity<ImportFileRespVo> batchImportBind(@RequestPart("file") MultipartFile file) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Long tenantId = authorizedUser.getTenantId();
        Long userId = authorizedUser.getId();
        // The business type is recorded as the enum constant's name(), while exportRoles reports
        // getBusinessName(). The uploader's user id and tenant id are stored with the file.
        String businessType = ExcelConfigBusinessType.ROLE_BIND_ACCOUNT_IMPORT.name();
        ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, businessType, userId, tenantId) ;
        ImportFileRespVo respVo = new ImportFileRespVo();
        respVo.setBusinessType(businessType);
        // The response carries both the stored source file id and the id of the file record.
        respVo.setFileId(excelFileStore.getSourceFileId());
        respVo.setId(excelFileStore.getId());
        return ResponseEntity.ok(respVo);
    }

    @Operation(description = "创建组织角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Override
    public ResponseEntity<Role> currentOrgRoleCreate(RoleModel.Request.OrgRoleSave model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // orgStructId must be non-null and above zero. For example, null, 0 or -1 all skip this
        // block and reach the throw at the end.
        if (model.getOrgStructId() != null && model.getOrgStructId() > 0) {
            long tenantId = authorizedUser.getTenantId();
            // The type is forced to ORG and the tenant to the signed-in user's, whatever the
            // request sent. Both are set before validBeforeCurrentCreateOrgRole, so that check
            // sees them.
            model.setType(RoleTypeEnum.ORG.value());
            model.setTenantId(tenantId);

            roleService.validBeforeCurrentCreateOrgRole(model);
            // The single org id becomes a one-element set for the context's bindingOrgIds.
            Set<Long> orgIds = Stream.of(model.getOrgStructId()).collect(Collectors.toSet());

            boolean isResourceOverwrite = Boolean.FALSE ;
            if (model.getBindResources() != null && model.getBindResources().isOverwrite()) {
                isResourceOverwrite = Boolean.TRUE ;
            }
            boolean isResourcesetOverwrite = Boolean.FALSE ;
            if (model.getBindResourceSets() != null && model.getBindResourceSets().isOverwrite()) {
                isResourcesetOverwrite = Boolean.TRUE ;
            }

            PersistenceRoleContext context = PersistenceRoleContext.of()
                    .authorizedUser(authorizedUser)
                    .tenantId(tenantId)
                    .bindingOrgIds(orgIds)
                    .filterScopeByAuthorizedUser(Boolean.TRUE)
                    .isResourceOverwrite(isResourceOverwrite)
                    .isResourcesetOverwrite(isResourcesetOverwrite)
                    .isTenantAdminOverwrite(Boolean.FALSE)
                    .roleRequest(model)
                    .build();
            saveRoleService.persistenceRole(context) ;

            Role result = context.getRole();
            return ResponseEntity.ok(result);
        }
        throw new IllegalArgumentException("缺少orgStructId");
    }

    @Operation(description = "修改组织角色", tags = "role")
    @AuthorizedDefinition(resources = "xforce:ucenter:role:save")
    @Override
    public ResponseEntity<Role> currentOrgRoleUpdate(Long roleId, RoleModel.Request.OrgRoleSave model) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();

        // Unlike create, nothing checks orgStructId here and no bindingOrgIds or type are set.
        // Only the path role id, the tenant and the overwrite flags go into the context with the
        // model.
        boolean isResourceOverwrite = Boolean.FALSE ;
        if (model.getBindResources() != null && model.getBindResources().isOverwrite()) {
            isResourceOverwrite = Boolean.TRUE ;
        }
        boolean isResourcesetOverwrite = Boolean.FALSE ;
        if (model.getBindResourceSets() != null && model.getBindResourceSets().isOverwrite()) {
            isResourcesetOverwrite = Boolean.TRUE ;
        }

        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(authorizedUser)
                .tenantId(tenantId)
                .roleId(roleId)
                .filterScopeByAuthorizedUser(Boolean.TRUE)
                .isResourceOverwrite(isResourceOverwrite)
                .isResourcesetOverwrite(isResourcesetOverwrite)
                .isTenantAdminOverwrite(Boolean.FALSE)
                .roleRequest(model)
                .build();
        saveRoleService.persistenceRole(context);

        Role result = context.getRole();
        return ResponseEntity.ok(result);
    }

    @Operation(description = "查询角色对应的服务包", tags = "role")
    @ResponseBody
    @Override
    public ResponseEntity<List<TreeNode>> currentPermissionTree() {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        // The tree is built from the signed-in user's id and tenant id.
        List<TreeNode> result = roleService.treeTenantPackageNodeList(authorizedUser.getId(), authorizedUser.getTenantId());
        return ResponseEntity.ok(result);
    }

    @AuthorizedDefinition(resources = "xforce:ucenter:role-resourceset:save")
    @Operation(description = "批量绑定全局角色和功能集合2.0-6", tags = "role")
    @Override
    public ResponseBoolenEntity<Boolean, RoleModel.Request.BindResourceSet> bindResourceSets(@Parameter(required = true) String tenantKey,
                                                                          @Parameter(required = false) Boolean byTenantCode,
                                                                          List<RoleModel.Request.BindResourceSet> bindResourceSets) {
        // toTenantId runs first, so any error it raises for the key stops the request. Its result
        // is not passed on: bindResourceSetsOld receives only the list, and its response is
        // returned unwrapped.
        this.toTenantId(tenantKey, byTenantCode);
        return this.roleService.bindResourceSetsOld(bindResourceSets);
    }
}
