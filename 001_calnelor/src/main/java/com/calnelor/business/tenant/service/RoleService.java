/*
 * Manages roles in a multi-tenant model: it pages and lists roles, creates, saves, updates and
 * deletes them, and keeps two link tables, role-to-user and role-to-resourceset, in step with
 * requests. Write paths save the role with saveAndFlush before any binding so relation rows can
 * use the new role id. bindResources finds or creates a per-role custom resourceset and then links
 * it through bindResourceSets without overwrite. Bind requests add only links that are missing
 * and, when overwrite is set, remove existing links absent from the request. The single-role
 * delete paths refuse a role that still has linked users, then remove the role and its relation
 * rows.
 */
package com.calnelor.business.tenant.service;

import com.google.common.collect.Lists;
import com.calnelor.api.common.response.ResponseBoolenEntity;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.resource.service.ResourcesetService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.resource.ResourceDto;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.domain.tenant.RoleBindDTO;
import com.calnelor.domain.tenant.RoleExportDto;
import com.calnelor.domain.tenant.RoleRelAccountExportDto;
import com.calnelor.domain.tenant.RoleUserCntDTO;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.User;
import com.calnelor.query.RoleQueryHelper;
import com.calnelor.utils.ObjectCheckAndExcuteUtils;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.utils.uuid.UUID;

import java.util.ArrayList;
import java.util.Collection;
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
import org.springframework.util.CollectionUtils;

/**
 * Role Service
 */
@Service
public class RoleService {
    private static final Logger logger = LoggerFactory.getLogger(RoleService.class);

    /**
     * Collaborators are injected once through the constructor and never reassigned; the
     * resourceset and resource services own resourceset lookup, creation and resource binding.
     */
    private final RoleDao roleDao;
    private final UserDao userDao;
    private final RoleUserRelDao roleUserRelDao;
    private final RoleResourcesetRelDao roleResourcesetRelDao;
    private final ResourcesetDao resourcesetDao;
    private final ResourcesetService resourcesetService;
    private final ResourceService resourceService;

    public RoleService(RoleDao roleDao, UserDao userDao, RoleUserRelDao roleUserRelDao, RoleResourcesetRelDao roleResourcesetRelDao, ResourcesetDao resourcesetDao, ResourcesetService resourcesetService, ResourceService resourceService) {
        this.roleDao = roleDao;
        this.userDao = userDao;
        this.roleUserRelDao = roleUserRelDao;
        this.roleResourcesetRelDao = roleResourcesetRelDao;
        this.resourcesetDao = resourcesetDao;
        this.resourcesetService = resourcesetService;
        this.resourceService = resourceService;
    }

    /**
     * This adds the number of users per role for the current page, counted in the query's tenant,
     * or in every tenant when the query names none. Roles missing from the count result get 0; if
     * the result is empty, the counts are left as they are.
     */
    public Page<Role> page(RoleModel.Request.Query query, Pageable pageable) {
        // rawPage replaces a null result with an empty page, so the isEmpty check below never sees
        // null.
        Page<Role> page = this.rawPage(query, pageable);
        if (!page.isEmpty()) {
            Set<Long> roleIds = page.stream().map(Role::getId).collect(Collectors.toSet());
            // Counts for every role on the page come from one DAO call, not one query per role.
            List<RoleUserCntDTO> roleUserCntDTOS = roleDao.getRoleUserCntByRoleIds(query.getTenantId(), roleIds);
            Map<Long, Long> map = new HashMap<>();
            if (!CollectionUtils.isEmpty(roleUserCntDTOS)) {
                for(RoleUserCntDTO roleUserCntDTO : roleUserCntDTOS) {
                    map.put(roleUserCntDTO.getRoleId(), roleUserCntDTO.getRoleUserCnt());
                }
                // Example: roles 5 and 7 are on the page and the result holds only (5, 3), so role
                // 5 gets 3 and role 7 gets 0.
                for(Role role: page) {
                    role.setUserCnt(map.getOrDefault(role.getId(), 0L));
                }
            }
        }
        return page;
    }

    /**
     * Picks one of two query routes from the query: a tuple projection mapped row by row into Role
     * objects, or a full entity query that loads with the entity graph named "Org.graph".
     */
    private Page<Role> rawPage(RoleModel.Request.Query query, Pageable pageable) {
        Page<Role> page;
        if (query.isTupleSelection()) {
            Page<Tuple> tuples = roleDao.findTuples(query, pageable);
            List<Role> contents = tuples.getContent().stream()
                    .map(RoleQueryHelper.tupleMapper(query))
                    .collect(Collectors.toList());
            // The total comes from the tuple page, not from the size of the mapped content, so
            // page counts still describe the full result.
            page = new PageImpl<>(contents, pageable, tuples.getTotalElements());
        } else {
            Specification<Role> specification = RoleQueryHelper.querySpecification(query);
            page = roleDao.findAll(specification, pageable, EntityGraphs.named("Org.graph"));
        }
        if(null == page) {
            return Page.empty(pageable);
        }
        return page;
    }

