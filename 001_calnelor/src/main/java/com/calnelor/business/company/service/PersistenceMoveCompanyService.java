/*
 * Moves a company from its current tenant to a target tenant, along with its single org node and,
 * when the context's flags ask for it, its users, roles, org-user links, role-user links and
 * service-package links. preProcess loads every affected entity into a
 * PersistenceMoveCompanyContext and validates the move before anything is changed. The move*
 * methods then change the tenant id and related fields on those same loaded objects, and log an
 * (old snapshot, new state) pair for each one. The context's now-execute flag then picks one final
 * method: finalSaveContextNowExecute persists the changed entities and publishes a move event,
 * while finalSaveContextSql only renders equivalent SQL text into the context.
 */
package com.calnelor.business.company.service;

import com.google.common.collect.Lists;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.company.context.AbstractPersistenceCompanyContext;
import com.calnelor.business.company.context.PersistenceMoveCompanyContext;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.dao.TenantServiceRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantCompanyRel;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.entity.User;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.MoveCompanyEvent;
import com.calnelor.query.RoleUserRelQueryHelper;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.id.SnowflakeGenerator;
import io.geewit.utils.uuid.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.domain.Sort;
import org.springframework.data.history.RevisionMetadata;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Has no per-call state of its own: every value gathered or changed during a move lives in the
 * context object passed to each method, so one instance can serve concurrent moves as long as each
 * move uses its own context.
 */
@Service
public class PersistenceMoveCompanyService implements ApplicationEventPublisherAware {
    private static final Logger log = LoggerFactory.getLogger(PersistenceMoveCompanyService.class);

    private final OrgStructDao orgStructDao;
    private final CompanyDao companyDao;
    private final CompanyService companyService;
    private final TenantService tenantService;
    private final OrgUserRelDao orgUserRelDao;
    private final RoleDao roleDao;
    private final RoleUserRelDao roleUserRelDao;
    private final CompanyServiceRelDao companyServiceRelDao;
    private final CompanyServicePackageService companyServicePackageService;
    private final TenantServiceRelDao tenantServiceRelDao;
    private final UserDao userDao;
    private final RoleService roleService;
    private final TenantCompanyRelDao tenantCompanyRelDao;

    /**
     * Injected by Spring through setApplicationEventPublisher after construction rather than
     * through the constructor; it is used only at the end of finalSaveContextNowExecute.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    public PersistenceMoveCompanyService(
            OrgStructDao orgStructDao,
            CompanyDao companyDao,
            CompanyService companyService,
            TenantService tenantService,
            OrgUserRelDao orgUserRelDao,
            RoleDao roleDao,
            RoleUserRelDao roleUserRelDao,
            CompanyServiceRelDao companyServiceRelDao,
            CompanyServicePackageService companyServicePackageService,
            TenantServiceRelDao tenantServiceRelDao,
            UserDao userDao,
            RoleService roleService,
            TenantCompanyRelDao tenantCompanyRelDao) {
        this.orgStructDao = orgStructDao;
        this.companyDao = companyDao;
        this.companyService = companyService;
        this.tenantService = tenantService;
        this.orgUserRelDao = orgUserRelDao;
        this.roleDao = roleDao;
        this.roleUserRelDao = roleUserRelDao;
        this.companyServiceRelDao = companyServiceRelDao;
        this.companyServicePackageService = companyServicePackageService;
        this.tenantServiceRelDao = tenantServiceRelDao;
        this.userDao = userDao;
        this.roleService = roleService;
        this.tenantCompanyRelDao = tenantCompanyRelDao;
    }

    @Override
    public void setApplicationEventPublisher(@NotNull ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Entry point that must run before any move* or finalSave* method, because those methods read
     * the entities and lists this step puts into the context. Calling it again on the same context
     * does nothing once the preprocessed flag is set. Only PersistenceMoveCompanyContext instances
     * are loaded and validated; any other subclass is just marked as preprocessed.
     */
    public <C extends AbstractPersistenceCompanyContext> void preProcess(C context) {
        log.debug("preProcess.class = {}, context = {}", context.getClass().getSimpleName(), context);
        // The context is dereferenced here, so a null context fails with a NullPointerException
        // before the Assert below can produce its message.
        if (context.isPreProcessed()) {
            log.debug("context.isPreProcessed, return");
            return;
        }

        Assert.notNull(context, "context must not be null");

        if (context instanceof PersistenceMoveCompanyContext) {
            this.preProcessContext((PersistenceMoveCompanyContext) context);

            // Runs after preProcessContext has looked the tenant up, so it rejects both a missing
            // target tenant id and an id that resolved to no tenant.
            if(null == ((PersistenceMoveCompanyContext)context).getNewTenantId()
                    || null == ((PersistenceMoveCompanyContext)context).getNewTenant()){
                throw new IllegalArgumentException("目标租户为null");
            }
        }

        // 标记已预处理
        context.setPreProcessed(Boolean.TRUE);
    }

