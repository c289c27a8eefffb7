/*
 * Manages grading roles (roles of type 1) on top of RoleService. It creates, pages, reads,
 * updates, enables, disables and deletes them, and keeps three kinds of binding in step:
 * organisations through OrgStruct.gradingRoleId, resource sets through RoleResourcesetRel rows,
 * and users, capped by maxUserCnt. The save methods compare the stored ids with the requested ids
 * as sets, add what is new and release what is missing. Whenever an organisation's grading role
 * changes or is removed, batchSetOrgGradingRoles clears its default org role and removes that role
 * from the organisation's users. Roles found by findByTenantIdAndFromRoleId for a grading role are
 * disabled, trimmed or deleted along with it.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleResourcesetRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.resource.ResourcesetDto;
import com.calnelor.domain.tenant.GradingRoleDTO;
import com.calnelor.domain.tenant.GradingRoleOrg;
import com.calnelor.domain.tenant.GradingRoleUser;
import com.calnelor.domain.tenant.OrgRoleCntDTO;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleResourcesetRel;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * The public write methods are transactional with rollbackFor Exception, so an
 * IllegalArgumentException thrown midway undoes every DAO write already made in that call,
 * including writes made through the private helpers, which run in the caller's transaction.
 */
@Service
public class GradingRoleService {

    @Autowired
    private RoleService roleService;

    @Autowired
    private OrgStructDao orgStructDao;

    @Autowired
    private OrgUserRelDao orgUserRelDao;

    @Autowired
    private RoleUserRelDao roleUserRelDao;

    @Autowired
    private RoleResourcesetRelDao roleResourcesetRelDao;

    @Autowired
    private UserDao userDao;

    @Autowired
    private ResourcesetDao resourcesetDao;

    /**
     * Upper limit on users bound to one grading role, read from the property with a default of 5;
     * bindUsers checks against it twice.
     */
    @Value("${xforce.tenant.grading.role.user.maxCnt:5}")
    private Integer maxUserCnt;

    /**
     * 创建角色
     */
    @Transactional(rollbackFor = Exception.class)
    public Role create(RoleModel.Request.GradingRoleCreate model) {
        // Copies matching properties into a plain role create request, then forces type 1, the
        // value page and updateByTenantId also force for grading roles.
        RoleModel.Request.Create role = new RoleModel.Request.Create();
        BeanUtils.copyProperties(model,role);
        role.setType(1);
        // A role created without resource sets is stored with status 0, the status disable writes,
        // so enable must later find an active resource set before the role can be used.
        if (CollectionUtils.isEmpty(model.getResourcesetIds())) {
            role.setStatus(0);
        }
        Role base =  roleService.create(role);
        UserInfoHolder.currentUser();

        // Orgs are bound after the role is saved because the binding needs base.getId(); if any
        // requested org already carries a grading role, the exception rolls back the role just
        // created too.
        if (!CollectionUtils.isEmpty(model.getOrgIds())) {
            List<OrgStruct> orgStructs = orgStructDao.findAllById(model.getOrgIds());
            boolean orgAlreadyBinded = orgStructs.stream().anyMatch(o -> o.getGradingRoleId() != null);
            if (orgAlreadyBinded) {
                throw new IllegalArgumentException("组织id非法，一个组织只能绑定一个分级管理角色!");
            }
            // Collecting into a set means a repeated org id is looked up and updated once.
            Set<Long> orgIds = model.getOrgIds().stream().collect(Collectors.toSet());
            batchSetOrgGradingRoles(base.getId(),orgIds);
        }

        // Every id must name an existing resource set, otherwise batchRelGradingRoleResourcesets
        // throws and the whole create is rolled back.
        if (!CollectionUtils.isEmpty(model.getResourcesetIds())) {
            batchRelGradingRoleResourcesets(base, model.getResourcesetIds());
        }
        return base;
    }