    /**
     * Uses the caller's specification as is; unlike page(Query, Pageable) it adds no user counts
     * and names no entity graph.
     */
    public Page<Role> page(Specification<Role> specification, Pageable pageable) {
        return roleDao.findAll(specification, pageable);
    }

    public List<Role> list(RoleModel.Request.Query query, Sort sort) {
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        List<Role> list = roleDao.findAll(specification, sort);
        return list;
    }

    /**
     * Roles linked to the given user with status 1, the value enable() writes; no order is
     * applied.
     */
    public List<Role> listByUserId(long userId) {
        RoleModel.Request.Query roleQuery = new RoleModel.Request.Query();
        roleQuery.setUserId(userId);
        roleQuery.setStatus(1);
        return this.list(roleQuery, Sort.unsorted());
    }

    public List<Role> list(Specification<Role> specification, Sort sort) {
        return roleDao.findAll(specification, sort);
    }

    /**
     * Converts an empty result into an IllegalArgumentException, so callers of findOne never get
     * null.
     */
    public Role findOne(Specification<Role> specification) {
        return roleDao.findOne(specification).orElseThrow(() -> new IllegalArgumentException("未找到角色实体"));
    }

    /**
     * 创建角色
     *
     * @param model 创建角色参数
     * @return {@link Role}
     */
    @Transactional(rollbackFor = Exception.class)
    public Role create(RoleModel.Request.Create model) {
        // Validation runs in order: blank code or name, then null tenant, then duplicate code,
        // then duplicate name. A request that repeats both code and name in a tenant therefore
        // fails on the code.
        if(StringUtils.isBlank(model.getRoleCode()) || StringUtils.isBlank(model.getRoleName())) {
            throw new IllegalArgumentException("角色代码或者名称不能为空!");
        }

        if(Objects.isNull(model.getTenantId())) {
            throw new IllegalArgumentException("角色租户不能为空!");
        }

        List<Role> list = roleDao.findByListTenantIdAndCode(model.getTenantId(), model.getRoleCode());
        if(!CollectionUtils.isEmpty(list)) {
            throw new IllegalArgumentException("角色代码已存在!");
        }

        List<Role> ll = roleDao.findByListTenantIdAndName(model.getTenantId(), model.getRoleName());
        if(!CollectionUtils.isEmpty(ll)) {
            throw new IllegalArgumentException("角色名称已存在!");
        }

        // The code is set before the property copy and roleName is mapped to name after it,
        // because the copy matches properties by name and roleName has no match of its own on the
        // entity.
        Role entity = new Role();
        entity.setCode(model.getRoleCode());
        BeanUtils.copyProperties(model, entity);
        entity.setName(model.getRoleName());
        // Flushed here so entity.getId() is assigned before any relation row points to it.
        entity = roleDao.saveAndFlush(entity);
        // Null binding fields leave the role's existing links untouched; an empty but non-null
        // request still goes through the binding logic.
        if(model.getBindResourceSets() != null) {
            this.bindResourceSets(model.getTenantId(), entity, model.getBindResourceSets());
        }

        if(null != model.getBindResources()) {
            this.bindResources(entity.getTenantId(), entity, model.getBindResources());
        }
        return entity;
    }

    /**
     * 保存（新增||更新）角色
     *
     * @param model 保存角色参数
     * @return {@link Role}
     */
    @Transactional(rollbackFor = Exception.class)
    public Role save(RoleModel.Request.Save model) {
        Role entity = null;
        // An existing role is only looked up when the tenant id is positive; otherwise every call
        // builds a new Role. So save works as an upsert keyed by tenant and role code.
        if (model.getTenantId() != null && model.getTenantId() > 0) {
            entity = roleDao.findByTenantIdAndCode(model.getTenantId(), model.getRoleCode());
        }
        if (entity == null) {
            entity = new Role();
            entity.setCode(model.getRoleCode());
        }
        BeanUtils.copyProperties(model, entity);
        // Code and name are overwritten only by non-blank values, so a blank roleName keeps the
        // stored name.
        if (StringUtils.isNotBlank(model.getRoleCode())) {
            entity.setCode(model.getRoleCode());
        }
        if (StringUtils.isNotBlank(model.getRoleName())) {
            entity.setName(model.getRoleName());
        }
        entity = roleDao.saveAndFlush(entity);
        // Called without a null check; the delegate returns early when the request or its id list
        // is null.
        bindResourceSets(entity, model.getBindResourceSets());
        return entity;
    }

