/*
 * Plans and applies changes to a role and to its links with users, orgs, resourcesets and service
 * packages, using one mutable context object that every method reads and fills. Each public entry
 * point calls preProcess first. Once per context, preProcess resolves the tenant and the role,
 * trims the bind ids against the unbind ids and the caller's scope, and loads the links that
 * already exist. saveBasicRole writes the role row itself. The bind and unbind methods mostly
 * store sets of links to insert or delete on the context, though bindResourcesets also creates,
 * rebinds or deletes the role's customized resourceset right away. finalSaveContext then writes
 * all queued link inserts and deletes in one transaction, so it has to run after the bind and
 * unbind steps.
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

@Service
public class PersistenceRoleService {
    private final static Logger log = LoggerFactory.getLogger(PersistenceRoleService.class);

    private final RoleDao roleDao;
    private final RoleOrgRelDao roleOrgRelDao;
    private final ResourcesetDao resourcesetDao;
    private final ResourcesetResourceRelDao resourcesetResourceRelDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;
    private final RoleServicePackageDao roleServicePackageDao;
    private final RoleUserRelDao roleUserRelDao;
    private final TenantDao tenantDao;
    private final UserDao userDao;
    /**
     * Collaborating services: resourcesetService creates the customized resourceset and rebinds
     * its resources, loadUserService loads the authorized user's grants for scope building,
     * resourceService lists the resources inside resourcesets, and orgScopeService fills the org
     * scope used by the org-role check.
     */
    private final ResourcesetService resourcesetService;
    private final LoadUserService loadUserService;
    private final ResourceService resourceService;
    private final OrgScopeService orgScopeService;

    public PersistenceRoleService(RoleDao roleDao, RoleOrgRelDao roleOrgRelDao, ResourcesetDao resourcesetDao, ResourcesetResourceRelDao resourcesetResourceRelDao, RoleResourcesetRelDao roleResourcesetRelDao, RoleServicePackageDao roleServicePackageDao, RoleUserRelDao roleUserRelDao, TenantDao tenantDao, UserDao userDao, ResourcesetService resourcesetService, LoadUserService loadUserService, ResourceService resourceService, OrgScopeService orgScopeService) {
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
     * Runs at most once per context because of the preProcessed flag, which lets every public bind
     * and unbind method call it without repeating queries. For a PersistenceRoleContext carrying a
     * role id, the role must exist, otherwise InvalidDataException is raised before anything else
     * is resolved.
     */
    public <C extends AbstractPersistenceRoleContext> void preProcess(C context) {
        if(context.isPreProcessed()) {
            log.debug("context.isPreProcessed, return");
            return;
        }
        Assert.notNull(context, "context must not be null");
        log.debug("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);

        Optional<Long> tenantIdOptional = Optional.empty();
        if (context instanceof PersistenceRoleContext) {
            Long roleId = ((PersistenceRoleContext) context).getRoleId();
            if (roleId != null) {
                // Only existence is checked here; preProcessContext loads the role again with its
                // tenant graph.
                roleDao.findById(roleId)
                        .orElseThrow(() -> new InvalidDataException(MessageFormat.format("未找到角色实体{0}", String.valueOf(roleId))));
            }
            RoleModel.Request.Save roleRequest = ((PersistenceRoleContext) context).getRoleRequest();
            // The request's tenant id is adopted only when the context carries none, and it then
            // becomes the tenant to load below.
            if(roleRequest != null && context.getTenantId() == null && roleRequest.getTenantId() != null) {
                if(context.getTenantId()!= null && !Objects.equals(context.getTenantId(), roleRequest.getTenantId())) {
                    String message = "角色报文中的租户(" + roleRequest.getTenantId() + ")和上下文的租户(" + context.getTenantId() + ")不一致";
                    log.warn(message);
                    throw new IllegalArgumentException(message);
                }
                tenantIdOptional = Optional.ofNullable(roleRequest.getTenantId());
            }
        }

        Tenant tenant = context.getTenant();
        // A tenant id taken from the request is looked up only when no Tenant entity is set yet
        // and the id is positive, so a zero or negative id leaves the tenant unset without error.
        // Without a request tenant id, an already set Tenant supplies the context's tenant id
        // instead.
        if (tenantIdOptional.isPresent()) {
            Long tenantId = tenantIdOptional.get();
            if (tenant == null && tenantId > 0) {
                tenant = tenantDao.findById(tenantId)
                        .orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId:" + tenantId + ")"));
                context.setTenant(tenant);
            }
        } else if (tenant != null) {
            context.setTenantId(tenant.getTenantId());
        }

        // The role-specific resolution runs before the flag is set, so the flag check inside
        // preProcessContext does not stop it on this path.
        if(context instanceof PersistenceRoleContext) {
            preProcessContext((PersistenceRoleContext) context);
        }

        // Set last, so an exception anywhere above leaves the context unmarked and a later call
        // repeats the whole resolution.
        context.setPreProcessed(true);
    }

    /**
     * Fills the resourceset and resource scopes the authorized user may grant, but only when the
     * context asks for scope filtering. The user comes from the context, or else from
     * UserInfoHolder. With neither, both scopes stay null, which filterScopePredicate treats as
     * unrestricted. Scopes already on the context are kept, and only missing ones are computed.
     */
    private void loadAuthorizedResourcesetIds(PersistenceRoleContext context) {
        if (!context.isFilterScopeByAuthorizedUser()) {
            return;
        }
        IAuthorizedUser authorizedUser = context.getAuthorizedUser();
        if (authorizedUser == null) {
            authorizedUser = UserInfoHolder.get();
            if (authorizedUser == null) {
                log.warn("authorizedUser == null, 没有获取到用户上下文");
                return;
            }
            context.setAuthorizedUser(authorizedUser);
        }
        // Both scopes are already given, so no user load is needed.
        if (context.getResourcesetIdsScope() != null && context.getResourceIdsScope() != null) {
            return;
        }
        // The extra-info dimension asks loadUser for resource details, so that the user's role
        // resourcesets, admin resourcesets and final resources can be read below.
        LoadUserContext loadUserContext = LoadUserContext.builder()
                .userId(authorizedUser.getId())
                .loginId(authorizedUser.getLoginId())
                .extraInfoDimension(BinaryUtils.toBinary(ExtraInfo.resourceDetail))
                .build();
        loadUserService.loadUser(loadUserContext);

        User user = loadUserContext.getUser();

        Set<Long> existResourcesetIds = null;
        if (context.getResourcesetIdsScope() == null) {
            Set<Long> resourcesetIdsScope;
            // The scope is the union of the user's role resourcesets, the admin resourcesets and
            // the resourcesets the edited role already has. Example: role sets {1,2}, admin sets
            // {3} and existing links {5} give {1,2,3,5}. The editor can therefore keep the role's
            // current sets even without holding them.
            if (CollectionUtils.isEmpty(user.getRoleResourcesetIds())) {
                resourcesetIdsScope = new HashSet<>();
            } else {
                resourcesetIdsScope = user.getRoleResourcesetIds();
            }
            if (CollectionUtils.isNotEmpty(user.getAdminResourcesetIds())) {
                resourcesetIdsScope.addAll(user.getAdminResourcesetIds());
            }
            if (CollectionUtils.isNotEmpty(context.getExistResourcesetRels())) {
                // 判断编辑的角色是否在授权用户的功能集范畴内
                existResourcesetIds = context.getExistResourcesetRels().stream()
                        .map(RoleResourcesetRel::getResousesetId)
                        .collect(Collectors.toSet());
                resourcesetIdsScope.addAll(existResourcesetIds);
            }
            context.setResourcesetIdsScope(resourcesetIdsScope);
        }
        if (context.getResourceIdsScope() == null) {
            Set<Long> resourceIdsScope;
            if (CollectionUtils.isEmpty(user.getFinalResources())) {
                resourceIdsScope = new HashSet<>();
            } else {
                resourceIdsScope = user.getFinalResources().stream().map(Resource::getResourceId).collect(Collectors.toSet());
            }
            // existResourcesetIds is filled only when the resourceset scope was computed in this
            // call. If that scope was preset, the resources of the role's existing sets are not
            // added to the resource scope.
            if (CollectionUtils.isNotEmpty(existResourcesetIds)) {
                // Only the resourceId attribute is fetched, which is enough to widen the resource
                // scope with every resource inside the role's existing resourcesets.
                List<ResourcesetResourceRel> resourcesetResourceRels = this.resourcesetResourceRelDao.findAttributes(
                        ResourcesetResourceRelModel.Request.Query.builder()
                                .resourcesetIds(existResourcesetIds)
                                .attributes(Stream.of("resourceId").collect(Collectors.toSet()))
                                .build(), Sort.unsorted()
                );
                if (CollectionUtils.isNotEmpty(resourcesetResourceRels)) {
                    Set<Long> existResourceIds = resourcesetResourceRels.stream()
                            .map(ResourcesetResourceRel::getResourceId)
                            .collect(Collectors.toSet());
                    resourceIdsScope.addAll(existResourceIds);
                }
            }
            context.setResourceIdsScope(resourceIdsScope);
        }
    }

    /**
     * 处理公共部分参数
     * @param context
     */
    private void preProcessContext(PersistenceRoleContext context) {
        // Resolves the role and tenant from whatever the context or request holds, checks org-role
        // access, and trims the bind and unbind id sets. It then loads the existing links and
        // finally the authorized scope, writing every result back to the context.
        log.debug("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
        // Guard for direct callers; when reached from preProcess the flag is still false here.
        if(context.isPreProcessed()) {
            return;
        }
        Long tenantId = context.getTenantId();
        Long roleId = context.getRoleId();
        String roleCode = context.getRoleCode();
        RoleModel.Request.Save roleRequest = context.getRoleRequest();
        // Values already on the context win, and the request only fills a missing role code or
        // role id.
        if(roleRequest != null) {
            if(roleCode == null) {
                roleCode = roleRequest.getRoleCode();
            }
            if(roleId == null) {
                roleId = roleRequest.getId();
            }
        }

        Optional<Role> roleOptional = Optional.ofNullable(context.getRole());
        if (!roleOptional.isPresent()) {
            RoleModel.Request.Query.QueryBuilder roleQueryBuilder = RoleModel.Request.Query.builder();
            boolean okWithFindRole = false;
            // A positive id selects the role by id. Otherwise a non-blank code together with a
            // positive tenant id selects it by code within that tenant. With neither, no lookup
            // happens and the role stays unresolved.
            if (roleId != null && roleId > 0) {
                // 修改时的场合
                roleQueryBuilder = roleQueryBuilder
                        .id(roleId);
                okWithFindRole = true;
            } else if (StringUtils.isNotBlank(roleCode) && tenantId != null && tenantId > 0) {
                // 新建时的场合
                roleQueryBuilder = roleQueryBuilder
                        .roleCode(roleCode)
                        .tenantId(tenantId);
                okWithFindRole = true;
            }
            if (okWithFindRole) {
                // The query names the Role.graph.tenant entity graph, and role.getTenant() is read
                // below. When search criteria existed but nothing matched, the call fails with
                // IllegalArgumentException instead of treating the role as new.
                roleOptional = roleDao.findOne(
                    RoleQueryHelper.querySpecification(roleQueryBuilder.build()),
                    EntityGraphs.named("Role.graph.tenant")
                );
                if (!roleOptional.isPresent()) {
                    String message = "非法的角色(id:" + roleId + ")";
                    throw new IllegalArgumentException(message);
                }
            }
        }
        if(roleOptional.isPresent()) {
            // A resolved role overrides any role id, code, tenant and tenant id set earlier on the
            // context, so later steps use the stored role's values.
            Role role = roleOptional.get();
            context.setRole(role);
            context.setRoleId(role.getId());

            roleId = role.getId();
            tenantId = role.getTenantId();
            context.setTenant(role.getTenant());
            context.setRoleCode(role.getCode());
            context.setTenantId(tenantId);

            // Org-type roles require the caller's org scope to overlap the role's orgs. Only the
            // orgId column is fetched and null ids are dropped. The check runs only when the role
            // has orgs and a positive tenant id.
            if(Objects.equals(RoleTypeEnum.ORG.value(), role.getType())) {
                List<RoleOrgRel> roleOrgRels = roleOrgRelDao.findAttributes(
                    RoleOrgRelModel.Request.Query.builder()
                        .roleId(role.getId())
                        .attributes(Stream.of("orgId").collect(Collectors.toSet()))
                        .build(), Sort.unsorted()
                );
                if (!roleOrgRels.isEmpty()) {
                    Set<Long> roleOrgIds = roleOrgRels.stream()
                        .map(RoleOrgRel::getOrgId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                    if (!roleOrgIds.isEmpty() && tenantId != null && tenantId > 0) {
                        if (context.getTenant() == null) {
                            String message = "未找到租户实体(tenantId:" + tenantId + ")";
                            Tenant tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException(message));
                            context.setTenant(tenant);
                        }
                        // After filterOrgModules, the context's org scope is read. A null or empty
                        // scope, or one yielding no org ids, fails with InvalidDataException.
                        orgScopeService.filterOrgModules(context);
                        List<OrgStruct> orgScope = context.getOrgScope();
                        if (orgScope == null || orgScope.isEmpty()) {
                            throw new InvalidDataException("当前用户不是组织管理员");
                        }
                        Set<Long> orgIdScope = orgScope.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet());
                        if (orgIdScope.isEmpty()) {
                            throw new InvalidDataException("当前用户不是组织管理员");
                        }
                        // One shared org is enough. Example: with scope {9,12}, role orgs {4,9}
                        // pass through 9, while role orgs {4} alone throw.
                        if (roleOrgIds.stream()
                            .noneMatch(
                                roleOrgId -> orgIdScope.stream().anyMatch(
                                    orgId -> orgId.equals(roleOrgId)
                                )
                            )
                        ) {
                            throw new InvalidDataException("当前用户不是组织管理员");
                        }
                    }
                }
            }
        }

        // This uses the context's role type rather than the loaded role's type. It runs after role
        // resolution, so it overrides the tenant taken from the role.
        if(Objects.equals(RoleTypeEnum.PRE.value(), context.getRoleType())) {
            // 预设角色要清空租户, 成为系统预设
            context.setTenantId(PreRoleService.PRE_TENANT_ID);
            context.setTenant(null);
        }

        // 过滤需要绑定或解绑的用户
        Set<Long> bindingUserIds = context.getBindingUserIds();
        Set<Long> unbindingUserIds = context.getUnbindingUserIds();
        // An id found in both sets is unbound, not bound: binding {1,2,3} with unbinding {2}
        // leaves binding {1,3}. Nulls are dropped only when both sets are non-empty, and the
        // unbinding set itself is left as it is.
        if(CollectionUtils.isNotEmpty(bindingUserIds) && CollectionUtils.isNotEmpty(unbindingUserIds)) {
            bindingUserIds = bindingUserIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> !unbindingUserIds.contains(id))
                    .collect(Collectors.toSet());
            context.setBindingUserIds(bindingUserIds);
        }
        // 过滤需要绑定或解绑的组织
        Set<Long> bindingOrgIds = context.getBindingOrgIds();
        Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
        if(CollectionUtils.isNotEmpty(bindingOrgIds) && CollectionUtils.isNotEmpty(unbindingOrgIds)) {
            bindingOrgIds = bindingOrgIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> !unbindingOrgIds.contains(id))
                    .collect(Collectors.toSet());
            context.setBindingOrgIds(bindingOrgIds);
        }
        Set<Long> bindingResourcesetIds = null;
        // Request-supplied resourceset ids replace the context's binding set as a fresh set.
        // Overwrite is switched on only when the request asks for it; a false request flag leaves
        // any earlier context value in place.
        if(roleRequest!= null && roleRequest.getBindResourceSets() != null) {
            if (CollectionUtils.isNotEmpty(roleRequest.getBindResourceSets().getResourcesetIds())) {
                bindingResourcesetIds = new HashSet<>(roleRequest.getBindResourceSets().getResourcesetIds());
                context.setBindingResourcesetIds(bindingResourcesetIds);
            }
            if (roleRequest.getBindResourceSets().isOverwrite()) {
                context.setIsResourcesetOverwrite(true);
            }
        }
        // 过滤需要绑定或解绑的功能集
        Optional<Set<Long>> unbindingResourcesetIdsOptional = Optional.empty();
        // Only a scope already on the context before this call takes effect here, since
        // loadAuthorizedResourcesetIds runs later. With a non-empty scope, the local binding set
        // and the unbinding candidates keep only in-scope ids. With no scope or an empty one, they
        // pass through unfiltered.
        if(CollectionUtils.isNotEmpty(context.getBindingResourcesetIds()) || CollectionUtils.isNotEmpty(context.getUnbindingResourcesetIds())){
            Set<Long> resourcesetIdsScope = context.getResourcesetIdsScope();
            if (CollectionUtils.isNotEmpty(resourcesetIdsScope)) {
                if (CollectionUtils.isNotEmpty(context.getBindingResourcesetIds())) {
                    bindingResourcesetIds = context.getBindingResourcesetIds().stream()
                            .filter(resourcesetIdsScope::contains)
                            .collect(Collectors.toSet());
                }
                if (CollectionUtils.isNotEmpty(context.getUnbindingResourcesetIds())) {
                    unbindingResourcesetIdsOptional = Optional.of(
                            context.getUnbindingResourcesetIds().stream().filter(resourcesetIdsScope::contains).collect(Collectors.toSet())
                    );
                }
            }

            // The filtered sets are written back only when there are binding ids and unbinding
            // candidates were computed. Ids that are also being unbound are then removed from
            // binding: binding {7,8} with unbinding {8} gives binding {7}.
            if (CollectionUtils.isNotEmpty(bindingResourcesetIds) && unbindingResourcesetIdsOptional.isPresent()) {
                Set<Long> unbindingResourcesetIds = unbindingResourcesetIdsOptional.get();
                context.setUnbindingResourcesetIds(unbindingResourcesetIds);
                if(CollectionUtils.isNotEmpty(unbindingResourcesetIds)){
                    bindingResourcesetIds = bindingResourcesetIds.stream()
                            .filter(Objects::nonNull)
                            .filter(id -> !unbindingResourcesetIds.contains(id))
                            .collect(Collectors.toSet());
                    context.setBindingResourcesetIds(bindingResourcesetIds);
                }
            }
        }
        // 处理需要绑定的功能
        if(
            roleRequest != null
            && roleRequest.getBindResources() != null
            && CollectionUtils.isNotEmpty(roleRequest.getBindResources().getResourceIds())
        ){
            // Individual resource ids already contained in the resourcesets being bound are
            // dropped. Example: binding set 5 holds {10,11}, so requested resources {10,12} become
            // {12}. Without binding resourcesets, the request's ids are copied unchanged.
            Set<Long> bindingResourceIds;
            if(CollectionUtils.isNotEmpty(bindingResourcesetIds)){
                List<Resource> resourcesOfResourceset = resourceService.listByResourcesetIds(
                        bindingResourcesetIds,
                        Stream.of("resourceId").collect(Collectors.toSet())
                );
                Set<Long> resourceIdsOfResourceset = resourcesOfResourceset.stream().map(Resource::getResourceId).collect(Collectors.toSet());
                bindingResourceIds = roleRequest.getBindResources().getResourceIds().stream()
                        .filter(resourceId -> resourceIdsOfResourceset.stream().noneMatch(rid -> rid.equals(resourceId)))
                        .collect(Collectors.toSet());
            }else{
                bindingResourceIds = new HashSet<>(roleRequest.getBindResources().getResourceIds());
            }
            context.setBindingResourceIds(bindingResourceIds);
        }

        // 获取原有关联的用户、组织、功能集和服务套餐
        if(roleId != null && roleId > 0) {
            // Existing links are looked up only for a stored role. For a new role they stay null,
            // and the bind methods treat null as having no existing links.
            this.loadExistUserRels(context);
            this.loadExistOrgRels(context);
            this.loadExistResourcesetRels(context);
            this.loadExistRolePackages(context);
        }

        // Runs after the existing resourceset links are loaded, so the role's current resourcesets
        // can be added to the authorized scope.
        loadAuthorizedResourcesetIds(context);

        // Final fallback so that a tenant set only as an entity still yields a tenant id.
        if (context.getTenantId() == null && context.getTenant() != null) {
            context.setTenantId(context.getTenant().getTenantId());
        }
    }

    /**
     * 保存角色基本信息
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveBasicRole(PersistenceRoleContext context) {
        // Does nothing without a role request, not even preprocessing. Otherwise it copies the
        // request onto the resolved role, or onto a new Role, and saves it.
        log.debug("saveBasicRole.context = {}", context);
        RoleModel.Request.Save roleRequest = context.getRoleRequest();
        if(roleRequest == null) {
            return;
        }

        preProcess(context);

        Role role = ObjectUtils.defaultIfNull(context.getRole(), new Role());

        // Ids, tenant, type, relation collections and audit fields are never copied from the
        // request. Callers may add more property names through updateIgnoreProperties.
        Set<String> ignoreProperties = Stream.of(
                "id", "tenant", "type",
                "roleOrgRels", "roleResourcesetRels", "roleServicePackages", "roleUserRels",
                "createrName", "createTime", "updaterId", "updaterName", "updateTime"
        ).collect(Collectors.toSet());
        if (context.getUpdateIgnoreProperties() != null) {
            ignoreProperties.addAll(context.getUpdateIgnoreProperties());
        }
        BeanUtils.copyProperties(roleRequest, role, ignoreProperties.toArray(new String[]{}));
        // Type is set only when the role is new, so an update never changes a role's type.
        if(role.getId() == null) {
            role.setType(roleRequest.getType());
        }
        // The Tenant entity takes precedence over the bare tenant id. With neither set, whatever
        // tenantId the property copy left stays on the role.
        Tenant tenant = context.getTenant();
        if (tenant != null) {
            role.setTenantId(tenant.getTenantId());
        } else if(context.getTenantId() != null){
            role.setTenantId(context.getTenantId());
        }

        // saveAndFlush gives a new role its id at once. The id is stored back so later bind steps
        // in the same flow attach their links to it.
        role = roleDao.saveAndFlush(role);
        context.setRole(role);
        context.setRoleId(role.getId());
    }

    /**
     * 绑定角色和用户
     * @param context
     */
    public void bindUsers(PersistenceRoleContext context) {
        // Queues role-user links to insert and, with overwrite, links to delete; nothing is
        // written here. It returns early only when there are no ids to bind and overwrite is
        // explicitly false, so a null overwrite flag still proceeds.
        Assert.notNull(context, "context must not be null");
        log.debug("bindUsers.context = {}", context);
        Set<Long> bindingUserIds = context.getBindingUserIds();
        if (CollectionUtils.isEmpty(bindingUserIds) && (context.getIsUserOverwrite() != null && !context.getIsUserOverwrite())) {
            log.debug("bindUsers, no user to bind, return");
            return;
        }

        preProcess(context);

        Long roleId = context.getRoleId();
        List<RoleUserRel> existUserRels = context.getExistUserRels();
        if(CollectionUtils.isNotEmpty(bindingUserIds)) {
            // Binding ids are narrowed to users that exist, fetching only id and tenantId. Unknown
            // ids disappear from the context's binding set.
            List<User> bindingUsers = userDao.findAttributes(
                    UserModel.Request.Query.builder().userIdSet(bindingUserIds).attributes(Stream.of("id", "tenantId").collect(Collectors.toSet())).build(),
                    Sort.unsorted()
            );
            bindingUserIds = bindingUsers.stream().map(User::getId).collect(Collectors.toSet());
            context.setBindingUserIds(bindingUserIds);

            Map<Long, Long> userIdTenantIdMap = bindingUsers.stream()
                    .collect(Collectors.toMap(User::getId, User::getTenantId));

            // Users already linked to the role are skipped. Each new link takes the user's own
            // tenant, falling back to the context tenant when the map has no entry for that user.
            Set<RoleUserRel> insertingUserRels = bindingUserIds.stream()
                .filter(
                    id -> CollectionUtils.isEmpty(existUserRels)
                        ? true
                        : existUserRels.stream().map(RoleUserRel::getUserId).noneMatch(id::equals)
                )
                .map(userId -> {
                    RoleUserRel userRel = new RoleUserRel();
                    userRel.setRoleId(roleId);
                    userRel.setUserId(userId);
                    userRel.setTenantId(userIdTenantIdMap.getOrDefault(
                            userId,
                            context.getTenantId()
                    ));
                    return userRel;
                })
                .collect(Collectors.toSet());
            context.setInsertingUserRels(insertingUserRels);
        }

        // 如果原来已存在关联关系, 就将原来的关联关系中多余的删除
        if(Boolean.TRUE.equals(context.getIsUserOverwrite()) && CollectionUtils.isNotEmpty(existUserRels)) {
            Set<RoleUserRel> deletingUserRels = existUserRels.stream()
                    .filter(rel -> CollectionUtils.isEmpty(context.getBindingUserIds()) ? true : context.getBindingUserIds().stream().noneMatch(id -> Objects.equals(id, rel.getUserId())))
                    .collect(Collectors.toSet());
            context.addDeletingUserRels(deletingUserRels);
        }
    }

    /**
     * 解绑角色和用户
     *
     * @param context
     */
    public void unbindUsers(PersistenceRoleContext context) {
        // Queues deletion of existing links whose user is in the unbinding set; ids with no
        // existing link are ignored. It works only from the links loaded during preprocessing, so
        // for a new role nothing is queued.
        log.debug("unbindUsers.context = {}", context);
        Set<Long> unbindingUserIds = context.getUnbindingUserIds();
        if(CollectionUtils.isEmpty(unbindingUserIds)) {
            log.debug("unbindUsers.context = {}. no user to unbind", context);
            return;
        }

        preProcess(context);

        List<RoleUserRel> existUserRels = context.getExistUserRels();
        if(CollectionUtils.isNotEmpty(existUserRels)) {
            Set<RoleUserRel> deletingUserRels = existUserRels.stream()
                    .filter(rel -> unbindingUserIds.stream().anyMatch(userId -> Objects.equals(userId, rel.getUserId())))
                    .collect(Collectors.toSet());
            context.addDeletingUserRels(deletingUserRels);
        }
    }

    /**
     * 绑定角色和组织
     *
     * @param context
     */
    public void bindOrgs(PersistenceRoleContext context) {
        // Follows the same scheme as bindUsers, but for orgs. Org ids are not checked against
        // stored orgs, and no tenant is set on the link. The context's inserting set is always
        // replaced, with an empty set when nothing is bound.
        Assert.notNull(context, "context must not be null");
        log.debug("bindOrgs.context = {}", context);
        Set<Long> bindingOrgIds = context.getBindingOrgIds();
        if (CollectionUtils.isEmpty(bindingOrgIds) && (context.getIsOrgOverwrite() != null && !context.getIsOrgOverwrite())) {
            log.debug("bindOrgs, no org to bind, return");
            return;
        }

        preProcess(context);

        Long roleId = context.getRoleId();
        List<RoleOrgRel> existOrgRels = context.getExistOrgRels();
        Set<RoleOrgRel> insertingOrgRels;
        if(CollectionUtils.isNotEmpty(bindingOrgIds)) {
            insertingOrgRels = bindingOrgIds.stream()
                    .filter(
                        id -> CollectionUtils.isEmpty(existOrgRels)
                            ? true
                            : existOrgRels.stream().map(RoleOrgRel::getOrgId).noneMatch(relOrgId -> Objects.equals(id, relOrgId))
                    )
                    .map(orgId -> {
                        RoleOrgRel roleOrgRel = new RoleOrgRel();
                        roleOrgRel.setRoleId(roleId);
                        roleOrgRel.setOrgId(orgId);
                        return roleOrgRel;
                    })
                    .collect(Collectors.toSet());
        } else {
            insertingOrgRels = new HashSet<>();
        }
        context.setInsertingOrgRels(insertingOrgRels);

        // 如果原来已存在关联关系, 就将原来的关联关系中多余的删除
        if(Boolean.TRUE.equals(context.getIsOrgOverwrite()) && CollectionUtils.isNotEmpty(existOrgRels)) {
            Set<RoleOrgRel> deletingOrgRels = existOrgRels.stream()
                    .filter(rel -> CollectionUtils.isEmpty(bindingOrgIds) ? true : bindingOrgIds.stream().noneMatch(id -> Objects.equals(id, rel.getOrgId())))
                    .collect(Collectors.toSet());
            context.addDeletingOrgRels(deletingOrgRels);
        }
    }

    /**
     * 解绑角色和组织
     *
     * @param context
     */
    public void unbindOrgs(PersistenceRoleContext context) {
        // Mirrors unbindUsers, but for role-org links.
        log.debug("unbindOrgs.context = {}", context);
        Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
        if (CollectionUtils.isEmpty(unbindingOrgIds)) {
            log.debug("unbindOrgs.context = {}. no org to unbind", context);
            return;
        }

        preProcess(context);

        List<RoleOrgRel> existOrgRels = context.getExistOrgRels();
        if(CollectionUtils.isNotEmpty(existOrgRels)) {
            Set<RoleOrgRel> deletingOrgRels = existOrgRels.stream()
                    .filter(rel -> unbindingOrgIds.stream().anyMatch(orgId -> Objects.equals(orgId, rel.getOrgId())))
                    .collect(Collectors.toSet());
            context.addDeletingOrgRels(deletingOrgRels);
        }
    }

    /**
     * 绑定角色和服务套餐
     *
     * @param context
     */
    public void bindPackages(PersistenceRoleContext context) {
        // Mirrors bindUsers for service packages, without any id or tenant lookup. Existing links
        // come from loadExistRolePackages, which loads nothing when no package ids are given.
        // Unless the context already holds them, overwrite with an empty binding set therefore
        // queues no deletions.
        Assert.notNull(context, "context must not be null");
        log.debug("bindPackages.context = {}", context);
        Set<Long> bindingPackageIds = context.getBindingPackageIds();
        if (CollectionUtils.isEmpty(bindingPackageIds) && (context.getIsPackageOverwrite() != null && !context.getIsPackageOverwrite())) {
            log.debug("bindPackages, no package to bind, return");
            return;
        }

        preProcess(context);

        Long roleId = context.getRoleId();
        List<RoleServicePackage> existPackageRels = context.getExistRolePackages();
        if(CollectionUtils.isNotEmpty(bindingPackageIds)) {
            Set<RoleServicePackage> insertingPackageRels = bindingPackageIds.stream()
                    .filter(
                        id -> CollectionUtils.isEmpty(existPackageRels)
                            ? true
                            : existPackageRels.stream().map(RoleServicePackage::getServicePackageId).noneMatch(relPackageId -> Objects.equals(id, relPackageId))
                    )
                    .map(packageId -> {
                        RoleServicePackage packageRel = new RoleServicePackage();
                        packageRel.setRoleId(roleId);
                        packageRel.setServicePackageId(packageId);
                        return packageRel;
                    })
                    .collect(Collectors.toSet());
            context.setInsertingPackageRels(insertingPackageRels);
        }

        // 如果原来已存在关联关系, 就将原来的关联关系中多余的删除
        if(Boolean.TRUE.equals(context.getIsPackageOverwrite()) && CollectionUtils.isNotEmpty(existPackageRels)) {
            Set<RoleServicePackage> deletingPackageRels = existPackageRels.stream()
                    .filter(rel -> CollectionUtils.isEmpty(bindingPackageIds) ? true : bindingPackageIds.stream().noneMatch(packageId -> Objects.equals(packageId, rel.getServicePackageId())))
                    .collect(Collectors.toSet());
            context.addDeletingPackageRels(deletingPackageRels);
        }
    }

    /**
     * 解绑角色和服务套餐
     *
     * @param context
     */
    public void unbindPackages(PersistenceRoleContext context) {
        // Mirrors unbindUsers, but for role-package links.
        log.debug("unbindPackages.context = {}", context);
        Set<Long> unbindingPackageIds = context.getUnbindingPackageIds();
        if (CollectionUtils.isEmpty(unbindingPackageIds)) {
            log.debug("unbindPackages.context = {}. no package to unbind", context);
            return;
        }

        preProcess(context);

        List<RoleServicePackage> existPackageRels = context.getExistRolePackages();
        if(CollectionUtils.isNotEmpty(existPackageRels)) {
            Set<RoleServicePackage> deletingPackageRels = existPackageRels.stream()
                    .filter(rel -> unbindingPackageIds.stream().anyMatch(packageId -> Objects.equals(packageId, rel.getServicePackageId())))
                    .collect(Collectors.toSet());
            context.addDeletingPackageRels(deletingPackageRels);
        }
    }

    /**
     * 绑定角色和功能集
     *
     * @param context
     */
    public void bindResourcesets(PersistenceRoleContext context) {
        // Plans the role's resourceset links and folds individually granted resources into a
        // per-role customized resourceset. Unlike the other bind methods it never returns early.
        // It writes resourceset rows immediately through resourcesetService and resourcesetDao,
        // while the role links themselves are only queued.
        Assert.notNull(context, "context must not be null");
        log.debug("bindResourcesets.context = {}", context);

        preProcess(context);

        // 需要绑定的功能集
        Set<Long> bindingResourcesetIds = context.getBindingResourcesetIds();
        // 需要绑定的功能
        Set<Long> bindingResourceIds = context.getBindingResourceIds();

        // Overwrite with nothing to bind means unbinding every current resourceset except the
        // customized one. These ids are added to the unbinding set that unbindResourcesets reads,
        // so that method must run after this one to act on them.
        if (CollectionUtils.isEmpty(bindingResourcesetIds) && Boolean.TRUE.equals(context.getIsResourcesetOverwrite())) {
            if(context.getExistResourcesetRels() == null) {
                // 查询绑定的功能集
                this.loadExistResourcesetRels(context);
            }
            List<RoleResourcesetRel> existResourcesetRels = context.getExistResourcesetRels();
            if (CollectionUtils.isNotEmpty(existResourcesetRels)) {
                context.addUnbindingResourcesetIds(
                        existResourcesetRels.stream()
                                .map(RoleResourcesetRel::getResousesetId)
                                .filter(resourcesetId -> !Objects.equals(resourcesetId, context.getCustomizedResourcesetId()))
                                .collect(Collectors.toSet())
                );
            }
        }

        Long roleId = context.getRoleId();
        Long tenantId = context.getTenantId();
        List<RoleResourcesetRel> existResourcesetRels = context.getExistResourcesetRels();

        // 最终的功能集id集合
        Set<Long> finalResourcesetIds;
        // The final set is the union of the existing and newly bound resourcesets: existing {1,2}
        // and binding {2,3} give {1,2,3}. It stays null when both are empty.
        if (CollectionUtils.isNotEmpty(existResourcesetRels) && CollectionUtils.isNotEmpty(bindingResourcesetIds)) {
            finalResourcesetIds = Stream.concat(
                    existResourcesetRels.stream().map(RoleResourcesetRel::getResousesetId),
                    bindingResourcesetIds.stream()
            ).collect(Collectors.toSet());
        } else if (CollectionUtils.isNotEmpty(existResourcesetRels)) {
            finalResourcesetIds = existResourcesetRels.stream().map(RoleResourcesetRel::getResousesetId).collect(Collectors.toSet());
        } else if (CollectionUtils.isNotEmpty(bindingResourcesetIds)) {
            finalResourcesetIds = bindingResourcesetIds;
        } else {
            // no scene
            finalResourcesetIds = null;
        }

        Map<Long, Set<Long>> finalResourceIdOfResourcesets;
        if (CollectionUtils.isNotEmpty(finalResourcesetIds)) {
            List<ResourcesetResourceRel> finalResourcesetResourceRels = resourcesetResourceRelDao.findAttributes(
                    ResourcesetResourceRelModel.Request.Query.builder()
                            .resourcesetIds(finalResourcesetIds)
                            .attributes(Stream.of("resourceId", "resourcesetId").collect(Collectors.toSet()))
                            .build(), Sort.unsorted()
            );
            // Maps each resourceset to its resource ids. When a customized resourceset id is
            // known, its own rows are left out, so its contents never count as covering the
            // requested resources.
            finalResourceIdOfResourcesets = finalResourcesetResourceRels.stream()
                .filter(rel -> Objects.nonNull(rel) && context.getCustomizedResourcesetId() == null
                    ? true
                    : !Objects.equals(rel.getResourcesetId(), context.getCustomizedResourcesetId())
                )
                .collect(
                    Collectors.groupingBy(
                        ResourcesetResourceRel::getResourcesetId,
                        Collectors.mapping(ResourcesetResourceRel::getResourceId, Collectors.toSet())
                    )
                );
        } else {
            finalResourceIdOfResourcesets = Collections.emptyMap();
        }

        // 遍历每一个功能集, 如果全部功能包括在要绑定的功能中, 直接绑定功能集
        if (CollectionUtils.isNotEmpty(bindingResourceIds)) {
            // A requested resource list that contains every resource of some final resourceset
            // drops those resources. Example: set 7 holds {10,11} and the request is {10,11,12},
            // so only 12 stays for the customized set. Empty resourcesets are skipped, since every
            // list contains all of an empty set.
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

        // No individual resources remain. With overwrite, the customized resourceset is deleted at
        // once and its existing link is queued for deletion; without overwrite it is left in
        // place. Either way the customized id is cleared, so later steps no longer single it out.
        if (CollectionUtils.isEmpty(bindingResourceIds)) {
            log.debug("bindResources, no roleRequest to bind");
            if (Boolean.TRUE.equals(context.getIsResourcesetOverwrite())) {
                loadCustomizedResourceset(context);
                Resourceset customizedResourceset = context.getCustomizedResourceset();
                if (customizedResourceset != null) {
                    resourcesetDao.delete(customizedResourceset);
                    if (CollectionUtils.isNotEmpty(context.getExistResourcesetRels())) {
                        List<RoleResourcesetRel> deletingResourcesetRels = context.getExistResourcesetRels().stream()
                            .filter(rel -> Objects.equals(customizedResourceset.getResourcesetId(), rel.getResousesetId()))
                            .collect(Collectors.toList());
                        context.addDeletingResourcesetRels(deletingResourcesetRels);
                    }
                }
            }
            context.setCustomizedResourcesetId(null);
        } else {
            Role role = context.getRole();
            // Remaining resources go into the customized resourceset. An existing one has its
            // resources overwritten with exactly this list; otherwise a new one is created for the
            // role, named after the role and given a random UUID code.
            loadCustomizedResourceset(context);
            Resourceset resourceset;
            if (context.getCustomizedResourceset() != null) {
                resourceset = context.getCustomizedResourceset();
                this.resourcesetService.bindResources(
                    resourceset,
                    ResourcesetModel.Request.BindResources.builder()
                        .resourceIds(new ArrayList<>(bindingResourceIds))
                        .isOverwrite(true)
                        .build()
                );
            } else {
                ResourcesetModel.Request.Save resourcesetSave = new ResourcesetModel.Request.Save();
                resourcesetSave.setResourcesetName(role.getName() + "_自定义功能集");
                resourcesetSave.setResourcesetCode(UUID.randomUUID().toString());
                resourcesetSave.setResourcesetDesc("自定义功能集");
                resourcesetSave.setStatus(1);
                resourcesetSave.setAppId(1L);
                resourcesetSave.setValidatedAppId(false);
                resourcesetSave.setBindResources(
                    ResourcesetModel.Request.BindResources.builder()
                        .resourceIds(new ArrayList<>(bindingResourceIds))
                        .isOverwrite(context.getIsResourcesetOverwrite())
                        .build()
                );
                resourcesetSave.setRoleId(role.getId());
                resourceset = this.resourcesetService.create(resourcesetSave);
            }

            // 设置为绑定的功能集id
            context.setCustomizedResourcesetId(resourceset.getResourcesetId());
            context.addBindingResourcesetId(resourceset.getResourcesetId());
        }

        // 准备需要绑定的功能集
        if(CollectionUtils.isNotEmpty(context.getBindingResourcesetIds())) {
            Set<RoleResourcesetRel> insertingResourcesetRels = context.getBindingResourcesetIds().stream()
                    .filter(Objects::nonNull)
                    .filter(
                        resourcesetId -> CollectionUtils.isEmpty(existResourcesetRels)
                            ? true
                            : existResourcesetRels.stream().map(RoleResourcesetRel::getResousesetId).noneMatch(Predicate.isEqual(resourcesetId))
                    )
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
        // 如果原来已存在关联关系, 就将原来的关联关系中多余的删除
        if(
            context.getIsResourcesetOverwrite() != null
            && context.getIsResourcesetOverwrite()
            && CollectionUtils.isNotEmpty(existResourcesetRels)
        ) {
            // Overwrite deletes existing links, except customized-flagged ones, the current
            // customized set, and ids in the binding set read at the start. The role id is stamped
            // on each queued link. With no binding ids, every other link is removed.
            Set<RoleResourcesetRel> deletingResourcesetRels = existResourcesetRels.stream()
                .filter(rel -> rel.getCustomized() == null || !rel.getCustomized())
                .filter(rel -> !Objects.equals(rel.getResousesetId(), context.getCustomizedResourcesetId()))
                .filter(rel ->
                    CollectionUtils.isEmpty(bindingResourcesetIds)
                        ? true
                        : bindingResourcesetIds.stream()
                        .noneMatch(id -> Objects.equals(id, rel.getResousesetId()))
                )
                .peek(rel -> rel.setRoleId(roleId))
                .collect(Collectors.toSet());
            context.addDeletingResourcesetRels(deletingResourcesetRels);
        }
    }

    /**
     * 解绑角色和功能集
     *
     * @param context
     */
    public void unbindResourcesets(PersistenceRoleContext context) {
        // Queues deletion of existing role-resourceset links whose resourceset is in the unbinding
        // set, stamping the role id on each. A role without an id returns right after
        // preprocessing, as a new role has no links.
        log.debug("unbindResourcesets.context = {}", context);
        Set<Long> unbindingResourcesetIds = context.getUnbindingResourcesetIds();
        if (CollectionUtils.isEmpty(unbindingResourcesetIds)) {
            log.debug("unbindResourcesets.context = {}. no resourceset to unbind", context);
            return;
        }

        preProcess(context);
        if(context.getRoleId() == null) {
            // 新增时
            return;
        }

        List<RoleResourcesetRel> existResourcesetRels = context.getExistResourcesetRels();
        if(CollectionUtils.isNotEmpty(existResourcesetRels)) {
            Set<RoleResourcesetRel> deletingResourcesetRels = existResourcesetRels.stream()
                .filter(rel ->
                    CollectionUtils.isEmpty(unbindingResourcesetIds)
                        ? false
                        : unbindingResourcesetIds.stream()
                        .anyMatch(resourcesetId -> Objects.equals(resourcesetId, rel.getResousesetId()))
                )
                .peek(rel -> rel.setRoleId(context.getRoleId()))
                .collect(Collectors.toSet());
            context.addDeletingResourcesetRels(deletingResourcesetRels);
        }
    }

    private void loadExistUserRels(PersistenceRoleContext context) {
        // Loads the role's user links once per context; a non-null list, even an empty one, is
        // never reloaded. Loading is skipped when overwrite is explicitly false and no user ids
        // are bound or unbound, and also when there is no role id.
        if (context.getExistUserRels() != null) {
            return;
        }
        if (context.getIsUserOverwrite() != null && !context.getIsUserOverwrite()) {
            if (
                CollectionUtils.isEmpty(context.getBindingUserIds())
                && CollectionUtils.isEmpty(context.getUnbindingUserIds())
            ) {
                return;
            }
        }
        if(context.getRoleId() == null) {
            return;
        }
        RoleUserRelModel.Request.Query.QueryBuilder roleUserRelQueryBuilder = RoleUserRelModel.Request.Query.builder();
        // A known tenant id narrows the query to that tenant's links.
        if(context.getTenantId() != null) {
            roleUserRelQueryBuilder = roleUserRelQueryBuilder.tenantId(context.getTenantId());
        }
        roleUserRelQueryBuilder = roleUserRelQueryBuilder.roleId(context.getRoleId());

        List<RoleUserRel> existUserRels = roleUserRelDao.findAll(
                RoleUserRelQueryHelper.querySpecification(roleUserRelQueryBuilder.build()),
                Sort.unsorted()
        );
        if(log.isDebugEnabled()) {
            log.debug("exist role-user-rels.size = " + existUserRels.size());
        }
        context.setExistUserRels(existUserRels);
    }

    private void loadExistOrgRels(PersistenceRoleContext context) {
        // Follows the same caching and skip rules as loadExistUserRels, but for org links.
        if (context.getExistOrgRels() != null) {
            return;
        }
        if (context.getIsOrgOverwrite() != null && !context.getIsOrgOverwrite()) {
            if (
                CollectionUtils.isEmpty(context.getBindingOrgIds())
                && CollectionUtils.isEmpty(context.getUnbindingOrgIds())
            ) {
                return;
            }
        }

        if(context.getRoleId() == null) {
            return;
        }
        RoleOrgRelModel.Request.Query.QueryBuilder roleOrgRelQueryBuilder = RoleOrgRelModel.Request.Query.builder();
        if(context.getTenantId() != null) {
            roleOrgRelQueryBuilder = roleOrgRelQueryBuilder.tenantId(context.getTenantId());
        }
        roleOrgRelQueryBuilder = roleOrgRelQueryBuilder.roleId(context.getRoleId());

        List<RoleOrgRel> existOrgRels = roleOrgRelDao.findAll(
                RoleOrgRelQueryHelper.querySpecification(roleOrgRelQueryBuilder.build()),
                Sort.unsorted()
        );
        if(log.isDebugEnabled()) {
            log.debug("exist role-org-rels.size = {}", existOrgRels.size());
        }
        context.setExistOrgRels(existOrgRels);
    }

    private void loadExistResourcesetRels(PersistenceRoleContext context) {
        // Loads the role's resourceset links once per context, regardless of any overwrite flag,
        // fetching the root and customized attributes. Both scope building and overwrite handling
        // read this list.
        if (context.getExistResourcesetRels() != null) {
            return;
        }

        if(context.getRoleId() == null) {
            return;
        }

        RoleResourcesetRelModel.Request.Query roleResourcesetRelQuery = RoleResourcesetRelModel.Request.Query.builder()
                .roleId(context.getRoleId())
                .attributes(Stream.of("root", "customized").collect(Collectors.toSet()))
                .build();
        List<RoleResourcesetRel> existResourcesetRels = this.roleResourcesetRelDao.findAttributes(roleResourcesetRelQuery, Sort.unsorted());
        if (log.isDebugEnabled()) {
            log.debug("exist role-resourceset-rels.size = {}", existResourcesetRels.size());
        }
        context.setExistResourcesetRels(existResourcesetRels);

        // The first customized link with a non-null resourceset id names the role's customized
        // resourceset. With none, the customized id keeps whatever value it had.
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

    private void loadExistRolePackages(PersistenceRoleContext context) {
        // Unlike the user and org loaders, this one does not consult the overwrite flag. With no
        // package ids to bind or unbind, nothing is loaded and the list stays null.
        if (context.getExistRolePackages() != null) {
            return;
        }
        if (
            CollectionUtils.isEmpty(context.getBindingPackageIds())
            && CollectionUtils.isEmpty(context.getUnbindingPackageIds())
        ) {
            return;
        }

        if(context.getRoleId() == null) {
            return;
        }

        RoleServicePackageModel.Request.Query roleServicePackageQuery = RoleServicePackageModel.Request.Query.builder()
                .roleId(context.getRoleId())
                .build();
        List<RoleServicePackage> existRolePackages = this.roleServicePackageDao.findAll(RoleServicePackageQueryHelper.querySpecification(roleServicePackageQuery), Sort.unsorted());
        if (log.isDebugEnabled()) {
            log.debug("exist role-package-rels.size = {}", existRolePackages.size());
        }
        context.setExistRolePackages(existRolePackages);
    }

    private void loadCustomizedResourceset(PersistenceRoleContext context) {
        // Finds the customized resourceset by its id when known, otherwise by role id. When found,
        // both the entity and its id are set on the context; when absent, the context keeps its
        // previous values.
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

    private Predicate<Long> filterScopePredicate(PersistenceRoleContext context) {
        // Builds a check that accepts a resourceset when it is the customized one, when no scope
        // is set, or when it lies in the scope. Outside the scope it is still accepted if the
        // resource scope is empty, the set has no resources, or every resource is in the resource
        // scope; otherwise IllegalArgumentException is thrown. Example: with scope {1,2} and
        // resource scope {10,11}, set 3 holding {10} passes but holding {10,12} throws.
        return resourcesetId -> {
            if(Objects.equals(resourcesetId, context.getCustomizedResourcesetId())) {
                // 自定义功能集
                return true;
            }
            if(context.getResourcesetIdsScope() == null) {
                // 未限定功能集范围
                return true;
            }
            if (
                context.getResourcesetIdsScope().stream()
                    .anyMatch(resourcesetIdScope -> Objects.equals(resourcesetIdScope, resourcesetId))
            ) {
                // 管理范围内的功能集
                return true;
            }
            // 不在管理范围内的功能集
            if (CollectionUtils.isEmpty(context.getResourceIdsScope())) {
                return true;
            }
            // Queried once for each out-of-scope id, so every such resourceset costs one lookup.
            List<Long> resourceIds = resourcesetResourceRelDao.findResourceIdsByResourcesetId(resourcesetId);
            if (CollectionUtils.isEmpty(resourceIds)) {
                return true;
            }
            if (
                resourceIds.stream()
                .allMatch(
                    resourceId -> context.getResourceIdsScope().stream()
                    .anyMatch(id -> Objects.equals(id, resourceId))
                )
            ) {
                return true;
            } else {
                log.warn("当前用户未持有权限resourcesetId={}", resourcesetId);
                throw new IllegalArgumentException("不能绑定超出权限的功能集");
            }
        };
    }

    /**
     * 最后保存上下文
     * @param context
     */
    @Transactional(rollbackFor = Exception.class)
    public void finalSaveContext(PersistenceRoleContext context) {
        // Writes every queued link change in one transaction that rolls back on any exception. The
        // groups go in order users, orgs, resourcesets, then packages, with inserts before deletes
        // in each. It does not call preProcess and relies entirely on sets filled by the earlier
        // steps; null or empty sets are skipped.
        log.debug("finalSaveContext.context = {}", context);

        Set<RoleUserRel> insertingUserRels = context.getInsertingUserRels();
        if(context.getIsTenantAdminOverwrite() == null || !context.getIsTenantAdminOverwrite()) {
            // 如果不允许保存管理员用户, 就将管理员过滤掉
            context.filterTenantAdmin();
        }
        if(CollectionUtils.isNotEmpty(insertingUserRels)) {
            roleUserRelDao.saveAllAndFlush(insertingUserRels);
        }
        Set<RoleUserRel> deletingUserRels = context.getDeletingUserRels();
        if(CollectionUtils.isNotEmpty(deletingUserRels)) {
            roleUserRelDao.deleteAll(deletingUserRels);
        }

        Set<RoleOrgRel> insertingOrgRels = context.getInsertingOrgRels();
        if(CollectionUtils.isNotEmpty(insertingOrgRels)) {
            roleOrgRelDao.saveAllAndFlush(insertingOrgRels);
        }
        Set<RoleOrgRel> deletingOrgRels = context.getDeletingOrgRels();
        if(CollectionUtils.isNotEmpty(deletingOrgRels)) {
            roleOrgRelDao.deleteAll(deletingOrgRels);
        }

        Set<RoleResourcesetRel> insertingResourcesetRels = context.getInsertingResourcesetRels();
        if(CollectionUtils.isNotEmpty(insertingResourcesetRels)) {
            roleResourcesetRelDao.saveAllAndFlush(insertingResourcesetRels);
        }

        Set<RoleResourcesetRel> deletingResourcesetRels = context.getDeletingResourcesetRels();
        if(CollectionUtils.isNotEmpty(deletingResourcesetRels)) {
            roleResourcesetRelDao.deleteAll(deletingResourcesetRels);
        }

        Set<RoleServicePackage> insertingPackageRels = context.getInsertingPackageRels();
        if(CollectionUtils.isNotEmpty(insertingPackageRels)) {
            roleServicePackageDao.saveAllAndFlush(insertingPackageRels);
        }
        Set<RoleServicePackage> deletingPackageRels = context.getDeletingPackageRels();
        if(CollectionUtils.isNotEmpty(deletingPackageRels)) {
            roleServicePackageDao.deleteAll(deletingPackageRels);
        }
    }
}