    public Page<GradingRoleDTO> page(RoleModel.Request.Query query,Pageable currentPageable) {
        query.setType(1);
        Page<Role> rolePage = roleService.page(query, currentPageable);
        if (!CollectionUtils.isEmpty(rolePage.getContent())) {
            Set<Long> roleIds = rolePage.getContent().stream().map(Role::getId).collect(Collectors.toSet());
            // Org-role counts come back only for roles that have some; a role absent from the
            // result shows 0, e.g. if only role 7 returns 3, role 8 on the same page gets 0.
            List<OrgRoleCntDTO> orgRoleCntDTOS = roleService.getOrgRoleCntByGradingRoleIds(query.getTenantId(), roleIds);
            Map<Long, Long> map = new HashMap<>();
            if (!CollectionUtils.isEmpty(orgRoleCntDTOS)) {
                for (OrgRoleCntDTO orgRoleCntDTO : orgRoleCntDTOS) {
                    map.put(orgRoleCntDTO.getRoleId(), orgRoleCntDTO.getOrgRoleCnt());
                }
            }
            List<GradingRoleOrg> orgs = orgStructDao.findOrgsByGradingRoleIds(roleIds);
            Map<Long, List<GradingRoleOrg>> orgMap = new HashMap<>();
            if (!CollectionUtils.isEmpty(orgs)) {
                // Groups orgs by role id; a role with no bound orgs gets null from
                // finalOrgMap.get, so its DTO's orgs stay null rather than an empty list.
                orgMap = orgs.stream().collect(Collectors.groupingBy(GradingRoleOrg::getRoleId));
            }
            // Effectively final copy so the mapping lambda can capture the map.
            Map<Long, List<GradingRoleOrg>> finalOrgMap = orgMap;
            // Two batched lookups, keyed by the ids of the roles on this page, feed every row,
            // instead of one query per role.
            Page<GradingRoleDTO> page = rolePage.map(role -> {
                GradingRoleDTO dto = new GradingRoleDTO();
                BeanUtils.copyProperties(role, dto);
                dto.setOrgRoleCnt(map.get(role.getId()) == null ? 0 : map.get(role.getId()));
                dto.setOrgs(finalOrgMap.get(role.getId()));
                return dto;
            });
            return page;
        }
        // An empty page is returned without currentPageable, so it carries no page number or size.
        return new PageImpl(new ArrayList());
    }

    /**
     * 根据id查找分级管理角色
     */
    public GradingRoleDTO findByRoleId(Long roleId) {
        // Builds the detail view: copied role fields, resource sets grouped by app id (set only
        // when the role has any), bound orgs, and bound users.
        Role role = roleService.findById(roleId);
        GradingRoleDTO dto = new GradingRoleDTO();
        BeanUtils.copyProperties(role, dto);
        Map<Long, List<ResourcesetDto>> resourcesetMap = new HashMap<>();
        if (!CollectionUtils.isEmpty(role.getResourcesets())) {
            resourcesetMap = role.getResourcesets().stream().collect(Collectors.groupingBy(ResourcesetDto::getAppId));
            dto.setResourcesetMap(resourcesetMap);
        }
        // Wraps the single id in a set to reuse the batch query by grading role ids.
        List<GradingRoleOrg> gradingRoleOrgs = orgStructDao.findOrgsByGradingRoleIds(Stream.of(roleId).collect(Collectors.toSet()));
        dto.setOrgs(gradingRoleOrgs);
        List<Long> userIds = roleUserRelDao.findUserIdsByRoleId(roleId);
        // Skips the user lookup when no users are bound and returns an empty list, so users is
        // never null here.
        if(!CollectionUtils.isEmpty(userIds)){
            List<GradingRoleUser> gradingRoleUsers = userDao.findGradingRoleUserByUserIds(userIds);
            dto.setUsers(gradingRoleUsers);
        }else{
            dto.setUsers(new ArrayList<>());
        }

        return dto;
    }

    /**
     * 根据租户id和分级角色id更新
     */
    @Transactional(rollbackFor = Exception.class)
    public GradingRoleDTO updateByTenantId(long tenantId, Long roleId, RoleModel.Request.Update model) {
        // Overwrites type and tenant id in the request before delegating, so any values the caller
        // sent for these fields are replaced.
        model.setType(1);
        model.setTenantId(tenantId);
        Role role = roleService.updateByTenantId(tenantId, roleId, model);
        GradingRoleDTO dto = new GradingRoleDTO();
        BeanUtils.copyProperties(role,dto);
        return dto;
    }