    public void updateByCheck(Role role, Long roleId) {
        // A positive roleId replaces the role argument with the one loaded by id, and that load
        // throws when the id is unknown. The check then receives the role, a condition that it is
        // non-null with a type below RoleTypeEnum.PRE's, and the exception to use.
        if(Objects.nonNull(roleId) && roleId > 0) {
            role = this.findById(roleId);
        }
        ObjectCheckAndExcuteUtils
                .docheckAndExcute(role, x -> Objects.nonNull(x) && x.getType().compareTo(RoleTypeEnum.PRE.getType()) < 0, x -> x, new IllegalArgumentException("该功能不能修改预置角色"));
    }

    /**
     * 更新角色详情
     *
     * @param id    角色ID
     * @param model 更新角色详情参数
     * @return {@link Role}
     */
    @Transactional(rollbackFor = Exception.class)
    public Role update(long id, RoleModel.Request.Save model) {
        // findById throws for an unknown id and fills the role's resourcesets before the copy;
        // unlike updateByTenantId, no property is excluded from the copy.
        Role existEntity = this.findById(id);
        BeanUtils.copyProperties(model, existEntity);
        existEntity = roleDao.saveAndFlush(existEntity);
        if(model.getBindResourceSets() != null) {
            this.bindResourceSets(existEntity, model.getBindResourceSets());
        }
        return existEntity;
    }

    /**
     * 根据角色Id查询角色详情
     *
     * @param roleId 角色ID
     * @return {@link Role}
     */
    public Role findById(long roleId) {
        // Loads the role, then attaches its resourcesets from the resourceset service with null
        // entries dropped; a missing role ends the call before any resourceset query runs.
        Role role = roleDao.findById(roleId).orElseThrow(() -> new IllegalArgumentException("未找到角色实体(" + roleId + ")"));
        List<Resourceset> resourcesets = resourcesetService.listByRoleId(roleId);
        Set<ResourcesetDto> resourcesetSet = resourcesets.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        role.setResourcesets(resourcesetSet);
        return role;
    }

    /**
     * 按租户查询角色详情
     *
     * @param tenantId 角色所属租户id
     * @param roleId   角色ID
     * @return {@link Role}
     */
    public Role findByTenantId(long tenantId, long roleId) {
        // The tenant and id filters together mean a role that exists in another tenant is reported
        // as not found by findOne.
        RoleModel.Request.Query query = new RoleModel.Request.Query();

        query.setTenantId(tenantId);
        query.setId(roleId);
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        Role role = this.findOne(specification);

        List<Resourceset> resourcesets = resourcesetService.listByRoleId(role.getId());

        Set<ResourcesetDto> resourcesetSet = resourcesets.stream().filter(Objects::nonNull).collect(Collectors.toSet());

        ResourcesetModel.Request.Query resourcesetQuery = new ResourcesetModel.Request.Query();
        resourcesetQuery.setRoleId(roleId);
        // The resourceset looked up by role id is the per-role custom set that bindResources
        // creates. Only when it exists are its resources attached to the role; otherwise the
        // role's resources are left as loaded.
        Optional<Resourceset> customResourceset = resourcesetService.findOne(resourcesetQuery);
        if (customResourceset.isPresent()) {
            Resourceset resourceset = customResourceset.get();
            List<Resource> resources = resourceService.listByResourcesetId(resourceset.getResourcesetId(), 1);
            Set<ResourceDto> resourceSet = resources.stream().filter(Objects::nonNull).collect(Collectors.toSet());
            role.setResources(resourceSet);
        }
        role.setResourcesets(resourcesetSet);
        return role;
    }

    /**
     * The same tenant-scoped lookup as findByTenantId, but without loading resourcesets or
     * resources.
     */
    public Role findByRoleId(Long tenantId, Long roleId) {
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        Specification<Role> specification = RoleQueryHelper.querySpecification(query);
        return this.findOne(specification);
    }

    public RoleBindDTO findBindedById(Long tenantId, Long roleId) {
        Role role = this.findByRoleId(tenantId, roleId);
        RoleBindDTO roleBindDTO = new RoleBindDTO();
        // Copies only the properties that RoleBindDTO shares by name with Role.
        BeanUtils.copyProperties(role, roleBindDTO);
        return roleBindDTO;
    }
    /**
     * 根据id删除角色
     *
     * @param roleId 角色ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long roleId) {
        // findById throws first for an unknown id. A null or non-positive tenant id marks a system
        // role, which is refused.
        Role role = this.findById(roleId);

        if (role.getTenantId() != null && role.getTenantId() > 0) {
            this.commonDeleteRole(roleId);
        } else {
            throw new IllegalArgumentException("系统角色不能删除");
        }
    }

    /**
     * Refuses when any user is still linked. Otherwise it deletes the role, its resourceset links
     * and its user links. It has no transaction of its own; when deleteById calls it, all three
     * deletes share that transaction.
     */
    public void commonDeleteRole(Long roleId) {
        long userCount = roleUserRelDao.countByRoleId(roleId);
        if (userCount > 0) {
            throw new IllegalArgumentException("已经关联用户的角色(" + roleId + ")不能删除");
        }
        roleDao.deleteById(roleId);
        roleResourcesetRelDao.deleteByRoleId(roleId);
        roleUserRelDao.deleteByRoleId(roleId);
    }

