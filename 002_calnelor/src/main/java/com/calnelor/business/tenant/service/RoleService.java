/*
 * Manages tenant roles: querying, creating, updating, enabling or disabling, deleting, binding
 * users and resource sets to roles, copying role templates into a tenant, and building a
 * permission tree. Queries are built as specifications by RoleQueryHelper and run through RoleDao;
 * the main page query also fills in each role's user count. Create, update and most binding calls
 * do not write relations themselves: they build a PersistenceRoleContext that carries the current
 * user from UserInfoHolder and hand it to SaveRoleService. Deletes, status changes, template
 * copies and the batch binding in bindResourceSetsOld write through the DAOs directly.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.common.response.ResponseBoolenEntity;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.business.role.context.PersistenceRoleContext;
import com.calnelor.business.role.service.SaveRoleService;
import com.calnelor.business.user.context.LoadUserContext;
import com.calnelor.business.user.service.LoadUserService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.domain.TreeNode;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.domain.tenant.RoleExportDto;
import com.calnelor.domain.tenant.RoleRelAccountExportDto;
import com.calnelor.domain.tenant.RoleUserCntDTO;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import com.calnelor.query.RoleQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Tuple;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * 角色业务
 * 授予角色包括两个维度, 一是资源集, 二是用户
 * <li>根据角色ID获取资源集:在资源集集合上进行
 * <li>根据角色ID和用户ID获取用户角色:在用户角色集合和角色领域上进行
 */
@Service
public class RoleService {
    /**
     * Used only by bindResourceSetsOld, to log a failed batch save of role-resourceset relations.
     */
    private static final Logger log = LoggerFactory.getLogger(RoleService.class);

    private final RoleDao roleDao;
    private final RoleUserRelDao roleUserRelDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;
    /**
     * Does the persistence behind create, update, bindUsers, unbindUsers and bindResourceSets;
     * each of these passes in a PersistenceRoleContext, and create and update read the saved role
     * back from that context.
     */
    private final SaveRoleService saveRoleService;

    private final ResourcesetService resourcesetService;
    private final ResourceService resourceService;

    // 服务包管理
    private final ServicePackageService servicePackageService;
    // 加载用户
    private final LoadUserService loadUserService;

    /**
     * Used only by validBeforeCurrentCreateOrgRole, to check whether the current user administers
     * the given organisation.
     */
    private final OrgService orgService;

    /**
     * All collaborators come in through this one constructor, which Spring uses for injection; the
     * fields are final and set only here.
     */
    public RoleService(RoleDao roleDao,
                       RoleUserRelDao roleUserRelDao,
                       RoleResourcesetRelDao roleResourcesetRelDao,
                       SaveRoleService saveRoleService,
                       ResourcesetService resourcesetService,
                       ResourceService resourceService,
                       ServicePackageService servicePackageService,
                       LoadUserService loadUserService,
                       OrgService orgService) {
        this.roleDao = roleDao;
        this.roleUserRelDao = roleUserRelDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
        this.saveRoleService = saveRoleService;
        this.resourcesetService = resourcesetService;
        this.resourceService = resourceService;
        this.servicePackageService = servicePackageService;
        this.loadUserService = loadUserService;
        this.orgService = orgService;
    }
    /**
     * Pages roles and then sets userCnt on each role in the page. If query.type is set, it is
     * merged into query.types so that the lookup filters on a set of types.
     */
    public Page<Role> page(RoleModel.Request.Query query, Pageable pageable) {
        if (null != query.getType()) {
            // If the query already carries a types set, the type is added to that same set object.
            // Example: types {1,3} with type 2 becomes {1,2,3}; with types null it becomes {2}.
            Set<Integer> types = ObjectUtils.defaultIfNull(query.getTypes(), new HashSet<>());
            types.add(query.getType());
            query.setTypes(types);
        }
        Page<Role> page = this.rawPage(query, pageable);
        // An empty page skips the count query.
        if(!page.isEmpty()) {
            Set<Long> roleIds = page.stream().map(Role::getId).collect(Collectors.toSet());
            // Counts are requested only for the roles on this page and only within the query's
            // tenant.
            List<RoleUserCntDTO> roleUserCntDTOS = this.roleDao.getRoleUserCntByRoleIds(query.getTenantId(), roleIds);
            Map<Long, Long> map = new HashMap<>();
            // When the count query returns nothing, userCnt is left as loaded on every role;
            // otherwise a role with no count row gets 0.
            if(!CollectionUtils.isEmpty(roleUserCntDTOS)) {
                for (RoleUserCntDTO roleUserCntDTO : roleUserCntDTOS) {
                    map.put(roleUserCntDTO.getRoleId(), roleUserCntDTO.getRoleUserCnt());
                }
                for (Role role : page) {
                    role.setUserCnt(map.getOrDefault(role.getId(), 0L));
                }
            }
        }
        return page;
    }

