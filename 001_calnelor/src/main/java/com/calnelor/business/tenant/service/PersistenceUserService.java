/*
 * Prepares and persists a user's role and organization bindings through a shared
 * PersistenceUserContext. preProcessContext resolves the tenant and user, removes unbinding ids
 * from binding ids, loads the user's existing role and org relations, and limits the org scope to
 * the tenant's module subtrees. Each bind and unbind method returns early when it has nothing to
 * do, and otherwise first runs that step if the context is not yet marked pre-processed. These
 * methods only record relations to insert, save or delete on the context. finalSaveContext writes
 * them in one transaction and then publishes an AutoBindUserRoles event for the default roles of
 * newly inserted orgs.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.RoleOrgRelModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.user.context.AbstractPersistenceUserContext;
import com.calnelor.business.user.context.PersistenceUserContext;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleOrgRelDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.RoleOrgRel;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.event.model.AutoBindUserRoles;
import com.calnelor.query.RoleOrgRelQueryHelper;
import com.calnelor.query.UserQueryHelper;
import com.calnelor.utils.OrgUtils;

import io.geewit.core.utils.tree.SignKeysMap;
import io.geewit.core.utils.tree.SimpleNodeSign;
import io.geewit.core.utils.tree.TreeUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.CacheConfig;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
@Service
public class PersistenceUserService implements ApplicationEventPublisherAware {
    private static final Logger logger = LoggerFactory.getLogger(PersistenceUserService.class);

    private final UserDao userDao;
    private final RoleOrgRelDao roleOrgRelDao;
    private final OrgStructDao orgStructDao;
    private final OrgUserRelDao orgUserRelDao;
    private final RoleUserRelDao roleUserRelDao;

    private final TenantDao tenantDao;

    // Spring injects this through setApplicationEventPublisher because the class implements
    // ApplicationEventPublisherAware. Only finalSaveContext uses it.
    private ApplicationEventPublisher applicationEventPublisher;

    public PersistenceUserService(UserDao userDao
            , RoleOrgRelDao roleOrgRelDao
            , OrgStructDao orgStructDao
            , OrgUserRelDao orgUserRelDao
            , RoleUserRelDao roleUserRelDao
            , TenantDao tenantDao) {
        this.userDao = userDao;
        this.roleOrgRelDao = roleOrgRelDao;
        this.orgStructDao = orgStructDao;
        this.orgUserRelDao = orgUserRelDao;
        this.roleUserRelDao = roleUserRelDao;
        this.tenantDao = tenantDao;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    // Loads only the five listed attributes of the tenant's orgs with status 1, then keeps those
    // whose parentIds begins with one of the prefixes OrgUtils returns for the context's modules.
    // If OrgUtils returns no prefixes, the scope is empty, and bindOrgs then binds nothing.
    public <C extends AbstractPersistenceUserContext> void filterOrgModules(C context) {
        OrgModel.Request.Query orgQuery = OrgModel.Request.Query.builder()
                .tenantId(context.getTenantId())
                .status(1)
                .attributes(Stream.of("orgId", "orgName", "parentId", "parentIds", "orgType").collect(Collectors.toSet()))
                .build();
        List<OrgStruct> tenantOrgs = this.orgStructDao.findAttributes(orgQuery, Sort.unsorted());
//        当前租户的模块映射
        Set<String> filterParentIdsSet = OrgUtils.filterParentIdsByModules(context.getTenantId(), context.getModules(), tenantOrgs);

        // The match is a plain string prefix test on parentIds, so an org stays in scope when its
        // ancestor path begins with any module prefix.
        List<OrgStruct> orgScope = tenantOrgs.stream()
                .filter(org -> filterParentIdsSet.stream().anyMatch(parentIds -> org.getParentIds().startsWith(parentIds)))
                .collect(Collectors.toList());
//        organization scope
        context.setOrgScope(orgScope);
    }

    public <C extends AbstractPersistenceUserContext> void preProcessContext(C context) {
        logger.debug("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
        Long tenantId = context.getTenantId();
        Tenant tenant = context.getTenant();
        // With no tenantId or a non-positive one, no tenant is loaded here. The module filtering
        // at the end runs with the context's tenantId, which a loaded user may have set.
        if (tenantId != null && tenantId > 0L) {
            // A tenant already on the context is kept and not reloaded. A positive id that matches
            // no tenant stops processing with an IllegalArgumentException.
            if (context.getTenant() == null) {
                tenant = tenantDao.findById(tenantId)
                        .orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId:" + tenantId + ")"));
                context.setTenant(tenant);
            }
        }
        // Only a PersistenceUserContext carries a user and binding sets, so other contexts go
        // straight to module filtering.
        if (context instanceof PersistenceUserContext) {
            Long userId = ((PersistenceUserContext) context).getUserId();
            User user = ((PersistenceUserContext) context).getUser();
            // The user is loaded only when a positive userId is given and no user entity is
            // already attached.
            if (userId != null && userId > 0L && user == null) {
                if (tenantId != null) {
                    // The tenant can only be null here when tenantId is zero or negative, because
                    // a positive id either loaded a tenant above or threw. The query then filters
                    // by both ids and fetches the tenant through the entity graph.
                    if (tenant == null) {
                        UserModel.Request.Query userQuery = UserModel.Request.Query.builder()
                                .tenantId(tenantId)
                                .userId(userId)
                                .build();

                        // The "User.graph.tenant" graph loads the tenant together with the user,
                        // so user.getTenant() on the next line can supply the tenant that was
                        // missing.
                        user = userDao.findOne(UserQueryHelper.querySpecification(userQuery), EntityGraphs.named("User.graph.tenant"))
                                .orElseThrow(() -> new IllegalArgumentException("未找到用户实体(tenantId: " + tenantId + "userId:" + userId + ")"));
                        tenant = user.getTenant();
                    } else {
                        user = userDao.findById(userId)
                                .orElseThrow(() -> new IllegalArgumentException("未找到用户实体(userId:" + userId + ")"));
                    }
                } else {
                    if (tenant == null) {
                        user = userDao.findById(userId, EntityGraphs.named("User.graph.tenant"))
                                .orElseThrow(() -> new IllegalArgumentException("未找到用户实体(userId:" + userId + ")"));
                        tenant = user.getTenant();
                    } else {
                        user = userDao.findById(userId)
                                .orElseThrow(() -> new IllegalArgumentException("未找到用户实体(userId:" + userId + ")"));
                    }
                }
                ((PersistenceUserContext) context).setUser(user);
                // The context's tenantId is replaced by the tenant's own id, but the local
                // tenantId keeps the caller's value. The relation queries below therefore filter
                // with the caller's value, while filterOrgModules reads the updated one.
                if (tenant != null) {
                    context.setTenant(tenant);
                    context.setTenantId(tenant.getTenantId());
                }
            }

            // These binding and unbinding sets are expected to be non-null, since isEmpty is
            // called on them directly. Nulls are filtered out only when both sets are non-empty.
            // For example, binding {1, 2, 3} with unbinding {2} becomes {1, 3}.
            Set<Long> bindingOrgIds = ((PersistenceUserContext) context).getBindingOrgIds();
            Set<Long> unbindingOrgIds = ((PersistenceUserContext) context).getUnbindingOrgIds();
            if (!bindingOrgIds.isEmpty() && !unbindingOrgIds.isEmpty()) {
//                绑定的机构需要减去需要解绑的机构
                bindingOrgIds = bindingOrgIds.stream().filter(Objects::nonNull).filter(id -> !unbindingOrgIds.contains(id)).collect(Collectors.toSet());
                ((PersistenceUserContext) context).setBindingOrgIds(bindingOrgIds);
            }

            Set<Long> bindingAdminOrgIds = ((PersistenceUserContext) context).getBindingAdminOrgIds();
            Set<Long> unbindingAdminOrgIds = ((PersistenceUserContext) context).getUnbindingAdminOrgIds();
            if (!bindingAdminOrgIds.isEmpty() && !unbindingAdminOrgIds.isEmpty()) {
//                绑定的机构需要减去需要解绑的机构
                bindingAdminOrgIds = bindingAdminOrgIds.stream().filter(Objects::nonNull).filter(id -> !unbindingAdminOrgIds.contains(id)).collect(Collectors.toSet());
                ((PersistenceUserContext) context).setBindingAdminOrgIds(bindingAdminOrgIds);
            }

            Set<Long> bindingRoleIds = ((PersistenceUserContext) context).getBindingRoleIds();
            Set<Long> unbindingRoleIds = ((PersistenceUserContext) context).getUnbindingRoleIds();
            if (!bindingRoleIds.isEmpty() && !unbindingRoleIds.isEmpty()) {
//                绑定的角色需要减去需要解绑的角色
                bindingRoleIds = bindingRoleIds.stream().filter(Objects::nonNull).filter(id -> !unbindingRoleIds.contains(id)).collect(Collectors.toSet());
                ((PersistenceUserContext) context).setBindingRoleIds(bindingRoleIds);
            }
            // Existing role relations are loaded once, and only when some role change is
            // requested. Only roleId is fetched, which is the only field bindRoles and unbindRoles
            // compare.
            if (((PersistenceUserContext) context).getExistRoleRels() == null
                    && (CollectionUtils.isNotEmpty(bindingRoleIds) || CollectionUtils.isNotEmpty(unbindingRoleIds))) {
//                加载用户已绑定的角色
                final RoleUserRelModel.Request.Query roleUserRelQuery = RoleUserRelModel.Request.Query.builder()
                        .tenantId(tenantId)
                        .userId(userId)
                        .attributes(Stream.of("roleId").collect(Collectors.toSet()))
                        .build();
                final List<RoleUserRel> existRoleRels = this.roleUserRelDao.findAttributes(roleUserRelQuery, Sort.unsorted());
                if (logger.isDebugEnabled()) logger.debug("exist role-user-rels.size = " + existRoleRels.size());
                ((PersistenceUserContext) context).setExistRoleRels(existRoleRels);
            }
            // Only orgStructId and relType are fetched. These are the fields bindOrgs matches on
            // and overwrites.
            if (((PersistenceUserContext) context).getExistOrgRels() == null
                    && (
                    CollectionUtils.isNotEmpty(bindingOrgIds)
                            || CollectionUtils.isNotEmpty(bindingAdminOrgIds)
                            || CollectionUtils.isNotEmpty(unbindingOrgIds)
                            || CollectionUtils.isNotEmpty(unbindingAdminOrgIds)
            )) {
//                加载用户已绑定的组织
                final OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                        .tenantId(tenantId)
                        .userId(userId)
                        .attributes(Stream.of("orgStructId", "relType").collect(Collectors.toSet()))
                        .build();
                final List<OrgUserRel> existOrgRels = this.orgUserRelDao.findAttributes(orgUserRelQuery, Sort.unsorted());
                if (logger.isDebugEnabled()) logger.debug("exist org-user-rels.size = " + existOrgRels.size());
                ((PersistenceUserContext) context).setExistOrgRels(existOrgRels);
            }
        }
        // Runs for every context type, after the user step may have set the tenantId.
        filterOrgModules(context);
        // The flag lets later bind and unbind calls on the same context skip repeating these
        // loads.
        context.setPreProcessed(Boolean.TRUE);
    }

    // Turns the requested member and admin org ids into one sign per org and records them on the
    // context. Signs are bit flags: 1 means member, 2 means admin, 3 means both.
    public void bindOrgs(PersistenceUserContext context) {
        logger.debug("bindOrgs.context = {}", context);
        Set<Long> bindingOrgIds = context.getBindingOrgIds();
        Set<Long> bindingAdminOrgIds = context.getBindingAdminOrgIds();
        // Returns before pre-processing, so a context with nothing to bind causes no database
        // reads here.
        if (CollectionUtils.isEmpty(bindingOrgIds) && CollectionUtils.isEmpty(bindingAdminOrgIds)) {
            logger.debug("bindOrgs.context = {}, no org to bind, return", context);
            return;
        }
        if (!context.isPreProcessed()) {
            preProcessContext(context);
        }
        List<OrgUserRel> existOrgRels = context.getExistOrgRels();
        List<OrgStruct> orgScope = context.getOrgScope();
        final Set<SimpleNodeSign<Long>> finalOrgIdAndRelTypes;
        // In cascade mode, TreeUtils builds a tree from the scoped orgs and spreads the signs from
        // the requested org ids. Only the right side of the returned pair, the signed org ids, is
        // used.
        if (context.isOrgCascade()) {
            final SignKeysMap<Long> signKeysMap = new SignKeysMap<>();
//            绑定机构关系 (1: 成员, 2: 管理员)
            signKeysMap.put(1, bindingOrgIds);
            signKeysMap.put(2, bindingAdminOrgIds);
            final Pair<List<OrgStruct>, Set<SimpleNodeSign<Long>>> treeAllOrgIdsPair = TreeUtils.buildTreeAndCascadeSignNodes(orgScope, signKeysMap);

//        全部绑定的组织ID和关系
            finalOrgIdAndRelTypes = treeAllOrgIdsPair.getRight();
        } else {
            // Without cascade, only orgs inside the scope are considered, so requested ids outside
            // it are ignored. For example, an org in both sets gets sign 1 | 2 = 3, one only in
            // the admin set gets 2, and one in neither set is dropped.
            finalOrgIdAndRelTypes = orgScope.stream().map(org -> {
                int sign = 0;
                final Long orgId = org.getId();
                if (bindingOrgIds.contains(orgId)) {
                    sign |= 1;
                }
                if (bindingAdminOrgIds.contains(orgId)) {
                    sign |= 2;
                }
                if (sign > 0) {
                    return SimpleNodeSign.<Long>builder().id(orgId).sign(sign).build();
                }
                return null;
            })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
        }

        // unbindOrgs reads this set to decide which existing relations survive.
        context.setFinalBoundOrgIdAndRelTypes(finalOrgIdAndRelTypes);

        Set<OrgUserRel> savingOrgRels = new HashSet<>();
        for (final SimpleNodeSign<Long> orgIdAndRelType : finalOrgIdAndRelTypes) {
            // An existing relation is matched by org id alone. It is reused with its relType
            // overwritten, so a member relation (1) on an org now requested only as admin becomes
            // 2, not 3.
            final Optional<OrgUserRel> existOrgRelOptional = existOrgRels.stream().filter(rel
                    -> rel.getOrgStructId().equals(orgIdAndRelType.getId())
            ).findFirst();
            if (existOrgRelOptional.isPresent()) {
                OrgUserRel existOrgRel = existOrgRelOptional.get();
                // The reused entity keeps its id, so finalSaveContext does not count it as a newly
                // inserted org.
                existOrgRel.setRelType(orgIdAndRelType.getSign());
                savingOrgRels.add(existOrgRel);
            } else {
                OrgUserRel newOrgUserRel = new OrgUserRel();
                newOrgUserRel.setOrgStructId(orgIdAndRelType.getId());
                newOrgUserRel.setUserId(context.getUserId());
                newOrgUserRel.setRelType(orgIdAndRelType.getSign());
                savingOrgRels.add(newOrgUserRel);
            }
        }
        context.setSavingOrgRels(savingOrgRels);

        // In overwrite mode, every existing relation to an org outside the final signed set is
        // queued for deletion.
        if (context.isOrgOverwrite()) {
            final Set<OrgUserRel> existOrgRelsToDelete = existOrgRels.stream().filter(rel ->
                    finalOrgIdAndRelTypes.stream().noneMatch(orgIdAndRelType -> orgIdAndRelType.getId().equals(rel.getOrgStructId()))
            ).collect(Collectors.toSet());
            context.addDeletingOrgRels(existOrgRelsToDelete);
        }
    }

    // The unbinding sets only decide whether this method runs. The relations it queues are every
    // existing relation whose org is missing from the final bound set, and only bindOrgs in this
    // class stores that set, so bindOrgs runs first.
    public void unbindOrgs(PersistenceUserContext context) {
        logger.debug("unbindOrgs.context = {}", context);
        final Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
        final Set<Long> unbindingAdminOrgIds = context.getUnbindingAdminOrgIds();
        if (CollectionUtils.isEmpty(unbindingOrgIds) && CollectionUtils.isEmpty(unbindingAdminOrgIds)) {
            logger.debug("unbindOrgs.context = {}. no org to unbind", context);
            return;
        }
        if (!context.isPreProcessed()) {
            preProcessContext(context);
        }
        List<OrgUserRel> existOrgRels = context.getExistOrgRels();
        Set<OrgUserRel> deletingOrgRels = existOrgRels.stream()
                .filter(rel -> context.getFinalBoundOrgIdAndRelTypes().stream().noneMatch(orgIdAndType -> orgIdAndType.getId().equals(rel.getOrgStructId())))
                .collect(Collectors.toSet());
        context.addDeletingOrgRels(deletingOrgRels);
    }

    // Queues a new relation for each requested role the user lacks. In overwrite mode, it also
    // queues the removal of roles that were not requested.
    public void bindRoles(PersistenceUserContext context) {
        logger.debug("bindRoles.context = {}", context);
        Set<Long> bindingRoleIds = context.getBindingRoleIds();
        if (bindingRoleIds == null || bindingRoleIds.isEmpty()) {
            logger.debug("bindRoles.context.bindingRoleIds = {}, return", bindingRoleIds);
            return;
        }
        if (!context.isPreProcessed()) {
            preProcessContext(context);
        }
        final Long tenantId = context.getTenantId();
        final Long userId = context.getUserId();
        final List<RoleUserRel> existRoleRels;
        // If the context has no loaded relations, they are fetched here with the same query that
        // preProcessContext uses. The result is used locally and is not stored on the context.
        if (context.getExistRoleRels() == null) {
//                加载用户已绑定的角色
            final RoleUserRelModel.Request.Query roleUserRelQuery = RoleUserRelModel.Request.Query.builder()
                    .tenantId(tenantId)
                    .userId(userId)
                    .attributes(Stream.of("roleId").collect(Collectors.toSet()))
                    .build();
            existRoleRels = this.roleUserRelDao.findAttributes(roleUserRelQuery, Sort.unsorted());
            logger.info("exist role-user-rels.size = " + existRoleRels.size());

        } else {
            existRoleRels = context.getExistRoleRels();
        }
//            创建尚未存在的 role-user 关系
        Set<RoleUserRel> insertingRoleRels = bindingRoleIds.stream().filter(id -> existRoleRels.stream().map(RoleUserRel::getRoleId).noneMatch(id::equals))
                .map(roleId -> {
                    RoleUserRel roleUserRel = new RoleUserRel();
                    roleUserRel.setTenantId(tenantId);
                    roleUserRel.setUserId(userId);
                    roleUserRel.setRoleId(roleId);
                    return roleUserRel;
                })
                .collect(Collectors.toSet());

        context.setInsertingRoleRels(insertingRoleRels);

        // For example, existing {10, 12} and binding {10, 11} queues the relation for 12 for
        // deletion.
        if (context.isRoleOverwrite()) {
            final Set<RoleUserRel> deletingRoleRels = existRoleRels.stream()
                    .filter(rel -> bindingRoleIds.stream().noneMatch(id -> id.equals(rel.getRoleId())))
                    .collect(Collectors.toSet());
            context.addDeletingRoleRels(deletingRoleRels);
        }
    }

    // Queues for deletion every existing role relation whose role is absent from the context's
    // final bound role ids. The unbinding ids themselves only gate whether this runs.
    public void unbindRoles(PersistenceUserContext context) {
        logger.debug("unbindRoles.context = {}", context);
        final Set<Long> unbindingRoleIds = context.getUnbindingRoleIds();
        if (unbindingRoleIds == null || unbindingRoleIds.isEmpty()) {
            logger.debug("unbindRoles.context.unbindingRoleIds = {}, return", unbindingRoleIds);
            return;
        }
        if (!context.isPreProcessed()) {
            preProcessContext(context);
        }
        List<RoleUserRel> existRoleRels = context.getExistRoleRels();
        Set<RoleUserRel> deletingRoleRels = existRoleRels
                .stream()
                .filter(rel -> context.getFinalBoundRoleIds().stream().noneMatch(roleId -> roleId.equals(rel.getRoleId())))
                .collect(Collectors.toSet());
        context.addDeletingRoleRels(deletingRoleRels);
    }

    // Any exception rolls back all inserts and deletes below together.
    @Transactional(rollbackFor = Exception.class)
    public void finalSaveContext(PersistenceUserContext context) {
        logger.debug("processContext.context = {}", context);

        // Role relations are inserted before the stale ones are deleted. Both sets come from
        // bindRoles and unbindRoles.
        Set<RoleUserRel> insertingRoleRels = context.getInsertingRoleRels();
        if (insertingRoleRels != null && !insertingRoleRels.isEmpty()) {
            this.roleUserRelDao.saveAllAndFlush(insertingRoleRels);
        }

        Set<RoleUserRel> deletingRoleRels = context.getDeletingRoleRels();
        if (deletingRoleRels != null && !deletingRoleRels.isEmpty()) {
            this.roleUserRelDao.deleteAll(deletingRoleRels);
        }

        final Set<OrgUserRel> savingOrgRels = context.getSavingOrgRels();
        // Relations without an id are the new ones built by bindOrgs. This must be computed before
        // saveAllAndFlush, because once the rows are persisted they carry ids.
        final Set<Long> insertingOrgIds = savingOrgRels == null ? new HashSet<>() : savingOrgRels.stream().filter(rel -> rel.getId() == null)
                .map(OrgUserRel::getOrgStructId)
                .collect(Collectors.toSet());
        if (savingOrgRels != null && !savingOrgRels.isEmpty()) {
            this.orgUserRelDao.saveAllAndFlush(savingOrgRels);
        }

        final Set<OrgUserRel> deletingOrgRels = context.getDeletingOrgRels();
        if (deletingOrgRels != null && !deletingOrgRels.isEmpty()) {
            this.orgUserRelDao.deleteAll(deletingOrgRels);
        }

        // The default-role lookup and the event happen only when org relations were saved. The
        // lookup uses the newly inserted org ids and role-org rows marked defaultBindUser.
        if (savingOrgRels != null && !savingOrgRels.isEmpty()) {
            final RoleOrgRelModel.Request.Query roleOrgRelQuery = RoleOrgRelModel.Request.Query.builder()
                    .orgIds(insertingOrgIds)
                    .defaultBindUser(true)
                    .attributes(Stream.of("roleId").collect(Collectors.toSet()))
                    .build();
            final List<RoleOrgRel> defaultBindUserRoleRels = this.roleOrgRelDao.findAll(RoleOrgRelQueryHelper.querySpecification(roleOrgRelQuery));
            final Set<Long> defaultBindRoleIds = defaultBindUserRoleRels.stream().map(RoleOrgRel::getRoleId).collect(Collectors.toSet());

            AutoBindUserRoles autoBindRoleUser = AutoBindUserRoles.builder()
                    .persistenceUserContext(context)
                    .userId(context.getUserId())
                    .roleIds(defaultBindRoleIds)
                    .build();
            // Spring delivers events synchronously by default, so listeners see the context before
            // clear runs, and inside this transaction.
            applicationEventPublisher.publishEvent(autoBindRoleUser);
        }

        // Runs last, after the event that carries this context has been published.
        context.clear();
    }
}