    /**
     * Fills the context in a fixed order: identity and batch id, raw lookups, org validation, then
     * the flag-driven user, service-package, role and relation lists, and finally the new links
     * for users of the target root org. Any IllegalArgumentException thrown by the validators
     * stops the move before any entity has been modified.
     */
    private void preProcessContext(PersistenceMoveCompanyContext context) {

        // A fresh random batch id per move; it is carried into the published MoveCompanyEvent so
        // all log entries of one move can be grouped.
        String batchId = UUID.randomUUID().toString();
        context.setBatchId(batchId);

        Long companyId = context.getCompanyId();

        Long newTenantId = context.getNewTenantId();

        Company company = companyService.findById(companyId);
        Tenant newTenant = tenantService.find(newTenantId);

        context.setCompany(company);
        context.setNewTenant(newTenant);
        context.setNewTenantId(newTenantId);

        // 取原公司绑定的租户关系
        List<TenantCompanyRel> tenantCompanyRels = tenantCompanyRelDao.findByCompanyId(companyId);
        // 公司关联的部门
        List<OrgStruct> companyOrgStructs = orgStructDao.findByCompanyId(companyId);
        // Root org nodes of the target tenant; the first one becomes the new parent of the moved
        // org, and preValidOrgs rejects a target tenant that has none.
        List<OrgStruct> rootOrgs = orgStructDao.findRootsByTenantId(newTenantId);
        Long oldTenantId = null;
        // The old tenant is derived from the company's org node, not from the tenant-company
        // relation. When the company has no org node, the old tenant id stays null and the tenant
        // org list is never set.
        if (CollectionUtils.isNotEmpty(companyOrgStructs)) {
            oldTenantId = companyOrgStructs.get(0).getTenantId();
            context.setOldTenantId(oldTenantId);

            // After filtering, this list holds every org node of the old tenant that carries a
            // company id. preValidOrgs uses it to refuse a move when the old tenant hosts more
            // than one company, for example nodes for companies 3 and 9 give a list of size 2 and
            // the move is rejected.
            List<OrgStruct> tenantOrgStructs = orgStructDao.findByTenantId(oldTenantId);
            // 过滤存在公司ID的数据，(考虑到 多个公司挂载在一个租户下)
            tenantOrgStructs = tenantOrgStructs.stream().filter(orgStruct -> null != orgStruct.getCompanyId()).collect(Collectors.toList());
            context.setTenantOrgStructs(tenantOrgStructs);
        }

        context.setTenantCompanyRels(tenantCompanyRels);
        context.setCompanyOrgStructs(companyOrgStructs);
        context.setTargetRootOrgs(rootOrgs);

        // Validation runs before the old tenant's dependent data is loaded, so a rejected move
        // costs no user, role or service-package queries.
        this.preValidOrgs(context);

        // Stops preprocessing when no old tenant id was found, leaving the user, role, service and
        // binding lists unset.
        if (null == oldTenantId) {
            return;
        }

        // Safe to index because preValidOrgs has already thrown if the target tenant has no root
        // org.
        context.setTargetRootOrg(rootOrgs.get(0));

        OrgStruct orgStruct = companyOrgStructs.get(0);
        context.setOrgStruct(orgStruct);
        context.setOldTenantId(orgStruct.getTenantId());

        Tenant oldTenant = tenantService.find(orgStruct.getTenantId());
        context.setOldTenant(oldTenant);

        // Loads the users of the old tenant only when users are being moved; otherwise the user
        // list is left as the context initialises it.
        if (BooleanUtils.isTrue(context.getIsMoveUser())) {
            UserModel.Request.Query userQuery = UserModel.Request.Query.builder()
                    .tenantId(oldTenantId)
                    .attributes(Stream.of("root", "tenant").collect(Collectors.toSet()))
            .build();
            userQuery.addTenant(oldTenant);
            List<User> users = userDao.listAttributes(userQuery, Sort.unsorted());
            context.setUsers(users);
        }
        // Checks the collected users against the target tenant; it reads the context's user list
        // even when isMoveUser is false, so it relies on that list being non-null in that case.
        this.preValidUsers(context);

        // Service-package links are split into links that move with the company and old-tenant
        // links that are dropped because the target tenant already has the same package.
        if (BooleanUtils.isTrue(context.getIsMoveCompanyServicePackage())) {
            List<CompanyServiceRel> companyServiceRels = companyServicePackageService.findList(oldTenantId, context.getCompanyId());
            context.setCompanyServiceRels(companyServiceRels);

            List<TenantServiceRel> tenantServiceRels = tenantServiceRelDao.findAllByTenantId(oldTenantId);

            if (CollectionUtils.isNotEmpty(tenantServiceRels)) {
                // Example: the old tenant links packages A, B and C and the target tenant already
                // links B. The old B link goes into the delete list, and the A and C links go into
                // the update list that is moved to the new tenant.
                List<TenantServiceRel> targetTenantServiceRels = tenantServiceRelDao.findAllByTenantId(newTenantId);
                // 目标租户未关联租户服务包，直接转移
                if (CollectionUtils.isEmpty(targetTenantServiceRels)) {
                    context.setTenantServiceRels(tenantServiceRels);
                }
                // 目标租户已存在同个租户服务包关联，那么删除旧的租户服务包关联
                else {
                    // 选出 目标与原服务相同的租户服务包，后续直接删除
                    List<TenantServiceRel> deleteTenantServiceRels = tenantServiceRels.stream()
                            .filter(item -> targetTenantServiceRels.stream()
                                    .anyMatch(tenantServiceRel -> tenantServiceRel.getServicePackageId().equals(item.getServicePackageId())))
                            .collect(Collectors.toList());

                    // This is the exact complement of the delete filter above, so every old tenant
                    // service link ends up in exactly one of the two lists.
                    List<TenantServiceRel> updateTenantServiceRels = tenantServiceRels.stream()
                            .filter(item -> targetTenantServiceRels.stream()
                                    .noneMatch(tenantServiceRel -> tenantServiceRel.getServicePackageId().equals(item.getServicePackageId())))
                            .collect(Collectors.toList());

                    context.setDelTenantServiceRels(deleteTenantServiceRels);
                    context.setTenantServiceRels(updateTenantServiceRels);
                }
            }
        }

        //先处理角色的迁移问题, 需要重新保存
        if (BooleanUtils.isTrue(context.getIsMoveRole())) {
            // Loads every role of the old tenant; moveRoles later renames them and gives them the
            // new tenant id.
            List<Role> roles = roleService.listByTenantId(oldTenantId);
            context.setRoles(roles);
        }

        if (BooleanUtils.isTrue(context.getIsMoveUser())) {
            RoleUserRelModel.Request.Query roleUserQuery = RoleUserRelModel.Request.Query.builder()
                    .tenantId(oldTenantId)
                    .build();
            // Fetches every role-user link of the old tenant, not only the moved company's links,
            // because validation has already ensured the old tenant holds just this company.
            List<RoleUserRel> roleUserRels = roleUserRelDao.findAll(RoleUserRelQueryHelper.querySpecification(roleUserQuery), Sort.unsorted());

            // 移动用户和角色关系， 旧的数据删除，新数据租户的id为新的
            if (BooleanUtils.isTrue(context.getIsMoveRole())) {
                // 需要移动角色的数据库关系，和删除原租户的管理员，但是需要保留其他角色和用户关系
                List<RoleUserRel> updateOldTenantAdminRels = new ArrayList<>();
                List<RoleUserRel> deleteOldTenantAdminRels = new ArrayList<>();
                // Splits on role id 1L: links to that role are deleted, and links to any other
                // role are moved to the new tenant with their roles. When roles are not moved, the
                // else branch deletes every link, since the roles they point to stay behind in the
                // old tenant.
                for (RoleUserRel roleUserRel : roleUserRels) {
                    // 管理员角色的关联删除
                    if (roleUserRel.getRoleId().equals(1L)) {
                        deleteOldTenantAdminRels.add(roleUserRel);
                    } else {
                        // 其他角色的关联更新到新租户
                        updateOldTenantAdminRels.add(roleUserRel);
                    }
                }

                context.setRoleUserRels(updateOldTenantAdminRels);
                context.setDelRoleUserRels(deleteOldTenantAdminRels);
            }
            // 不移动角色的情况，将原租户角色用户关联全部删除
            else {
                context.setDelRoleUserRels(roleUserRels);
            }

            // Only the org-user links of the moved org node in the old tenant are collected;
            // moveOrgUserRels later gives them the new tenant id.
            List<OrgUserRel> orgUserRels = orgUserRelDao.findRelsByTenantIdAndOrgIds(oldTenantId, Stream.of(orgStruct.getOrgId()).collect(Collectors.toSet()));
            context.setOrgUserRels(orgUserRels);
        }

        // 增加-目标租户的根部门关联用户，变更为 当前部门关联用户，不删除已有部门关联
        // 查看目标租户根部门下的用户
        List<OrgUserRel> targetRootOrgUserRels = orgUserRelDao.findByOrgId(context.getTargetRootOrg().getOrgId());
        // Collecting into a Set removes duplicates, so a user linked to the target root org
        // several times gets only one new link. Example: links for users 5, 5 and 8 produce two
        // new relations.
        Set<Long> targetRootUserIds = targetRootOrgUserRels.stream().map(OrgUserRel::getUserId).collect(Collectors.toSet());

        // This step runs whatever the move flags say: each user of the target root org is also
        // linked to the moved org node with relation type 1. Existing root-org links are left in
        // place.
        List<OrgUserRel> bindOrgByTargetRootUser = new ArrayList<>();
        // 将目标租户根部门下的用户 绑定到，转移部门之下
        for (Long userId : targetRootUserIds) {
            OrgUserRel rel = new OrgUserRel();
            rel.setRelType(1);
            rel.setTenantId(newTenantId);
            rel.setOrgStructId(orgStruct.getOrgId());
            rel.setUserId(userId);
            bindOrgByTargetRootUser.add(rel);
        }

        context.setBindOrgByTargetRootUser(bindOrgByTargetRootUser);
    }