    /**
     * Picks one of two query paths. With tuple selection, only the selected columns are read and
     * each tuple is mapped into a Role; otherwise full entities are loaded with the "Org.graph"
     * entity graph.
     */
    private Page<Role> rawPage(RoleModel.Request.Query query, Pageable pageable) {
        Page<Role> page;
        if (query.isTupleSelection()) {
            Page<Tuple> tuples = roleDao.findTuples(query, pageable);
            List<Role> contents = tuples.getContent().stream().map(RoleQueryHelper.tupleMapper(query))
                    .collect(Collectors.toList());
            // The total comes from the tuple page, so the paging metadata still reflects the whole
            // result and not just the mapped rows.
            page = new PageImpl<>(contents, pageable, tuples.getTotalElements());
        } else {
            Specification<Role> specification = RoleQueryHelper.querySpecification(query);
            page = roleDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
        }
        // A null result from the DAO becomes an empty page with the caller's pageable.
        if (page == null) {
            return Page.empty(pageable);
        }
        return page;
    }

    /**
     * A plain pass-through: unlike page(Query, Pageable), it uses no entity graph and sets no user
     * counts.
     */
    public Page<Role> page(Specification<Role> specification, Pageable pageable) {
        return roleDao.findAll(specification, pageable);
    }

    public List<Role> list(RoleModel.Request.Query query, Sort sort) {
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        return roleDao.findAll(specification, sort);
    }

    /**
     * Filters on the tenant only, with no status filter, sort or paging.
     */
    public List<Role> listByTenantId(Long tenantId) {
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        return roleDao.findAll(specification);
    }

    /**
     * Returns the user's roles with status 1, the value that enable() writes, unsorted.
     */
    public List<Role> listByUserId(long userId) {
        RoleModel.Request.Query roleQuery = new RoleModel.Request.Query();
        roleQuery.setUserId(userId);
        roleQuery.setStatus(1);
        return list(roleQuery, Sort.unsorted());
    }

    public List<Role> list(Specification<Role> specification, Sort sort) {
        return roleDao.findAll(specification, sort);
    }

    /**
     * Throws IllegalArgumentException when no role matches, so callers never receive null.
     */
    public Role findOne(Specification<Role> specification) {
        return roleDao.findOne(specification)
                .orElseThrow(() -> new IllegalArgumentException("未找到角色实体"));
    }

    /**
     * 新增角色
     * @param model 角色信息
     * @return 角色实体
     */
    @Transactional(rollbackFor = Exception.class)
    public Role create(RoleModel.Request.Save model) {
        // 预检验
        preCheckRoleInput(model);
        // Order matters: preCheckRoleInput must pass before anything is persisted, so a blank or
        // duplicate code or name stops the create. Tenant-admin overwrite is forced to true. The
        // new role is read back from the context after persistenceRole runs.
        PersistenceRoleContext context = PersistenceRoleContext.of()
            .authorizedUser(UserInfoHolder.get())
            .roleRequest(model)
            .isTenantAdminOverwrite(Boolean.TRUE)
            .build();
        saveRoleService.persistenceRole(context);
        Role role = context.getRole();
        return role;
    }