    public List<GradingRoleOrg> findBindedOrgsByRoleId(Long roleId) {
        return orgStructDao.findOrgsByGradingRoleIds(Stream.of(roleId).collect(Collectors.toSet()));
    }

    /**
     * Resolves the role's rel rows to resource set entities; a role with no rel rows yields an
     * immutable empty list.
     */
    public List<Resourceset> findBindedResourcesetsByRoleId(Long roleId) {
        Role role = roleService.findById(roleId);
        List<RoleResourcesetRel> rels = role.getRoleResourcesetRels();
        if (!CollectionUtils.isEmpty(rels)) {
            List<Long> resourcesetIds = rels.stream().map(RoleResourcesetRel::getResousesetId).collect(Collectors.toList());
            return resourcesetDao.findByResourcesetIds(resourcesetIds);
        }
        return Collections.emptyList();
    }

    @Transactional(rollbackFor = Exception.class)
    public void saveGradingRoleOrgs(Long roleId, RoleModel.Request.BindOrgs bindOrgs) {
        // Makes the role's orgs equal the requested ids; a null or empty request releases them
        // all. Example: bound {1,2}, requested {2,3}: org 3 gets this role, org 1 is set to null,
        // org 2 is left alone. Unlike create, orgs holding another grading role are not rejected;
        // they are moved to this role.
        List<GradingRoleOrg> gradingRoleOrgs = orgStructDao.findOrgsByGradingRoleIds(Stream.of(roleId).collect(Collectors.toSet()));
            if (CollectionUtils.isEmpty(gradingRoleOrgs)) {
            if (bindOrgs != null && !CollectionUtils.isEmpty(bindOrgs.getOrgIds())) {
                batchSetOrgGradingRoles(roleId, bindOrgs.getOrgIds());
            }

        } else {
            Set<Long> bindedOrgIds = gradingRoleOrgs.stream().filter(Objects::nonNull).map(GradingRoleOrg::getOrgId).collect(Collectors.toSet());
            if (bindOrgs != null && !CollectionUtils.isEmpty(bindOrgs.getOrgIds())) {

                Set<Long> toBindOrgIds = new HashSet<>(bindOrgs.getOrgIds());
                //要绑定的orgIds减去已绑定的orgId，就得到了要新增的orgIds
                toBindOrgIds.removeAll(bindedOrgIds);
                if (!CollectionUtils.isEmpty(toBindOrgIds)) {
                    batchSetOrgGradingRoles(roleId, toBindOrgIds);
                }

                // A fresh copy of the request is needed because the previous set had the bound ids
                // removed from it.
                toBindOrgIds.clear();
                toBindOrgIds = new HashSet<>(bindOrgs.getOrgIds());
                //已绑定的orgIds减去要绑定的orgIds，就得到了要解绑的orgIds
                bindedOrgIds.removeAll(toBindOrgIds);
                if (!CollectionUtils.isEmpty(bindedOrgIds)) {
                    batchSetOrgGradingRoles(null, bindedOrgIds);
                }
            } else {
                // No orgs requested, so every currently bound org is released.
                batchSetOrgGradingRoles(null, bindedOrgIds);
            }
        }
    }

