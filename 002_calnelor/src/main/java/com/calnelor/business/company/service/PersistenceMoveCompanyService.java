/*
 * Moves a company that has a tenant to itself into another tenant. All steps share one
 * PersistenceMoveCompanyContext. preProcess loads the company, the target tenant, the company's
 * tenant relation and org, and, depending on the context's flags, the old tenant's users, service
 * relations, roles and relation rows, then validates them. The move* methods change tenant ids on
 * those loaded entities in memory only, and each records a before/after pair through addMoveLog.
 * finalSaveContext then writes everything in one transaction and publishes an event carrying the
 * log, so it must run after preProcess and the move* methods.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.business.company.context.AbstractPersistenceCompanyContext;
import com.calnelor.business.company.context.PersistenceMoveCompanyContext;
import com.calnelor.business.tenant.service.RoleService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgTypeDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantCompanyRel;
import com.calnelor.entity.User;
import com.calnelor.event.model.EntityPostSaveEvent;
import com.calnelor.event.model.MoveCompanyEvent;
import com.calnelor.query.RoleUserRelQueryHelper;
import com.calnelor.utils.RandomUtils;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.utils.uuid.UUID;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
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

    private final OrgTypeDao orgTypeDao;

    private final CompanyServicePackageService companyServicePackageService;

    private final UserDao userDao;

    private final RoleService roleService;

    private final TenantCompanyRelDao tenantCompanyRelDao;


    /**
     * Set through setApplicationEventPublisher after construction, which is why it is not final;
     * only finalSaveContext uses it.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    public PersistenceMoveCompanyService(
            OrgStructDao orgStructDao,
            CompanyDao companyDao,
            CompanyService companyService,
            TenantService tenantService,
            OrgUserRelDao orgUserRelDao,
            RoleDao roleDao,
            TenantDao tenantDao,
            RoleUserRelDao roleUserRelDao,
            CompanyServiceRelDao companyServiceRelDao,
            OrgTypeDao orgTypeDao,
            CompanyServicePackageService companyServicePackageService,
            UserDao userDao,
            RoleService roleService,
            TenantCompanyRelDao tenantCompanyRelDao
    ) {
        this.orgStructDao = orgStructDao;
        this.companyDao = companyDao;
        this.companyService = companyService;
        this.tenantService = tenantService;
        this.orgUserRelDao = orgUserRelDao;
        this.roleDao = roleDao;
        this.roleUserRelDao = roleUserRelDao;
        this.companyServiceRelDao = companyServiceRelDao;
        this.orgTypeDao = orgTypeDao;
        this.companyServicePackageService = companyServicePackageService;
        this.userDao = userDao;
        this.roleService = roleService;
        this.tenantCompanyRelDao = tenantCompanyRelDao;
    }

    @Override
    public void setApplicationEventPublisher(@NotNull ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * Runs at most once per context, because the preProcessed flag makes later calls return at
     * once. Only a PersistenceMoveCompanyContext is loaded and validated; any other context
     * subtype is just marked as preprocessed.
     */
    public <C extends AbstractPersistenceCompanyContext> void preProcess(C context) {
        log.debug("preProcess.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.isPreProcessed()) {
            log.debug("context.isPreProcessed, return");
            return;
        }

        Assert.notNull(context, "context must not be null");

        if (context instanceof PersistenceMoveCompanyContext) {
            preProcessContext((PersistenceMoveCompanyContext) context);
            // The target tenant id and the tenant loaded for it must both be present, so a tenant
            // id that tenantService.find cannot resolve is rejected here, after the other checks
            // have passed.
            if (null == ((PersistenceMoveCompanyContext) context).getNewTenantId()
                    || null == ((PersistenceMoveCompanyContext) context).getNewTenant()) {
                throw new IllegalArgumentException("目标租户为null");
            }
        }
        context.setPreProcessed(Boolean.TRUE);
    }


    private void preProcessContext(final PersistenceMoveCompanyContext context) {
        // A fresh random batch id for each preprocessing. It is passed into the MoveCompanyEvent
        // so that all log pairs of one move can be grouped together.
        String batchId = UUID.randomUUID().toString();
        context.setBatchId(batchId);

        Long companyId = context.getCompanyId();
        Long newTenantId = context.getNewTenantId();

        // 当前公司
        Company company = companyService.findById(companyId);
        // 目标租户
        Tenant newTenant = tenantService.find(newTenantId);

        context.setCompany(company);
        context.setNewTenant(newTenant);
        context.setNewTenantId(newTenantId);

        // These three lookups only fill the context; preValidOrgs then checks their sizes before
        // anything reads from them.
        List<TenantCompanyRel> tenantCompanyRels = tenantCompanyRelDao.findByCompanyId(companyId);
        List<OrgStruct> orgStructs = orgStructDao.findByCompanyId(companyId);
        List<OrgStruct> rootOrgs = orgStructDao.findRootsByTenantId(newTenantId);

        context.setTenantCompanyRels(tenantCompanyRels);
        context.setOrgStructs(orgStructs);
        context.setTargetRootOrgs(rootOrgs);

        // Must come before the get(0) calls below. It ensures exactly one tenant-company relation,
        // exactly one org and at least one target root org, so those calls cannot fail on an empty
        // list.
        preValidOrgs(context);

        // When the target tenant has several roots, whichever one findRootsByTenantId returns
        // first becomes the new parent in moveOrgs.
        context.setTargetRootOrg(rootOrgs.get(0));
        OrgStruct orgStruct = orgStructs.get(0);
        context.setOrgStruct(orgStruct);
        // The old tenant is taken from the company's org, not from the tenant-company relation.
        context.setOldTenantId(orgStruct.getTenantId());
        Tenant oldTenant = tenantService.find(orgStruct.getTenantId());

        context.setOldTenant(oldTenant);

        // BooleanUtils.isTrue treats a null flag as false, so each optional section runs only on
        // an explicit TRUE. All users of the old tenant are taken, which preValidOrgs allows only
        // when the tenant holds no other company's org.
        if (BooleanUtils.isTrue(context.getIsMoveUser())) {
            List<User> users = userDao.findByTenantId(context.getOldTenantId());
            context.setUsers(users);
        }

        // Runs whatever isMoveUser is set to, and reads the users loaded just above.
        preValidUsers(context);

        if (BooleanUtils.isTrue(context.getIsMoveCompanyServicePackage())) {
            List<CompanyServiceRel> companyServiceRels = companyServicePackageService
                    .findList(context.getOldTenantId(), context.getCompanyId());
            context.setCompanyServiceRels(companyServiceRels);
        }

        //根据原租户id查询角色
        if (BooleanUtils.isTrue(context.getIsMoveRole())) {
            List<Role> roles = roleService.listByTenantId(context.getOldTenantId());
            context.setRoles(roles);
        }

        if (BooleanUtils.isTrue(context.getIsMoveUser())) {
            // Role-user relations are queried for the whole old tenant, not for the company's org
            // alone.
            RoleUserRelModel.Request.Query roleUserQuery = RoleUserRelModel.Request.Query.builder()
                    .tenantId(context.getOldTenantId())
                    .build();
            List<RoleUserRel> roleUserRels = roleUserRelDao.findAll(RoleUserRelQueryHelper.querySpecification(roleUserQuery), Sort.unsorted());
            // When roles move too, these relations move with them. Otherwise they are queued for
            // deletion, because their roles stay behind in the old tenant.
            if (BooleanUtils.isTrue(context.getIsMoveRole())) {
                context.setRoleUserRels(roleUserRels);
            } else {
                context.setDelRoleUserRels(roleUserRels);
            }

            // Org-user relations are limited to the company's single org id inside the old tenant.
            List<OrgUserRel> orgUserRels = orgUserRelDao.findRelsByTenantIdAndOrgIds(
                    context.getOldTenantId(),
                    Stream.of(orgStruct.getOrgId()).collect(Collectors.toSet())
            );
            context.setOrgUserRels(orgUserRels);
        }

    }

    /**
     * The checks run in this order, and the first one that fails throws IllegalArgumentException.
     * There must be no relation missing and no more than one; there must be exactly one org; its
     * tenant must differ from the target; the target must have a root org; and the old tenant must
     * hold no org of another company. For example, a company with two tenant-company rows fails at
     * the second check before its orgs are looked at.
     */
    private void preValidOrgs(final PersistenceMoveCompanyContext context) {
        if (CollectionUtils.isEmpty(context.getTenantCompanyRels())) {
            throw new IllegalArgumentException("未找到当前公司对应租户");
        }
        if (context.getTenantCompanyRels().size() > 1) {
            throw new IllegalArgumentException("仅支持独立租户的公司,该公司对应的租户下有多个公司");
        }

        if (CollectionUtils.isNotEmpty(context.getOrgStructs())) {
            if (context.getOrgStructs().size() > 1) {
                throw new IllegalArgumentException("仅支持独立租户的公司,该公司对应的租户下有多个公司");
            }
            OrgStruct orgStruct = context.getOrgStructs().get(0);
            // For example, an org in tenant 7 with a target tenant id of 7 is rejected, since
            // there would be nothing to move.
            if (orgStruct.getTenantId().equals(context.getNewTenantId())) {
                throw new IllegalArgumentException("当前公司租户与目标租户一致");
            }

            if (CollectionUtils.isEmpty(context.getTargetRootOrgs())) {
                throw new IllegalArgumentException("目标租户未找到根组织实体(" + context.getNewTenantId() + ")");
            }

            // Another company's org in the old tenant means its users and roles are not this
            // company's alone, and they would all be moved or deleted with it.
            if (orgStructDao.findByTenantId(orgStruct.getTenantId()).stream()
                    .anyMatch(org -> null != org.getCompanyId() && !org.getCompanyId().equals(context.getCompanyId()))) {
                throw new IllegalArgumentException("仅支持独立租户的公司,该公司对应的租户下有多个公司");
            }

        } else {
            throw new IllegalArgumentException("未找到当前公司对应组织");
        }
    }
    /**
     * Collects every user row, in any tenant, that shares an account id with the users to be
     * moved. If any of those rows already belongs to the target tenant, the move is refused and
     * those account ids are listed. For example, if account 42 has users in both the old and the
     * target tenant, the message shows [42].
     */
    private void preValidUsers(final PersistenceMoveCompanyContext context) {

        List<User> user = userDao.findByAccountIdIn(context.getUsers().stream().map(User::getAccountId).collect(Collectors.toSet()));

        List<User> existNewTenantUsers =  user.stream()
                .filter(u -> u.getTenantId().equals(context.getNewTenantId()))
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(existNewTenantUsers)) {
            throw new IllegalArgumentException("账号id(" + Arrays.toString(existNewTenantUsers.stream().map(User::getAccountId).toArray(Long[]::new)) + ")属于多租户");
        }

    }

    // 下面是正式处理逻辑

    /**
     * 公司主机关系迁移
     *
     * @param context
     */
    public void moveCompanyHost(final PersistenceMoveCompanyContext context) {
        // Only the in-memory company changes here; finalSaveContext writes it. No log pair is
        // recorded for it.
        Company company = context.getCompany();

        company.setHostTenantId(context.getNewTenantId());
        context.setCompany(company);
    }

    /**
     * 公司租户关系迁移
     *
     * @param context
     */

    public void moveTenantCompanyRels(final PersistenceMoveCompanyContext context) {

        // Each relation is copied into a new object before its tenant id is changed, so the left
        // side of the pair keeps the pre-move values and the right side is the same object that
        // will be saved.
        for (TenantCompanyRel rel : context.getTenantCompanyRels()) {
            TenantCompanyRel old = new TenantCompanyRel();
            BeanUtils.copyProperties(rel, old);
            rel.setTenantId(context.getNewTenantId());
            Pair<TenantCompanyRel, TenantCompanyRel> pair = Pair.of(old, rel);
            context.addMoveLog(pair);
        }

    }

    /**
     * 组织结构迁移
     *
     * @param context
     */
    public void moveOrgs(final PersistenceMoveCompanyContext context) {
        // The same snapshot-then-mutate pattern as the other move methods. In addition, the org is
        // re-parented under the root chosen in preProcessContext, so it hangs below the target
        // tenant's root.
        OrgStruct org = context.getOrgStruct();
        OrgStruct old = new OrgStruct();
        BeanUtils.copyProperties(context.getOrgStruct(), old);
        org.setTenantId(context.getNewTenantId());
        org.setParentId(context.getTargetRootOrg().getOrgId());
        Pair<OrgStruct, OrgStruct> pair = Pair.of(old, org);
        context.addMoveLog(pair);
    }

    /**
     * 服务关系迁移
     *
     * @param context
     */
    public void moveCompanyServiceRels(final PersistenceMoveCompanyContext context) {
        // Empty when the service-package flag was off, because the list was then never loaded.
        if (CollectionUtils.isEmpty(context.getCompanyServiceRels())) {
            return;
        }
        context.getCompanyServiceRels().forEach(rel -> {
            CompanyServiceRel old = new CompanyServiceRel();
            BeanUtils.copyProperties(rel, old);
            rel.setTenantId(context.getNewTenantId());
            Pair<CompanyServiceRel, CompanyServiceRel> pair = Pair.of(old, rel);
            context.addMoveLog(pair);
        });
    }

    /**
     * 用户迁移
     *
     * @param context
     */
    public void moveUsers(final PersistenceMoveCompanyContext context) {
        // Empty or null when isMoveUser was off, and then nothing is logged or saved for users.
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
     * 用户组织关系迁移
     *
     * @param context
     */
    public void moveOrgUserRels(final PersistenceMoveCompanyContext context) {
        // Only the relations of the company's own org were loaded, so only those have their tenant
        // changed.
        if (CollectionUtils.isEmpty(context.getOrgUserRels())) return;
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
     * 角色迁移
     *
     * @param context
     */
    public void moveRoles(final PersistenceMoveCompanyContext context) {
        if (CollectionUtils.isEmpty(context.getRoles())) return;
        // One suffix is shared by every role in a single move. For example, with suffix 123456, a
        // role named admin with code ADMIN becomes admin_copy123456 and ADMIN_copy123456, so moved
        // names and codes differ from the originals. The old side of the pair keeps the original
        // name and code.
        String suffix = RandomUtils.getRandomNum(6);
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
     * Filled only when both isMoveUser and isMoveRole were set; each relation keeps its role and
     * user and just changes tenant.
     */
    public void moveRoleUserRels(final PersistenceMoveCompanyContext context) {
        if (CollectionUtils.isEmpty(context.getRoleUserRels())) return;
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
     * Nothing is copied and no tenant is changed here. Each pair has an empty RoleUserRel on the
     * left and the relation that finalSaveContext will delete on the right, so the log marks it as
     * removed rather than moved.
     */
    public void moveDelRoleUserRels(final PersistenceMoveCompanyContext context) {
        if (CollectionUtils.isEmpty(context.getDelRoleUserRels())) return;
        context.getDelRoleUserRels()
                .forEach(rel -> {
                    RoleUserRel old = new RoleUserRel();
                    Pair<RoleUserRel, RoleUserRel> pair = Pair.of(old, rel);
                    context.addMoveLog(pair);
                });
    }


    /**
     * 持久化到数据库中
     *
     * @param context
     */
    @Transactional(rollbackFor = Exception.class)
    public void finalSaveContext(final PersistenceMoveCompanyContext context) {
        log.debug("PersistenceMoveCompanyContext.context = {}", context);
        Company company = context.getCompany();
        if (null != company) {
            companyDao.saveAndFlush(company);
        }

        List<TenantCompanyRel> tenantCompanyRels = context.getTenantCompanyRels();
        if (CollectionUtils.isNotEmpty(tenantCompanyRels)) {
            tenantCompanyRelDao.saveAllAndFlush(tenantCompanyRels);
        }

        OrgStruct orgStruct = context.getOrgStruct();
        if (null != orgStruct) {
            orgStructDao.saveAndFlush(orgStruct);
        }

        List<CompanyServiceRel> companyServiceRels = context.getCompanyServiceRels();
        if (CollectionUtils.isNotEmpty(companyServiceRels)) {
            companyServiceRelDao.saveAllAndFlush(companyServiceRels);
        }

        List<User> users = context.getUsers();
        if (CollectionUtils.isNotEmpty(users)) {
            userDao.saveAllAndFlush(users);
        }

        List<OrgUserRel> orgUserRels = context.getOrgUserRels();
        if (CollectionUtils.isNotEmpty(orgUserRels)) {
            orgUserRelDao.saveAllAndFlush(orgUserRels);
        }

        List<Role> roles = context.getRoles();
        if (CollectionUtils.isNotEmpty(roles)) {
            roleDao.saveAllAndFlush(roles);
        }

        List<RoleUserRel> roleUserRels = context.getRoleUserRels();
        if (CollectionUtils.isNotEmpty(roleUserRels)) {
            roleUserRelDao.saveAllAndFlush(roleUserRels);
        }

        List<RoleUserRel> delRoleUserRels = context.getDelRoleUserRels();
        if (CollectionUtils.isNotEmpty(delRoleUserRels)) {
            // These are the relations queued in preProcessContext when users moved without their
            // roles; they are removed instead of being carried over.
            roleUserRelDao.deleteAll(delRoleUserRels);
        }

        // Built from the context after all writes, so it carries the mutated entities, the full
        // log list and the batch id from preprocessing.
        final MoveCompanyEvent moveCompanyEvent = MoveCompanyEvent.builder()
                .company(context.getCompany())
                .newTenant(context.getNewTenant())
                .oldTenant(context.getOldTenant())
                .orgStruct(context.getOrgStruct())
                .logList(context.getLogList())
                .batchId(context.getBatchId())
                .build();
        // The move is published as an UPDATE revision. Because the event is sent inside this
        // transactional method, listeners run before the method returns.
        final EntityPostSaveEvent event = new EntityPostSaveEvent(RevisionMetadata.RevisionType.UPDATE, moveCompanyEvent);
        applicationEventPublisher.publishEvent(event);
    }
}