    /**
     * 校验角色入参, 并校验当前登录人是否为该组织的管理员
     *
     * @param model 编码/名称
     */
    public void validBeforeCurrentCreateOrgRole(RoleModel.Request.OrgRoleSave model) {
        // 角色预检验
        preCheckRoleInput(model);
        // Runs only after the input precheck has passed, so a duplicate code is reported before
        // any permission problem. The tenant and user come from the current login, not from the
        // model.
        boolean hasOrgPermission = orgService.checkUserOrgPermission(model.getOrgStructId(), UserInfoHolder.get().getTenantId(), UserInfoHolder.currentUser().getId());
        if (!hasOrgPermission) {
            throw new InvalidDataException("当前用户不是组织管理员");
        }
    }
    /**
     * 校验创建角色入参合法性
     *
     * @param model 角色名称/编码/租户ID
     */
    public void preCheckRoleInput(RoleModel.Request.Save model) {
        // Rejects a blank code or name, then a null tenant. It then checks code uniqueness before
        // name uniqueness within the tenant. Example: if tenant 5 already has code "A", saving
        // code "A" under any name fails with the code message.
        if (StringUtils.isBlank(model.getRoleCode()) || StringUtils.isBlank(model.getRoleName())) {
            throw new IllegalArgumentException("角色代码或者名称不能为空!");
        }
        if (Objects.isNull(model.getTenantId())) {
            throw new IllegalArgumentException("角色租户不能为空!");
        }
        List<Role> list = roleDao.findByListTenantIdAndCode(model.getTenantId(), model.getRoleCode());
        if (!CollectionUtils.isEmpty(list)) {
            throw new IllegalArgumentException("角色代码已存在!");
        }
        List<Role> ll = roleDao.findByListTenantIdAndName(model.getTenantId(), model.getRoleName());
        if (!CollectionUtils.isEmpty(ll)) {
            throw new IllegalArgumentException("角色名称已存在!");
        }
    }
    /**
     * 新增/修改角色
     * @param model 角色信息
     * @return 角色实体
     */
    @Transactional(rollbackFor = Exception.class)
    public Role saveOld(RoleModel.Request.Save model) {
        // 按租户和角色编码查询已存在的角色, 存在则在其上更新
        Role entity = null;
        // The existing role is looked up only for a positive tenant id; a null or zero tenant
        // always leads to a new Role.
        if (model.getTenantId() != null && model.getTenantId() > 0) {
            entity = roleDao.findByTenantIdAndCode(model.getTenantId(), model.getRoleCode());
        }
        if (entity == null) {
            entity = new Role();
            entity.setCode(model.getRoleCode());
        }

        // Copies the model onto the entity. The model's roleCode and roleName are then applied to
        // code and name only when they are non-blank, so a blank value keeps the current code or
        // name.
        BeanUtils.copyProperties(model, entity);
        // 更新代码和名称
        if (StringUtils.isNotBlank(model.getRoleCode())) {
            entity.setCode(model.getRoleCode());
        }
        if (StringUtils.isNotBlank(model.getRoleName())) {
            entity.setName(model.getRoleName());
        }
        // The entity is flushed first so that it has an id before bindResourceSets runs.
        entity = roleDao.saveAndFlush(entity);
        // 绑定资源集
        bindResourceSets(entity, model.getBindResourceSets());
        return entity;
    }


    /**
     * 进行角色类型检擦
     * @param roleId 只读 角色id
     * @param role 实体角色
     */
    public void updateByCheck(Role role, Long roleId) {
        // With a positive roleId, the passed role is replaced by the stored one; findById throws
        // if that role is missing. A null role with no usable id passes the check, and only
        // predefined roles are rejected.
        if (Objects.nonNull(roleId) && roleId > 0) {
            role = this.findById(roleId);
        }
        // 预置角色不能修改
        if (role != null && Objects.equals(RoleTypeEnum.PRE.value(), role.getType())) {
           throw new IllegalArgumentException("该功能不能修改预置角色");
        }
    }
    /**
     * 修改角色
     * @param roleId 角色Id
     * @param model 角色模型
     * @return 角色实体
     */
    @Transactional(rollbackFor = Exception.class)
    public Role update(long roleId, RoleModel.Request.Save model) {
        // findById throws when the id is unknown, so update never reaches persistence with a
        // missing role.
        Role existEntity = this.findById(roleId);
        return update(existEntity, model);
    }

    @Transactional(rollbackFor = Exception.class)
    public Role update(Role existEntity, RoleModel.Request.Save model) {
        // Same context as create, except that it carries the existing role, so persistenceRole
        // works on that role instead of creating one; the result is read back from the context.
        PersistenceRoleContext context = PersistenceRoleContext.of()
            .authorizedUser(UserInfoHolder.get())
            .role(existEntity)
            .roleRequest(model)
            .isTenantAdminOverwrite(Boolean.TRUE)
            .build();
        saveRoleService.persistenceRole(context);
        Role role = context.getRole();
        return role;
    }

    /**
     * 根据ID获取角色实体, 同时返回角色关联的资源集
     * @param roleId 角色Id
     * @return 角色实体
     */
    public Role findById(long roleId) {
        // Throws with the id in the message when missing. Any null entries from resourcesetService
        // are dropped before the set is attached to the role.
        Role role = roleDao.findById(roleId).orElseThrow(() -> new IllegalArgumentException("未找到角色实体(" + roleId + ")"));
        // 根据角色ID获取资源集
        List<Resourceset> resourcesets = resourcesetService.listByRoleId(roleId);
        Set<ResourcesetDto> resourcesetSet = resourcesets.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        role.setResourcesets(resourcesetSet);
        return role;
    }

    /**
     * Looks the role up within the tenant, so a role of another tenant is not found and findOne
     * throws. Resource sets whose roleId is set are dropped from role.resourcesets; if a set is
     * found by this role id, its resources are exposed through role.resources instead. Example:
     * bound sets A (roleId null) and B (roleId 7) for role 7 give resourcesets {A}.
     */
    public Role findByTenantId(long tenantId, long roleId) {
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        Role role = this.findOne(specification);
        // 根据角色ID获取资源集
        List<Resourceset> resourcesets = resourcesetService.listByRoleId(role.getId());
        Set<Resourceset> resourcesetSet = resourcesets.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        ResourcesetModel.Request.Query resourcesetQuery = new ResourcesetModel.Request.Query();
        resourcesetQuery.setRoleId(roleId);
        // 查询角色自定义资源集
        Optional<Resourceset> customResourceset = resourcesetService.findOne(resourcesetQuery);
        if (customResourceset.isPresent()) {
            Resourceset resourceset = customResourceset.get();
            List<Resource> resources = resourceService.listByResourcesetId(resourceset.getResourcesetId(), 1);
            Set<ResourceDto> resourceSet = resources.stream().filter(Objects::nonNull).collect(Collectors.toSet());
            role.setResources(resourceSet);
        }
        role.setResourcesets(resourcesetSet.stream().filter(rs -> rs.getRoleId() == null).collect(Collectors.toSet()));
        return role;
    }