    /**
     * Sets gradingRoleId on each org, with null meaning unbind. An org whose role is unchanged
     * keeps its default org role; otherwise that default role is cleared and unlinked from the
     * org's users. Ids with no OrgStruct are not returned by findAllById and are skipped silently.
     * All orgs, including those skipped by continue, are saved together at the end.
     */
    private void batchSetOrgGradingRoles(Long roleId,Set<Long> orgIds){
        List<OrgStruct> orgStructs = orgStructDao.findAllById(orgIds);
        for (OrgStruct orgStruct : orgStructs) {
            Long originGradingRoleId = orgStruct.getGradingRoleId();
            orgStruct.setGradingRoleId(roleId);
            //同一个角色，不用删除默认部门角色
            if (null != roleId && Objects.equals(originGradingRoleId, roleId)) {
                continue;
            }
            //更换或解除了角色，需要删除默认部门角色和人员角色关联
            Long defaultOrgRoleId = orgStruct.getDefaultOrgRoleId();
            if (null != defaultOrgRoleId) {
                orgStruct.setDefaultOrgRoleId(null);
                // Only users of this org lose the role, e.g. org 10 with users {4,5} and default
                // role 30 loses the user links (30,4) and (30,5).
                Set<OrgUserRel> orgUserRels = orgUserRelDao.findRelsByOrgIds(Stream.of(orgStruct.getOrgId()).collect(Collectors.toSet()));
                if (!CollectionUtils.isEmpty(orgUserRels)) {
                    Set<Long> userIds = orgUserRels.stream().map(OrgUserRel::getUserId).collect(Collectors.toSet());
                    roleUserRelDao.deleteByRoleIdAndUserIds(defaultOrgRoleId, userIds);
                }
            }
        }
        // Saves and flushes the batch so the changes reach the database inside the current
        // transaction.
        orgStructDao.saveAllAndFlush(orgStructs);
    }

    @Transactional(rollbackFor = Exception.class)
    public void saveGradingRoleResourcesets(Long roleId, RoleModel.Request.BindResourceSets bindResourceSets) {
        // Makes the role's resource sets equal the requested ids. The stored side comes from the
        // resource sets that findByResourcesetIds returns for the rel rows. If nothing is bound
        // and nothing is requested, the role and its org roles are disabled.
        Role role = roleService.findById(roleId);
        List<Resourceset> resourcesets = Collections.EMPTY_LIST;
        List<RoleResourcesetRel> rels = role.getRoleResourcesetRels();
        if (!CollectionUtils.isEmpty(rels)) {
            List<Long> resourcesetIds = rels.stream().map(RoleResourcesetRel::getResousesetId).collect(Collectors.toList());
            resourcesets = resourcesetDao.findByResourcesetIds(resourcesetIds);
        }


        if (CollectionUtils.isEmpty(resourcesets)) {
            if (bindResourceSets != null && !CollectionUtils.isEmpty(bindResourceSets.getResourcesetIds())) {
                // Adding sets here does not change the role's status; enable does that separately.
                batchRelGradingRoleResourcesets(role, new HashSet<>(bindResourceSets.getResourcesetIds()));
            } else {
                roleService.disable(roleId);
                roleService.disableOrgRolesByGradingRoleId(roleId);
            }

        } else {
            Set<Long> bindedResourcesetIds = resourcesets.stream().filter(Objects::nonNull).map(ResourcesetDto::getResourcesetId).collect(Collectors.toSet());
            if (bindResourceSets != null && !CollectionUtils.isEmpty(bindResourceSets.getResourcesetIds())) {

                // Example: bound {1,2}, requested {2,3}: set 3 is linked, set 1 is unbound, set 2
                // is untouched.
                Set<Long> toBindResourcesetIds = new HashSet<>(bindResourceSets.getResourcesetIds());
                //要绑定的功能集id减去已绑定的功能集id，就得到了要新增的功能集id
                toBindResourcesetIds.removeAll(bindedResourcesetIds);
                if (!CollectionUtils.isEmpty(toBindResourcesetIds)) {
                    batchRelGradingRoleResourcesets(role, toBindResourcesetIds);
                }

                toBindResourcesetIds.clear();
                toBindResourcesetIds = new HashSet<>(bindResourceSets.getResourcesetIds());
                //已绑定的功能集id减去要绑定的功能集id，就得到了要删除的接触映射
                bindedResourcesetIds.removeAll(toBindResourcesetIds);
                if (!CollectionUtils.isEmpty(bindedResourcesetIds)) {
                    // The removed ids are also stripped from every org role derived from this
                    // grading role. For example, an org role holding {1,2} loses 1 and keeps 2;
                    // one holding only {1} is left empty and is disabled below.
                    unbindGradingRoleResourcesets(roleId, bindedResourcesetIds);
                    //解除绑定后，要同步修改部门角色
                    List<Role> orgRoles = roleService.findByTenantIdAndFromRoleId(role.getTenantId(), roleId);
                    if (!CollectionUtils.isEmpty(orgRoles)) {
                        for (Role orgRole : orgRoles) {
                            List<RoleResourcesetRel> rrs = roleResourcesetRelDao.findByRoleId(orgRole.getId());
                            if (!CollectionUtils.isEmpty(rrs)) {
                                Set<Long> brrIds = rrs.stream().map(RoleResourcesetRel::getResousesetId).collect(Collectors.toSet());
                                for (Long brrId : brrIds) {
                                    if (bindedResourcesetIds.contains(brrId)) {
                                        roleResourcesetRelDao.deleteByRoleIdAndResourcesetId(orgRole.getId(), brrId);
                                    }
                                }
                            }

                            //如果解除绑定后，部门角色没有关联任何功能集，直接停用该部门角色
                            List<RoleResourcesetRel> list = roleResourcesetRelDao.findByRoleId(orgRole.getId());
                            if (CollectionUtils.isEmpty(list)) {
                                roleService.disable(orgRole.getId());
                            }
                        }
                    }
                }
            } else {
                // An empty request unbinds every set and disables both the role and all its org
                // roles.
                unbindGradingRoleResourcesets(roleId, bindedResourcesetIds);

                roleService.disable(roleId);
                roleService.disableOrgRolesByGradingRoleId(roleId);
            }
        }
    }