    /**
     * 按租户更新角色详情
     *
     * @param tenantId 角色所属租户id
     * @param roleId   角色ID
     * @param model    更新角色详情参数
     * @return {@link Role}
     */
    @Transactional(rollbackFor = Exception.class)
    public Role updateByTenantId(long tenantId, long roleId, RoleModel.Request.Save model) {
        // findByTenantId throws unless the role belongs to the tenant, which keeps the update
        // scoped to that tenant.
        Role existEntity = this.findByTenantId(tenantId, roleId);


        // Relation collections and tags are excluded so values from the request model cannot
        // replace the entity's collections.
        BeanUtils.copyProperties(model, existEntity, Stream.of("roleResourcesetRels", "roleUserRels", "tags").toArray(String[]::new));
        if (StringUtils.isNotBlank(model.getRoleName())) {
            existEntity.setName(model.getRoleName());
        }
        existEntity = roleDao.saveAndFlush(existEntity);
        if(model.getBindResourceSets() != null) {
            // Bindings use the tenantId argument, not whatever tenant id the copy left on the
            // entity.
            this.bindResourceSets(tenantId, existEntity, model.getBindResourceSets());
        }

        if(null != model.getBindResources()) {
            this.bindResources(tenantId, existEntity, model.getBindResources());
        }
        return existEntity;
    }

    /**
     * 按租户删除角色
     *
     * @param tenantId 角色所属租户id
     * @param roleId   角色ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndId(long tenantId, long roleId) {
        // The result is ignored; the call only makes the method throw when the role is not found
        // in the tenant. The steps after it match commonDeleteRole.
        this.findByTenantId(tenantId, roleId);

        long userCount = roleUserRelDao.countByRoleId(roleId);
        if (userCount > 0) {
            throw new IllegalArgumentException("已经关联用户的角色(" + roleId + ")不能删除");
        }

        roleDao.deleteById(roleId);
        roleResourcesetRelDao.deleteByRoleId(roleId);
        roleUserRelDao.deleteByRoleId(roleId);
    }

    /**
     * 绑定用户
     *
     * @param roleId    角色ID
     * @param bindUsers 绑定用户参数
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long roleId, RoleModel.Request.BindUsers bindUsers) {
        // A null request is a no-op rather than an error.
        if (bindUsers == null) {
            return;
        }
        this.bindUsers(roleId, bindUsers.getUserIds(), bindUsers.isOverwrite());
    }

    /**
     * 绑定用户
     *
     * @param roleId      角色ID
     * @param userIds     绑定用户Id
     * @param isOverwrite 是否覆盖用户
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long roleId, Collection<Long> userIds, boolean isOverwrite) {
        // The role must exist, and its type becomes the relType of every new link. userIds must be
        // non-null, since it is streamed without a check.
        Role role = roleDao.findById(roleId).orElseThrow(() -> new IllegalArgumentException("未找到角色实体(" + roleId + ")"));

        // Existing links are read once, before inserting, so the overwrite step below only
        // considers links that were there before this call.
        List<RoleUserRel> existRels = roleUserRelDao.findByRoleId(roleId);

        // New links skip null ids, users already linked to the role and ids with no stored user.
        // Each link takes the user's own tenant id. Example: existing users {1, 2} and userIds [2,
        // 3] insert a link for 3 only.
        Set<RoleUserRel> insertingRels = userIds.stream()
                .filter(Objects::nonNull)
                .filter(userId -> existRels.stream()
                        .map(RoleUserRel::getUserId)
                        .noneMatch(relUserId -> relUserId.equals(userId))
                )
                .map(userId -> {
                    Optional<User> userOptional = userDao.findById(userId);
                    if(userOptional.isPresent()) {
                        RoleUserRel roleUserRel = new RoleUserRel();
                        roleUserRel.setTenantId(userOptional.get().getTenantId());
                        roleUserRel.setRelType(role.getType());
                        roleUserRel.setRoleId(roleId);
                        roleUserRel.setUserId(userId);
                        return roleUserRel;
                    }
                    return null;
                })
                .filter(Objects::nonNull).collect(Collectors.toSet());

        if (!insertingRels.isEmpty()) {
            roleUserRelDao.saveAllAndFlush(insertingRels);
        }

        // Continuing that example with overwrite set, the link for user 1 is deleted in one batch
        // and the link for 2 is kept.
        if (isOverwrite) {
            Set<Long> relIds = existRels.stream().filter(rel -> userIds.stream().noneMatch(userId -> userId.equals(rel.getUserId())))
                    .map(RoleUserRel::getId).collect(Collectors.toSet());
            if(!relIds.isEmpty()) {
                roleUserRelDao.deleteAllByIdInBatch(relIds);
            }
        }

    }

    /**
     * 更新角色状态
     *
     * @param roleId 角色ID
     * @param status 状态
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long roleId, int status) {
        // Tenant 0 makes the three-argument version skip the tenant filter, so any role with this
        // id can be updated.
        this.updateStatus(0L, roleId, status);
    }

    /**
     * 启用角色
     *
     * @param roleId 角色ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void enable(long roleId) {
        this.updateStatus(roleId, 1);
    }

    /**
     * 禁用角色
     *
     * @param roleId 角色ID
     */
    @Transactional(rollbackFor = Exception.class)
    public void disable(long roleId) {
        this.updateStatus(roleId, 0);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long tenantId, long roleId, int status) {
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        // A tenant filter is added only for a positive tenant id. The lookup exists only to throw
        // for a missing role; the status write itself goes by role id alone.
        if(tenantId > 0) {
            query.setTenantId(tenantId);
        }
        query.setId(roleId);
        Specification<Role> specification = RoleQueryHelper.queryOneSpecification(query);
        roleDao.findOne(specification).orElseThrow(() -> new IllegalArgumentException("找不到角色实体(" + roleId + ")"));

        roleDao.updateStatus(roleId, status);
    }

