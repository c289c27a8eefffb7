/*
 * Plans and applies changes to one role and to its links with users, organizations, resourcesets
 * and service packages, keeping all per-call state in a PersistenceRoleContext. preProcess runs
 * once per context, guarded by its preProcessed flag: it checks the role id, resolves tenant and
 * role, drops ids that appear in both a bind and an unbind set, loads the existing link rows and,
 * when asked, the acting user's grant scope. The bind and unbind methods then turn requested ids
 * into inserting and deleting sets on the context, and finalSaveContext writes those sets in one
 * transaction. saveBasicRole saves the role row itself and puts its id on the context, which the
 * bind methods copy into each new link row; bindResourcesets also creates, updates or deletes a
 * per-role customized resourceset directly.
 */
package com.calnelor.business.role.service;

import com.alibaba.excel.util.StringUtils;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.ResourcesetResourceRelModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.api.model.RoleResourcesetRelModel;
import com.calnelor.api.model.RoleServicePackageModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.business.role.context.AbstractPersistenceRoleContext;
import com.calnelor.business.role.context.PersistenceRoleContext;
import com.calnelor.business.tenant.service.PreRoleService;
import com.calnelor.business.user.context.LoadUserContext;
import com.calnelor.business.user.service.LoadUserService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.context.OrgScopeService;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.ResourcesetResourceRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleOrgRelDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleServicePackageDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.ResourcesetResourceRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleServicePackage;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.query.RoleOrgRelQueryHelper;
import com.calnelor.query.RoleQueryHelper;
import com.calnelor.query.RoleServicePackageQueryHelper;
import com.calnelor.query.RoleUserRelQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.utils.uuid.UUID;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Holds no state of its own beyond injected collaborators; every method reads and writes the
 * context it is handed, so results of one call reach the next only through that context.
 */
@Service
public class PersistenceRoleService {

    private static final Logger log = LoggerFactory.getLogger(PersistenceRoleService.class);
    private final RoleDao roleDao;
    private final RoleOrgRelDao roleOrgRelDao;
    private final ResourcesetDao resourcesetDao;
    private final ResourcesetResourceRelDao resourcesetResourceRelDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;
    private final RoleServicePackageDao roleServicePackageDao;
    private final RoleUserRelDao roleUserRelDao;
    private final TenantDao tenantDao;
    private final UserDao userDao;
    private final ResourcesetService resourcesetService;
    private final LoadUserService loadUserService;
    private final ResourceService resourceService;
    private final OrgScopeService orgScopeService;

    /**
     * Constructor injection: Spring supplies every DAO and service, and all are kept in final
     * fields.
     */
    public PersistenceRoleService(RoleDao roleDao, RoleOrgRelDao roleOrgRelDao, ResourcesetDao resourcesetDao,
                                  ResourcesetResourceRelDao resourcesetResourceRelDao,
                                  RoleResourcesetRelDao roleResourcesetRelDao, RoleServicePackageDao roleServicePackageDao,
                                  RoleUserRelDao roleUserRelDao, TenantDao tenantDao, UserDao userDao,
                                  ResourcesetService resourcesetService, LoadUserService loadUserService,
                                  ResourceService resourceService, OrgScopeService orgScopeService) {
        this.roleDao = roleDao;
        this.roleOrgRelDao = roleOrgRelDao;
        this.resourcesetDao = resourcesetDao;
        this.resourcesetResourceRelDao = resourcesetResourceRelDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
        this.roleServicePackageDao = roleServicePackageDao;
        this.roleUserRelDao = roleUserRelDao;
        this.tenantDao = tenantDao;
        this.userDao = userDao;
        this.resourcesetService = resourcesetService;
        this.loadUserService = loadUserService;
        this.resourceService = resourceService;
        this.orgScopeService = orgScopeService;
    }

    /**
     * Idempotent entry point that every public bind, unbind and save method calls first. It
     * validates the context's role id, settles which tenant applies and, for a
     * PersistenceRoleContext, runs preProcessContext; only the first call on a context does this
     * work.
     */
    public <C extends AbstractPersistenceRoleContext> void preProcess(C context) {
        Assert.notNull(context, "context must not be null");
        // Once set, the flag makes later calls return at once, so values a caller changes after
        // the first call, such as a role id assigned by saveBasicRole, do not trigger a reload of
        // existing links or scope.
        if (context.isPreProcessed()) {
            log.info("context.isPreProcessed, return");
            return;
        }
        log.info("preProcess.class = {}, context = {}", context.getClass().getSimpleName(), context);
        Optional<Long> tenantIdOptional = Optional.empty();
        if (context instanceof PersistenceRoleContext) {
            // check role
            Long roleId = ((PersistenceRoleContext) context).getRoleId();
            // Fails fast when an explicit role id has no row; the loaded entity is discarded here
            // because preProcessContext fetches the role again with its tenant graph.
            if (roleId != null) {
                roleDao.findById(roleId).orElseThrow(() -> new InvalidDataException(MessageFormat.format("未找到角色实体{0}", String.valueOf(roleId))));
            }
            RoleModel.Request.Save roleRequest = ((PersistenceRoleContext) context).getRoleRequest();
            // The request's tenant id is used only when the context carries none, so a tenant id
            // already on the context wins.
            if (roleRequest != null && context.getTenantId() == null && roleRequest.getTenantId() != null) {
                tenantIdOptional = Optional.of(roleRequest.getTenantId());
            }
        }

        Tenant tenant = context.getTenant();
        // A request tenant id is never copied straight into tenantId: it only loads the Tenant,
        // and only when no tenant entity is set and the id is positive; preProcessContext later
        // copies the id from the role or tenant. With no request id, an existing tenant entity
        // supplies tenantId instead.
        if (tenantIdOptional.isPresent()) {
            Long tenantId = tenantIdOptional.get();
            if (tenant == null && tenantId > 0) {
                tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId:" + tenantId + ")"));
                context.setTenant(tenant);
            }
        } else if (tenant != null) {
            context.setTenantId(tenant.getTenantId());
        }