    /**
     * Checks every id before anything is saved: the first unknown id throws and no link is
     * written. Each link takes its tenant id from the role. Existing links are not checked, so
     * callers pass only ids that are not yet bound.
     */
    private void batchRelGradingRoleResourcesets(Role role, Set<Long> bindResourcesetIds) {
        Set<RoleResourcesetRel> roleResourcesetRels = new HashSet<>();
        for (Long resourcesetId : bindResourcesetIds) {
            Resourceset r = resourcesetDao.findById(resourcesetId).orElseThrow(() -> new IllegalArgumentException("功能集id非法!"));
            RoleResourcesetRel rel = new RoleResourcesetRel();
            rel.setRoleId(role.getId());
            rel.setTenantId(role.getTenantId());
            rel.setResousesetId(resourcesetId);
            roleResourcesetRels.add(rel);
        }
        roleResourcesetRelDao.saveAllAndFlush(roleResourcesetRels);
    }

    private void unbindGradingRoleResourcesets(Long roleId, Set<Long> bindedResourcesetIds) {
        roleResourcesetRelDao.unbindGradingRoleResourcesets(roleId,bindedResourcesetIds);
    }

    /**
     * A null request does nothing. An empty id list skips every check and goes straight to
     * roleService.bindUsers.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(long tenantId, Long roleId, RoleModel.Request.BindUsers bindUsers) {

        if (null == bindUsers) {
            return;
        }

        if (!CollectionUtils.isEmpty(bindUsers.getUserIds())) {
            // This first check counts raw entries, so a request longer than the limit fails even
            // if it holds duplicates.
            if (bindUsers.getUserIds().size() > maxUserCnt) {
                throw new IllegalArgumentException("一个分级角色最多只能绑定" + maxUserCnt + "个用户！");
            }

            List<Long> boundUserIds = roleUserRelDao.findUserIdsByRoleId(roleId);
            // Example with a limit of 5 and bound users {1,2,3}: request [3,4,4,5] adds 2 distinct
            // new users, and 3+2=5 passes; request [4,5,6] makes 6 and is rejected.
            long newCount = bindUsers.getUserIds().stream()
                    .filter(id -> !boundUserIds.contains(id)).distinct().count();
            if (boundUserIds.size() + newCount > maxUserCnt) {
                throw new IllegalArgumentException("一个分级角色最多只能绑定" + maxUserCnt + "个用户！");
            }

            for (Long userId : bindUsers.getUserIds()) {
                // A user may hold at most one grading role. A user holding role 9 cannot be bound
                // to role 7, while a user already holding role 7 passes again.
                Set<Long> gradingRoleIds = roleUserRelDao.findGradingRoleIdsByUserId(userId);
                if (!CollectionUtils.isEmpty(gradingRoleIds)) {
                    if (gradingRoleIds.size() > 1 || (gradingRoleIds.size() == 1 && !gradingRoleIds.contains(roleId))) {
                        throw new IllegalArgumentException("一个用户只能绑定一个分级管理员角色，用户[" + userId + "]已绑定其他分级管理员角色！");
                    }
                }
            }
        }

        roleService.bindUsers(tenantId, roleId, bindUsers, 1);
    }


    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndId(long tenantId, Long roleId) {
        // Only a role with status 0 may be deleted. The role goes first, then its orgs are
        // released, clearing their default org roles. Next, derived org roles lose their user and
        // resource set links and are deleted. The grading role's own resource set links go last.
        Role role = roleService.findById(roleId);
        if(role.getStatus() != 0) {
            throw new IllegalArgumentException("只能删除未启用的分级角色!");
        }
        roleService.deleteByTenantIdAndId(tenantId, roleId);
        List<GradingRoleOrg> orgs = orgStructDao.findOrgsByGradingRoleIds(Stream.of(roleId).collect(Collectors.toSet()));
        if (!CollectionUtils.isEmpty(orgs)) {
            Set<Long> orgIds = orgs.stream().map(GradingRoleOrg::getOrgId).collect(Collectors.toSet());
            batchSetOrgGradingRoles(null,orgIds);
        }
        List<Role> orgRoles = roleService.findByTenantIdAndFromRoleId(tenantId, roleId);
        if (!CollectionUtils.isEmpty(orgRoles)) {
            List<Long> ids = orgRoles.stream().map(Role::getId).collect(Collectors.toList());
            // Links of the org roles are removed before the roles themselves are deleted.
            roleUserRelDao.deleteByTenantIdAndRoleIds(tenantId, ids);
            roleResourcesetRelDao.deleteByTenantIdAndRoleIds(tenantId, ids);
            roleService.deleteByTenantIdAndIds(tenantId, ids);
        }

        roleResourcesetRelDao.deleteByTenantIdAndRoleIds(tenantId,Stream.of(roleId).collect(Collectors.toList()));

    }

    @Transactional(rollbackFor = Exception.class)
    public void enable(long roleId) {
        // Enabling needs at least one linked resource set with status 1; otherwise it throws and
        // the status stays as it was. Derived org roles are not enabled here.
        Role role = roleService.findById(roleId);
        List<Resourceset> resourcesets = Collections.EMPTY_LIST;
        List<RoleResourcesetRel> rels = role.getRoleResourcesetRels();
        if (!CollectionUtils.isEmpty(rels)) {
            List<Long> resourcesetIds = rels.stream().map(RoleResourcesetRel::getResousesetId).collect(Collectors.toList());
            resourcesets = resourcesetDao.findByResourcesetIds(resourcesetIds);
        }

        if (CollectionUtils.isEmpty(resourcesets)) {
            throw new IllegalArgumentException("该角色关联的功能集为空，不能启用!");
        }
        // Example: linked sets with statuses 0 and 1 allow enabling; sets that are all status 0
        // are rejected.
        boolean anyEnabled = resourcesets.stream().anyMatch(r -> r.getStatus() == 1);
        if (!anyEnabled) {
            throw new IllegalArgumentException("该角色关联的功能集都是停用状态，不能启用!");
        }
        roleService.enable(roleId);
    }
    /**
     * 分级角色停用
     * @param tenantId 租户id
     * @param roleId 角色id
     */
    @Transactional(rollbackFor = Exception.class)
    public void disable(long tenantId, long roleId){
        // Sets status 0 and disables the derived org roles; unlike saveGradingRoleResourcesets,
        // the org, user and resource set bindings are kept.
        roleService.updateStatus(tenantId,roleId,0);
        roleService.disableOrgRolesByGradingRoleId(roleId);
    }
}