    /**
     * 绑定资源集
     *
     * @param roleId            角色ID
     * @param bindResourceSets 绑定资源集参数
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(long roleId, RoleModel.Request.BindResourceSets bindResourceSets) {
        // findById throws for an unknown role. The delegate then binds with the role's own tenant
        // id.
        Role role = this.findById(roleId);
        this.bindResourceSets(role, bindResourceSets);
    }

    /**
     * 绑定资源集
     *
     * @param role              角色
     * @param bindResourceSets 绑定资源集参数
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(Long tenantId, Role role, RoleModel.Request.BindResourceSets bindResourceSets) {
        // A null request or a null id list changes nothing, not even in overwrite mode.
        if(bindResourceSets == null || bindResourceSets.getResourcesetIds() == null) {
            return;
        }

        // Only requested ids that resolve to stored resourcesets can be inserted; unknown ids are
        // ignored.
        List<Resourceset> resourceSetList = resourcesetDao.findByResourcesetIds(bindResourceSets.getResourcesetIds());

        List<RoleResourcesetRel> existRels = roleResourcesetRelDao.findByRoleId(role.getId());

        // When no requested id resolves, only the overwrite step runs. Example: a request for [99]
        // with overwrite, where 99 does not exist, deletes all of the role's links and inserts
        // none.
        if(CollectionUtils.isEmpty(resourceSetList)) {
            this.bindResourceSetsOverwrite(existRels, bindResourceSets);
            return;
        }

        Set<Long> bindedResourceSetIds = existRels.stream().map(RoleResourcesetRel::getResousesetId).collect(Collectors.toSet());

        // Skips resourcesets already linked to the role. Example: existing {10, 11} and request
        // [11, 12] insert only 12; with overwrite, the following step then deletes 10.
        Set<RoleResourcesetRel> insertingRels = resourceSetList.stream()
                .filter(e -> !bindedResourceSetIds.contains(e.getResourcesetId()))
                .map(e -> {
                    RoleResourcesetRel insertingRel = new RoleResourcesetRel();
                    insertingRel.setTenantId(tenantId);
                    insertingRel.setRoleId(role.getId());
                    insertingRel.setResousesetId(e.getResourcesetId());
                    return insertingRel;
                }).collect(Collectors.toSet());
        if(!CollectionUtils.isEmpty(insertingRels)) {
            roleResourcesetRelDao.saveAllAndFlush(insertingRels);
        }

        this.bindResourceSetsOverwrite(existRels, bindResourceSets);

    }

    /**
     * Runs only when overwrite is set. It deletes, one at a time, each pre-existing link whose
     * resourceset id is not in the request; a failed delete is logged and skipped so the remaining
     * links are still processed.
     */
    private void bindResourceSetsOverwrite(List<RoleResourcesetRel> existRels, RoleModel.Request.BindResourceSets bindResourceSets) {
        if (bindResourceSets.isOverwrite()) {
            existRels.stream()
                    .filter(rel -> bindResourceSets.getResourcesetIds()
                            .stream()
                            .noneMatch(resourcesetId -> resourcesetId.equals(rel.getResousesetId())))
                    .forEach(rel -> {
                        logger.info("deleting Role-Resourceset-Rel record, {}", rel);
                        try {
                            roleResourcesetRelDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            logger.warn(e.getMessage(), e);
                        }
                    });
        }
    }