    /**
     * Enforces that the company is standalone: exactly one tenant-company relation, exactly one
     * org node, an old tenant different from the target, a target tenant with a root org, and no
     * other company org nodes in the old tenant. Each check throws IllegalArgumentException with
     * the conflicting ids listed in the message.
     */
    private void preValidOrgs(PersistenceMoveCompanyContext context) {
        // 校验原租户对应的公司关联
        if (CollectionUtils.isEmpty(context.getTenantCompanyRels())) {
            throw new IllegalArgumentException("未找到当前公司对应租户");
        } else if (context.getTenantCompanyRels().size() > 1) {
            // Reports the tenant ids that differ from the old tenant id already stored in the
            // context, so the message lists the other tenants the company is linked to.
            Set<Long> otherTenantIds = context.getTenantCompanyRels().stream().map(TenantCompanyRel::getTenantId).filter(tenantId -> !tenantId.equals(context.getOldTenantId())).collect(Collectors.toSet());
            throw new IllegalArgumentException("只能迁移独立租户的公司，该公司对应多个租户(" + otherTenantIds + "), 请确认!");
        }
        // 校验原公司对应的部门关联
        if (CollectionUtils.isEmpty(context.getCompanyOrgStructs())) {
            throw new IllegalArgumentException("未找到当前公司对应组织");
        } else if (context.getCompanyOrgStructs().size() > 1) {
            Set<Long> otherTenantIds = context.getCompanyOrgStructs().stream().map(OrgStruct::getTenantId).filter(tenantId -> !tenantId.equals(context.getOldTenantId())).collect(Collectors.toSet());
            throw new IllegalArgumentException("只能迁移独立租户的公司，该公司对应多个租户(" + otherTenantIds + "), 请确认!");
        }

        // Exactly one org node remains at this point, so this node is the one whose tenant is
        // compared with the target.
        OrgStruct orgStruct = context.getCompanyOrgStructs().get(0);
        // 当前公司与目标租户一致
        if (orgStruct.getTenantId().equals(context.getNewTenantId())) {
            throw new IllegalArgumentException("当前公司租户与目标租户一致");
        }

        // 校验目标租户
        if (CollectionUtils.isEmpty(context.getTargetRootOrgs())) {
            throw new IllegalArgumentException("目标租户未找到根组织实体(" + context.getNewTenantId() + ")");
        }

        // The list holds only org nodes with a company id. More than one such node means the old
        // tenant hosts other companies, and their ids are listed in the error.
        if (context.getTenantOrgStructs().size() > 1) {
            Set<Long> otherCompanyIds = context.getTenantOrgStructs().stream().map(OrgStruct::getCompanyId).filter(companyId -> !companyId.equals(context.getCompanyId())).collect(Collectors.toSet());
            throw new IllegalArgumentException("只能迁移独立租户的公司，当前公司对应的公司有多个公司(" + otherCompanyIds + "), 请确认!");
        }
    }