        // Role resolution, relation loading and scope loading apply only to
        // PersistenceRoleContext; other context types stop after tenant resolution.
        if (context instanceof PersistenceRoleContext) {
            preProcessContext((PersistenceRoleContext) context);
        }
        // Set last, so if any lookup above throws, the flag stays false and the next call repeats
        // the whole preparation.
        context.setPreProcessed(Boolean.TRUE);
    }

    /**
     * Fills resourcesetIdsScope and resourceIdsScope with what the acting user may grant, for
     * filterScopePredicate to check later. It does nothing unless filterScopeByAuthorizedUser is
     * set or when no user is found, and it skips loading when both scopes are already present. It
     * must run after loadExistResourcesetRels, because resourcesets already bound to the role, and
     * their resources, are added to the scope.
     */
    private void loadAuthorizedResourcesetIds(PersistenceRoleContext context) {
        log.info("loadAuthorizedResourcesetIds.context = {}", context);
        if (!context.isFilterScopeByAuthorizedUser()) {
            return;
        }
        IAuthorizedUser authorizedUser = context.getAuthorizedUser();
        if (authorizedUser == null) {
            // Falls back to the user bound to the current request by UserInfoHolder and stores it
            // on the context so later steps see the same user.
            authorizedUser = UserInfoHolder.get();
            if (authorizedUser == null) {
                log.warn("authorizedUser == null, 没有获取到用户上下文");
                return;
            }
            context.setAuthorizedUser(authorizedUser);
        }
        // A scope supplied by the caller is kept as is; only a missing one is computed below.
        if (context.getResourcesetIdsScope() != null
                && context.getResourceIdsScope() != null) {
            return;
        }
        // Requests the resourceDetail extra info; the user read back from the same context
        // supplies the resourceset and resource ids used below.
        LoadUserContext loadUserContext = LoadUserContext.builder()
                .userId(authorizedUser.getId())
                .loginId(authorizedUser.getLoginId())
                .extraInfoDimension(BinaryUtils.toBinary(ExtraInfo.resourceDetail))
                .build();
        loadUserService.loadUser(loadUserContext);
        User user = loadUserContext.getUser();
        // Stays null when resourcesetIdsScope was already set, and then resources of the role's
        // existing resourcesets are not added to resourceIdsScope either.
        Set<Long> existResourcesetIds = null;
        if (context.getResourcesetIdsScope() == null) {
            Set<Long> resourcesetIdsScope;
            // Resourceset scope is the union of the user's role resourcesets, admin resourcesets
            // and the role's current resourcesets. A user with none of these gets an empty, not
            // null, scope; an empty set still switches filtering on in filterScopePredicate,
            // whereas null switches it off.
            if (CollectionUtils.isEmpty(user.getRoleResourcesetIds())) {
                resourcesetIdsScope = new HashSet<>();
            } else {
                resourcesetIdsScope = user.getRoleResourcesetIds();
            }
            if (CollectionUtils.isNotEmpty(user.getAdminResourcesetIds())) {
                resourcesetIdsScope.addAll(user.getAdminResourcesetIds());
            }
            if (CollectionUtils.isNotEmpty(context.getExistResourcesetRels())) {
                existResourcesetIds = context.getExistResourcesetRels().stream()
                        .map(RoleResourcesetRel::getResousesetId)
                        .collect(Collectors.toSet());
                resourcesetIdsScope.addAll(existResourcesetIds);
            }
            context.setResourcesetIdsScope(resourcesetIdsScope);
        }
        if (context.getResourceIdsScope() == null) {
            Set<Long> resourceIdsScope;
            // Resource scope starts from the user's final resources, ignoring null ids.
            if (CollectionUtils.isEmpty(user.getFinalResources())) {
                resourceIdsScope = new HashSet<>();
            } else {
                resourceIdsScope = user.getFinalResources().stream()
                        .map(Resource::getResourceId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
            }

            // Adds resources of the role's current resourcesets, queried by resourceId only.
            // Example: user final resources {1}, role already bound to resourceset 5 whose rows
            // hold resources 100 and 101, scope becomes {1, 100, 101}.
            if (CollectionUtils.isNotEmpty(existResourcesetIds)) {
                List<ResourcesetResourceRel> resourcesetResourceRels = resourcesetResourceRelDao.findAttributes(
                        ResourcesetResourceRelModel.Request.Query.builder()
                                .resourcesetIds(existResourcesetIds)
                                .attributes(Stream.of("resourceId").collect(Collectors.toSet()))
                                .build(),
                        Sort.unsorted()
                );
                if (CollectionUtils.isNotEmpty(resourcesetResourceRels)) {
                    Set<Long> existResourceIds = resourcesetResourceRels.stream()
                            .map(ResourcesetResourceRel::getResourceId)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toSet());
                    resourceIdsScope.addAll(existResourceIds);
                }
            }
            context.setResourceIdsScope(resourceIdsScope);
        }
    }

    /**
     * Resolves the role, tenant and all bind/unbind id sets on a PersistenceRoleContext, then
     * loads existing link rows and the grant scope. Within this class it is called only from
     * preProcess, before the flag is set; the order of the steps below matters because later ones
     * read values earlier ones write.
     */
    private void preProcessContext(PersistenceRoleContext context) {
        log.info("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.isPreProcessed()) {
            return;
        }

        // Context values take precedence; the save request only fills a role id or code the
        // context lacks.
        Long tenantId = context.getTenantId();
        Long roleId = context.getRoleId();
        String roleCode = context.getRoleCode();
        Optional<Role> roleOptional;
        RoleModel.Request.Save roleRequest = context.getRoleRequest();
        if (roleRequest != null) {
            if (roleCode == null) {
                roleCode = roleRequest.getRoleCode();
            }
            if (roleId == null) {
                roleId = roleRequest.getId();
            }
        }
        // A role already on the context is used without a query; otherwise lookup is by positive
        // id, or by code plus positive tenant id, and no query is made when neither is available.
        roleOptional = Optional.ofNullable(context.getRole());
        if (!roleOptional.isPresent()) {
            RoleModel.Request.Query.QueryBuilder roleQueryBuilder = RoleModel.Request.Query.builder();
            boolean okWithFindRole = Boolean.FALSE;
            if (roleId != null && roleId > 0) {
                roleQueryBuilder = roleQueryBuilder.id(roleId);
                okWithFindRole = Boolean.TRUE;
            } else if (StringUtils.isNotBlank(roleCode) && tenantId != null && tenantId > 0) {
                roleQueryBuilder = roleQueryBuilder.roleCode(roleCode)
                        .tenantId(tenantId);
                okWithFindRole = Boolean.TRUE;
            }
            // The tenant is fetched with the role through the named entity graph because it is
            // copied onto the context right after.
            if (okWithFindRole) {
                roleOptional = roleDao.findOne(
                        RoleQueryHelper.querySpecification(roleQueryBuilder.build())
                        , EntityGraphs.named("Role.graph.tenant"));
                // A missing role is an error only when looked up by id; a lookup by code that
                // finds nothing leaves the role empty, so saveBasicRole will then fill a new
                // entity.
                if (!roleOptional.isPresent() && (roleId != null && roleId > 0)) {
                    String message = "非法的角色(id:" + roleId + ")";
                    throw new IllegalArgumentException(message);
                }
            }
        }
        // A found role overrides the context's role id, code, tenant and tenant id, so the role's
        // own tenant wins over any tenant taken from the request. Example: request tenant 3 for
        // role 8 that belongs to tenant 5 leaves tenantId 5.
        if (roleOptional.isPresent()) {
            Role role = roleOptional.get();
            context.setRole(role);
            context.setRoleId(role.getId());
            roleId = role.getId();
            tenantId = role.getTenantId();
            context.setTenant(role.getTenant());
            context.setRoleCode(role.getCode());
            context.setTenantId(tenantId);

            // Editing an ORG-type role requires the acting user's org scope to overlap the orgs
            // the role is bound to; only the orgId column is read. Example: role bound to orgs
            // {10, 20}; a scope of {20, 30} passes, a scope of {30} or an empty scope throws
            // InvalidDataException. The check is skipped when the role has no bound orgs or no
            // positive tenant id.
            if (Objects.equals(RoleTypeEnum.ORG.value(), role.getType())) {
                List<RoleOrgRel> roleOrgRels = roleOrgRelDao.findAttributes(RoleOrgRelModel.Request.Query.builder()
                                .roleId(role.getId())
                                .attributes(Stream.of("orgId").collect(Collectors.toSet()))
                                .build(),
                        Sort.unsorted()
                );
                if (!roleOrgRels.isEmpty()) {
                    Set<Long> roleOrgIds = roleOrgRels.stream().map(RoleOrgRel::getOrgId).filter(Objects::nonNull).collect(Collectors.toSet());
                    if (!roleOrgIds.isEmpty() && tenantId != null && tenantId > 0) {
                        // filterOrgScope is given the whole context, so the tenant entity is
                        // loaded first when the role did not carry one.
                        if (context.getTenant() == null) {
                            String message = "未找到租户实体(tenantId:" + tenantId + ")";
                            Tenant tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException(message));
                            context.setTenant(tenant);
                        }
                        orgScopeService.filterOrgScope(context);
                        List<OrgStruct> orgScope = context.getOrgScope();
                        if(orgScope == null || orgScope.isEmpty()){
                            log.info("orgScope.isEmpty, {}", "当前用户不是组织管理员");
                            throw new InvalidDataException("当前用户不是组织管理员");
                        }
                        // Org ids of the scope; an empty result throws the same way as an empty
                        // scope.
                        Set<Long> orgIdScope = orgScope.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
                        if(orgIdScope.isEmpty()){
                            log.info("orgIdScope.isEmpty, {}", "当前用户不是组织管理员");
                            throw new InvalidDataException("当前用户不是组织管理员");
                        }
                        if(roleOrgIds.stream()
                                .noneMatch(roleOrgId-> orgIdScope.stream()
                                        .anyMatch(orgId -> orgId.equals(roleOrgId)))){
                            log.info("roleOrgIds.stream().noneMatch(roleOrgId -> orgIdScope.stream().anyMatch(orgId -> orgId.equals(roleOrgId))), {}", "当前用户不是组织管理员");
                            throw new InvalidDataException("当前用户不是组织管理员");
                        }
                    }
                }
            }
        }
        // PRE-type roles always use PreRoleService.PRE_TENANT_ID with no tenant entity, overriding
        // the role's tenant; the fallback at the end of this method only copies from a non-null
        // tenant, and the tenant is now null.
        if (Objects.equals(RoleTypeEnum.PRE.value(), context.getRoleType())) {
            context.setTenantId(PreRoleService.PRE_TENANT_ID);
            context.setTenant(null);
        }

        // An id in both the bind and unbind set is only unbound. Example: binding {1, 2, 3} with
        // unbinding {2} becomes {1, 3}. Nulls are dropped only when both sets are non-empty.
        Set<Long> bindingUserIds = context.getBindingUserIds();
        Set<Long> unbindingUserIds = context.getUnbindingUserIds();
        if (CollectionUtils.isNotEmpty(bindingUserIds)
                && CollectionUtils.isNotEmpty(unbindingUserIds)) {
            bindingUserIds = bindingUserIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> !unbindingUserIds.contains(id))
                    .collect(Collectors.toSet());
            context.setBindingUserIds(bindingUserIds);
        }
        // Same rule for orgs: unbind wins over bind.
        Set<Long> bindingOrgIds = context.getBindingOrgIds();
        Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
        if (CollectionUtils.isNotEmpty(bindingOrgIds)
                && CollectionUtils.isNotEmpty(unbindingOrgIds)) {
            bindingOrgIds = bindingOrgIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> !unbindingOrgIds.contains(id))
                    .collect(Collectors.toSet());
            context.setBindingOrgIds(bindingOrgIds);
        }

        // Resourceset ids in the request replace the context's binding set only when non-empty.
        // The overwrite flag is only ever switched on here, never off, so a TRUE set by the caller
        // survives.
        Set<Long> bindingResourcesetIds = null;
        if (roleRequest != null && roleRequest.getBindResourceSets() != null) {
            if (CollectionUtils.isNotEmpty(roleRequest.getBindResourceSets().getResourcesetIds())) {
                bindingResourcesetIds = new HashSet<>(roleRequest.getBindResourceSets().getResourcesetIds());
                context.setBindingResourcesetIds(bindingResourcesetIds);
            }
            if (roleRequest.getBindResourceSets().isOverwrite()) {
                context.setIsResourcesetOverwrite(Boolean.TRUE);
            }
        }
        // Scope filtering here uses only a resourcesetIdsScope set by the caller;
        // loadAuthorizedResourcesetIds runs at the end of this method, so a scope it computes does
        // not narrow these ids. An empty or null scope leaves both sets unfiltered.
        Optional<Set<Long>> unbindingResourcesetIdsOptional = Optional.empty();
        if (CollectionUtils.isNotEmpty(context.getBindingResourcesetIds())
                || CollectionUtils.isNotEmpty(context.getUnbindingResourcesetIds())) {
            Set<Long> resourcesetIdsScope = context.getResourcesetIdsScope();
            if (CollectionUtils.isNotEmpty(resourcesetIdsScope)) {
                if (CollectionUtils.isNotEmpty(context.getBindingResourcesetIds())) {
                    // The scoped binding set is kept in the local variable, which later narrows
                    // request resources; it reaches the context only through the unbind step
                    // below.
                    bindingResourcesetIds = context.getBindingResourcesetIds().stream()
                            .filter(resourcesetIdsScope::contains)
                            .collect(Collectors.toSet());
                }
                if (CollectionUtils.isNotEmpty(context.getUnbindingResourcesetIds())) {
                    unbindingResourcesetIdsOptional = Optional.of(context.getUnbindingResourcesetIds().stream()
                            .filter(resourcesetIdsScope::contains)
                            .collect(Collectors.toSet()));
                }
            }
            // Runs only when both scoped sets exist: the context's unbinding set is replaced by
            // its scoped subset and, as with users, unbind wins. Example: binding {1, 2},
            // unbinding {2, 9}, scope {1, 2} gives unbinding {2} and binding {1}.
            if (CollectionUtils.isNotEmpty(bindingResourcesetIds) && unbindingResourcesetIdsOptional.isPresent()) {
                Set<Long> unbindingResourcesetIds = unbindingResourcesetIdsOptional.get();
                context.setUnbindingResourcesetIds(unbindingResourcesetIds);
                if (CollectionUtils.isNotEmpty(unbindingResourcesetIds)) {
                    bindingResourcesetIds = bindingResourcesetIds.stream()
                            .filter(Objects::nonNull)
                            .filter(id -> unbindingResourcesetIds.stream().noneMatch(unbindingResourcesetId -> Objects.equals(unbindingResourcesetId, id)))
                            .collect(Collectors.toSet());
                    context.setBindingResourcesetIds(bindingResourcesetIds);
                }
            }
        }


        // Resource ids already provided by the resourcesets being bound are removed from the
        // request's resources, so only extra ones reach the customized resourceset. Example:
        // resourcesets supply {100, 101}, request resources {100, 200} yields {200}. With no
        // binding resourcesets in the local set, all request resources are kept.
        if (roleRequest != null && roleRequest.getBindResources() != null && CollectionUtils.isNotEmpty(roleRequest.getBindResources().getResourceIds())) {
            Set<Long> bindingResourceIds;
            if (CollectionUtils.isNotEmpty(bindingResourcesetIds)) {
                List<Resource> resourcesOfResourceset = resourceService.listByResourcesetIds(bindingResourcesetIds, Stream.of("resourceId").collect(Collectors.toSet()));
                Set<Long> resourceIdsOfResourceset = resourcesOfResourceset.stream().map(Resource::getResourceId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                bindingResourceIds = roleRequest.getBindResources().getResourceIds().stream()
                        .filter(resourceId -> resourceIdsOfResourceset.stream().noneMatch(rid -> Objects.equals(rid, resourceId)))
                        .collect(Collectors.toSet());
            } else {
                bindingResourceIds = new HashSet<>(roleRequest.getBindResources().getResourceIds());
            }
            context.setBindingResourceIds(bindingResourceIds);
        }

        // Existing link rows can exist only for a saved role, so loaders run just for a positive
        // role id; each loader returns early when its list is already on the context.
        if (roleId != null && roleId > 0) {
            loadExistUserRels(context);
            loadExistOrgRels(context);
            loadExistResourcesetRels(context);
            loadExistRolePackages(context);
        }
        // Runs after loadExistResourcesetRels so the role's current resourcesets are included in
        // the scope.
        loadAuthorizedResourcesetIds(context);
        // Final fallback for contexts whose tenant entity was set without an id, for example the
        // request tenant loaded in preProcess when no role was found.
        if (context.getTenantId() == null && context.getTenant() != null) {
            context.setTenantId(context.getTenant().getTenantId());
        }
    }

    /**
     * Creates or updates the role row from the save request and puts the saved role and its id on
     * the context for the bind methods. Returns without preprocessing when there is no request.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveBasicRole(PersistenceRoleContext context) {
        log.info("saveBasicRole.context = {}", context);
        RoleModel.Request.Save roleRequest = context.getRoleRequest();
        if (roleRequest == null) {
            return;
        }
        preProcess(context);
        // An existing role found by preProcess is updated in place; otherwise a new entity is
        // filled.
        Role role = ObjectUtils.defaultIfNull(context.getRole(), new Role());
        // Keys, relation collections and audit fields are never copied from the request, and
        // callers may add more names via updateIgnoreProperties.
        Set<String> ignoreProperties = Stream.of(
                "id", "tenant", "type",
                "roleOrgRels", "roleResourcesetRels", "roleServicePackages", "roleUserRels",
                "createrName", "createTime", "updaterId", "updaterName", "updateTime"
        ).collect(Collectors.toSet());
        if (context.getUpdateIgnoreProperties() != null) {
            ignoreProperties.addAll(context.getUpdateIgnoreProperties());
        }
        BeanUtils.copyProperties(roleRequest, role, ignoreProperties.toArray(new String[0]));
        // Type is copied only onto a new row, so an existing role's type cannot change through
        // this method.
        if (role.getId() == null) {
            role.setType(roleRequest.getType());
        }

        // The tenant entity takes precedence over the bare tenant id; with neither, whatever
        // tenant id the role already holds stays.
        Tenant tenant = context.getTenant();
        if (tenant != null) {
            role.setTenantId(tenant.getTenantId());
        } else if (context.getTenantId() != null) {
            role.setTenantId(context.getTenantId());
        }
        // saveAndFlush makes the generated id available at once, and the bind methods copy it into
        // each new link row. preProcess has already run, so existing links are not reloaded after
        // this save.
        role = roleDao.saveAndFlush(role);
        context.setRole(role);
        context.setRoleId(role.getId());
    }

    /**
     * Computes user links to insert and, on overwrite, to delete; nothing is written until
     * finalSaveContext. It returns early only when there are no ids and overwrite is explicitly
     * FALSE; a null overwrite flag still proceeds.
     */
    public void bindUsers(PersistenceRoleContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("bindUsers.context = {}", context);
        Set<Long> bindingUserIds = context.getBindingUserIds();
        if (CollectionUtils.isEmpty(bindingUserIds) && (context.getIsUserOverwrite() != null) && !context.getIsUserOverwrite()) {
            log.debug("bindUsers, no user to bind, return");
            return;
        }

        preProcess(context);

        Long roleId = context.getRoleId();
        List<RoleUserRel> existUserRels = context.getExistUserRels();
        if (CollectionUtils.isNotEmpty(bindingUserIds)) {
            // Ids that match no user row are dropped, and the context's binding set is replaced by
            // the ids found, so the overwrite step below compares against validated ids. Example:
            // request {1, 2, 99} with no user 99 becomes {1, 2}.
            List<User> bindingUsers = userDao.listAttributes(
                    UserModel.Request.Query.builder()
                            .userIdSet(bindingUserIds)
                            .attributes(Stream.of("id", "tenantId").collect(Collectors.toSet()))
                            .build(),
                    Sort.unsorted()
            );
            bindingUserIds = bindingUsers.stream().map(User::getId).collect(Collectors.toSet());

            context.setBindingUserIds(bindingUserIds);
            // Each link takes its user's own tenant, falling back to the context tenant; on a
            // duplicate user id the first value is kept.
            Map<Long, Long> userIdTenantIdMap = bindingUsers.stream()
                    .collect(Collectors.toMap(User::getId, User::getTenantId, (oldKey, newKey) -> oldKey));
            // Users already linked to the role are skipped. Example: existing links for users {2,
            // 3} and binding {1, 2} insert only user 1.
            Set<RoleUserRel> insertingUserRels = bindingUserIds.stream()
                    .filter(id -> CollectionUtils.isEmpty(existUserRels) ? Boolean.TRUE : existUserRels.stream().map(RoleUserRel::getUserId).noneMatch(id::equals))
                    .map(userId -> {
                        RoleUserRel userRel = new RoleUserRel();
                        userRel.setRoleId(roleId);
                        userRel.setUserId(userId);
                        userRel.setTenantId(
                                userIdTenantIdMap.getOrDefault(userId, context.getTenantId())
                        );
                        return userRel;
                    })
                    .collect(Collectors.toSet());
            context.setInsertingUserRels(insertingUserRels);
        }

        // With overwrite TRUE, every existing link whose user is not in the validated binding set
        // is queued for deletion, and with an empty binding set all existing links are. Continuing
        // the example, the link for user 3 is deleted. Deletions accumulate with those added by
        // unbindUsers.
        if (Boolean.TRUE.equals(context.getIsUserOverwrite()) && CollectionUtils.isNotEmpty(existUserRels)) {

            Set<RoleUserRel> deletingUserRels = existUserRels.stream()
                    .filter(rel -> CollectionUtils.isEmpty(context.getBindingUserIds()) ? Boolean.TRUE : context.getBindingUserIds().stream().noneMatch(id -> Objects.equals(id, rel.getUserId())))
                    .collect(Collectors.toSet());
            context.addDeletingUserRels(deletingUserRels);
        }
    }

    /**
     * Queues deletion of existing links whose user is in the unbinding set. Ids with no existing
     * link are ignored, and nothing happens when no links were loaded.
     */
    public void unbindUsers(PersistenceRoleContext context) {
        log.info("unbindUsers.context = {}", context);
        Set<Long> unbindingUserIds = context.getUnbindingUserIds();
        if (CollectionUtils.isEmpty(unbindingUserIds)) {
            log.debug("unbindUsers, no user to unbind");
            return;
        }
        preProcess(context);
        List<RoleUserRel> existUserRels = context.getExistUserRels();
        if (CollectionUtils.isNotEmpty(existUserRels)) {
            Set<RoleUserRel> deletingUserRels = existUserRels.stream()
                    .filter(rel -> unbindingUserIds.stream().anyMatch(userId -> Objects.equals(userId, rel.getUserId())))
                    .collect(Collectors.toSet());
            context.addDeletingUserRels(deletingUserRels);
        }
    }

    /**
     * Same plan as bindUsers for org links, without checking that the org ids exist; every new
     * link gets the context's tenant id. Unlike bindUsers, the inserting set is always replaced,
     * with an empty set when no ids are given, so an earlier inserting set on the context is
     * cleared.
     */
    public void bindOrgs(PersistenceRoleContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("bindOrgs.context = {}", context);
        Set<Long> bindingOrgIds = context.getBindingOrgIds();
        if (CollectionUtils.isEmpty(bindingOrgIds) && (context.getIsOrgOverwrite() != null) && !context.getIsOrgOverwrite()) {
            log.debug("bindOrgs, no org to bind, return");
            return;
        }

        preProcess(context);

        Long roleId = context.getRoleId();
        List<RoleOrgRel> existOrgRels = context.getExistOrgRels();
        Set<RoleOrgRel> insertingOrgRels;
        if (CollectionUtils.isNotEmpty(bindingOrgIds)) {
            insertingOrgRels = bindingOrgIds.stream()
                    .filter(id -> CollectionUtils.isEmpty(existOrgRels) ? Boolean.TRUE : existOrgRels.stream().map(RoleOrgRel::getOrgId).noneMatch(relOrgId -> Objects.equals(id, relOrgId)))
                    .map(orgId -> {
                        RoleOrgRel roleOrgRel = new RoleOrgRel();
                        roleOrgRel.setTenantId(context.getTenantId());
                        roleOrgRel.setRoleId(roleId);
                        roleOrgRel.setOrgId(orgId);
                        return roleOrgRel;
                    })
                    .collect(Collectors.toSet());
        } else {
            insertingOrgRels = new HashSet<>();
        }

        context.setInsertingOrgRels(insertingOrgRels);
        // Overwrite TRUE queues every existing org link whose org is not in the binding set; with
        // no binding ids all existing links go.
        if (Boolean.TRUE.equals(context.getIsOrgOverwrite()) && CollectionUtils.isNotEmpty(existOrgRels)) {
            Set<RoleOrgRel> deletingOrgRels = existOrgRels.stream()
                    .filter(rel -> CollectionUtils.isEmpty(bindingOrgIds) ? Boolean.TRUE : bindingOrgIds.stream().noneMatch(id -> Objects.equals(id, rel.getOrgId())))
                    .collect(Collectors.toSet());
            context.addDeletingOrgRels(deletingOrgRels);
        }
    }

    /**
     * Queues deletion of existing org links whose org id is in the unbinding set; unknown ids are
     * ignored.
     */
    public void unbindOrgs(PersistenceRoleContext context) {
        log.info("unbindOrgs.context = {}", context);
        Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
        if (CollectionUtils.isEmpty(unbindingOrgIds)) {
            log.debug("unbindOrgs, no org to unbind");
            return;
        }
        preProcess(context);
        List<RoleOrgRel> existOrgRels = context.getExistOrgRels();
        if (CollectionUtils.isNotEmpty(existOrgRels)) {
            Set<RoleOrgRel> deletingOrgRels = existOrgRels.stream()
                    .filter(rel -> unbindingOrgIds.stream().anyMatch(orgId -> Objects.equals(orgId, rel.getOrgId())))
                    .collect(Collectors.toSet());
            context.addDeletingOrgRels(deletingOrgRels);
        }
    }

    /**
     * Same plan for service package links: new links carry role and package id only, packages
     * already linked are skipped, and overwrite TRUE queues deletion of links for packages not in
     * the binding set.
     */
    public void bindPackages(PersistenceRoleContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("bindPackages.context = {}", context);
        Set<Long> bindingPackageIds = context.getBindingPackageIds();
        if (CollectionUtils.isEmpty(bindingPackageIds) && (context.getIsPackageOverwrite() != null) && !context.getIsPackageOverwrite()) {
            log.debug("bindPackages, no package to bind, return");
            return;
        }
        preProcess(context);
        Long roleId = context.getRoleId();
        List<RoleServicePackage> existPackageRels = context.getExistRolePackages();
        if (CollectionUtils.isNotEmpty(bindingPackageIds)) {
            Set<RoleServicePackage> insertingPackageRels = bindingPackageIds.stream()
                    .filter(id -> CollectionUtils.isEmpty(existPackageRels) ? Boolean.TRUE : existPackageRels.stream().map(RoleServicePackage::getServicePackageId).noneMatch(relPackageId -> Objects.equals(id, relPackageId)))
                    .map(packageId -> {
                        RoleServicePackage packageRel = new RoleServicePackage();
                        packageRel.setRoleId(roleId);
                        packageRel.setServicePackageId(packageId);
                        return packageRel;
                    })
                    .collect(Collectors.toSet());
            context.setInsertingPackageRels(insertingPackageRels);
        }

        if (Boolean.TRUE.equals(context.getIsPackageOverwrite()) && CollectionUtils.isNotEmpty(existPackageRels)) {
            Set<RoleServicePackage> deletingPackageRels = existPackageRels.stream()
                    .filter(rel -> CollectionUtils.isEmpty(bindingPackageIds) ? Boolean.TRUE : bindingPackageIds.stream().noneMatch(packageId -> Objects.equals(packageId, rel.getServicePackageId())))
                    .collect(Collectors.toSet());
            context.addDeletingPackageRels(deletingPackageRels);
        }
    }

    /**
     * Queues deletion of existing package links whose package id is in the context's unbinding
     * package ids, held here in a local named unbindingResourcesetIds.
     */
    public void unbindPackages(PersistenceRoleContext context) {
        log.debug("unbindPackages.context = {}", context);
        Set<Long> unbindingResourcesetIds = context.getUnbindingPackageIds();
        if (CollectionUtils.isEmpty(unbindingResourcesetIds)) {
            log.debug("unbindPackages, no package to unbind, return");
            return;
        }
        preProcess(context);
        List<RoleServicePackage> existPackageRels = context.getExistRolePackages();
        if (CollectionUtils.isNotEmpty(existPackageRels)) {
            Set<RoleServicePackage> deletingPackageRels = existPackageRels.stream()
                    .filter(rel -> unbindingResourcesetIds.stream().anyMatch(packageId -> Objects.equals(packageId, rel.getServicePackageId())))
                    .collect(Collectors.toSet());
            context.addDeletingPackageRels(deletingPackageRels);
        }
    }

    /**
     * Plans the role's resourceset links and maintains its customized resourceset, the per-role
     * set holding resources granted one by one. It always preprocesses and has no early return.
     * Resources fully covered by a bound resourceset are removed from the individual list; what
     * remains goes into the customized resourceset, which is created, updated or deleted here
     * directly rather than in finalSaveContext. The role must be on the context when a customized
     * resourceset is created, because its name comes from the role.
     */
    public void bindResourcesets(PersistenceRoleContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("bindResourcesets.context = {}", context);
        preProcess(context);

        Set<Long> bindingResourcesetIds = context.getBindingResourcesetIds();
        Set<Long> bindingResourceIds = context.getBindingResourceIds();

        // Overwrite with no resourcesets to bind turns every existing link except the customized
        // one into an unbind request; unbindResourcesets must run afterwards to queue those
        // deletions.
        if (CollectionUtils.isEmpty(bindingResourcesetIds) && Boolean.TRUE.equals(context.getIsResourcesetOverwrite())) {
            // Loads existing links if preprocessing did not, for example when the role id arrived
            // after preProcess ran.
            if (context.getExistResourcesetRels() == null) {
                loadExistResourcesetRels(context);
            }
            List<RoleResourcesetRel> existResourcesetRels = context.getExistResourcesetRels();
            if (CollectionUtils.isNotEmpty(existResourcesetRels)) {
                context.addUnbindingResourcesetIds(existResourcesetRels.stream()
                        .map(RoleResourcesetRel::getResousesetId)
                        .filter(resourcesetId -> !Objects.equals(resourcesetId, context.getCustomizedResourcesetId()))
                        .collect(Collectors.toSet()));
            }
        }

        Long roleId = context.getRoleId();
        Long tenantId = context.getTenantId();
        List<RoleResourcesetRel> existResourcesetRels = context.getExistResourcesetRels();
        // Resourcesets the role will hold: existing union binding, or null when there are none.
        Set<Long> finalResourcesetIds;
        if (CollectionUtils.isNotEmpty(existResourcesetRels) && CollectionUtils.isNotEmpty(bindingResourcesetIds)) {
            finalResourcesetIds = Stream.concat(existResourcesetRels.stream().map(RoleResourcesetRel::getResousesetId), bindingResourcesetIds.stream())
                    .collect(Collectors.toSet());
        } else if (CollectionUtils.isNotEmpty(existResourcesetRels)) {
            finalResourcesetIds = existResourcesetRels.stream()
                    .map(RoleResourcesetRel::getResousesetId)
                    .collect(Collectors.toSet());
        } else if (CollectionUtils.isNotEmpty(bindingResourcesetIds)) {
            finalResourcesetIds = bindingResourcesetIds;
        } else {
            finalResourcesetIds = null;
        }
        Map<Long, Set<Long>> finalResourceIdOfResourcesets;

        if (CollectionUtils.isNotEmpty(finalResourcesetIds)) {
            // Resources per resourceset, read as resourceId and resourcesetId only; rows of a
            // known customized resourceset are left out so its own contents never count as
            // coverage.
            List<ResourcesetResourceRel> finalResourcesetResourceRels = resourcesetResourceRelDao.findAttributes(
                    ResourcesetResourceRelModel.Request.Query.builder()
                            .resourcesetIds(finalResourcesetIds)
                            .attributes(Stream.of("resourceId", "resourcesetId").collect(Collectors.toSet()))
                            .build(),
                    Sort.unsorted()
            );

            finalResourceIdOfResourcesets = finalResourcesetResourceRels.stream()
                    .filter(rel -> Objects.nonNull(rel) && context.getCustomizedResourcesetId() == null ? Boolean.TRUE : !Objects.equals(rel.getResourcesetId(), context.getCustomizedResourcesetId()))
                    .collect(Collectors.groupingBy(ResourcesetResourceRel::getResourcesetId, Collectors.mapping(ResourcesetResourceRel::getResourceId, Collectors.toSet())));
        } else {
            finalResourceIdOfResourcesets = Collections.emptyMap();
        }
        // A resourceset whose every resource is in the requested list makes those resources
        // redundant, and they are removed. Example: resourceset 7 holds {1, 2}, requested {1, 2,
        // 3} becomes {3}; resourceset 8 holding {3, 4} is not fully covered and removes nothing.
        // Each pass sees the list left by the previous one.
        if (CollectionUtils.isNotEmpty(bindingResourceIds)) {
            for (Map.Entry<Long, Set<Long>> entry : finalResourceIdOfResourcesets.entrySet()) {
                Set<Long> resourceIds = entry.getValue();
                if (CollectionUtils.isEmpty(resourceIds)) {
                    continue;
                }
                boolean containsAll = CollectionUtils.containsAll(bindingResourceIds, resourceIds);
                if (containsAll) {
                    bindingResourceIds = bindingResourceIds.stream()
                            .filter(resourceId -> resourceIds.stream().noneMatch(Predicate.isEqual(resourceId)))
                            .collect(Collectors.toSet());
                }
            }
        }


        // No individual resources remain. Only with resource overwrite TRUE is the customized
        // resourceset deleted, at once through the DAO, and its link queued for deletion; in every
        // case the customized id is cleared, so later filters no longer exempt it.
        if (CollectionUtils.isEmpty(bindingResourceIds)) {
            log.info("bindResources, no roleRequest to bind");
            if (Boolean.TRUE.equals(context.getIsResourceOverwrite())) {
                loadCustomizedResourceset(context);
                Resourceset customizedResourceset = context.getCustomizedResourceset();
                if (customizedResourceset != null) {
                    resourcesetDao.delete(customizedResourceset);
                    if (CollectionUtils.isNotEmpty(context.getExistResourcesetRels())) {
                        List<RoleResourcesetRel> deletingResourcesetRels = context.getExistResourcesetRels()
                                .stream()
                                .filter(rel -> Objects.equals(customizedResourceset.getResourcesetId(), rel.getResousesetId()))
                                .collect(Collectors.toList());
                        context.addDeletingResourcesetRels(deletingResourcesetRels);
                    }
                }
            }
            context.setCustomizedResourcesetId(null);
        } else {
            // Individual resources remain: the existing customized resourceset receives them,
            // honouring the resource overwrite flag, or a new one is created for the role with a
            // random UUID as its code.
            Role role = context.getRole();

            loadCustomizedResourceset(context);
            Resourceset resourceset;
            if (context.getCustomizedResourceset() != null) {
                resourceset = context.getCustomizedResourceset();
                resourcesetService.bindResources(resourceset, ResourcesetModel.Request.BindResources.builder()
                        .resourceIds(new ArrayList<>(bindingResourceIds))
                        .isOverwrite(context.getIsResourceOverwrite())
                        .build());
            } else {
                ResourcesetModel.Request.Save resourcesetSave = new ResourcesetModel.Request.Save();
                resourcesetSave.setResourcesetName(role.getName() + "_自定义功能集");
                resourcesetSave.setResourcesetCode(UUID.randomUUID().toString());
                resourcesetSave.setResourcesetDesc("自定义功能集");
                resourcesetSave.setStatus(1);
                resourcesetSave.setAppId(1L);
                resourcesetSave.setValidatedAppId(Boolean.FALSE);
                resourcesetSave.setBindResources(ResourcesetModel.Request.BindResources.builder()
                        .resourceIds(new ArrayList<>(bindingResourceIds))
                        .isOverwrite(context.getIsResourcesetOverwrite())
                        .build());
                resourcesetSave.setRoleId(role.getId());
                resourceset = resourcesetService.create(resourcesetSave);
            }
            // The customized resourceset id joins the binding set, so a link to it is planned
            // below if the role lacks one.
            context.setCustomizedResourcesetId(resourceset.getResourcesetId());
            context.addBindingResourcesetId(resourceset.getResourcesetId());
        }
        if (CollectionUtils.isNotEmpty(context.getBindingResourcesetIds())) {
            // New links skip null ids and resourcesets already linked. filterScopePredicate passes
            // the customized resourceset and throws IllegalArgumentException for any other
            // out-of-scope one, which leaves the method before the inserting set is stored.
            Set<RoleResourcesetRel> insertingResourcesetRels = context.getBindingResourcesetIds().stream()
                    .filter(Objects::nonNull)
                    .filter(resourcesetId -> CollectionUtils.isEmpty(existResourcesetRels) ? Boolean.TRUE : existResourcesetRels.stream().map(RoleResourcesetRel::getResousesetId).noneMatch(Predicate.isEqual(resourcesetId)))
                    .filter(resourcesetId -> filterScopePredicate(context).test(resourcesetId))
                    .map(resourcesetId -> {
                        RoleResourcesetRel resourcesetRel = new RoleResourcesetRel();
                        resourcesetRel.setRoleId(roleId);
                        resourcesetRel.setResousesetId(resourcesetId);
                        resourcesetRel.setTenantId(tenantId);
                        return resourcesetRel;
                    })
                    .collect(Collectors.toSet());
            context.setInsertingResourcesetRels(insertingResourcesetRels);
        }
        // Overwrite TRUE deletes existing non-customized links for resourcesets not in the binding
        // set read at the start, never the current customized one. Example: existing {4, 5,
        // customized 9}, binding {5} queues only the link to 4. The role id is stamped on each
        // queued row.
        if (context.getIsResourcesetOverwrite() != null && context.getIsResourcesetOverwrite() && CollectionUtils.isNotEmpty(existResourcesetRels)) {
            Set<RoleResourcesetRel> deletingResourcesetRels = existResourcesetRels.stream()
                    .filter(rel -> rel.getCustomized() == null || !rel.getCustomized())
                    .filter(rel -> !Objects.equals(rel.getResousesetId(), context.getCustomizedResourcesetId()))
                    .filter(rel -> CollectionUtils.isEmpty(bindingResourcesetIds) ? Boolean.TRUE : bindingResourcesetIds.stream().noneMatch(id -> Objects.equals(id, rel.getResousesetId())))
                    .peek(rel -> rel.setRoleId(roleId))
                    .collect(Collectors.toSet());
            context.addDeletingResourcesetRels(deletingResourcesetRels);
        }
    }

    /**
     * Queues deletion of existing resourceset links listed in the unbinding set, including any
     * added by bindResourcesets on overwrite, so it must run after bindResourcesets for those to
     * take effect. Returns without effect when the role is still unknown after preprocessing.
     */
    public void unbindResourcesets(PersistenceRoleContext context) {
        log.info("unbindResourcesets.context = {}", context);
        Set<Long> unbindingResourcesetIds = context.getUnbindingResourcesetIds();
        if (CollectionUtils.isEmpty(unbindingResourcesetIds)) {
            log.info("unbindResourcesets, no resourceset to unbind, return");
            return;
        }
        preProcess(context);

        if (context.getRoleId() == null) {
            return;
        }

        List<RoleResourcesetRel> existResourcesetRels = context.getExistResourcesetRels();
        if (CollectionUtils.isNotEmpty(existResourcesetRels)) {
            Set<RoleResourcesetRel> deletingResourcesetRels = existResourcesetRels.stream()
                    .filter(rel -> CollectionUtils.isEmpty(unbindingResourcesetIds) ? Boolean.FALSE : unbindingResourcesetIds.stream().anyMatch(resourcesetId -> Objects.equals(resourcesetId, rel.getResousesetId())))
                    .peek(rel -> rel.setRoleId(context.getRoleId()))
                    .collect(Collectors.toSet());
            context.addDeletingResourcesetRels(deletingResourcesetRels);
        }
    }

    /**
     * Loads the role's current user links at most once per context. Loading is skipped when
     * overwrite is explicitly FALSE and there is nothing to bind or unbind, so bind and unbind
     * then see a null list and plan nothing for existing links.
     */
    private void loadExistUserRels(PersistenceRoleContext context) {
        log.info("loadExistUserRels.context = {}", context);
        if (context.getExistUserRels() != null) {
            return;
        }
        if (((context.getIsUserOverwrite() != null) && !context.getIsUserOverwrite())
                && CollectionUtils.isEmpty(context.getBindingUserIds())
                && CollectionUtils.isEmpty(context.getUnbindingUserIds())) {
            return;
        }
        if (context.getRoleId() == null) {
            return;
        }

        RoleUserRelModel.Request.Query.QueryBuilder roleUserRelQueryBuilder = RoleUserRelModel.Request.Query.builder();
        // The tenant narrows the query only when positive.
        if (context.getTenantId() != null && context.getTenantId() > 0) {
            roleUserRelQueryBuilder = roleUserRelQueryBuilder.tenantId(context.getTenantId());
        }
        roleUserRelQueryBuilder = roleUserRelQueryBuilder.roleId(context.getRoleId());
        List<RoleUserRel> existUserRels = roleUserRelDao.findAll(
                RoleUserRelQueryHelper.querySpecification(
                        roleUserRelQueryBuilder.build()
                ), Sort.unsorted()
        );
        if (log.isDebugEnabled()) {
            log.debug("exist role-user-rels.size = {}", existUserRels.size());
        }
        context.setExistUserRels(existUserRels);
    }

    /**
     * Same caching and skip rule as the user-link loader, for org links.
     */
    private void loadExistOrgRels(PersistenceRoleContext context) {
        log.info("loadExistOrgRels.context = {}", context);
        if (context.getExistOrgRels() != null) {
            return;
        }
        if (((context.getIsOrgOverwrite() != null) && !context.getIsOrgOverwrite())
                && CollectionUtils.isEmpty(context.getBindingOrgIds())
                && CollectionUtils.isEmpty(context.getUnbindingOrgIds())) {
            return;
        }
        if (context.getRoleId() == null) {
            return;
        }

        RoleOrgRelModel.Request.Query.QueryBuilder roleOrgRelQueryBuilder = RoleOrgRelModel.Request.Query.builder();
        // Any non-null tenant id narrows this query, including zero, unlike the user-link loader,
        // which needs a positive id.
        if (context.getTenantId() != null) {
            roleOrgRelQueryBuilder = roleOrgRelQueryBuilder.tenantId(context.getTenantId());
        }
        roleOrgRelQueryBuilder = roleOrgRelQueryBuilder.roleId(context.getRoleId());
        List<RoleOrgRel> existOrgRels = roleOrgRelDao.findAll(
                RoleOrgRelQueryHelper.querySpecification(roleOrgRelQueryBuilder.build()),
                Sort.unsorted()
        );
        if (log.isDebugEnabled()) {
            log.debug("exist role-org-rels.size = {}", existOrgRels.size());
        }
        context.setExistOrgRels(existOrgRels);
    }

    /**
     * Loads resourceset links whenever the role is known, with no check of bind flags, since
     * bindResourcesets and loadAuthorizedResourcesetIds read them. It also records the customized
     * link's resourceset as the customized resourceset id.
     */
    private void loadExistResourcesetRels(PersistenceRoleContext context) {
        log.info("loadExistResourcesetRels.context = {}", context);
        if (context.getExistResourcesetRels() != null) {
            return;
        }
        if (context.getRoleId() == null) {
            return;
        }
        RoleResourcesetRelModel.Request.Query roleResourcesetRelQuery = RoleResourcesetRelModel.Request.Query.builder()
                .roleId(context.getRoleId())
                .attributes(Stream.of("root", "customized").collect(Collectors.toSet()))
                .build();
        List<RoleResourcesetRel> existResourcesetRels = roleResourcesetRelDao.findAttributes(
                roleResourcesetRelQuery,
                Sort.unsorted()
        );
        if (log.isDebugEnabled()) {
            log.debug("exist role-resourceset-rels.size = {}", existResourcesetRels.size());
        }
        context.setExistResourcesetRels(existResourcesetRels);
        // If several links are marked customized, only the first non-null resourceset id is kept;
        // with none, any customized id already on the context stays.
        if (CollectionUtils.isNotEmpty(existResourcesetRels)) {
            List<RoleResourcesetRel> customizedResourcesetRels = existResourcesetRels.stream()
                    .filter(rel -> rel.getCustomized() != null && rel.getCustomized())
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(customizedResourcesetRels)) {
                Optional<Long> customizedResourcesetIdOptional = customizedResourcesetRels.stream()
                        .map(RoleResourcesetRel::getResousesetId)
                        .filter(Objects::nonNull)
                        .findFirst();
                customizedResourcesetIdOptional.ifPresent(context::setCustomizedResourcesetId);
            }
        }
    }

    /**
     * Package links are loaded only when some package id is to be bound or unbound.
     */
    private void loadExistRolePackages(PersistenceRoleContext context) {
        log.info("loadExistRolePackages.context = {}", context);
        if (context.getExistRolePackages() != null) {
            return;
        }
        if (CollectionUtils.isEmpty(context.getBindingPackageIds())
                && CollectionUtils.isEmpty(context.getUnbindingPackageIds())) {
            return;
        }
        if (context.getRoleId() == null) {
            return;
        }
        RoleServicePackageModel.Request.Query roleServicePackageQuery = RoleServicePackageModel.Request.Query.builder()
                .roleId(context.getRoleId())
                .build();
        List<RoleServicePackage> existRolePackages = roleServicePackageDao.findAll(
                RoleServicePackageQueryHelper.querySpecification(roleServicePackageQuery),
                Sort.unsorted()
        );
        if (log.isDebugEnabled()) {
            log.debug("exist role-package-rels.size = {}", existRolePackages.size());
        }
        context.setExistRolePackages(existRolePackages);
    }

    /**
     * Finds the customized resourceset by its known id, or else by role id, and stores both entity
     * and id; when nothing is found the context is left unchanged.
     */
    private void loadCustomizedResourceset(PersistenceRoleContext context) {
        log.info("loadCustomizedResourceset.context = {}", context);
        Optional<Resourceset> optionalResourceset;
        if (context.getCustomizedResourcesetId() == null) {
            optionalResourceset = resourcesetDao.findByRoleId(context.getRoleId());
        } else {
            optionalResourceset = resourcesetDao.findById(context.getCustomizedResourcesetId());
        }
        if (optionalResourceset.isPresent()) {
            Resourceset customizedResourceset = optionalResourceset.get();
            context.setCustomizedResourceset(customizedResourceset);
            context.setCustomizedResourcesetId(customizedResourceset.getResourcesetId());
        }
    }

    /**
     * Builds the check applied to each resourceset about to be linked. It allows the customized
     * one, any id when no scope is set, ids in the resourceset scope, any id when the resource
     * scope is empty, resourcesets with no resources, and those whose resources all lie in the
     * resource scope; otherwise it throws IllegalArgumentException. Example: resource scope {100,
     * 101}; a resourceset holding {100} passes, one holding {100, 300} throws. Each id reaching
     * the resource check costs one query.
     */
    private Predicate<Long> filterScopePredicate(PersistenceRoleContext context) {
        return resourcesetId -> {
            // 自定义功能集ID 放行
            if (Objects.equals(resourcesetId, context.getCustomizedResourcesetId())) {
                return Boolean.TRUE;
            }
            // 无需过滤权限
            if (context.getResourcesetIdsScope() == null) {
                return Boolean.TRUE;
            }
            // 已持有授权功能集
            if (context.getResourcesetIdsScope().stream().anyMatch(resourcesetIdScope -> Objects.equals(resourcesetIdScope, resourcesetId))) {
                return Boolean.TRUE;
            }
            // 没有指定授权页面
            if (CollectionUtils.isEmpty(context.getResourceIdsScope())) {
                return Boolean.TRUE;
            }
            List<Long> resourceIds = resourcesetResourceRelDao.findResourceIdsByResourcesetId(resourcesetId);
            if (CollectionUtils.isEmpty(resourceIds)) {
                // 功能集没有功能
                return Boolean.TRUE;
            }
            if (resourceIds.stream().allMatch(resourceId -> context.getResourceIdsScope().stream().anyMatch(id -> Objects.equals(id, resourceId)))) {
                return Boolean.TRUE;
            }

            log.warn("当前用户未持有权限resourcesetId={}", resourcesetId);
            throw new IllegalArgumentException("不能绑定超出权限的功能集");
        };
    }

    /**
     * Writes every planned change in one transaction, rolled back on any exception: users, orgs,
     * resourcesets and packages in turn, inserts first, then deletes. Empty or null sets are
     * skipped. Unless isTenantAdminOverwrite is TRUE, context.filterTenantAdmin() runs before any
     * write.
     */
    @Transactional(rollbackFor = Exception.class)
    public void finalSaveContext(PersistenceRoleContext context) {
        log.info("finalSaveContext.context = {}", context);
        Set<RoleUserRel> insertingUserRels = context.getInsertingUserRels();
        if (context.getIsTenantAdminOverwrite() == null || !context.getIsTenantAdminOverwrite()) {
            context.filterTenantAdmin();
        }
        if (CollectionUtils.isNotEmpty(insertingUserRels)) {
            roleUserRelDao.saveAll(insertingUserRels);
        }
        Set<RoleUserRel> deletingUserRels = context.getDeletingUserRels();
        if (CollectionUtils.isNotEmpty(deletingUserRels)) {
            roleUserRelDao.deleteAll(deletingUserRels);
        }

        Set<RoleOrgRel> insertingOrgRels = context.getInsertingOrgRels();
        if (CollectionUtils.isNotEmpty(insertingOrgRels)) {
            roleOrgRelDao.saveAll(insertingOrgRels);
        }
        Set<RoleOrgRel> deletingOrgRels = context.getDeletingOrgRels();
        if (CollectionUtils.isNotEmpty(deletingOrgRels)) {
            roleOrgRelDao.deleteAll(deletingOrgRels);
        }

        Set<RoleResourcesetRel> insertingResourcesetRels = context.getInsertingResourcesetRels();
        if (CollectionUtils.isNotEmpty(insertingResourcesetRels)) {
            roleResourcesetRelDao.saveAll(insertingResourcesetRels);
        }
        Set<RoleResourcesetRel> deletingResourcesetRels = context.getDeletingResourcesetRels();
        if (CollectionUtils.isNotEmpty(deletingResourcesetRels)) {
            roleResourcesetRelDao.deleteAll(deletingResourcesetRels);
        }

        Set<RoleServicePackage> insertingPackageRels = context.getInsertingPackageRels();
        if (CollectionUtils.isNotEmpty(insertingPackageRels)) {
            roleServicePackageDao.saveAll(insertingPackageRels);
        }
        Set<RoleServicePackage> deletingPackageRels = context.getDeletingPackageRels();
        if (CollectionUtils.isNotEmpty(deletingPackageRels)) {
            roleServicePackageDao.deleteAll(deletingPackageRels);
        }
    }
}