    /**
     * 绑定资源集
     * @param role 角色
     * @param bindResourceSets 绑定资源集参数
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindResourceSets(Role role, RoleModel.Request.BindResourceSets bindResourceSets) {
        // Uses the role's own tenant id for new links.
        this.bindResourceSets(role.getTenantId(), role, bindResourceSets);
    }

    /**
     * 绑定资源集
     *
     * @param bindResourceSets 入参
     * @return {@link ResponseBoolenEntity<Boolean, RoleModel.Request.BindResourceSet>}
     */
    @Transactional(rollbackFor = Exception.class)
    public ResponseBoolenEntity<Boolean, RoleModel.Request.BindResourceSet> bindResourceSets(List<RoleModel.Request.BindResourceSet> bindResourceSets) {
        // An empty or null list returns a fail response with code "0" and touches nothing.
        if(CollectionUtils.isEmpty(bindResourceSets)) {
            return ResponseBoolenEntity.fail("0", "入参列表不能为空");
        }
        // Items that match zero or several roles are collected here with result false and a
        // message; only items that match exactly one role go to successResult.
        List<RoleModel.Request.BindResourceSet> resultBindResourceSet = new ArrayList<>(bindResourceSets.size());
        List<RoleModel.Request.BindResourceSet> successResult = new ArrayList<>();
        Set<RoleResourcesetRel> roleResourcesetRels = new HashSet<>();
        for(RoleModel.Request.BindResourceSet bindResourceSet: bindResourceSets) {
            // The single role code is wrapped in a one-element list to use the DAO's multi-code
            // query.
            List<Role> rolses = roleDao.findByTenantIdAndRoleCodes(bindResourceSet.getTenantId(), Stream.of(bindResourceSet.getRoleCode()).collect(Collectors.toList()));
            if(CollectionUtils.isEmpty(rolses)) {
                bindResourceSet.setMsg("没有返现角色");
                bindResourceSet.setResult(false);
                resultBindResourceSet.add(bindResourceSet);
                continue;
            } else if(rolses.size() > 1) {
                bindResourceSet.setMsg("发现多个角色");
                bindResourceSet.setResult(false);
                resultBindResourceSet.add(bindResourceSet);
                continue;
            }
            successResult.add(bindResourceSet);
            // A link is built for every matched item without checking whether that role and
            // resourceset are already linked.
            List<RoleResourcesetRel> rels = rolses.stream()
                    .map(role -> {
                        RoleResourcesetRel roleResourcesetRel = new RoleResourcesetRel();
                        roleResourcesetRel.setResousesetId(bindResourceSet.getResourceSetId());
                        roleResourcesetRel.setRoleId(role.getId());
                        roleResourcesetRel.setTenantId(bindResourceSet.getTenantId());
                        return roleResourcesetRel;
                    }).collect(Collectors.toList());
            roleResourcesetRels.addAll(rels);
        }

        // All links are saved in one call. If it fails, every item in successResult is marked
        // false with the exception message. Either way the response is ok(true), and each item's
        // own result flag carries the outcome.
        try {
            roleResourcesetRelDao.saveAllAndFlush(roleResourcesetRels);
            successResult.forEach(se -> se.setResult(true));
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            for(RoleModel.Request.BindResourceSet se: successResult) {
                se.setResult(false);
                se.setMsg(e.getMessage());
            }
        }
        // The response lists successful items first, then the failed ones in input order.
        successResult.addAll(resultBindResourceSet);
        return ResponseBoolenEntity.ok(true, successResult);
    }