    /**
     * Rejects the move when any account being moved already has a user in the target tenant.
     * Example: account 7 has users in both the old and the target tenant, so the message lists
     * [7].
     */
    private void preValidUsers(PersistenceMoveCompanyContext context) {
        // Looks up every user sharing an account id with the moved users, across all tenants, so
        // that accounts present in the target tenant can be found.
        List<User> users = userDao.findByAccountIdIn(context.getUsers().stream().map(User::getAccountId).collect(Collectors.toSet()));
        List<User> existNewTenantUsers = users.stream().filter(user -> user.getTenantId().equals(context.getNewTenantId())).collect(Collectors.toList());

        if (!CollectionUtils.isEmpty(existNewTenantUsers)) {
            throw new IllegalArgumentException("账号id(" + Arrays.toString(existNewTenantUsers.stream().map(User::getAccountId).toArray(Long[]::new)) + ")属于多租户");
        }
    }

    /**
     * Changes only the host tenant id on the loaded company entity and logs nothing; persisting
     * happens in finalSaveContextNowExecute or as SQL in finalSaveContextSql.
     */
    public void moveCompanyHost(PersistenceMoveCompanyContext context) {
        Company company = context.getCompany();
        company.setHostTenantId(context.getNewTenantId());
        context.setCompany(company);
    }