    /**
     * Tenant-scoped lookup like findByTenantId, but it attaches no resource sets or resources.
     */
    public Role findByRoleId(Long tenantId, Long roleId) {
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        return this.findOne(specification);
    }

    /**
     * Builds the specification from the query and throws IllegalArgumentException when nothing
     * matches.
     */
    public Role findOne(RoleModel.Request.Query query) {
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        return roleDao.findOne(specification)
                .orElseThrow(() -> new IllegalArgumentException("未找到角色实体"));
    }

    /**
     * 删除角色
     * @param roleId 角色ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long roleId) {
        // A role with a null or non-positive tenant id counts as a system role and is refused.
        // findById throws first if the role does not exist.
        Role role = this.findById(roleId);
        if (role.getTenantId() != null && role.getTenantId() > 0) {
            commonDeleteRole(roleId);
        } else {
            throw new IllegalArgumentException("系统角色不能删除");
        }
    }

    /**
     * 普通用户删除角色
     * @param roleId 角色ID
     */
    public void commonDeleteRole(Long roleId) {
        // 判断是否存在关联用户
        long userCount = roleUserRelDao.countByRoleId(roleId);
        // Refuses while any user relation exists. It then deletes the role, its resource-set
        // relations and its user relations in that order.
        if (userCount > 0) {
            throw new IllegalArgumentException("已经关联用户的角色(" + roleId + ")不能删除");
        }
        roleDao.deleteById(roleId);
        roleResourcesetRelDao.deleteByRoleId(roleId);
        roleUserRelDao.deleteByRoleId(roleId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndId(long tenantId, long roleId) {
        // The tenant-scoped lookup throws for a role of another tenant. After that it follows the
        // same rules as commonDeleteRole, without the system-role check.
        Role existEntity = this.findByTenantId(tenantId, roleId);
        // 判断是否存在关联用户
        long userCount = roleUserRelDao.countByRoleId(existEntity.getId());
        if (userCount > 0) {
            throw new IllegalArgumentException("已经关联用户的角色(" + existEntity.getId() + ")不能删除");
        }
        roleDao.deleteById(existEntity.getId());
        roleResourcesetRelDao.deleteByRoleId(existEntity.getId());
        roleUserRelDao.deleteByRoleId(existEntity.getId());
    }


    /**
     * 用户工作台 绑定用户
     * @param roleId 角色ID
     * @param bindUsers 绑定用户，isOverwrite 是否覆盖旧数据
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long tenantId, long roleId, RoleModel.Request.BindUsers bindUsers) {
        // A null request does nothing. Otherwise the call goes to the tenant-scoped overload,
        // which uses SaveRoleService.bindUsers.
        if (bindUsers == null) {
            return;
        }
        this.bindUsers(tenantId, roleId, bindUsers.getUserIds(), bindUsers.isOverwrite());
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long roleId, RoleModel.Request.BindUsers bindUsers) {
        // A null request does nothing. Otherwise the call goes to the overload without a tenant,
        // which uses persistenceRole.
        if (bindUsers == null) {
            return;
        }
        this.bindUsers(roleId, bindUsers.getUserIds(), bindUsers.isOverwrite());
    }
    @Transactional(rollbackFor = Exception.class)

    public void bindUsers(long roleId, Collection<Long> userIds, boolean isOverwrite) {
        // The ids are copied into a HashSet, so duplicates collapse, and a null collection throws
        // NullPointerException during the copy.
        PersistenceRoleContext context = PersistenceRoleContext.of()
            .authorizedUser(UserInfoHolder.get())
            .roleId(roleId)
            .bindingUserIds(new HashSet<>(userIds))
            .isUserOverwrite(isOverwrite)
            .build();
        saveRoleService.persistenceRole(context);
    }
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long roleId, int status) {
        // Passing tenant 0 makes updateStatus skip the tenant condition, so the role is found by
        // id alone.
        this.updateStatus(0L, roleId, status);
    }
    @Transactional(rollbackFor = Exception.class)
    public void enable(long roleId) {
        // Status 1 is the value listByUserId filters on.
        this.updateStatus(roleId, 1);
    }

    @Transactional(rollbackFor = Exception.class)
    public void disable(long roleId) {
        this.updateStatus(roleId, 0);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long tenantId, long roleId, int status) {
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        // tenantId的值存在, 才作为判断条件
        if (tenantId > 0) {
            query.setTenantId(tenantId);
        }
        query.setId(roleId);
        Specification<Role> specification = RoleQueryHelper.queryOneSpecification(query);
        // Throws with the id in the message when no role matches. The new status is flushed at
        // once.
        Role role = roleDao.findOne(specification).orElseThrow(() -> new IllegalArgumentException("找不到角色实体(" + roleId + ")"));
        role.setStatus(status);
        roleDao.saveAndFlush(role);
    }

    /**
     * 普通角色绑定权限点
     *
     * @param roleId 角色id
     * @param bindResourceSets 被绑定资源点
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(long roleId, RoleModel.Request.BindResourceSets bindResourceSets) {
        // Loads the role first, which throws if it is missing; the tenant then comes from the
        // loaded role.
        Role role = this.findById(roleId);
        this.bindResourceSets(role, bindResourceSets);
    }

    /**
     * 定新角色绑定权限点
     *
     * @param tenantId 租户id
     * @param role 被绑定角色
     * @param bindResourceSets 被绑定资源点
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(Long tenantId, Role role, RoleModel.Request.BindResourceSets bindResourceSets) {
        // Unlike create and update, this goes through SaveRoleService.bindResourcesets. The
        // request must not be null, and the id collection it holds is copied into a set, so
        // duplicate ids collapse.
        PersistenceRoleContext context = PersistenceRoleContext.of()
            .authorizedUser(UserInfoHolder.get())
            .tenantId(tenantId)
            .role(role)
            .bindingResourcesetIds(new HashSet<>(bindResourceSets.getResourcesetIds()))
            .isResourcesetOverwrite(bindResourceSets.isOverwrite())
            .build();
        saveRoleService.bindResourcesets(context);
    }

    /**
     * 定新角色绑定权限点
     *
     * @param role 角色
     * @param bindResourceSets 只读 添加权限
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(Role role, RoleModel.Request.BindResourceSets bindResourceSets) {
        // Uses the role's own tenant id, which can be null for a role without one.
        this.bindResourceSets(role.getTenantId(), role, bindResourceSets);
    }

    /**
     * Resource-set and org overwrite are explicitly set to false, with only user overwrite taken
     * from the caller. The id list is deduplicated by the HashSet copy.
     */
    public void bindUsers(long tenantId, long roleId, List<Long> userIds, boolean isOverwrite) {
        PersistenceRoleContext context = PersistenceRoleContext.of()
            .authorizedUser(UserInfoHolder.get())
            .tenantId(tenantId)
            .roleId(roleId)
            .bindingUserIds(new HashSet<>(userIds))
            .isUserOverwrite(isOverwrite)
            .isResourcesetOverwrite(Boolean.FALSE)
            .isOrgOverwrite(Boolean.FALSE)
            .build();
        saveRoleService.bindUsers(context);
    }

    public Long findIdByTenantIdAndCode(long tenantId, String roleCode) {
        return roleDao.findIdByTenantIdAndCode(tenantId, roleCode);
    }
    @Transactional(rollbackFor = Exception.class)
    public void unbindUsers(long tenantId, long roleId, RoleModel.Request.UnbindUsers unbindUsers) {
        // Unbinding is never an overwrite. The context is tagged with the predefined role type,
        // and the caller's ids are passed on as given, without a copy. The request must not be
        // null.
        PersistenceRoleContext context = PersistenceRoleContext.of()
                .authorizedUser(UserInfoHolder.get())
                .tenantId(tenantId)
                .roleId(roleId)
                .roleType(RoleTypeEnum.PRE.value())
                .unbindingUserIds(unbindUsers.getUserIds())
                .isUserOverwrite(Boolean.FALSE)
                .build();
        saveRoleService.persistenceRole(context);
    }

    /**
     * 角色解绑用户
     * @param tenantId 租户ID
     * @param roleId 角色ID
     * @param userIds 用户Id列表
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindUsers(long tenantId, long roleId, Set<Long> userIds) {
        // Wraps the set in the request model so that both unbind paths share one implementation.
        RoleModel.Request.UnbindUsers unbindUsers = new RoleModel.Request.UnbindUsers();
        unbindUsers.setUserIds(userIds);
        this.unbindUsers(tenantId, roleId, unbindUsers);
    }

    /**
     * 复制角色模板
     * @param tenantId 租户ID
     * @param roleTemplates 角色模板列表
     * @return 角色列表
     */
    public Set<Role> copyRoleTempates(long tenantId, Collection<Role> roleTemplates) {
        // roleTemplates must not be null, because size() is read before the emptiness check. An
        // empty collection returns an empty set and saves nothing. Roles are saved one by one, and
        // all copied relations are saved in a single batch at the end.
        Set<Role> copiedRoles  = new HashSet<>(roleTemplates.size());
        Set<RoleResourcesetRel> allCopiedRoleResourcesetRels = new HashSet<>();
        if (!CollectionUtils.isEmpty(roleTemplates)) {
            for (Role roleTemplate: roleTemplates) {
                Role copiedRole = new Role();
                // id and the two relation collections are not copied, so the copy starts without
                // an id and does not share the template's relation lists.
                BeanUtils.copyProperties(roleTemplate, copiedRole, Stream.of("id", "roleResourcesetRels", "roleUserRels").toArray(String[]::new));
                copiedRole.setTenantId(tenantId);
                // Flushed per role so that copiedRole.getId() is available for the relations built
                // below.
                copiedRole = roleDao.saveAndFlush(copiedRole);
                List<RoleResourcesetRel> roleResourcesetRels = roleTemplate.getRoleResourcesetRels();
                if (!CollectionUtils.isEmpty(roleResourcesetRels)) {
                    for (RoleResourcesetRel roleResourcesetRel: roleResourcesetRels) {
                        RoleResourcesetRel copiedRoleResourcesetRel = new RoleResourcesetRel();
                        BeanUtils.copyProperties(roleResourcesetRel, copiedRoleResourcesetRel, Stream.of("id").toArray(String[]::new));
                        // Each copied relation is re-pointed to the new role and the target
                        // tenant; only its id is left uncopied.
                        copiedRoleResourcesetRel.setRoleId(copiedRole.getId());
                        copiedRoleResourcesetRel.setTenantId(tenantId);
                        allCopiedRoleResourcesetRels.add(copiedRoleResourcesetRel);
                    }
                }
                copiedRoles.add(copiedRole);
            }
        }

        // The batch save is skipped when no template had resource-set relations.
        if (!CollectionUtils.isEmpty(allCopiedRoleResourcesetRels)) {
            roleResourcesetRelDao.saveAllAndFlush(allCopiedRoleResourcesetRels);
        }
        return copiedRoles;
    }

    public List<RoleExportDto> findRolesResourcesetRel(Long tenantId, RoleModel.Request.Export query) {
        return roleDao.findRolesResourcesetRel(tenantId, query, Sort.unsorted());
    }
    public List<RoleRelAccountExportDto> findRolesRelAccount(Long tenantId,RoleModel.Request.Export query) {
        return roleDao.findRolesRelAccount(tenantId, query, Sort.unsorted());
    }

    /**
     * 角色关联用户查找
     */
    public List<RoleUserRel> listRoleUserRel(Long tenantId, Long roleId, Long userId) {
        // tenantId is required; Assert.notNull throws IllegalArgumentException on null. roleId and
        // userId are passed to the specification as given.
        Assert.notNull(tenantId, "tenantId is not allow null");
        Specification<RoleUserRel> specification = RoleQueryHelper.queryRoleUserRelSpecification(tenantId, roleId, userId);
        return roleUserRelDao.findAll(specification);
    }

    /**
     * Builds a three-level tree: service packages of the tenant, the resource sets under those
     * packages, and the resources under those sets. An empty level at any step returns an empty
     * list. Resource nodes that the user holds are marked hasPermission before the nodes are
     * linked.
     */
    public List<TreeNode> treeTenantPackageNodeList(Long userId, Long tenantId) {
        List<TreeNode> packageNodes = servicePackageService.treeTenantPackageNodeList(tenantId);
        if (CollectionUtils.isEmpty(packageNodes)){
            return Collections.emptyList();
        }
        // 根据服务包查询关联的资源集
        List<Long> packageIds = packageNodes.stream().map(TreeNode::getKey).collect(Collectors.toList());
        List<TreeNode> resourcesetNodes = servicePackageService.treeResourcesetNodeList(packageIds);
        if (CollectionUtils.isEmpty(resourcesetNodes)){
            return Collections.emptyList();
        }
        // 根据资源集查询关联的资源点
        Set<Long> resourcesetIds = resourcesetNodes.stream().map(TreeNode::getKey).collect(Collectors.toSet());
        List<TreeNode> resourceNodes = servicePackageService.treeResourceNodeList(resourcesetIds);
        if (CollectionUtils.isEmpty(resourceNodes)){
            return Collections.emptyList();
        }
        // 拿到用户权限集合
        LoadUserContext userContext = LoadUserContext.builder()
                .userId(userId).build();
        // Asks loadUser for the resource-detail dimension; the user's finalResources are then read
        // from the loaded context.
        userContext.setExtraInfoDimension(BinaryUtils.toBinary(ExtraInfo.resourceDetail));
        loadUserService.loadUser(userContext);
        Set<Long> resourceCodeSet = null;
        User user = userContext.getUser();
        // When finalResources is null, the set stays null and no node is marked.
        if (user.getFinalResources() != null) {
            resourceCodeSet = user.getFinalResources().stream()
                    .map(Resource::getResourceId)
                    .collect(Collectors.toSet());
        }
        // 根据权限集合标记是否有权限(可绑定)
        Set<Long> finalResourceCodeSet = resourceCodeSet;
        // Only resource nodes are checked, by node key against the user's resource ids. Example:
        // user resources {42, 50} mark node 42; the other nodes keep their value.
        resourceNodes.forEach(item-> {
            if (finalResourceCodeSet != null && finalResourceCodeSet.contains(item.getKey())){
                item.setHasPermission(true);
            }
        });
        // The flat list holds packages, then sets, then resources; the service then links them
        // starting from the root key shown.
        int treeNodeSize = packageNodes.size() + resourcesetNodes.size() + resourceNodes.size();
        List<TreeNode> treeNodes = new ArrayList<>(treeNodeSize);
        treeNodes.addAll(packageNodes);
        treeNodes.addAll(resourcesetNodes);
        treeNodes.addAll(resourceNodes);

        treeNodes = servicePackageService.markResourceTreeRecursiveCall(treeNodes, "PG_0", "");
        return treeNodes;
    }

    /**
     * 给多个角色绑定权限点
     * @param bindResourceSets 角色权限点关联对象
     * @return 返回结果
     */
    @Transactional(rollbackFor = Exception.class)
    public ResponseBoolenEntity<Boolean, RoleModel.Request.BindResourceSet> bindResourceSetsOld(List<RoleModel.Request.BindResourceSet> bindResourceSets) {

        // Null entries are dropped; the list itself must not be null. An empty result after
        // filtering returns a fail response without touching the DAO.
        bindResourceSets = bindResourceSets.stream().filter(Objects::nonNull).collect(Collectors.toList());

        if (CollectionUtils.isEmpty(bindResourceSets)) {
            return ResponseBoolenEntity.fail("0", "入参列表不能为空");
        }

        List<RoleModel.Request.BindResourceSet> resultBindResourceSet = new ArrayList<>(bindResourceSets.size());
        List<RoleModel.Request.BindResourceSet> successResult = new ArrayList<>();
        // 绑定关联列表
        Set<RoleResourcesetRel> roleResourcesetRels = new HashSet<>();

        for (RoleModel.Request.BindResourceSet bindResourceSet: bindResourceSets) {
            // Looks up roles by tenant and a single code. Zero matches or more than one match
            // fails that item, and only an exact single match yields a relation.
            List<Role> rolses = roleDao.findByTenantIdAndRoleCodes(bindResourceSet.getTenantId(), Stream.of(bindResourceSet.getRoleCode()).collect(Collectors.toList()));
            if (CollectionUtils.isEmpty(rolses)) {
                bindResourceSet.setMsg("没有返现角色");
                bindResourceSet.setResult(false);
                resultBindResourceSet.add(bindResourceSet);
            } else if (rolses.size() > 1) {
                bindResourceSet.setMsg("发现多个角色");
                bindResourceSet.setResult(false);
                resultBindResourceSet.add(bindResourceSet);
            } else {
                successResult.add(bindResourceSet);
                List<RoleResourcesetRel> rels = rolses.stream().map((Role role) -> {
                    RoleResourcesetRel roleResourcesetRel = new RoleResourcesetRel();
                    roleResourcesetRel.setResousesetId(bindResourceSet.getResourceSetId());
                    roleResourcesetRel.setRoleId(role.getId());
                    roleResourcesetRel.setTenantId(bindResourceSet.getTenantId());
                    return roleResourcesetRel;
                }).collect(Collectors.toList());

                roleResourcesetRels.addAll(rels);
            }
        }

        // All relations go in one batch save. If it throws, the failure is logged and every
        // tentatively successful item is marked false with the exception message. Lookup failures
        // keep their own message.
        try {
            roleResourcesetRelDao.saveAllAndFlush(roleResourcesetRels);
            successResult.forEach((RoleModel.Request.BindResourceSet se1) -> se1.setResult(true));
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
            for (RoleModel.Request.BindResourceSet se: successResult) {
                se.setResult(false);
                se.setMsg(e.getMessage());
            }
        }
        // Successes come first and lookup failures after them, not in input order. Example: inputs
        // X ok, Y missing, Z ok are returned as X, Z, Y. The response is ok in every case; each
        // item's result tells its outcome.
        successResult.addAll(resultBindResourceSet);
        return ResponseBoolenEntity.ok(true, successResult);
    }

    public boolean existByTenantIdAndRoleId(long tenantId, Long roleId) {
        return roleDao.existsByTenantIdAndRoleId(tenantId, roleId);
    }

    /**
     * Updates a role of the tenant; a role of another tenant is not found.
     */
    @Transactional(rollbackFor = Exception.class)
    public Role updateByTenantId(long tenantId, long roleId, RoleModel.Request.Save model) {
        // findByTenantId throws for a role of another tenant. It also attaches resource sets and
        // resources before the update runs.
        Role existEntity = this.findByTenantId(tenantId, roleId);
        return this.update(existEntity, model);
    }

    /**
     * Binds users to the role and marks the relations with relType (1 grading role, 2 org role).
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long tenantId, long roleId, RoleModel.Request.BindUsers bindUsers, Integer relType) {
        // A null request does nothing, while a null id list throws. After binding, relations are
        // looked up by role id only, and only the requested users whose relType differs are
        // rewritten. Example: relType 2 for users {3,4}, where user 3 has type 1 and user 4 has
        // type 2, updates only user 3.
        if (bindUsers == null) {
            return;
        }
        if (bindUsers.getUserIds() == null) {
            throw new IllegalArgumentException("参数缺少用户id集合");
        }
        this.bindUsers(tenantId, roleId, bindUsers.getUserIds(), bindUsers.isOverwrite());
        if (relType != null) {
            List<RoleUserRel> rels = roleUserRelDao.findByRoleId(roleId).stream()
                    .filter(rel -> bindUsers.getUserIds().contains(rel.getUserId()))
                    .filter(rel -> !relType.equals(rel.getRelType()))
                    .collect(Collectors.toList());
            rels.forEach(rel -> rel.setRelType(relType));
            if (!rels.isEmpty()) {
                roleUserRelDao.saveAll(rels);
            }
        }
    }

    /**
     * The org roles handed down from the grading role fromRoleId in the tenant.
     */
    public List<Role> findByTenantIdAndFromRoleId(Long tenantId, Long fromRoleId) {
        // Filters on tenant and source role only, so roles of any status are returned.
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setFromRoleId(fromRoleId);
        return roleDao.findAll(RoleQueryHelper.querySpecification(query));
    }

    /**
     * Disables every org role handed down from the grading role.
     */
    @Transactional(rollbackFor = Exception.class)
    public void disableOrgRolesByGradingRoleId(Long gradingRoleId) {
        // No tenant condition: every role whose fromRoleId matches gets status 0, the value
        // disable() writes. An empty result skips the save.
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setFromRoleId(gradingRoleId);
        List<Role> orgRoles = roleDao.findAll(RoleQueryHelper.querySpecification(query));
        orgRoles.forEach(role -> role.setStatus(0));
        if (!orgRoles.isEmpty()) {
            roleDao.saveAll(orgRoles);
        }
    }

    /**
     * Number of org roles handed down from each of the grading roles.
     */
    public List<com.calnelor.domain.tenant.OrgRoleCntDTO> getOrgRoleCntByGradingRoleIds(Long tenantId, Set<Long> gradingRoleIds) {
        // A null or empty set returns an empty list without querying. Counting is done in memory
        // over the loaded roles. Example: fromRoleIds 10, 10, 11 give (10,2) and (11,1). Grading
        // roles with no org roles get no entry, and the order of the result is not fixed.
        if (gradingRoleIds == null || gradingRoleIds.isEmpty()) {
            return Collections.emptyList();
        }
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        Specification<Role> specification = RoleQueryHelper.querySpecification(query)
                .and((root, criteriaQuery, cb) -> root.get("fromRoleId").in(gradingRoleIds));
        Map<Long, Long> counts = roleDao.findAll(specification).stream()
                .collect(Collectors.groupingBy(Role::getFromRoleId, Collectors.counting()));
        return counts.entrySet().stream()
                .map(e -> new com.calnelor.domain.tenant.OrgRoleCntDTO(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndIds(long tenantId, List<Long> ids) {
        // The DAO performs the bulk delete; no user-relation check and no relation delete are done
        // here.
        roleDao.deleteByTenantIdAndIds(tenantId, ids);
    }

    /**
     * Creates a role from the create model (no service packages, id or description).
     */
    @Transactional(rollbackFor = Exception.class)
    public Role create(RoleModel.Request.Create model) {
        // Matching properties are copied with Spring's BeanUtils. The full create path then runs,
        // including the precheck.
        RoleModel.Request.Save save = new RoleModel.Request.Save();
        org.springframework.beans.BeanUtils.copyProperties(model, save);
        return this.create(save);
    }

    /**
     * Returns an empty Optional instead of throwing when the role is not in the tenant.
     */
    public Optional<Role> findByTenantIdAndRoleId(long tenantId, Long roleId) {
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        return roleDao.findOne(RoleQueryHelper.queryOneSpecification(query));
    }

    public List<Role> findByTenantIdAndCode(long tenantId, String roleCode) {
        // Returns every role with this code in the tenant; the list may be empty.
        return roleDao.findByListTenantIdAndCode(tenantId, roleCode);
    }
}