    /**
     * 按租户绑定用户
     *
     * @param tenantId    租户id
     * @param roleId      角色Id
     * @param userIds     绑定用户Id
     * @param isOverwrite 是否覆盖用户
     * @param relType  关系类型
     */
    public void bindUsers(long tenantId, long roleId, List<Long> userIds, boolean isOverwrite, Integer relType) {
        // The role must match both tenant and id, or the method throws. This overload has no
        // @Transactional of its own; the BindUsers overload below provides one.
        RoleModel.Request.Query query = new RoleModel.Request.Query();
        query.setTenantId(tenantId);
        query.setId(roleId);
        Specification<Role> specification = RoleQueryHelper.queryOneSpecification(query);
        Role existsRole = roleDao.findOne(specification).orElseThrow(() -> new IllegalArgumentException("未找到角色实体(" + roleId + ")"));

        List<RoleUserRel> existRels = roleUserRelDao.findByRoleId(existsRole.getId());
        // This check runs after the existing links are read, so a null list costs one query before
        // it fails.
        if(userIds == null) {
            throw new IllegalArgumentException("参数缺少用户id集合");
        }
        Set<RoleUserRel> insertingRels = userIds.stream()
                .filter(Objects::nonNull)
                .filter(userId -> existRels.stream()
                        .map(RoleUserRel::getUserId)
                        .noneMatch(relUserId -> relUserId.equals(userId))
                )
                .map(userId -> {
                    Optional<User> userOptional = userDao.findById(userId);
                    if(userOptional.isPresent()) {
                        RoleUserRel roleUserRel = new RoleUserRel();
                        roleUserRel.setTenantId(userOptional.get().getTenantId());
                        roleUserRel.setRoleId(roleId);
                        roleUserRel.setUserId(userId);
                        roleUserRel.setRelType(relType);
                        return roleUserRel;
                    }
                    return null;
                })
                .filter(Objects::nonNull).collect(Collectors.toSet());

        if (!insertingRels.isEmpty()) {
            roleUserRelDao.saveAllAndFlush(insertingRels);
        }

        // Overwrite deletes each stale link on its own, logging and skipping failures, rather than
        // in one batch delete.
        if (isOverwrite) {
            existRels.stream().filter(rel -> userIds.stream()
                            .noneMatch(userId -> userId.equals(rel.getUserId())))
                    .forEach(rel -> {
                        logger.info("deleting Role-User-Rel record, {}", rel);
                        try {
                            roleUserRelDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            logger.warn(e.getMessage(), e);
                        }
                    });
        }
    }

    /**
     * 按租户绑定用户
     * @param tenantId 租户id
     * @param roleId      角色Id
     * @param bindUsers 绑定用户参数
     * @param relType    关系类型
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long tenantId, long roleId, RoleModel.Request.BindUsers bindUsers, Integer relType) {
        if (bindUsers == null) {
            return;
        }
        this.bindUsers(tenantId, roleId, bindUsers.getUserIds(), bindUsers.isOverwrite(), relType);
    }

    /**
     * Throws IllegalArgumentException when either set is null or empty, checking the resourceset
     * ids first.
     */
    private void checkResourceSetIdsAndTenantIds(Set<Long> resourceSetIds, Set<Long> tenantIds) {
        if(CollectionUtils.isEmpty(resourceSetIds)) {
            throw new IllegalArgumentException("绑定资源集为空");
        }
        if(CollectionUtils.isEmpty(tenantIds)) {
            throw new IllegalArgumentException("绑定租户信息为空");
        }
    }

    /**
     * 根据租户id和角色code查询角色Id
     *
     * @param tenantId 租户id
     * @param roleCode 角色代码
     * @return {@link Long}
     */
    public Long findIdByTenantIdAndCode(long tenantId, String roleCode) {
        return roleDao.findIdByTenantIdAndCode(tenantId, roleCode);
    }

    /**
     * 解绑用户
     *
     * @param tenantId    租户id
     * @param roleId      角色Id
     * @param unbindUsers 解绑用户参数
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindUsers(long tenantId, long roleId, RoleModel.Request.UnbindUsers unbindUsers) {
        // unbindUsers must be non-null; a null or empty id set does nothing. The bulk delete and
        // the per-user deletes both target the same tenant, role and users, and null ids are
        // filtered only in the per-user pass.
        Set<Long> userIds = unbindUsers.getUserIds();
        if(!CollectionUtils.isEmpty(userIds)) {
            roleUserRelDao.deleteByTenantIdAndRoleIdAndUserIds(tenantId, roleId, userIds);
            userIds.stream()
                    .filter(Objects::nonNull)
                    .forEach(userId ->
                            roleUserRelDao.deleteByTenantIdAndUserIdAndRoleId(tenantId, userId, roleId)
                    );
        }
    }

    /**
     * 复制角色模板
     *
     * @param tenantId       租户Id
     * @param roleTemplates 角色模板
     * @return {@link Set< Role>}
     */
    public Set<Role> copyRoleTempates(long tenantId, Collection<Role> roleTemplates) {
        // roleTemplates must be non-null, because size() is called before the empty check. This
        // method has no @Transactional of its own.
        Set<Role> copiedRoles = new HashSet<>(roleTemplates.size());
        Set<RoleResourcesetRel> allCopiedRoleResourcesetRels = new HashSet<>();
        if(!CollectionUtils.isEmpty(roleTemplates)) {
            for(Role roleTemplate: roleTemplates) {
                Role copiedRole = new Role();
                // Leaving out id makes the save insert a new row. The relation collections are
                // left out so the copy does not share the template's link objects; user links are
                // never copied.
                BeanUtils.copyProperties(roleTemplate, copiedRole, Stream.of("id", "roleResourcesetRels", "roleUserRels").toArray(String[]::new));
                copiedRole.setTenantId(tenantId);
                // Flushed per role so copiedRole.getId() exists for the copied resourceset links.
                copiedRole = roleDao.saveAndFlush(copiedRole);

                List<RoleResourcesetRel> roleResourcesetRels = roleTemplate.getRoleResourcesetRels();
                if(!CollectionUtils.isEmpty(roleResourcesetRels)) {
                    // Each copied link keeps the template's resourceset but points to the new role
                    // and tenant. Example: templates with 3 links and 0 links give two new roles
                    // and three links, all saved in one call at the end.
                    for(RoleResourcesetRel roleResourcesetRel: roleResourcesetRels) {
                        RoleResourcesetRel copiedRoleResourcesetRel = new RoleResourcesetRel();
                        BeanUtils.copyProperties(roleResourcesetRel, copiedRoleResourcesetRel, Stream.of("id").toArray(String[]::new));
                        copiedRoleResourcesetRel.setTenantId(tenantId);
                        copiedRoleResourcesetRel.setRoleId(copiedRole.getId());
                        allCopiedRoleResourcesetRels.add(copiedRoleResourcesetRel);
                    }

                }
                copiedRoles.add(copiedRole);
            }
        }
        if(!CollectionUtils.isEmpty(allCopiedRoleResourcesetRels)) {
            roleResourcesetRelDao.saveAllAndFlush(allCopiedRoleResourcesetRels);
        }
        return copiedRoles;
    }