    /**
     * Each relation is copied before it is changed, so the log pair holds the pre-move snapshot
     * and the same, now changed, entity that will later be saved.
     */
    public void moveTenantCompanyRels(PersistenceMoveCompanyContext context) {
        for (TenantCompanyRel rel : context.getTenantCompanyRels()) {
            TenantCompanyRel old = new TenantCompanyRel();
            BeanUtils.copyProperties(rel, old);
            rel.setTenantId(context.getNewTenantId());

            Pair<TenantCompanyRel, TenantCompanyRel> pair = Pair.of(old, rel);

            context.addMoveLog(pair);
        }
    }

    /**
     * Moves the org node into the new tenant and reparents it under the first root org of the
     * target tenant chosen during preprocessing.
     */
    public void moveOrgs(PersistenceMoveCompanyContext context) {
        OrgStruct org = context.getOrgStruct();
        OrgStruct old = new OrgStruct();
        BeanUtils.copyProperties(context.getOrgStruct(), old);

        org.setTenantId(context.getNewTenantId());
        org.setParentId(context.getTargetRootOrg().getOrgId());

        Pair<OrgStruct, OrgStruct> pair = Pair.of(old, org);
        context.addMoveLog(pair);
    }

    /**
     * Does nothing when preprocessing did not load service-package links, for example when
     * isMoveCompanyServicePackage was not true.
     */
    public void moveCompanyServiceRels(PersistenceMoveCompanyContext context) {
        if (CollectionUtils.isEmpty(context.getCompanyServiceRels())) {
            return;
        }

        context.getCompanyServiceRels()
                .forEach(rel -> {
                    CompanyServiceRel old = new CompanyServiceRel();
                    BeanUtils.copyProperties(rel, old);
                    rel.setTenantId(context.getNewTenantId());

                    Pair<CompanyServiceRel, CompanyServiceRel> pair = Pair.of(old, rel);
                    context.addMoveLog(pair);
                });
    }

    /**
     * Moves only the links kept in the update list; the old links for packages the target already
     * has are removed later through the delete list, not here.
     */
    public void moveTenantServiceRels(PersistenceMoveCompanyContext context) {
        if (CollectionUtils.isEmpty(context.getTenantServiceRels())) {
            return;
        }

        context.getTenantServiceRels()
                .forEach(rel -> {
                    TenantServiceRel old = new TenantServiceRel();
                    BeanUtils.copyProperties(rel, old);
                    rel.setTenantId(context.getNewTenantId());

                    Pair<TenantServiceRel, TenantServiceRel> pair = Pair.of(old, rel);
                    context.addMoveLog(pair);
                });
    }

    /**
     * Gives every loaded user the new tenant id on the same objects held in the context, so the
     * later save writes these changed instances.
     */
    public void moveUsers(PersistenceMoveCompanyContext context) {
        if (CollectionUtils.isEmpty(context.getUsers())) {
            return;
        }

        context.getUsers()
                .forEach(user -> {
                    User old = new User();
                    BeanUtils.copyProperties(user, old);
                    user.setTenantId(context.getNewTenantId());

                    Pair<User, User> pair = Pair.of(old, user);
                    context.addMoveLog(pair);
                });
    }

    /**
     * 移动用户部门关联关系
     */
    public void moveOrgUserRels(PersistenceMoveCompanyContext context) {
        // Empty or unset when users are not moved, in which case no org-user link changes tenant.
        if (CollectionUtils.isEmpty(context.getOrgUserRels())) {
            return;
        }

        context.getOrgUserRels()
                .forEach(rel -> {
                    OrgUserRel old = new OrgUserRel();
                    BeanUtils.copyProperties(rel, old);
                    rel.setTenantId(context.getNewTenantId());

                    Pair<OrgUserRel, OrgUserRel> pair = Pair.of(old, rel);
                    context.addMoveLog(pair);
                });
    }

    /**
     * 移动角色信息，将角色信息变为新租户
     */
    public void moveRoles(PersistenceMoveCompanyContext context) {
        // Nothing to rename when roles were not moved or the old tenant had no roles.
        if (CollectionUtils.isEmpty(context.getRoles())) {
            return;
        }

        // One six-digit suffix is shared by all roles renamed in this call, so role "sales" with
        // suffix 042137 becomes "sales_copy042137", and its code changes the same way.
        String suffix = RandomStringUtils.randomNumeric(6);

        context.getRoles()
                .forEach(role -> {
                    Role old = new Role();
                    BeanUtils.copyProperties(role, old);
                    role.setName(role.getName() + "_" + "copy" + suffix);
                    role.setCode(role.getCode() + "_" + "copy" + suffix);
                    role.setTenantId(context.getNewTenantId());

                    Pair<Role, Role> pair = Pair.of(old, role);
                    context.addMoveLog(pair);
                });
    }

    /**
     * 移动角色和用户关系，将旧的用户和旧的角色关系对应在新的租户中的角色用户关系
     */
    public void moveRoleUserRels(PersistenceMoveCompanyContext context) {
        // Holds only the links to roles other than role id 1L, and is filled only when both users
        // and roles are moved.
        if (CollectionUtils.isEmpty(context.getRoleUserRels())) {
            return;
        }

        context.getRoleUserRels()
                .forEach(rel -> {
                    RoleUserRel old = new RoleUserRel();
                    BeanUtils.copyProperties(rel, old);
                    rel.setTenantId(context.getNewTenantId());

                    Pair<RoleUserRel, RoleUserRel> pair = Pair.of(old, rel);
                    context.addMoveLog(pair);
                });
    }

    /**
     * Logs each link that will be deleted, without changing it.
     */
    public void moveDelRoleUserRels(PersistenceMoveCompanyContext context) {
        if (CollectionUtils.isEmpty(context.getDelRoleUserRels())) {
            return;
        }

        context.getDelRoleUserRels().forEach(rel -> {
            RoleUserRel old = new RoleUserRel();

            // The pair order is reversed compared with the other move methods: the existing link
            // comes first and an empty instance second, so the log entry records a removal rather
            // than a change.
            Pair<RoleUserRel, RoleUserRel> pair = Pair.of(rel, old);
            context.addMoveLog(pair);
        });
    }

    /**
     * Because rollback is set for every Exception, a failure in any save, delete or in event
     * publishing undoes all writes made in this call.
     */
    @Transactional(rollbackFor = Exception.class)
    public void finalSaveContextNowExecute(PersistenceMoveCompanyContext context) {
        log.debug("PersistenceMoveCompanyContext.context = {}", context);

        // This method acts only when the context asks for immediate execution; otherwise
        // finalSaveContextSql produces the statements instead.
        if(!context.getNowExecute()){
            return;
        }

        // Writes the company and org node with an immediate flush and the list-based entities with
        // saveAll. All of these are the objects the move* methods changed, so those methods must
        // run first for the new tenant ids to be stored.
        Company company = context.getCompany();
        if (null != company) {
            companyDao.saveAndFlush(company);
        }

        List<TenantCompanyRel> tenantCompanyRels = context.getTenantCompanyRels();
        if (CollectionUtils.isNotEmpty(tenantCompanyRels)) {
            tenantCompanyRelDao.saveAll(tenantCompanyRels);
        }

        OrgStruct orgStruct = context.getOrgStruct();
        if (null != orgStruct) {
            orgStructDao.saveAndFlush(orgStruct);
        }

        List<CompanyServiceRel> companyServiceRels = context.getCompanyServiceRels();
        if (CollectionUtils.isNotEmpty(companyServiceRels)) {
            companyServiceRelDao.saveAll(companyServiceRels);
        }

        List<TenantServiceRel> tenantServiceRels = context.getTenantServiceRels();
        if (CollectionUtils.isNotEmpty(tenantServiceRels)) {
            tenantServiceRelDao.saveAll(tenantServiceRels);
        }

        // Deletes the old-tenant links for packages the target tenant already has, after the
        // remaining links have been saved under the new tenant.
        List<TenantServiceRel> deleteTenantServiceRels = context.getDelTenantServiceRels();
        if (CollectionUtils.isNotEmpty(deleteTenantServiceRels)) {
            tenantServiceRelDao.deleteAll(deleteTenantServiceRels);
        }

        List<User> users = context.getUsers();
        if (CollectionUtils.isNotEmpty(users)) {
            userDao.saveAll(users);
        }

        List<OrgUserRel> orgUserRels = context.getOrgUserRels();
        if (CollectionUtils.isNotEmpty(orgUserRels)) {
            orgUserRelDao.saveAll(orgUserRels);
        }

        // Adds the new links from the target root org's users to the moved org; these are new
        // OrgUserRel objects, not changed copies of existing ones.
        List<OrgUserRel> bindOrgByTargetRootUser = context.getBindOrgByTargetRootUser();
        if (CollectionUtils.isNotEmpty(bindOrgByTargetRootUser)) {
            orgUserRelDao.saveAll(bindOrgByTargetRootUser);
        }

        List<Role> roles = context.getRoles();
        if (CollectionUtils.isNotEmpty(roles)) {
            roleDao.saveAll(roles);
        }

        List<RoleUserRel> roleUserRels = context.getRoleUserRels();
        if (CollectionUtils.isNotEmpty(roleUserRels)) {
            roleUserRelDao.saveAll(roleUserRels);
        }

        // Removes the old role-user links chosen in preprocessing: links to role id 1L, or every
        // old-tenant link when roles are not moved.
        List<RoleUserRel> delRoleUserRels = context.getDelRoleUserRels();
        if (CollectionUtils.isNotEmpty(delRoleUserRels)) {
            roleUserRelDao.deleteAll(delRoleUserRels);
        }

        // The event carries the move log built by the move* methods and the batch id, so listeners
        // get both the old and new state of every changed entity.
        MoveCompanyEvent moveCompanyEvent = MoveCompanyEvent.builder()
                .company(context.getCompany())
                .newTenant(context.getNewTenant())
                .oldTenant(context.getOldTenant())
                .orgStruct(context.getOrgStruct())
                .logList(context.getLogList())
                .batchId(context.getBatchId())
        .build();

        // Published inside this transactional method and tagged as an UPDATE revision.
        EntityPostSaveEvent<MoveCompanyEvent> event = new EntityPostSaveEvent<>(RevisionMetadata.RevisionType.UPDATE, moveCompanyEvent);
        applicationEventPublisher.publishEvent(event);
    }