    /**
     * 角色导出查询
     *
     * @param tenantId 租户ID
     * @param query    查询参数
     * @return {@link List<RoleExportDto>}
     */
    public List<RoleExportDto> findRolesResourcesetRel(Long tenantId, RoleModel.Request.Export query) {
        // Delegates to the DAO and passes null as its third argument.
        return roleDao.findRolesResourcesetRel(tenantId, query, null);
    }

    /**
     * 角色导出查询
     *
     * @param tenantId 租户ID
     * @param query    查询参数
     * @return {@link List<RoleRelAccountExportDto>}
     */
    public List<RoleRelAccountExportDto> findRolesRelAccount(Long tenantId, RoleModel.Request.Export query) {
        return roleDao.findRolesRelAccount(tenantId, query, null);
    }

    /**
     * 角色用户关系
     *
     * @param tenantId 租户id
     * @param roleId   角色id
     * @return {@link List<RoleUserRel>}
     */
    public List<RoleUserRel> listRoleUserRel(Long tenantId, Long roleId, Long userId) {
        // tenantId is mandatory and fails fast with a NullPointerException; roleId and userId go
        // straight to the specification builder.
        Objects.requireNonNull(tenantId, "tenantId is not allow null");
        Specification<RoleUserRel> specification = RoleQueryHelper.queryRoleUserRelSpecification(tenantId, roleId, userId);
        List<RoleUserRel> list = roleUserRelDao.findAll(specification);
        return list;
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindResources(Long tenantId, Role role, ResourcesetModel.Request.BindResources bindResources) {
        ResourcesetModel.Request.Query query = new ResourcesetModel.Request.Query();
        query.setRoleId(role.getId());
        // Looks for the role's custom resourceset by role id. If one exists, the resources are
        // bound into it; otherwise a new one is created with the resources already attached.
        Optional<Resourceset> optionalResourceset = resourcesetService.findOne(query);
        Resourceset resourceset;
        if(optionalResourceset.isPresent()) {
            resourceset = optionalResourceset.get();
            resourcesetService.bindResources(resourceset, bindResources);
        } else {
            ResourcesetModel.Request.Create create = new ResourcesetModel.Request.Create();
            create.setResourcesetName(role.getName()+"_自定义功能集");
            // A random UUID serves as the code, so each created custom set gets a fresh code
            // without checking for clashes.
            create.setResourcesetCode(UUID.randomUUID().toString());
            create.setResourcesetDesc("自定义功能集");
            create.setStatus(1);
            create.setAppId(1L);
            create.setValidatedAppId(false);
            create.setBindResources(bindResources);
            create.setRoleId(role.getId());
            resourceset = resourcesetService.create(create);
        }

        // The custom set is then linked to the role with overwrite off, so the role's other
        // resourceset links stay. If the link already exists, nothing is inserted.
        List<Long> resourcesetIds = Lists.newArrayList(resourceset.getResourcesetId());
        RoleModel.Request.BindResourceSets bindResourceSets = new RoleModel.Request.BindResourceSets();
        bindResourceSets.setOverwrite(false);
        bindResourceSets.setResourcesetIds(resourcesetIds);

        this.bindResourceSets(role, bindResourceSets);
    }

    /**
     * Only the role rows are removed through the DAO; the linked-user check and the relation
     * deletes of the single-role delete paths are not applied here.
     */
    public void deleteByTenantIdAndIds(long tenantId, List<Long> ids) {
        roleDao.deleteByTenantIdAndIds(tenantId, ids);
    }
}