    /**
     * Runs only when immediate execution is off. Instead of writing entities, it renders UPDATE,
     * DELETE and INSERT statements into the context for separate execution.
     */
    @Transactional(rollbackFor = Exception.class)
    public void finalSaveContextSql(PersistenceMoveCompanyContext context) {
        log.debug("PersistenceMoveCompanyContext.context = {}", context);

        if(context.getNowExecute()){
            return;
        }

        // Templates filled by String.format with %s. Numeric ids are inserted unquoted, and the
        // text fields are wrapped in single quotes inside the template, with their values passed
        // through escapeSql.
        String BSS_COMPANY_SQL = "UPDATE bss_company set host_tenant_id =%s where company_id=%s;";
        String BSS_TENANT_COMPANY_REL_SQL = "UPDATE bss_tenant_company_rel SET tenant_id = %s where id = %s;";
        String SYS_ORG_STRUCT_SQL = "UPDATE sys_org_struct SET tenant_id = %s,parent_id = %s, parent_ids = '%s' where org_struct_id = %s;";
        String BSS_COMPANY_SERVICE_REL_SQL = "UPDATE bss_company_service_rel SET tenant_id = %s where id = %s;";
        String BSS_TENANT_SERVICE_REL_SQL = "UPDATE bss_tenant_service_rel SET tenant_id = %s where id = %s;";
        String BSS_TENANT_SERVICE_REL_DELETE_SQL = "DELETE FROM bss_tenant_service_rel where id = %s;";
        String SYS_ORG_USER_REL_SQL = "UPDATE sys_org_user_rel SET tenant_id = %s where id = %s;";
        String SYS_ORG_USER_REL_INSERT_SQL = "INSERT INTO sys_org_user_rel (id,user_id,org_struct_id,tenant_id,rel_type,full_selected_flag,create_user_id,create_user_name)VALUES(%s,%s,%s,%s,%s,%s,%s,%s);";
        String SYS_USER_SQL = "UPDATE sys_user SET tenant_id = %s where user_id = %s;";
        String SYS_ROLE_SQL = "UPDATE sys_role SET tenant_id = %s, role_name = '%s',role_code = '%s' where role_id = %s;";
        String SYS_ROLE_USER_REL_UPDATE_SQL = "UPDATE sys_role_user_rel SET tenant_id = %s where id = %s;";
        String SYS_ROLE_USER_REL_DELETE_SQL = "DELETE FROM sys_role_user_rel where id = %s;";

        // Each table gets its own list that starts with a SQL comment header. A table with nothing
        // to change therefore still shows its header in the output.
        List<String> companySqls = Lists.newArrayList("-- BSS_COMPANY");
        List<String> orgSqls = Lists.newArrayList("-- SYS_ORG_STRUCT");
        List<String> tenantCompanyRelSqls = Lists.newArrayList("-- BSS_TENANT_COMPANY_REL");
        List<String> companyServiceRelSqls = Lists.newArrayList("-- BSS_COMPANY_SERVICE_REL");
        List<String> tenantServiceRelSqls = Lists.newArrayList("-- BSS_TENANT_SERVICE_REL");
        List<String> userSqls = Lists.newArrayList("-- SYS_USER");
        List<String> orgUserRelSqls = Lists.newArrayList("-- SYS_ORG_USER_REL");
        List<String> roleSqls = Lists.newArrayList("-- SYS_ROLE");
        List<String> roleUserRelSqls = Lists.newArrayList("-- SYS_ROLE_USER_REL");

        Company company = context.getCompany();
        if (null != company) {
            companySqls.add(String.format(BSS_COMPANY_SQL, context.getNewTenantId(),company.getCompanyId()));
        }

        OrgStruct orgStruct = context.getOrgStruct();
        if (null != orgStruct) {
            // Built from the target root org id and the moved node's id. Example: root org 10 and
            // node id 55 give the parent_ids value "10#55/".
            String parentIds = context.getTargetRootOrg().getOrgId() + "#" + orgStruct.getId() + "/";
            orgSqls.add(String.format(SYS_ORG_STRUCT_SQL, context.getNewTenantId(),context.getTargetRootOrg().getOrgId(), parentIds, orgStruct.getOrgId()));
        }

        List<TenantCompanyRel> tenantCompanyRels = context.getTenantCompanyRels();
        if (CollectionUtils.isNotEmpty(tenantCompanyRels)) {
            tenantCompanyRels.forEach(r->{ tenantCompanyRelSqls.add(String.format(BSS_TENANT_COMPANY_REL_SQL, context.getNewTenantId(), r.getId())); });
        }

        List<CompanyServiceRel> companyServiceRels = context.getCompanyServiceRels();
        if (CollectionUtils.isNotEmpty(companyServiceRels)) {
            companyServiceRels.forEach(r->{ companyServiceRelSqls.add(String.format(BSS_COMPANY_SERVICE_REL_SQL, context.getNewTenantId(), r.getId())); });
        }

        List<TenantServiceRel> tenantServiceRels = context.getTenantServiceRels();
        if (CollectionUtils.isNotEmpty(tenantServiceRels)) {
            tenantServiceRels.forEach(r->{ tenantServiceRelSqls.add(String.format(BSS_TENANT_SERVICE_REL_SQL, context.getNewTenantId(), r.getId())); });
        }

        List<TenantServiceRel> deleteTenantServiceRels = context.getDelTenantServiceRels();
        if (CollectionUtils.isNotEmpty(deleteTenantServiceRels)) {
            // Delete statements for duplicate tenant service links share the tenant service
            // section with the update statements, after them.
            deleteTenantServiceRels.forEach(r->{ tenantServiceRelSqls.add(String.format(BSS_TENANT_SERVICE_REL_DELETE_SQL, r.getId())); });
        }

        List<User> users = context.getUsers();
        if (CollectionUtils.isNotEmpty(users)) {
            users.forEach(r->{ userSqls.add(String.format(SYS_USER_SQL, context.getNewTenantId(), r.getId())); });
        }

        List<OrgUserRel> bindOrgByTargetRootUser = context.getBindOrgByTargetRootUser();
        if (CollectionUtils.isNotEmpty(bindOrgByTargetRootUser)) {
            bindOrgByTargetRootUser.forEach(r->{
                // Every inserted link gets a new snowflake id, relation type 1 and full-selected
                // flag 0, and is stamped with the authorised user's id and escaped user name,
                // quoted by hand because this template has no quotes.
                orgUserRelSqls.add(String.format(SYS_ORG_USER_REL_INSERT_SQL,
                        SnowflakeGenerator.id(OrgUserRel.class) ,r.getUserId(), r.getOrgStructId(), context.getNewTenantId(),1,0,context.getAuthorizedUser().getId(),"'"+escapeSql(context.getAuthorizedUser().getUserName())+"'"));
            });
        }

        List<OrgUserRel> orgUserRels = context.getOrgUserRels();
        if (CollectionUtils.isNotEmpty(orgUserRels)) {
            orgUserRels.forEach(r->{ orgUserRelSqls.add(String.format(SYS_ORG_USER_REL_SQL, context.getNewTenantId(), r.getId())); });
        }

        List<Role> roles = context.getRoles();
        if (CollectionUtils.isNotEmpty(roles)) {
            roles.forEach(r->{
                // Computes the new name and code from the context's suffix, not from the suffix
                // used inside moveRoles, so the SQL and the in-memory rename can differ unless the
                // context's suffix was set to match.
                String roleName = r.getName() + "_" + "copy" + context.getSuffix();
                String roleCode = r.getCode() + "_" + "copy" + context.getSuffix();
                roleSqls.add(String.format(SYS_ROLE_SQL, context.getNewTenantId(), escapeSql(roleName), escapeSql(roleCode), r.getId() ));
            });
        }

        List<RoleUserRel> updateRoleUserRels = context.getRoleUserRels();
        if (CollectionUtils.isNotEmpty(updateRoleUserRels)) {
            updateRoleUserRels.forEach(r->{ roleUserRelSqls.add(String.format(SYS_ROLE_USER_REL_UPDATE_SQL, context.getNewTenantId(), r.getId())); });
        }

        List<RoleUserRel> deleteRoleUserRels = context.getDelRoleUserRels();
        if (CollectionUtils.isNotEmpty(deleteRoleUserRels)) {
            deleteRoleUserRels.forEach(r->{ roleUserRelSqls.add(String.format(SYS_ROLE_USER_REL_DELETE_SQL, r.getId())); });
        }

        // Sections are concatenated in a fixed order: company, org struct, tenant-company, company
        // service, tenant service, user, org-user, role, role-user.
        List<String> result = new ArrayList<>();
        result.addAll(companySqls);
        result.addAll(orgSqls);
        result.addAll(tenantCompanyRelSqls);
        result.addAll(companyServiceRelSqls);
        result.addAll(tenantServiceRelSqls);
        result.addAll(userSqls);
        result.addAll(orgUserRelSqls);
        result.addAll(roleSqls);
        result.addAll(roleUserRelSqls);

        // The statements are only stored in the context; nothing is executed against the database
        // here.
        context.setSqlContent(result);
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSql(String value) {
        // Doubles each single quote so a value stays inside its quoted SQL literal; for example
        // O'Brien becomes O''Brien. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }
}
