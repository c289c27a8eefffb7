/*
 * Spring service that reads and changes the users of tenants. It pages and lists users, loads a
 * single user with tags and admin flags, and signs users in by account. It saves single users and
 * batches, binds and unbinds roles, orgs and tag values, moves the tenant admin role, and fills
 * Excel sheets. Read paths go through prepareQuery, which resolves a tenant id or code into a
 * Tenant on the query, then through UserDao; each User is then enriched via LoadUserService,
 * setUserTags, isLastTenantAdmin and handleUserOrgs, in that order. Write paths build a
 * PersistenceUserContext, or a PersistenceUserBatchContext of them, and hand it to SaveUserService
 * or SaveUsersService, which do the persisting; the excel pool is used only by fillExcel.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.model.tenant.PreRoleModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.excel.SimpleExcelWriter;
import com.calnelor.business.externalservice.terminal.TerminalApiServiceImpl;
import com.calnelor.business.externalservice.terminal.model.MsDeviceInfo;
import com.calnelor.business.externalservice.terminal.model.MsTerminalQueryResponseInfo;
import com.calnelor.business.messagebus.UserPubService;
import com.calnelor.business.org.service.LoadOrgService;
import com.calnelor.business.tenant.dto.RoleAccountImportDto;
import com.calnelor.business.tenant.dto.UserExportDTO;
import com.calnelor.business.tenant.dto.UserOrgExportDTO;
import com.calnelor.business.tenant.dto.UserRoleExportDTO;
import com.calnelor.business.tenant.dto.UserTagDTO;
import com.calnelor.business.tenant.dto.UserTerminalDTO;
import com.calnelor.business.user.context.LoadUserContext;
import com.calnelor.business.user.context.PersistenceUserBatchContext;
import com.calnelor.business.user.context.PersistenceUserContext;
import com.calnelor.business.user.context.SaveUserInput;
import com.calnelor.business.user.context.SaveUserOutput;
import com.calnelor.business.user.service.LoadUserService;
import com.calnelor.business.user.service.SaveUserService;
import com.calnelor.business.user.service.SaveUsersService;
import com.calnelor.constants.EnvProfile;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.dao.UserTagDao;
import com.calnelor.domain.user.UserExportDto;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.dto.role.OrgRoleNameDTO;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.Tenant_;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.enums.BaseEnum;
import com.calnelor.enums.SourceTypeEnum;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.query.UserQueryHelper;
import com.calnelor.utils.DateUtils;
import com.calnelor.utils.RegExUtil;
import com.calnelor.utils.SetUtils;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.groups.Default;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * One bean serves all callers; apart from the final injected collaborators, the static
 * thread-local below is the only mutable state, so per-request data never lives in instance
 * fields.
 */
@Service
public class UserService {

    private static final Logger log = LoggerFactory.getLogger(UserService.class);

    /**
     * Role-org-user relations cached for the current request thread; the callers clear it when the request ends.
     */
    private static final ThreadLocal<Map<Long, List<RoleUserRel>>> CACHED_ROLE_ORG_USER_RELS = new ThreadLocal<>();

    /**
     * ThreadLocal.remove drops the map for the calling thread only; a value left on a pooled
     * thread would otherwise stay with it into whatever work that thread runs next.
     */
    public static void removeCachedRoleOrgUserRelsThreadLocal() {
        CACHED_ROLE_ORG_USER_RELS.remove();
    }

    /**
     * The admins (role 1) of the tenants, with the name they sign in by.
     */
    public List<com.calnelor.domain.tenant.TenantManagerDto> findTenantManager(List<Long> tenantIds) {
        // Returns an empty list without a query when no tenant ids are given;
        // CollectionUtils.isEmpty treats null the same as empty.
        if (CollectionUtils.isEmpty(tenantIds)) {
            return Collections.emptyList();
        }
        // isTenantAdmin restricts the rows to tenant admins, and the account attribute is
        // requested because the mapping below reads user.getAccount() to build the sign-in
        // identifier.
        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .tenantIds(new HashSet<>(tenantIds))
                .isTenantAdmin(Boolean.TRUE)
                .attributes(Stream.of("account").collect(Collectors.toSet()))
                .build();
        return userDao.listAttributes(query, Sort.unsorted()).stream().map(user -> {
            com.calnelor.domain.tenant.TenantManagerDto dto = new com.calnelor.domain.tenant.TenantManagerDto();
            dto.setTenantId(user.getTenantId());
            dto.setUserId(user.getId());
            dto.setAccountId(user.getAccountId());
            dto.setUserName(user.getUserName());
            Account account = user.getAccount();
            if (account != null) {
                // Picks the first non-blank of username and email, else falls back to the phone
                // number, which may itself be blank. For example, a blank username with an email
                // set yields the email; a user with no loaded account keeps a null identifier.
                dto.setIdentifier(StringUtils.isNotBlank(account.getUsername()) ? account.getUsername()
                        : StringUtils.isNotBlank(account.getEmail()) ? account.getEmail() : account.getTelPhone());
            }
            return dto;
        }).collect(Collectors.toList());
    }

    private final AccountDao accountDao;
    private final RoleService roleService;
    private final UserDao userDao;
    private final UserTagDao userTagDao;
    private final RoleDao roleDao;
    private final OrgStructDao orgStructDao;
    private final OrgUserRelDao orgUserRelDao;
    private final RoleUserRelDao roleUserRelDao;
    private final TenantDao tenantDao;
    private final AccountService accountService;
    private final LoadOrgService loadOrgService;
    /**
     * Read only by register, to fetch the binding value stored for an openId.
     */
    private final RedisTemplate<String, String> redisTemplate;
    /**
     * Used only by logoff, to drop the cached data of a user.
     */
    private final UserRedisCacheService userRedisCacheService;
    /**
     * Looks up terminal and device details by number for the two export sheets that expand tag
     * values.
     */
    private final TerminalApiServiceImpl terminalApiService;
    private final LoadUserService loadUserService;
    private final SaveUserService saveUserService;
    private final SaveUsersService saveUsersService;
    private final UserPubService userPubService;
    /**
     * Runs bean validation on each StandardCreate in batchCreate before it is converted into a
     * save request.
     */
    private final Validator validator;
    /**
     * Excel worker pool; fillExcel splits the user list by its core pool size and loads each part
     * on it.
     */
    private final ThreadPoolExecutor threadPoolExecutor;

    /**
     * All collaborators arrive through the constructor; the qualifier picks the executor bean by
     * its name, excelThreadPoolExecutor, rather than by type.
     */
    public UserService(
            AccountDao accountDao,
            UserDao userDao,
            UserTagDao userTagDao,
            RoleDao roleDao,
            OrgStructDao orgStructDao,
            OrgUserRelDao orgUserRelDao,
            RoleUserRelDao roleUserRelDao,
            TenantDao tenantDao,
            AccountService accountService,
            RoleService roleService,
            LoadOrgService loadOrgService,
            RedisTemplate<String, String> redisTemplate, UserRedisCacheService userRedisCacheService,
            TerminalApiServiceImpl terminalApiService,
            LoadUserService loadUserService,
            SaveUserService saveUserService,
            SaveUsersService saveUsersService,
            UserPubService userPubService,
            Validator validator,
            @Qualifier("excelThreadPoolExecutor") ThreadPoolExecutor threadPoolExecutor) {
        this.accountDao = accountDao;
        this.userDao = userDao;
        this.userTagDao = userTagDao;
        this.roleDao = roleDao;
        this.orgStructDao = orgStructDao;
        this.orgUserRelDao = orgUserRelDao;
        this.roleUserRelDao = roleUserRelDao;
        this.tenantDao = tenantDao;
        this.accountService = accountService;
        this.loadOrgService = loadOrgService;
        this.roleService = roleService;
        this.redisTemplate = redisTemplate;
        this.userRedisCacheService = userRedisCacheService;

        this.terminalApiService = terminalApiService;

        this.loadUserService = loadUserService;
        this.saveUserService = saveUserService;
        this.saveUsersService = saveUsersService;
        this.userPubService = userPubService;
        this.validator = validator;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    /**
     * Pages users matching the query and enriches each row. prepareQuery must succeed first,
     * otherwise an empty page comes back without touching the user table. The query object is
     * changed in place (attributes, lazy-load flag, tenant fields), so a caller reusing it
     * afterwards sees those changes.
     */
    public Page<User> page(
            UserModel.Request.Query query,
            Pageable pageable) {
        boolean ok = prepareQuery(query);
        log.debug("prepareQuery.ok = {}", ok);
        if (!ok) {
            return Page.empty(pageable);
        }
        // A positive orgId switches on lazy loading of role names within that org; the names are
        // only fetched further down when the attributes also contain "roleOrgName".
        if (query.getOrgId() != null && query.getOrgId() > 0) {
            query.setRoleOrgNameLazyLoad(Boolean.TRUE);
        }
        if (query.getAttributes() == null) {
            query.setAttributes(User.PAGE_ATTRIBUTES);
        } else {
            // prepareQuery has just replaced the attributes with a fresh HashSet, so this addAll
            // grows that copy and leaves the caller's original set unchanged.
            query.getAttributes().addAll(User.PAGE_ATTRIBUTES);
        }
        Page<User> result = userDao.pageAttributes(query, pageable);
        log.debug("result.totalElements = {}", result.getTotalElements());
        // An empty result returns a new empty page for the same pageable instead of the DAO's
        // page, and skips every enrichment query.
        if (result.isEmpty()) {
            return Page.empty(pageable);
        } else {
            Map<Long, Set<String>> orgRoleNameMap;
            if (query.isRoleOrgNameLazyLoad()
                    && CollectionUtils.isNotEmpty(query.getAttributes())
                    && query.getAttributes().contains("roleOrgName")) {
                // Collects the ids of this page's users so role names are fetched in one query for
                // the whole page instead of once per row.
                Set<Long> userIds = result.getContent().stream()
                        .map(User::getId)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());
                List<OrgRoleNameDTO> orgRoleNameDTOS = roleDao.findOrgRoleNameByOrgIdsAndUserIds(query.getOrgId(), userIds);
                // Groups the rows into userId to set of role names, so repeated names collapse.
                // For example rows (u1,A), (u1,A), (u1,B) give u1 mapped to {A, B}.
                orgRoleNameMap = orgRoleNameDTOS.stream()
                        .collect(Collectors.groupingBy(OrgRoleNameDTO::getUserId,
                                Collectors.mapping(OrgRoleNameDTO::getRoleName, Collectors.toSet())));
            } else {
                // A null map makes the MapUtils.isNotEmpty check in the loop false, so
                // loadOrgRoleName is skipped for every row.
                orgRoleNameMap = null;
            }

            // Role id 1 is the role this class treats as tenant admin; changeTenantManager moves
            // it between users. Only userId and tenantId are loaded for each relation.
            RoleUserRelModel.Request.Query adminUserRelQuery = RoleUserRelModel.Request.Query.builder()
                    .roleId(1L)
                    .attributes(Stream.of("userId", "tenantId").collect(Collectors.toSet()))
                    .build();
            // Without a tenant filter, admin relations are fetched for every tenant that appears
            // on this page. Each row is then checked against the relations of its own tenant.
            if (query.getTenantId() == null || query.getTenantId() == 0) {
                adminUserRelQuery.setTenantIds(
                        result.stream()
                                .map(User::getTenantId)
                                .collect(Collectors.toSet()));
            } else {
                // With an explicit tenant filter the admin relations are read for that one tenant
                // only.
                adminUserRelQuery.setTenantId(query.getTenantId());
            }
            // distinct() removes relations that compare equal, so a repeated row does not raise
            // the per-tenant count handed to isLastTenantAdmin.
            List<RoleUserRel> adminUserRels = roleUserRelDao.findAttributes(adminUserRelQuery, Sort.unsorted())
                    .stream().distinct()
                    .collect(Collectors.toList());

            // Per row the order is: optional detail load, org role names, admin flags, then
            // handleUserOrgs. handleUserOrgs sorts and re-joins the comma-separated orgRoles that
            // loadOrgRoleName writes, so it has to run after it.
            result.forEach(item -> {
                if (query.isDetail()) {
                    // The User returned by fulfill is ignored here; only what LoadUserService
                    // changes on the passed item itself ends up in the page.
                    fulfill(item, 0);
                }
                if (MapUtils.isNotEmpty(orgRoleNameMap)) {
                    loadOrgRoleName(item, orgRoleNameMap);
                }
                // Keeps only the relations of this row's tenant, so the list size is that tenant's
                // admin count. For example, if tenant 7 has relations for users 10 and 11, the row
                // of user 10 is admin but not the last admin.
                List<RoleUserRel> itemAdminUserRels = adminUserRels.stream()
                        .filter(rel -> Objects.equals(rel.getTenantId(), item.getTenantId()))
                        .collect(Collectors.toList());
                isLastTenantAdmin(item, itemAdminUserRels, itemAdminUserRels.size());

                handleUserOrgs(item);
            });
            return result;
        }
    }

    /**
     * Same tenant resolution as page, but returns plain rows: no admin flags, tags or org role
     * formatting are added.
     */
    public List<User> list(
            UserModel.Request.Query query,
            Sort sort) {
        boolean ok = prepareQuery(query);
        if (!ok) {
            return Collections.emptyList();
        }
        return userDao.listAttributes(query, sort);
    }

    /**
     * Writes the user's role names in the queried org as one comma-joined string in set order;
     * users without an id or without names keep their orgRoles untouched.
     */
    private void loadOrgRoleName(
            User user,
            Map<Long, Set<String>> orgRoleNameMap) {
        if (user == null) {
            return;
        }
        if (user.getId() == null) {
            return;
        }
        Set<String> roleNames = orgRoleNameMap.get(user.getId());
        if (CollectionUtils.isEmpty(roleNames)) {
            return;
        }
        user.setOrgRoles(String.join(",", roleNames));
    }

    /**
     * Normalises a user query before it reaches the DAO and returns false when it cannot match
     * anything: a tenant id or code that finds no tenant, an active-users query against an
     * inactive tenant, or a preloaded tenant whose code differs from the requested one. On success
     * the tenant code and name criteria are replaced by the tenant id and the attribute set is
     * widened.
     */
    private boolean prepareQuery(UserModel.Request.Query query) {
        // A tenant already stored in the query's loaded-entity map under "tenant" is used as is,
        // and the database lookup below is skipped.
        Tenant tenant = query.getLoadedEntityMap() != null ?
                (Tenant) query.getLoadedEntityMap().get("tenant") : null;
        if (((query.getTenantId() != null && query.getTenantId() > 0)
                || StringUtils.isNotBlank(query.getTenantCode()))
                && tenant == null) {
            // Builds the lookup from whichever of id and code are present; the enclosing condition
            // guarantees at least one predicate. With both they are ANDed, so id 5 with the code
            // of another tenant finds nothing and the query is rejected.
            Optional<Tenant> tenantOptional = tenantDao.findOne((root, criteriaQuery, criteriaBuilder) -> {
                Predicate finalPredicate = null;
                if (query.getTenantId() != null && query.getTenantId() > 0) {
                    finalPredicate = criteriaBuilder.equal(root.get(Tenant_.tenantId), query.getTenantId());
                }
                if (StringUtils.isNotBlank(query.getTenantCode())) {
                    Predicate predicate = criteriaBuilder.equal(root.get(Tenant_.tenantCode), query.getTenantCode());
                    if (finalPredicate == null) {
                        finalPredicate = predicate;
                    } else {
                        finalPredicate = criteriaBuilder.and(finalPredicate, predicate);
                    }
                }
                return finalPredicate;
            });
            if (!tenantOptional.isPresent()) {
                return Boolean.FALSE;
            }
            tenant = tenantOptional.get();
            // When the query asks for status 1, the tenant must also have status 1; for example
            // status 1 against a tenant with status 0 returns false and the caller gets an empty
            // result.
            if (query.getStatus() != null && query.getStatus() == 1) {
                if (!Objects.equals(tenant.getStatus(), 1)) {
                    return Boolean.FALSE;
                }
            }
            query.addTenant(tenant);
        }
        // Also runs for a preloaded tenant, whose code must equal the requested code. The tenant
        // id then stands in for the code, and both code and name criteria are cleared, so a name
        // sent together with a code is not applied.
        if (StringUtils.isNotBlank(query.getTenantCode()) && tenant != null) {
            if (!Objects.equals(tenant.getTenantCode(), query.getTenantCode())) {
                return Boolean.FALSE;
            }
            query.setTenantId(tenant.getTenantId());
            query.setTenantCode(null);
            query.setTenantName(null);
        }
        // Starts from User.ATTRIBUTES every time, so requested attributes can only add to the
        // default set, never narrow it; the new HashSet also leaves the caller's collection
        // unmodified.
        Set<String> attributes = new HashSet<>(User.ATTRIBUTES);
        if (CollectionUtils.isNotEmpty(query.getAttributes())) {
            attributes.addAll(query.getAttributes());
        }
        query.setAttributes(attributes);
        return Boolean.TRUE;
    }

    /**
     * Runs the given specification directly: no tenant resolution, attribute handling or row
     * enrichment happens.
     */
    public Page<User> page(
            Specification<User> specification,
            Pageable pageable) {
        return userDao.findAll(specification, pageable);
    }

    /**
     * Builds the specification from the query without calling prepareQuery, so the tenant lookup
     * and code checks done there do not apply to counts.
     */
    public long count(UserModel.Request.Query query) {
        Specification<User> specification = UserQueryHelper.querySpecification(query);
        return userDao.count(specification);
    }

    /**
     * Single-user save: the model is wrapped in a one-element list and passed to the batch
     * overload with no org binding (orgId 0).
     */
    @Transactional(rollbackFor = Exception.class)
    public <S extends UserModel.Request.Save> SaveUserOutput save(
            S model,
            boolean isRoleOverwrite,
            boolean isOrgOverwrite,
            boolean isTagOverwrite,
            boolean isAppOverwrite,
            boolean isMergeAccount,
            boolean isStrict) {
        if (model.getUserName() != null) {
            model.setUserName(model.getUserName());
        }

        // A null tenant id becomes 0, which the batch overload treats as no tenant: its tenant
        // lookup only runs for values above 0.
        long tenantId = (model.getTenantId() != null) ? model.getTenantId() : 0;
        return save(tenantId, 0L,
                Stream.of(model).collect(Collectors.toList()),
                isRoleOverwrite,
                isOrgOverwrite,
                isTagOverwrite,
                isAppOverwrite,
                isMergeAccount,
                isStrict
        );
    }

    /**
     * 用户中心跨平台自动注册
     */
    @Transactional(rollbackFor = Exception.class)
    public <S extends UserModel.Request.Save> SaveUserOutput register(S model, String openId){
        // Reads the value stored in Redis for this openId under a key with a fixed prefix. A
        // missing value means nothing is saved and null is returned; a present value is saved even
        // when it does not split into exactly two parts.
        String bindInfo = redisTemplate.opsForValue().get("BIND_WX_MP_" + openId);
        long tenantId = 0L;
        if (bindInfo != null) {
            String[] binds = bindInfo.split("#");
            // Expects the form tenantId#roleId; for example "12#34" saves into tenant 12 with role
            // 34. Any other shape leaves tenant 0 and the model's own roles. A non-numeric part
            // makes Long.parseLong throw NumberFormatException, which rolls the transaction back.
            if (binds.length == 2) {
                tenantId = Long.parseLong(binds[0]);
                long roleId = Long.parseLong(binds[1]);
                Set<Long> roles = new HashSet<>();
                roles.add(roleId);
                // Replaces whatever role ids the model carried with this single role.
                model.setRoleIds(roles);
            }
            return save(tenantId, 0L,
                    Stream.of(model).collect(Collectors.toList()),
                    false,
                    false,
                    false,
                    false,
                    false, false);
        }
        return null;

    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(long userId, int status) {
        // findById runs the full load through LoadUserService and tags before the status changes;
        // the publish call is made inside the transaction, before it commits.
        User existEntity = findById(userId);
        // Unlike the tenant-scoped overload, no admin check blocks setting status 0 here.
        existEntity.setStatus(status);
        userDao.saveAndFlush(existEntity);
        userPubService.sendUserToPubsub(existEntity, existEntity.getTenantId());
    }

    @Transactional(rollbackFor = Exception.class)
    public SaveUserOutput save(SaveUserInput saveUserInput) {
        PersistenceUserBatchContext batchContext = new PersistenceUserBatchContext();
        // A null or empty user list is rejected before any lookup.
        if (CollectionUtils.isEmpty(saveUserInput.getUsers())) {
            throw new IllegalArgumentException("报文为空");
        }
        // Only a positive tenant id is looked up, and an unknown one throws; with 0 the batch
        // context carries no tenant at all.
        if (saveUserInput.getTenantId() > 0) {
            Tenant tenant = tenantDao.findById(saveUserInput.getTenantId())
                    .orElseThrow(() -> new IllegalArgumentException("非法的租户id(" + saveUserInput.getTenantId() + ")"));
            batchContext.setTenant(tenant);
            batchContext.setTenantId(tenant.getTenantId());
        }
        batchContext.setIsOrgOverwrite(saveUserInput.isOrgOverwrite());
        batchContext.setIsRoleOverwrite(saveUserInput.isRoleOverwrite());
        batchContext.setStrict(saveUserInput.isStrict());
        batchContext.setIsTagOverwrite(saveUserInput.isTagOverwrite());
        batchContext.setIsAppOverwrite(saveUserInput.isAppOverwrite());
        batchContext.setIsMergeAccount(saveUserInput.isMergeAccount());
        batchContext.setModules(saveUserInput.getModules());

        // One context per request model, in input order; when an org with a positive id is given,
        // every user of the batch gets that same org as a binding.
        for (UserModel.Request.Save userSave : saveUserInput.getUsers()) {
            PersistenceUserContext userContext = new PersistenceUserContext();
            userContext.setUserRequest(userSave);
            if (saveUserInput.getOrgStruct() != null && saveUserInput.getOrgStruct().getOrgId() > 0) {
                userContext.addBindingOrgId(saveUserInput.getOrgStruct().getOrgId());
            }
            batchContext.addContext(userContext);
        }
        // SaveUsersService persists the whole batch; the loop below then reads the saved user and
        // account from each context.
        saveUsersService.persistenceUsers(batchContext);
        SaveUserOutput saveUserOutput = SaveUserOutput.builder()
                .tenantId(saveUserInput.getTenantId())
                .userResultMap(new HashMap<>())
                .build();
        // Contexts without a user are skipped. For the rest a detached copy is built and keyed by
        // id in the output; a user whose id is still null is logged and left out.
        for(PersistenceUserContext context: batchContext.getContexts()) {
            User user = context.getUser();
            if (user == null) {
                continue;
            }
            // 这里后续代码用的 User 可能会有代码问题,比如跟用户相关的属性没有完全加载, 因此这里创建一个新的user对象,将老user的基本属性复制给新的user
            User newUser = new User();
            io.geewit.core.utils.reflection.BeanUtils.copyProperties(user, newUser,
                    Stream.of(
                            "account", "tenant", // 不复制这些没有必要复制的属性
                            "orgUserRels", "roleUserRels" // 不复制没有值的list属性, 避免引发 lazy fetch 问题
                    ).toArray(String[]::new));
            // The account comes from the context rather than from the copied user, because the
            // account property is excluded from the copy.
            Account account = context.getAccount();
            if (account != null) {
                newUser.setAccount(account);
            }
            if (user.getId() == null) {
                log.info("user.getId() == null, continue");
                continue;
            }
            saveUserOutput.putUser(newUser.getId(), newUser);
        }
        return saveUserOutput;
    }

    /**
     * Looks up users by tenant and user code. With merge set, more than one match is an error;
     * otherwise the first user with status 1 wins, falling back to the first row. For example
     * [status 0, status 1] returns the second user.
     */
    public Optional<User> findUserByTenantIdAndUserCode(Long tenantId, String userCode, Boolean merge) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setUserCode(userCode);
        query.setAttributes(Stream.of("root").collect(Collectors.toSet()));

        List<User> users = userDao.listAttributes(query, Sort.unsorted());
        if (CollectionUtils.isEmpty(users)) {
            return Optional.empty();
        }
        if (merge && users.size() > 1) {
            log.error("合并的用户存在两条以上记录tenantId:{},userCode:{},merge:{}:size:{}", tenantId, userCode, true, users.size());
            throw new IllegalStateException("合并的用户存在两条以上记录 userCode:" + userCode);
        }
        User user = findOneValidUser(users);
        return Optional.ofNullable(user);
    }

    /**
     * Matches on tenant and account with the full attribute set and no status condition, so
     * disabled users are found too; no match gives null.
     */
    public User findUserByTenantAndAccountWithoutStatus(Tenant tenant, Account account) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAttributes(User.ATTRIBUTES);
        query.addTenant(tenant);
        query.addAccount(account);

        return userDao.findOne(query).orElse(null);
    }

    @Transactional(rollbackFor = Exception.class)
    public SaveUserOutput save(
            long tenantId,
            long orgId,
            List<UserModel.Request.Save> models,
            boolean isRoleOverwrite,
            boolean isOrgOverwrite,
            boolean isTagOverwrite,
            boolean isAppOverwrite,
            boolean isMergeAccount,
            boolean isStrict) {
        // Spring's Assert.notEmpty throws IllegalArgumentException for a null or empty list before
        // any lookup.
        Assert.notEmpty(models, "没有有效报文");

        Tenant tenant = null;
        if (tenantId > 0) {
            tenant = tenantDao.findById(tenantId)
                    .orElseThrow(() -> new IllegalArgumentException("不合法的租户id(" + tenantId + ")"));
        }
        OrgStruct orgStruct = null;
        // An org is only resolved for a positive id. With a tenant, the org must also belong to it
        // and is loaded with the company graph; without one, any org id is accepted and loaded
        // with the plain graph. A miss is logged and thrown.
        if (orgId > 0) {
            Optional<OrgStruct> orgStructOptional;
            if (tenant != null) {
                OrgModel.Request.Query query = new OrgModel.Request.Query();
                query.setTenantId(tenantId);
                query.setOrgId(orgId);

                orgStructOptional = orgStructDao.findOne(OrgQueryHelper.querySpecification(query),
                        EntityGraphs.named("Org.graph.company"));
            } else {
                orgStructOptional = orgStructDao.findById(orgId,
                        EntityGraphs.named("Org.graph"));
            }
            if (!orgStructOptional.isPresent()) {
                String message = "不合法的组织id(" + orgId + ")和租户id(" + tenantId + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }
            orgStruct = orgStructOptional.get();
            // The tenant loaded above is attached to the org through setTenant and postLoadTenant
            // before the org goes into the input.
            if (tenant != null) {
                orgStruct.setTenant(tenant);
                orgStruct.postLoadTenant(tenant);
            }
        }

        // modules is left null in this path, and every user in models is bound to orgStruct by the
        // input-based save.
        SaveUserInput saveUserInput = SaveUserInput.builder()
                .tenantId(tenantId)
                .orgStruct(orgStruct)
                .modules(null)
                .isRoleOverwrite(isRoleOverwrite)
                .isOrgOverwrite(isOrgOverwrite)
                .isTagOverwrite(isTagOverwrite)
                .isAppOverwrite(isAppOverwrite)
                .isMergeAccount(isMergeAccount)
                .isStrict(isStrict)
                .users(models)
                .build();
        SaveUserOutput saveUserOutput = save(saveUserInput);
        return saveUserOutput;
    }

    @Transactional(rollbackFor = Exception.class)
    public User update(
            long userId,
            UserModel.Request.Save model) {
        // findById loads the stored user; model values are then copied onto it except the account,
        // after a blank user code has been turned into null.
        User existEntity = findById(userId);
        if(StringUtils.isBlank(model.getUserCode())){
            model.setUserCode(null);
        }
        BeanUtils.copyProperties(model, existEntity, Stream.of("account").toArray(String[]::new));

        // The context receives the request model, not existEntity, with overwrite and account
        // merge on and strict off; the result is the user SaveUserService places on the context,
        // which need not be existEntity.
        PersistenceUserContext userContext = PersistenceUserContext.of()
                .userRequest(model)
                .modules(model.getModules())
                .bindingOrgIds(model.getOrgIds())
                .isOverwrite(Boolean.TRUE)
                .strict(Boolean.FALSE)
                .isMergeAccount(Boolean.TRUE)
                .build();
        saveUserService.persistenceUser(userContext);
        return userContext.getUser();
    }

    public User findById(
            Long userId) {
        return findById(userId, 0);
    }

    public User findById(
            Long userId,
            int extraInfoDimension) {
        // Loads by id through LoadUserService, then fills the four tag fields and reformats
        // orgRoles; unlike loadUserByContext it does not set the admin flags.
        LoadUserContext context = LoadUserContext.builder()
                .userId(userId)
                .extraInfoDimension(extraInfoDimension)
                .build();
        loadUserService.loadUser(context);

        User user = context.getUser();

        setUserTags(user);
        handleUserOrgs(user);
        return user;
    }

    public User findByLoginId(
            long userId,
            String loginId,
            String modules,
            int extraInfoDimension) {
        // Loads a user by id and login id with no tenant condition; all enrichment happens in
        // loadUserByContext.
        log.info("findByLoginId,userId:{},loginId:{},extraInfoDimension:{}", userId, loginId, extraInfoDimension);
        return findByTenantIdAndUserIdAndLoginId(null, userId, loginId, modules, extraInfoDimension);
    }

    public Optional<User> findOptionalByTenantIdAndUserId(
            long tenantId,
            long userId) {
        // Only the "root" attribute group is requested and no enrichment runs; absence yields an
        // empty Optional.
        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .tenantId(tenantId)
                .userId(userId)
                .attributes(Stream.of("root").collect(Collectors.toSet()))
                .build();
        return userDao.findOne(query);
    }

    public User findByTenantIdAndUserId(
            long tenantId,
            long userId) {
        // Throws IllegalArgumentException naming both ids when the user does not exist in that
        // tenant.
        return findOptionalByTenantIdAndUserId(tenantId, userId).orElseThrow(
                () -> new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")")
        );
    }

    public User findByTenantIdAndUserId(
            long tenantId,
            long userId,
            String modules,
            Integer extraInfoDimension) {
        // Same loading path as the login-id variant, with no login id.
        return findByTenantIdAndUserIdAndLoginId(tenantId, userId, null, modules, extraInfoDimension);
    }

    public User findByTenantAndUserAndLoginId(
            Tenant tenant,
            User user,
            String loginId,
            String modules,
            Integer extraInfoDimension) {
        log.info("findByTenantAndUserAndLoginId(tenantId:{},userId:{},loginId:{},modules:{},extraInfoDimension:{})",
                tenant.getTenantId(), user.getId(), loginId, modules, extraInfoDimension);
        // Hands the already loaded tenant and user to LoadUserService together with their ids,
        // instead of ids alone.
        LoadUserContext context = LoadUserContext.builder()
                .tenant(tenant)
                .tenantId(tenant.getTenantId())
                .user(user)
                .userId(user.getId())
                .loginId(loginId)
                .modules(modules)
                .extraInfoDimension(extraInfoDimension)
                .build();
        return loadUserByContext(context);
    }

    public User findByTenantIdAndUserIdAndLoginId(
            Long tenantId,
            long userId,
            String loginId,
            String modules,
            Integer extraInfoDimension) {
        log.info("findByTenantIdAndUserIdAndLoginId(tenantId:{},userId:{},loginId:{},modules:{},extraInfoDimension:{})",
                tenantId, userId, loginId, modules, extraInfoDimension);
        LoadUserContext context = LoadUserContext.builder()
                .tenantId(tenantId)
                .userId(userId)
                .loginId(loginId)
                .modules(modules)
                .extraInfoDimension(extraInfoDimension)
                .build();
        return loadUserByContext(context);
    }

    /**
     * Shared tail of the lookup methods: load, tags, admin flags for the user's tenant, then
     * orgRoles formatting. Here the admin relations are not deduplicated, so the count is the
     * number of role-1 rows in the tenant.
     */
    private User loadUserByContext(LoadUserContext context) {
        loadUserService.loadUser(context);

        User user = context.getUser();

        setUserTags(user);
        List<RoleUserRel> adminUserRels = roleUserRelDao.findAttributes(
                RoleUserRelModel.Request.Query.builder()
                        .tenantId(user.getTenantId())
                        .roleId(1L)
                        .attributes(Stream.of("userId").collect(Collectors.toSet()))
                        .build(),
                Sort.unsorted());
        isLastTenantAdmin(user, adminUserRels, adminUserRels.size());
        handleUserOrgs(user);
        return user;
    }

    public User login(
            AccountModel.Request.Login login,
            int extraInfoDimension) {
        // Signs in by account: the account is found and its password checked first, then every
        // user row of that account across tenants is read.
        Account account = accountService.findOneByLogin(login);
        accountService.validPassword(login, account);

        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .accountId(account.getAccountId())
                .attributes(User.ATTRIBUTES)
                .build();
        query.addAccount(account);
        List<User> users = userDao.listAttributes(query, Sort.unsorted());
        if (users.isEmpty()) {
            String message = "未找到用户实体(accountId:" + account.getAccountId() + ")";
            throw new IllegalArgumentException(message);
        }

        // Keeps users whose status is not 0 and whose expiry date, if any, passes
        // DateUtils.afterNow. This admits any non-zero status, while findByUsername requires
        // status 1.
        users = users.stream()
                .filter(e -> e.getStatus() != 0
                        && (e.getExpiredDate() == null || DateUtils.afterNow(e.getExpiredDate(), true)))
                .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(users)) {
            String message = "未找到有效状态的用户实体(accountId:" + account.getAccountId() + ")";
            throw new IllegalArgumentException(message);
        }
        // Tenant ids are gathered from the users left after filtering, so tenants where the user
        // is disabled or expired are not offered.
        Set<Long> tenantIds = users.stream()
                .map(User::getTenantId)
                .collect(Collectors.toSet());

        // The result is ORed with the stored flag, so a flag already on stays on; 90 days after
        // the last password change it turns on as well.
        Boolean changePwd = needModifyPassword(account.getPwdLastUpdateTime());
        account.setChangePasswordFlag(changePwd || account.getChangePasswordFlag());

        // The users came back unsorted, so the first is whatever the query returned first and its
        // tenant becomes the signed-in tenant. Account fields are copied after fulfill, so they
        // overwrite whatever the load wrote to them.
        User user = users.get(0);
        user.setTenantIds(tenantIds);
        user.setAccount(account);
        fulfill(user, extraInfoDimension);
        user.setUsername(account.getUsername());
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
        return user;
    }

    public User findByUsername(
            String username,
            int extraInfoDimension) {
        Account account = accountService.findOneByUsername(username);
        // Goes through list, and so through prepareQuery; tenant ids are collected from all rows,
        // disabled ones included, unlike login.
        List<User> users = list(UserModel.Request.Query.builder()
                .accountId(account.getAccountId())
                .build(), Sort.unsorted());
        if (users.isEmpty()) {
            String message = MessageFormat.format("不存在id({0})的Account", account.getAccountId());
            log.info(message);
            throw new IllegalArgumentException(message);
        }

        Set<Long> tenantIds = users.stream()
                .map(User::getTenantId)
                .collect(Collectors.toSet());

        // Only status 1 and not expired qualifies; if no row qualifies the account is reported as
        // disabled.
        Optional<User> optionalUser = users.stream()
                .filter(user -> 1 == user.getStatus()
                        && (user.getExpiredDate() == null
                        || DateUtils.afterNow(user.getExpiredDate(), true)))
                .findFirst();

        if (optionalUser.isPresent()) {
            User user = optionalUser.get();
            user.setTenantIds(tenantIds);
            user.setAccount(account);
            // Here the account fields are set before fulfill, so values fulfill writes to the same
            // fields would win; login sets them afterwards.
            user.setUsername(account.getUsername());
            user.setEmail(account.getEmail());
            user.setMobile(account.getTelPhone());
            fulfill(user, extraInfoDimension);
            setUserTags(user);
            return user;
        } else {
            String message = "账号已被禁用";
            log.info(message);
            throw new IllegalArgumentException(message);
        }
    }

    public User findByTenantCodeAndUsername(
            String tenantCode,
            String username,
            int extraInfoDimension) {

        // Resolves the user by tenant code and account username inside LoadUserService; only tags
        // are added, no admin flags or orgRoles formatting.
        LoadUserContext context = LoadUserContext.builder()
                .tenantCode(tenantCode)
                .accountUsername(username)
                .extraInfoDimension(extraInfoDimension)
                .build();
        loadUserService.loadUser(context);
        User user = context.getUser();
        setUserTags(user);
        return user;
    }

    private User fulfill(User user, Integer extraInfoDimension) {
        // Runs LoadUserService on an existing User with the given dimension; every caller in this
        // class ignores the returned value and relies on changes to the passed object.
        LoadUserContext context = LoadUserContext.builder()
                .user(user)
                .extraInfoDimension(extraInfoDimension)
                .build();
        loadUserService.loadUser(context);
        user = context.getUser();
        return user;
    }

    private void setUserTags(User user) {
        // Null user or id is a no-op. The four tag fields start as empty strings so a missing tag
        // reads as "" rather than null; each known tag name then overwrites its field, with the
        // last row winning on duplicate names, and unknown names are ignored.
        if (user == null || user.getId() == null) {
            return;
        }
        //默认初始化用户标签值为空字符串
        user.setInvoiceType("");
        user.setPrintingEquipment("");
        user.setTicketOpeningTerminal("");
        user.setBusinessExtensionAttribute("");

        List<UserTag> userTags = userTagDao.findByUserId(user.getId());
        // With no tag rows the list field is set to empty; when rows exist, the userTags list
        // itself is not set here.
        if (userTags.isEmpty()) {
            user.setUserTags(Collections.emptyList());
            return;
        }
        for (UserTag userTag : userTags) {
            if (userTag.getTagName() == null) {
                continue;
            }
            switch (userTag.getTagName()) {
                case "invoiceType":
                    user.setInvoiceType(userTag.getTagValue());
                    break;
                case "printingEquipment":
                    user.setPrintingEquipment(userTag.getTagValue());
                    break;
                case "ticketOpeningTerminal":
                    user.setTicketOpeningTerminal(userTag.getTagValue());
                    break;
                case "businessExtensionAttribute":
                    user.setBusinessExtensionAttribute(userTag.getTagValue());
                    break;
                default:
                    break;
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteById(long userId) {
        // findById loads and enriches the user before it is deleted; org relations, role relations
        // and tags are then removed by user id in the same transaction, so a failure in any step
        // undoes the user delete too.
        User existUser = findById(userId);
        userDao.deleteById(existUser.getId());
        OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                .userId(userId)
                .build();
        List<OrgUserRel> deletingOrgUserRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
        if (!deletingOrgUserRels.isEmpty()) {
            orgUserRelDao.deleteAll(deletingOrgUserRels);
        }
        roleUserRelDao.deleteByUserId(userId);
        userTagDao.deleteByUserId(userId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteByTenantIdAndUserId(
            long tenantId,
            long userId) {
        // The user must exist in this tenant, otherwise nothing is deleted and an
        // IllegalArgumentException names both ids.
        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .tenantId(tenantId)
                .userId(userId)
                .attributes(Stream.of("root").collect(Collectors.toSet()))
                .build();
        User existUser = userDao.findOne(query)
                .orElseThrow(() -> new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")"));

        userDao.delete(existUser);
        OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                .userId(userId)
                .build();
        List<OrgUserRel> deletingOrgUserRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
        if (!deletingOrgUserRels.isEmpty()) {
            orgUserRelDao.deleteAll(deletingOrgUserRels);
        }
        userTagDao.deleteByUserId(userId);
        roleUserRelDao.deleteByUserId(userId);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindRoles(
            Long tenantId,
            long userId,
            Collection<Long> allRoleIds,
            boolean isOverwrite,
            boolean isStrict) {
        // Looks the user up by id, adding a tenant condition only for a positive tenant id; the
        // error text matches whichever lookup was made.
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setUserId(userId);
        query.setAttributes(Stream.of("root").collect(Collectors.toSet()));

        String message;
        if (tenantId != null && tenantId > 0) {
            query.setTenantId(tenantId);
            message = "未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")";
        } else {
            message = "未找到用户实体(userId:" + userId + ")";
        }
        User existEntity = userDao.findOne(query)
                .orElseThrow(() -> new IllegalArgumentException(message));

        bindRoles(existEntity, allRoleIds, isOverwrite, isStrict);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindRoles(User user,
                          Collection<Long> allRoleIds,
                          boolean isOverwrite,
                          boolean isStrict) {

        log.info("tenantId:{},isOverwrite = {}, isStrict = {}", user.getTenantId(), isOverwrite, isStrict);

        // new HashSet copies the ids, so a null collection throws NullPointerException here and
        // duplicates collapse before SaveUserService sees them.
        PersistenceUserContext context = PersistenceUserContext.of()
                .user(user)
                .tenantId(user.getTenantId())
                .bindingRoleIds(new HashSet<>(allRoleIds))
                .isRoleOverwrite(isOverwrite)
                .strict(isStrict)
                .build();
        saveUserService.bindRoles(context);
    }

    /**
     * Splits the requested org ids into ordinary and admin ones before binding, so orgs the user
     * already administers are passed on as admin orgs again instead of ordinary ones.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindOrgs(
            Long tenantId,
            long userId,
            Collection<Long> orgIds,
            String modules,
            boolean isOverwrite,
            boolean isStrict) {
        // 处理管理员
        Set<OrgUserRel> bindedOrgs = orgUserRelDao.findOrgsByUserId(userId);
        // relType 2 marks the user's admin relations; these ids are the orgs the user currently
        // administers.
        Set<Long> bindedAdminOrgIds = bindedOrgs.stream()
                .filter(orgUserRel -> orgUserRel.getRelType() == 2)
                .map(OrgUserRel::getOrgStructId)
                .collect(Collectors.toSet());
        // 本次绑定的机构id 与已绑定的管理员组织集合 交集则为 管理员机构id
        Set<Long> adminOrgIds = SetUtils.intersectionSet(new HashSet<>(orgIds), bindedAdminOrgIds);
        // 从 绑定的组织集合去掉 管理员组织后再进行组织关联处理
        orgIds.removeAll(bindedAdminOrgIds);
        // The removeAll above changes the caller's collection, so orgIds must be modifiable. For
        // example requested {1,2,3} with admin orgs {2,9} gives admin {2} and ordinary {1,3}.
        bindOrgs(tenantId, userId, orgIds, adminOrgIds, modules, isOverwrite, isStrict);

    }

    @Transactional(rollbackFor = Exception.class)
    public void bindOrgs(
            Long tenantId,
            long userId,
            Collection<Long> ordinaryOrgIds,
            Collection<Long> adminOrgIds,
            String modules,
            boolean isOverwrite,
            boolean isStrict) {
        // Looks up the user, tenant-scoped only for a positive id, then binds both sets in one
        // context with org cascade on; isOverwrite drives both the general and the org overwrite
        // flags, and the tenant id is passed on as given, null included.
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setUserId(userId);
        query.setAttributes(Stream.of("root").collect(Collectors.toSet()));

        String message;
        if (tenantId != null && tenantId > 0) {
            query.setTenantId(tenantId);
            message = "未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")";
        } else {
            message = "未找到用户实体(userId:" + userId + ")";
        }
        User existEntity = userDao.findOne(query)
                .orElseThrow(() -> new IllegalArgumentException(message));

        PersistenceUserContext context = PersistenceUserContext.of()
                .user(existEntity)
                .modules(modules)
                .isOverwrite(isOverwrite)
                .strict(isStrict)
                .tenantId(tenantId)
                .bindingOrgIds(new HashSet<>(ordinaryOrgIds))
                .bindingAdminOrgIds(new HashSet<>(adminOrgIds))
                .isOrgOverwrite(isOverwrite)
                .isOrgCascade(Boolean.TRUE)
                .build();
        saveUserService.bindOrgs(context);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unBindOrgs(
            Long tenantId,
            long userId,
            Collection<Long> orgIds,
            boolean isOverwrite) {

        // Unlike bindOrgs, the tenant id goes into the query as given, without a positive check.
        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .tenantId(tenantId)
                .userId(userId)
                .attributes(Stream.of("root").collect(Collectors.toSet()))
                .build();
        User user = userDao.findOne(query)
                .orElseThrow(() -> new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")"));

        // Cascade is on and modules is null; isOverwrite only sets the org overwrite flag.
        PersistenceUserContext context = PersistenceUserContext.of()
                .unbindingOrgIds(new HashSet<>(orgIds))
                .modules(null)
                .tenantId(tenantId)
                .userId(userId)
                .user(user)
                .isOrgCascade(Boolean.TRUE)
                .isOrgOverwrite(isOverwrite)
                .build();
        saveUserService.unbindOrgs(context);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(
            long tenantId,
            long userId,
            int status
    ) {
        // Loads through loadUserByContext; disabling (status 0) is refused when isAdmin() is true,
        // and any other status value is accepted.
        User existEntity = findByTenantIdAndUserId(tenantId, userId, null, 0);
        if (status == 0 && existEntity.isAdmin()) {
            throw new IllegalArgumentException("不能禁用租户管理员");
        }
        existEntity.setStatus(status);
        // save rather than saveAndFlush, so no explicit flush happens before the publish call.
        userDao.save(existEntity);
        // 发布用户变更消息
        userPubService.sendUserToPubsub(existEntity, tenantId);
    }

    public Long findIdByTenantIdAndCode(
            long tenantId,
            String userCode) {
        // Returns the first matching id in the order the DAO gives them, or null when the code is
        // unknown.
        List<Long> userIds = userDao.selectIdsByTenantIdAndUserCode(tenantId, userCode);
        if (userIds.isEmpty()) {
            return null;
        }
        return userIds.stream().findFirst().get();
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindRoles(long tenantId, long userId, Collection<Long> roleIds) {
        // Null or empty role ids return at once, without checking that the user exists.
        if (roleIds == null || roleIds.isEmpty()) {
            return;
        }
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setUserId(userId);
        query.setAttributes(Stream.of("root").collect(Collectors.toSet()));

        String message;
        if (tenantId > 0) {
            query.setTenantId(tenantId);
            message = "未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")";
        } else {
            message = "未找到用户实体(userId:" + userId + ")";
        }
        User existEntity = userDao.findOne(query)
                .orElseThrow(() -> new IllegalArgumentException(message));

        PersistenceUserContext context = PersistenceUserContext.of()
                .user(existEntity)
                .userId(userId)
                .isOverwrite(Boolean.FALSE)
                .build();

        context.addUnbindingRoleIds(roleIds);

        saveUserService.unbindRoles(context);
    }

    /**
     * Fills in userId on new save requests that match an existing user. Null models and models
     * that already carry a positive id are skipped; the account is looked up by phone, and with a
     * tenant the user is found by tenant and account, falling back to the user code. Models that
     * match nothing keep their userId unchanged.
     */
    public void filterUser(List<UserModel.Request.Save> models){
        for(UserModel.Request.Save create : models){
            if(null == create){
                continue;
            }
            // Starts at 0 so the positive check further down fails unless the user-code lookup
            // returns an id.
            Long userId = 0L;
            Account account = new Account();
            AccountModel.Request.Save createAccount = create.getAccount();
            if(null != create.getUserId() && create.getUserId() >0){
                continue;
            }else{
                if(createAccount != null) {
                    if (StringUtils.isNotBlank(createAccount.getTelPhone())) {
                        account = accountDao.findByTelPhone(createAccount.getTelPhone());
                    }
                    if (StringUtils.isNotBlank(createAccount.getEmail())) {

                    }
                    if(StringUtils.isNotBlank(create.getUserCode())){

                    }
                }
            }
            if(null == account || null == account.getAccountId() || account.getAccountId()==0){
            }else{
                Long  accountId = account.getAccountId();
                if(create.getTenantId() == null ||create.getTenantId() == 0){
                    continue;
                }else {
                    List<User> users = userDao.findByTenantIdAndAccountId(create.getTenantId(), accountId);
                    User user = users.stream().findFirst().orElse(null);
                    // The code lookup may return null, hence the null check before userId is used.
                    if(null == user && StringUtils.isNotBlank(create.getUserCode())){ //通过account未查到user，通过信息是否可以查到
                        userId = findIdByTenantIdAndCode(create.getTenantId(),create.getUserCode());
                    }
                    if(null!=user){
                        create.setUserId(user.getId());
                    }else if(null != userId && userId >0){
                        create.setUserId(userId);
                    } else{
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Builds one export row per user; orgs and roles are read per user, so n users cost 2n extra
     * lookups. Tags come from the entity's own userTags list, not from setUserTags.
     */
    public List<UserExportDto> getExportData(List<Long> userIds) {
        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .userIdSet(new HashSet<>(userIds))
                .attributes(Stream.of("root", "account").collect(Collectors.toSet()))
                .build();
        List<User> users = userDao.listAttributes(query, Sort.unsorted());
        List<UserExportDto> userExportDtos = new ArrayList<>();
        users.forEach(user -> {
            List<OrgStruct> orgs = loadOrgService.listByTenantIdAndUserId(user.getTenantId(), user.getId(), null, null);
            List<Role> roles = roleService.listByUserId(user.getId());
            Account account = user.getAccount();
            UserExportDto dto = new UserExportDto();
            dto.setUserName(user.getUserName());
            dto.setUserCode(user.getUserCode());
            dto.setUserNumber(user.getUserNumber());
            dto.setUserId(user.getId().toString());
            // Status 1, 0 and 2 map to three fixed labels; any other value leaves the status
            // column empty.
            if(1 == user.getStatus()){
                dto.setStatus("启用");
            }else if(0 == user.getStatus()){
                dto.setStatus("未启用");
            }else if(2 == user.getStatus()){
                dto.setStatus("停用");
            }
            dto.setEmail(account.getEmail());
            dto.setTelPhone(account.getTelPhone());
            dto.setAccountName(account.getUsername());
            List<UserTag> tags = user.getUserTags();
            setUserExportDto(tags,dto);
            if (!CollectionUtils.isEmpty(orgs)) {
                dto.setOrgNames(orgs
                        .stream()
                        .map(OrgStruct::getOrgName)
                        .collect(Collectors.joining("/")));
                dto.setOrgCodes(orgs
                        .stream()
                        .map(OrgStruct::getOrgCode)
                        .collect(Collectors.joining("/")));
            }
            if (!CollectionUtils.isEmpty(roles)) {
                dto.setRoleCodes(roles
                        .stream()
                        .map(Role::getCode)
                        .collect(Collectors.joining("/")));
                dto.setRoleNames(roles
                        .stream()
                        .map(Role::getName)
                        .collect(Collectors.joining("/")));
            }
            userExportDtos.add(dto);
        });
        return userExportDtos;
    }

    private void setUserExportDto(List<UserTag> tags, UserExportDto dto) {
        if(CollectionUtils.isEmpty(tags)){
            return;
        }
        for(UserTag tag : tags) {
           setUserExportDtoTags(dto, tag);
        }
    }

    /**
     * Values are trimmed and commas replaced by "/", so "a,b" is exported as "a/b". Tag names
     * other than the three handled here, the extension attribute included, are only logged.
     */
    private void setUserExportDtoTags(UserExportDto dto, UserTag tag) {
        switch (tag.getTagName()){
            case "invoiceType":
                String invoiceType = StringUtils.trimToEmpty(tag.getTagValue());
                invoiceType=invoiceType.replace(",", "/");
                dto.setInvoices(invoiceType);
                break;
            case "printingEquipment":
                String printingEquipment = StringUtils.trimToEmpty(tag.getTagValue());
                printingEquipment=printingEquipment.replace(",", "/");
                dto.setPrintingEquipment(printingEquipment);
                break;
            case "ticketOpeningTerminal":
                String ticketOpeningTerminal = StringUtils.trimToEmpty(tag.getTagValue());
                ticketOpeningTerminal=ticketOpeningTerminal.replace(",", "/");
                dto.setTicketOpeningTerminal(ticketOpeningTerminal);
                break;
            default:
                log.warn("tagName:{},tagValue:{}",tag.getTagName(),tag.getTagValue());break;
        }
    }

    /**
     * Rebinds the org ids the user already has by passing them through SaveUserService.bindOrgs
     * again. Without rollbackFor Spring's default applies, so only unchecked exceptions roll back.
     */
    @Transactional
    public void fixUserOrg(User user) {
        Set<Long> orgIds = orgUserRelDao.findOrgIdsByUserId(user.getId());

        PersistenceUserContext context = PersistenceUserContext.of()
                .tenantId(user.getTenantId())
                .user(user)
                .bindingOrgIds(orgIds)
                .build();

        saveUserService.bindOrgs(context);
    }

    /**
     * Account properties are copied first and user properties second, so where names overlap the
     * user's value wins, but for the account's login name (username). The name is then set
     * explicitly from userName.
     */
    private List<UserExportDTO> buildUserForExport(List<User> userList) {
        return userList.stream().map(user -> {
            UserExportDTO userDTO = new UserExportDTO();
            BeanUtils.copyProperties(user.getAccount(), userDTO);
            BeanUtils.copyProperties(user, userDTO, "username");
            userDTO.setUserName(user.getUserName());
            // The Boolean flag is written as 1 or 0.
            userDTO.setChangePasswordFlag(user.getAccount().getChangePasswordFlag() ? 1 : 0);
            // 姓名取用户名
            userDTO.setName(user.getUserName());
            // Sex 0 is written as the first label and any other non-null value as the second; null
            // leaves the column empty.
            if (user.getUserSex() != null) {
                userDTO.setUserSex(user.getUserSex() == 0 ? "男" : "女");
            }
            // A source type that maps to no SourceTypeEnum value is exported as the fixed unknown
            // label.
            SourceTypeEnum sourceTypeEnum = BaseEnum.getEnum(SourceTypeEnum.class, user.getSourceType());
            String sourceType = Objects.isNull(sourceTypeEnum) ? "未知" : sourceTypeEnum.getSourceTypeDesc();
            userDTO.setSourceType(sourceType);
            // Status and expiry are written via toString, so status must be non-null here.
            userDTO.setStatus(user.getStatus().toString());
            userDTO.setExpiredDate(user.getExpiredDate() != null ? user.getExpiredDate().toString() : null);
            return userDTO;
        }).collect(Collectors.toList());
    }

    private List<UserOrgExportDTO> buildUserOrgForExport(List<User> userList) {
        List<UserOrgExportDTO> all = new ArrayList<>();
        for (User user : userList) {
            // One row per user and current org; getCurrentOrgs holds what fillExcel loaded with
            // the currentOrgs dimension, and company numbers are joined with commas.
            List<UserOrgExportDTO> userOrgExportDTOList = user.getCurrentOrgs().stream().map(org -> {
                UserOrgExportDTO userOrgExportDTO = new UserOrgExportDTO();
                BeanUtils.copyProperties(user.getAccount(), userOrgExportDTO);
                userOrgExportDTO.setOrgCode(org.getOrgCode());
                userOrgExportDTO.setOrgName(org.getOrgName());
                userOrgExportDTO.setTaxNum(org.getTaxNum());
                if (!CollectionUtils.isEmpty(org.getCompanyNos())) {
                    userOrgExportDTO.setCompanyNos(String.join(",", org.getCompanyNos()));
                }
                return userOrgExportDTO;
            }).collect(Collectors.toList());
            all.addAll(userOrgExportDTOList);
        }
        return all;
    }

    private List<UserRoleExportDTO> buildUserRoleForExport(List<User> userList) {
        List<UserRoleExportDTO> all = new ArrayList<>();
        for (User user : userList) {
            // One row per role of the user, carrying the account columns plus role code and name.
            List<UserRoleExportDTO> userRoleExportDTOList = user.getRoles().stream().map(role -> {
                UserRoleExportDTO userRoleDto = new UserRoleExportDTO();
                BeanUtils.copyProperties(user.getAccount(), userRoleDto);
                userRoleDto.setRoleCode(role.getCode());
                userRoleDto.setRoleName(role.getName());
                return userRoleDto;
            }).collect(Collectors.toList());
            all.addAll(userRoleExportDTOList);
        }
        return all;
    }

    private List<UserTagDTO> buildUserInvoiceTypeExport(List<User> userList) {
        // One row per invoiceType tag, the name compared ignoring case; distinct() then drops rows
        // whose DTOs are equal.
        List<UserTagDTO> all = userList.stream().map(user -> {

            List<UserTagDTO> invoiceList = new ArrayList<>();
            for (UserTag userTag : user.getUserTags()) {
                if ("invoiceType".equalsIgnoreCase(userTag.getTagName())) {
                    UserTagDTO tag = new UserTagDTO();
                    tag.setUsername(user.getAccount().getUsername());
                    tag.setTelPhone(user.getAccount().getTelPhone());
                    tag.setEmail(user.getAccount().getEmail());
                    tag.setInvoiceType(userTag.getTagValue());
                    invoiceList.add(tag);
                }
            }
            return invoiceList;
        }).flatMap(Collection::stream).distinct().collect(Collectors.toList());
        return all;
    }

    private List<UserTerminalDTO> buildUserTerminalExport(List<User> userList) {
        return userList.stream().map(user -> {
            List<UserTerminalDTO> terminalList = new ArrayList<>();
            for (UserTag userTag : user.getUserTags()) {
                // Each non-empty terminal tag value is split on commas and looked up in one batch
                // call per tag. For example "T1,T2" gives two rows; a number the lookup does not
                // return leaves company, tax number and device number empty.
                if ("ticketOpeningTerminal".equalsIgnoreCase(userTag.getTagName()) && StringUtils.isNotEmpty(userTag.getTagValue())) {
                    String[] terminals = userTag.getTagValue().split(",");
                    Map<String,MsTerminalQueryResponseInfo> resultMap = terminalApiService.getTerminalMap(Arrays.asList(terminals));

                    for (String terminal : terminals) {
                        UserTerminalDTO dto = new UserTerminalDTO();
                        BeanUtils.copyProperties(user.getAccount(), dto);
                        dto.setTicketOpeningTerminal(terminal);

                        MsTerminalQueryResponseInfo terminalInfo = resultMap.get(terminal);
                        if(terminalInfo != null) {
                            if(terminalInfo.getCompanyInfo() != null){
                                dto.setCompanyName(terminalInfo.getCompanyInfo().getCompanyName());
                                dto.setTaxNum(terminalInfo.getCompanyInfo().getTaxNo());
                            }
                            dto.setDevNum(terminalInfo.getTerminalNo());
                        }

                        terminalList.add(dto);
                    }
                }
            }
            return terminalList;
        }).flatMap(Collection::stream).distinct().collect(Collectors.toList());
    }

    private List<UserTerminalDTO> buildUserEquipmentExport(List<User> userList) {
        return userList.stream().map(user -> {
            List<UserTerminalDTO> equipmentList = new ArrayList<>();
            for (UserTag userTag : user.getUserTags()) {
                // Same expansion as the terminal sheet, but over printingEquipment values and the
                // device lookup.
                if ("printingEquipment".equalsIgnoreCase(userTag.getTagName()) && StringUtils.isNotEmpty(userTag.getTagValue())) {
                    String[] strings = userTag.getTagValue().split(",");
                    Map<String,MsDeviceInfo> resultMap = terminalApiService.getDeviceMap(Arrays.asList(strings));
                    for(String equipment: strings){
                        UserTerminalDTO dto = new UserTerminalDTO();
                        BeanUtils.copyProperties(user.getAccount(), dto);
                        dto.setPrintingEquipment(equipment);
                        MsDeviceInfo terminalInfo = resultMap.get(equipment);

                        if(terminalInfo != null){
                            if(terminalInfo.getCompanyInfo() != null){
                                dto.setCompanyName(terminalInfo.getCompanyInfo().getCompanyName());
                                dto.setTaxNum(terminalInfo.getCompanyInfo().getTaxNo());
                            }
                            dto.setDevNum(terminalInfo.getDeviceNo());
                        }
                        equipmentList.add(dto);
                    }
                }
            }
            return equipmentList;
        }).flatMap(Collection::stream).distinct().collect(Collectors.toList());
    }

    /**
     * Always one DTO per user: a user without the extension tag yields an empty DTO, since account
     * fields are only copied when the tag is found; with several such tags the last one wins.
     */
    private List<UserTagDTO> buildUserExtExport(List<User> userList) {
        return userList.stream().map(user -> {
            UserTagDTO dto = new UserTagDTO();
            for (UserTag userTag : user.getUserTags()) {
                if ("businessExtensionAttribute".equalsIgnoreCase(userTag.getTagName())) {
                    BeanUtils.copyProperties(user.getAccount(), dto);
                    dto.setBusinessExtensionAttribute(userTag.getTagValue());
                    dto.setTagType("businessExtensionAttribute");
                }
            }
            return dto;
        }).collect(Collectors.toList());
    }

    public void fillExcel(final List<User> userList,
                          final SimpleExcelWriter simpleExcelWriter,
                          final Collection<String> sheets) {
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }

        // Partition size is size / core pool size when there are more users than core threads,
        // else 1. For example 10 users with 4 core threads give partitions of 2, so 5 tasks; 3
        // users give 3 tasks of one user each.
        final int partitionSize = userList.size() > threadPoolExecutor.getCorePoolSize() ? userList.size() / threadPoolExecutor.getCorePoolSize() : 1;
        final List<List<User>> partitionList = ListUtils.partition(userList, partitionSize);
        List<CompletableFuture<Void>> futureList = new ArrayList<>();
        // Each task loads the currentOrgs extra info for its users on the excel pool; the sheets
        // below read the User objects themselves, not fulfill's return value.
        partitionList.forEach(list -> futureList.add(CompletableFuture.runAsync(() -> list.forEach(item -> this.fulfill(item, BinaryUtils.toBinary(ExtraInfo.currentOrgs))), threadPoolExecutor)));
        try {
            // Waits for every task. Interruption restores the interrupt flag before rethrowing,
            // and a task failure is rethrown with its original cause.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[]{})).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
        // ListUtils.partition yields consecutive sublists, so this list holds the same User
        // objects in the original order.
        final List<User> userListWithFullInfo = new ArrayList<>();
        partitionList.forEach(userListWithFullInfo::addAll);
        // Sheets are chosen by fixed names, each also used as the target sheet name; unknown names
        // are ignored and a repeated name is filled again.
        for (final String sheet : sheets) {
            switch (sheet) {
                case "员工基本信息":
                    List<UserExportDTO> userExportDTOList = buildUserForExport(userListWithFullInfo);
                    simpleExcelWriter.fill("员工基本信息", userExportDTOList);
                    break;
                case "员工和发票类型":
                    List<UserTagDTO> userTypeDTOList = buildUserInvoiceTypeExport(userListWithFullInfo);
                    simpleExcelWriter.fill("员工和发票类型", userTypeDTOList);
                    break;
                case "员工和税控设备":
                    List<UserTerminalDTO> userEquipmentDTOList = buildUserEquipmentExport(userListWithFullInfo);
                    simpleExcelWriter.fill("员工和税控设备", userEquipmentDTOList);
                    break;
                case "员工和税控终端":
                    List<UserTerminalDTO> userTerminalDTOList = buildUserTerminalExport(userListWithFullInfo);
                    simpleExcelWriter.fill("员工和税控终端", userTerminalDTOList);
                    break;
                case "员工和组织关系":
                    List<UserOrgExportDTO> userOrgExportDTOList = buildUserOrgForExport(userListWithFullInfo);
                    simpleExcelWriter.fill("员工和组织关系", userOrgExportDTOList);
                    break;
                case "员工和角色":
                    List<UserRoleExportDTO> userRoleExportDTOList = buildUserRoleForExport(userListWithFullInfo);
                    simpleExcelWriter.fill("员工和角色", userRoleExportDTOList);
                    break;
                case "员工和扩展字段":
                    List<UserTagDTO> userExtExportDTOList = buildUserExtExport(userListWithFullInfo);
                    simpleExcelWriter.fill("员工和扩展字段", userExtExportDTOList);
                    break;
                default:
                    break;
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public String bindRoleAccountRel(RoleAccountImportDto dto, Long tenantId) {
        // Imports one account-role row and returns null when done or an error text. All field
        // checks run so that problems are reported together, joined with ";"; an account with no
        // user in the tenant is not an error and nothing happens.
        List<String> errMsgs = new ArrayList<>();
        if (StringUtils.isBlank(dto.getAction())) {
            errMsgs.add("操作不能为空");
        }
        // An action outside the allowed list returns this fixed message on its own, ignoring the
        // other checks.
        if(!RoleAccountImportServiceImpl.ACTION_LISTS.contains(dto.getAction())){
            return "操作类型不正确，操作类型应该为:{绑定,解绑}";
        }
        Account account = null;
        if (StringUtils.isBlank(dto.getAccount())) {
            errMsgs.add("账号不能为空");
        } else {
            try {
                // An IllegalArgumentException from the account lookup becomes a message here
                // instead of aborting the import.
                account = accountService.findOneByUsername(dto.getAccount());
            } catch (IllegalArgumentException e) {
                errMsgs.add("账号[" + dto.getAccount() + "]不存在");
            }
        }

        Role role = null;
        if (StringUtils.isBlank(dto.getRoleCode())) {
            errMsgs.add("角色代码不能为空");
        } else {
            role = roleDao.findByTenantIdAndCode(tenantId, dto.getRoleCode());
            // When the tenant has no role of its own with this code but has the preset role
            // registered, the role is loaded from PreRoleService.PRE_TENANT_ID.
            if(role == null && roleDao.queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(tenantId, null, dto.getRoleCode(), RoleTypeEnum.PRE.value()) > 0){
                role = roleDao.findByTenantIdAndCode(PreRoleService.PRE_TENANT_ID, dto.getRoleCode());
            }
            if (role == null) {
                errMsgs.add("角色代码[" + dto.getRoleCode() + "]不存在");
            }
        }

        if(CollectionUtils.isNotEmpty(errMsgs)){
            return String.join(";",errMsgs);
        }

        UserModel.Request.Query userQuery = new UserModel.Request.Query();
        Assert.notNull(account,"账号不能为空");
        userQuery.setAccountId(account.getAccountId());
        userQuery.setTenantId(tenantId);
        List<User> userList = this.list(userQuery, Sort.unsorted());
        Assert.notNull(role,"角色不能为空");
        // Each user of the account in this tenant gets the role bound or unbound individually;
        // binding uses no overwrite and no strict mode.
        List<Long> roleIds = Collections.singletonList(role.getId());

        if (!CollectionUtils.isEmpty(userList)) {
            if ("绑定".equals(dto.getAction())) {
                for (User user : userList) {
                    this.bindRoles(user, roleIds, Boolean.FALSE, Boolean.FALSE);
                }
            } else if ("解绑".equals(dto.getAction())) {
                for (User user : userList) {
                    this.unbindRoles(tenantId, user.getId(), roleIds);
                }
            }
        }
        return null;
    }

    @Transactional(rollbackFor = Exception.class)
    public void saveUserTag(UserTag userTag) {
        userTagDao.saveAndFlush(userTag);
    }

    public Optional<User> findByTenantIdAndUsername(Long tenantId, String useranme) {
        // Goes through page with page size 1, so the row gets the full page enrichment, admin
        // flags included; the name is matched through the accountName criterion.
        Assert.notNull(tenantId,"tenantId not null");
        Assert.notNull(useranme,"username not null");
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setAccountName(useranme);
        Page<User> userPage = this.page(query, PageRequest.ofSize(1));
        return userPage.get().findFirst();
    }

    @Transactional(rollbackFor = Exception.class)
    public void saveUserPure(Tenant tenant, UserModel.Request.Save userModel, AccountModel.Request.Save accountModel, Account account) {
        // A missing account is created from accountModel with status 1 and message sending off in
        // the model; the sending flag actually passed to AccountService.save is accountModel's
        // own, as a separate argument.
        if(account == null){
            AccountModel.Request.Save newAccount = new AccountModel.Request.Save();
            newAccount.setTelPhone(accountModel.getTelPhone());
            newAccount.setEmail(accountModel.getEmail());
            newAccount.setUsername(accountModel.getUsername());
            newAccount.setPassword(accountModel.getPassword());
            newAccount.setStatus(1);
            newAccount.setType(accountModel.getType());
            newAccount.setEnableSendMsg(false);
            newAccount.setChangePasswordFlag(accountModel.getChangePasswordFlag());

            newAccount.setCustomizedNoticeInfo(accountModel.getCustomizedNoticeInfo());
            account = accountService.save(tenant, newAccount, accountModel.getEnableSendMsg(), accountModel.isRandomPassword(), true, accountModel.getUpdateIgnoreProperties(), accountModel.isUsernameNoTenantCodeFlag());
        }

        // The user is built from the model minus the account, linked by id to the account and
        // tenant, with activeStatus mirroring status.
        User user = new User();
        io.geewit.core.utils.reflection.BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
        user.setAccountId(account.getAccountId());
        user.setTenantId(tenant.getTenantId());
        user.setStatus(userModel.getStatus());
        user.setActiveStatus(userModel.getStatus());
        user.setContactAddr(userModel.getContactAddr());
        userDao.saveAndFlush(user);
    }

    @Transactional(rollbackFor = Exception.class)
    public void updateUserPure(User user, Account account) {
        userDao.saveAndFlush(user);
        accountDao.save(account);
    }

    @Transactional(rollbackFor = Exception.class)
    public void deleteUserTagById(Long userTagId) {
        userTagDao.deleteById(userTagId);
    }

    public List<User> findAllById(Collection<Long> ids) {
        return userDao.findAllById(ids);
    }

    @Transactional(rollbackFor = Exception.class)
    public void copyPrivilege(Long tenantId, UserModel.Request.CopyPrivilege privilege) {
        // Loads the source user with current orgs; it must belong to the caller's tenant, and the
        // source itself is removed from the targets.
        User sourceUser = this.findById(privilege.getFromUserId(), BinaryUtils.toBinary(ExtraInfo.currentOrgs));
        Assert.isTrue(tenantId.equals(sourceUser.getTenantId()), "移交人只能为当前租户!");

        Set<Long> toUserIds = privilege.getToUserIds()
                .stream()
                .filter(userId -> !sourceUser.getId().equals(userId))
                .collect(Collectors.toSet());
        List<String> errorList = new ArrayList<>();
        // All targets are read in one query, then each requested id is checked: found, same
        // tenant, account status 1, user status 1 and not expired. Every problem is collected and
        // thrown as one message joined with ";", so nothing is copied unless all targets pass.
        List<User> toUsers = userDao.listAttributes(UserModel.Request.Query.builder()
                .userIdSet(toUserIds)
                .attributes(Stream.of("root", "account").collect(Collectors.toSet()))
                .build(), Sort.unsorted());
        for (Long toUserId : toUserIds) {
            Optional<User> toUserOptional = toUsers.stream().filter(user -> user.getId().equals(toUserId)).findFirst();
            if (toUserOptional.isPresent()) {
                User toUser = toUserOptional.get();
                if (!tenantId.equals(toUser.getTenantId())) {
                    errorList.add("受让人(" + toUserId + ")只能为当前租户");
                }
                if (1 != toUser.getAccount().getStatus()) {
                    errorList.add("受让人账号(" + toUserId + ")已停用");
                }
                if (1 != toUser.getStatus()) {
                    errorList.add("受让人(" + toUserId + ")已停用");
                }
                if (null != toUser.getExpiredDate() && toUser.getExpiredDate().before(new Date())) {
                    errorList.add("受让人(" + toUserId + ")已过期");
                }
            } else {
                errorList.add("未找到用户实体(" + toUserId + ")");
            }
        }
        if (!CollectionUtils.isEmpty(errorList)) {
            throw new IllegalArgumentException(StringUtils.join(errorList, ";"));
        }
        // When no copy option is chosen every target is skipped, yet isDisableFromUser below can
        // still disable the source.
        for (User toUser : toUsers) {
            // 未选择任何要复制的权限时跳过
            if (!privilege.isWithRole() && !privilege.isWithOrg() && !privilege.isWithBusiness()) {
                continue;
            }
            // Strict, no overwrite and tenant change allowed. Roles and orgs are added only when
            // their options are on, while the source's org-admin relations are handed over to be
            // cancelled once any option is set, even with only isWithBusiness.
            PersistenceUserContext persistenceUserContext = PersistenceUserContext.of().build();
            persistenceUserContext.setStrict(Boolean.TRUE);
            persistenceUserContext.setIsOverwrite(Boolean.FALSE);
            persistenceUserContext.setUserId(toUser.getId());
            persistenceUserContext.setUser(toUser);
            persistenceUserContext.setTenantId(tenantId);
            persistenceUserContext.setAllowChangeTenant(Boolean.TRUE);
            if (privilege.isWithRole()) {
                List<Long> roleIds = sourceUser.getRoles()
                        .stream()
                        .map(Role::getId)
                        .collect(Collectors.toList());
                persistenceUserContext.addBindingRoleIds(roleIds);
            }
            if (privilege.isWithOrg()) {
                List<Long> orgIds = sourceUser.getCurrentOrgs()
                        .stream()
                        .map(OrgStruct::getOrgId)
                        .collect(Collectors.toList());
                persistenceUserContext.addBindingOrgIds(orgIds);

            }
            // Admin relations are looked up in all current orgs of the source, independent of
            // isWithOrg.
            List<Long> orgIds = sourceUser.getCurrentOrgs()
                    .stream()
                    .map(OrgStruct::getOrgId)
                    .collect(Collectors.toList());
            List<OrgUserRel> orgUserRels = orgUserRelDao.findAdminsByOrgIdsAndUserId(new HashSet<>(orgIds),
                    privilege.getFromUserId());
            if (!CollectionUtils.isEmpty(orgUserRels)) {
                persistenceUserContext.setCancelAdminList(orgUserRels);
            }

            saveUserService.persistenceUser(persistenceUserContext);
        }
        if (privilege.isDisableFromUser()) {
            sourceUser.setStatus(0);
            userDao.saveAndFlush(sourceUser);
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public List<UserModel.Response.BatchSyncResult> batchCreate(long tenantId, UserModel.Request.BatchSync batchSync) {
        // The tenant must exist and the user list must be non-empty before any item is processed.
        Tenant tenant = tenantDao
                .findById(tenantId)
                .orElseThrow(() -> new IllegalArgumentException("非法的租户id(" + tenantId + ")"));
        Assert.notEmpty(batchSync.getUsers(), "用户list不能为空");
        List<UserModel.Response.BatchSyncResult> resultList = new ArrayList<>();
        PersistenceUserBatchContext persistenceUserBatchContext = new PersistenceUserBatchContext();
        persistenceUserBatchContext.setTenant(tenant);
        persistenceUserBatchContext.setTenantId(tenantId);
        persistenceUserBatchContext.setEnableSendMsg(batchSync.isEnableSendMsg());
        persistenceUserBatchContext.setChangePasswordFlag(batchSync.isChangePasswordFlag());
        persistenceUserBatchContext.setIsMergeAccount(batchSync.isMergeAccount());
        persistenceUserBatchContext.setIsRandomPassword(batchSync.isRandomPassword());
        persistenceUserBatchContext.setIsOrgOverwrite(batchSync.isOrgOverwrite());
        persistenceUserBatchContext.setIsRoleOverwrite(batchSync.isRoleOverwrite());
        persistenceUserBatchContext.setStrict(batchSync.isStrict());
        persistenceUserBatchContext.setIsTagOverwrite(batchSync.isTagOverwrite());
        if (CollectionUtils.isNotEmpty(batchSync.getAccountUpdateIgnoreProperties())) {
            persistenceUserBatchContext.setUpdateIgnoreProperties(new HashSet<>(batchSync.getAccountUpdateIgnoreProperties()));
        }
        AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo = batchSync.getCustomizedNoticeInfo();
        if (customizedNoticeInfo != null) {
            persistenceUserBatchContext.setSmsTemplate(customizedNoticeInfo.getSmsTemplate());
            persistenceUserBatchContext.setEmailTemplate(customizedNoticeInfo.getEmailTemplate());
            if (customizedNoticeInfo.getParams() != null && !customizedNoticeInfo.getParams().isEmpty()) {
                persistenceUserBatchContext.setNoticeParams(batchSync.getCustomizedNoticeInfo().getParams());
            }
        }
        // 转换对象
        for (UserModel.Request.StandardCreate standardCreate : batchSync.getUsers()) {
            // An item failing bean validation gets a result with code -1 and the joined messages
            // and is not saved; these results come before all others in the returned list.
            Set<ConstraintViolation<UserModel.Request.StandardCreate>> constraintViolations = validator.validate(standardCreate, Default.class);
            if (!org.springframework.util.CollectionUtils.isEmpty(constraintViolations)) {
                UserModel.Response.BatchSyncResult result = new UserModel.Response.BatchSyncResult();
                String messages = constraintViolations.stream().map(ConstraintViolation::getMessage).collect(Collectors.joining(","));
                result.setCode("-1");
                result.setMessage(messages);
                resultList.add(result);
                continue;
            }
            PersistenceUserContext persistenceUserContext = new PersistenceUserContext();
            UserModel.Request.Save userSave = new UserModel.Request.Save();
            AccountModel.Request.Save accountSave = new AccountModel.Request.Save();
            userSave.setUserId(standardCreate.getUserId());
            userSave.setUserCode(standardCreate.getUserCode());
            userSave.setStatus(standardCreate.getStatus());
            userSave.setOrgIds(standardCreate.getOrgIds());
            userSave.setOrgCodes(standardCreate.getOrgCodes());
            userSave.setRoleIds(standardCreate.getRoleIds());
            userSave.setRoleCodes(standardCreate.getRoleCodes());
            userSave.setUserEmailAddr(standardCreate.getEmail());
            userSave.setInvoiceType(standardCreate.getInvoiceType());
            userSave.setContactAddr(standardCreate.getContactAddr());
            userSave.setUserIdCard(standardCreate.getUserIdCard());
            userSave.setUserName(standardCreate.getUserName());
            userSave.setUserNumber(standardCreate.getUserNumber());
            userSave.setUserSex(standardCreate.getUserSex());
            userSave.setUserWorkTel(standardCreate.getUserWorkTel());
            userSave.setUserPhone(standardCreate.getPhone());
            userSave.setTicketOpeningTerminal(standardCreate.getTicketOpeningTerminal());
            userSave.setPrintingEquipment(standardCreate.getPrintingEquipment());
            userSave.setBusinessExtensionAttribute(standardCreate.getBusinessExtensionAttribute());
            // An item with email, phone and user code all blank is skipped with only a log line,
            // so it has no entry in the results and the result count can be lower than the input
            // count.
            if (StringUtils.isBlank(standardCreate.getEmail())
                    && StringUtils.isBlank(standardCreate.getPhone())
                    && StringUtils.isBlank(standardCreate.getUserCode())) {
                String message = "邮箱/手机号/员工编号至少有一项不为空";
                log.info(message);
                continue;
            }
            accountSave.setEmail(standardCreate.getEmail());
            accountSave.setTelPhone(standardCreate.getPhone());
            accountSave.setType(standardCreate.getAccountType());
            accountSave.setPassword(standardCreate.getPassword());
            // userCode is used as the account username
            accountSave.setUsername(standardCreate.getUserCode());
            userSave.setAccount(accountSave);
            persistenceUserContext.setUserRequest(userSave);
            persistenceUserBatchContext.addContext(persistenceUserContext);
        }
        // Strict mode is forced off for the batch, overriding the value taken from batchSync
        // above.
        persistenceUserBatchContext.setStrict(Boolean.FALSE);
        saveUsersService.persistenceUsers(persistenceUserBatchContext);

        // One result per context, in context order: code -1 with the context's joined exceptions,
        // or the saved user.
        if (CollectionUtils.isNotEmpty(persistenceUserBatchContext.getContexts())) {
            for (PersistenceUserContext persistenceUserContext : persistenceUserBatchContext.getContexts()) {
                UserModel.Response.BatchSyncResult<User> result = new UserModel.Response.BatchSyncResult<>();
                if (CollectionUtils.isNotEmpty(persistenceUserContext.getExceptions())) {
                    result.setCode("-1");
                    result.setMessage(String.join(",", persistenceUserContext.getExceptions()));
                } else {
                    result.setUserInfo(persistenceUserContext.getUser());
                }
                resultList.add(result);
            }
        }
        return resultList;
    }

    @Transactional(rollbackFor = Exception.class)
    public User changeTenantByAccount(
            long accountId,
            long tenantId) {

        // Requires an active (status 1) user of that account in that tenant, and findAny picks one
        // when there are several; the user is then loaded with dimension 0 and given the account's
        // name, email and phone.
        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .accountId(accountId)
                .tenantId(tenantId)
                .status(1)
                .attributes(User.ATTRIBUTES)
                .build();
        List<User> users = userDao.listAttributes(query, Sort.unsorted());
        User user = users.stream()
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("不存在该用户(tenantId:" + tenantId + ",accountId:" + accountId + ")"));
        this.fulfill(user, 0);
        Account account = user.getAccount();
        user.setUsername(account.getUsername());
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
        return user;
    }

    @Transactional(rollbackFor = Exception.class)
    public User changeTenant(Long userId, Long tenantId) {
        User existUser = this.findById(userId);
        // Same tenant returns the already loaded user unchanged. Otherwise the account's active
        // user in the target tenant is returned as read from the DAO, without the fulfill step or
        // the account fields that changeTenantByAccount adds.
        if (Objects.equals(tenantId, existUser.getTenantId())) {
            return existUser;
        }
        Account account = existUser.getAccount();

        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .accountId(existUser.getAccountId())
                .tenantId(tenantId)
                .status(1)
                .attributes(User.ATTRIBUTES)
                .build();
        query.addAccount(account);
        List<User> users = userDao.listAttributes(query, Sort.unsorted());
        User user = users.stream()
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("不存在该用户(tenantId:" + tenantId + ",accountId:" + existUser.getAccountId() + ")"));
        return user;
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindPrintingEquipment(User user, List<String> equipmentList) {

        this.bindTag(user, equipmentList, "printingEquipment");
    }

    private void bindTag(User user, List<String> equipmentList, String tagName) {
        // Merges values into the user's tag of this name, taking the first match. A missing tag is
        // created, an empty one is set, and otherwise the union is stored; for example stored
        // "A,B" plus [B,C] becomes A, B and C in HashSet order rather than input order.
        Assert.notNull(user, "用户不能为空");

        List<UserTag> userTags = userTagDao.findByUserId(user.getId());

        UserTag userTag1 = null;
        for (UserTag userTag : userTags) {
            if (tagName.equals(userTag.getTagName())) {
                userTag1 = userTag;
                break;
            }
        }
        if (userTag1 == null) {
            userTag1 = new UserTag();
            userTag1.setUserId(user.getId());
            userTag1.setTagName(tagName);
            String value = StringUtils.join(equipmentList, ",");
            userTag1.setTagValue(value);
            userTagDao.saveAndFlush(userTag1);
            return;
        }
        if (StringUtils.isEmpty(userTag1.getTagValue())) {
            String value = StringUtils.join(equipmentList, ",");
            userTag1.setTagValue(value);
            userTagDao.saveAndFlush(userTag1);
            return;
        }
        String[] existValueArray = StringUtils.split(userTag1.getTagValue(), ",");
        Set<String> unionValues = new HashSet<>(Arrays.asList(existValueArray));
        unionValues.addAll(equipmentList);
        String newTagValue = StringUtils.join(unionValues, ",");
        userTag1.setTagValue(newTagValue);
        userTagDao.saveAndFlush(userTag1);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindPrintingEquipment(User user, List<String> equipmentList) {
        this.unbindTag(user, equipmentList, "printingEquipment");
    }

    private void unbindTag(User user, List<String> equipmentList, String tagName) {
        // Removes values from the user's tag of this name. A missing tag is created with an empty
        // value and an empty one stays as is; otherwise listed values are filtered out and the
        // rest keep their order, so "A,B,C" minus [B] becomes "A,C".
        Assert.notNull(user, "用户不能为空");

        List<UserTag> userTags = userTagDao.findByUserId(user.getId());

        UserTag userTag1 = null;
        for (UserTag userTag : userTags) {
            if (tagName.equals(userTag.getTagName())) {
                userTag1 = userTag;
                break;
            }
        }
        if (userTag1 == null) {
            userTag1 = new UserTag();
            userTag1.setUserId(user.getId());
            userTag1.setTagName(tagName);
            userTag1.setTagValue("");
            userTagDao.saveAndFlush(userTag1);
            return;
        }
        if (StringUtils.isEmpty(userTag1.getTagValue())) {
            return;
        }
        String[] existValueArray = StringUtils.split(userTag1.getTagValue(), ",");

        List<String> reduce = Arrays.stream(existValueArray).filter(item -> !equipmentList.contains(item)).collect(Collectors.toList());

        String newTagValue = StringUtils.join(reduce, ",");
        userTag1.setTagValue(newTagValue);
        userTagDao.saveAndFlush(userTag1);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindTicketTerminal(User user, List<String> terminalList) {
        this.bindTag(user, terminalList, "ticketOpeningTerminal");
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindTicketTerminal(User user, List<String> terminalList) {
        this.unbindTag(user, terminalList, "ticketOpeningTerminal");
    }

    private Boolean needModifyPassword(Date pwdLastUpdateTime) {
        // True once the last change date plus 90 days is today or earlier: changed 90 days ago
        // gives true, 89 days ago false. Joda's DateTime treats null as the current instant, so a
        // missing time gives false.
        LocalDate pwdLastUpdateDate = new DateTime(pwdLastUpdateTime).toLocalDate();
        return pwdLastUpdateDate.plusDays(90).compareTo(LocalDate.now()) <= 0;
    }

    @Transactional(rollbackFor = Exception.class)
    public void changeTenantManager(
            Tenant tenant,
            String username,
            Long adminId) {
        // Moves role 1 and admin rights on every root org from the current admin to the user found
        // by name. The name is first tried with the tenant prefix from getDomainAccountName, then
        // as given, and the user must belong to the tenant.
        Assert.notNull(tenant, "租户不能为空");
        final long tenantId = tenant.getTenantId();
        log.info("tenant(id: {}) changing adminId = {} to username = {}", tenantId, adminId, username);
        final String tenantUsername = this.getDomainAccountName(username, tenant.getTenantCode());

        Optional<User> newAdminOptional = this.findByTenantIdAndUsername(tenantId, tenantUsername);
        if (!newAdminOptional.isPresent()) {
            newAdminOptional = this.findByTenantIdAndUsername(tenantId, username);
            if (!newAdminOptional.isPresent()) {
                throw new IllegalArgumentException("租户(" + tenant.getTenantName() + "), 不存在用户名为(" + username + ")");
            }
        }
        final User newAdmin = newAdminOptional.get();
        if (!Objects.equals(tenantId, newAdmin.getTenantId())) {
            throw new IllegalArgumentException("该用户不属于租户(" + tenantId + ")");
        }
        List<Long> rootIds = orgStructDao.findRootIdsByTenantId(tenantId);

        // When adminId is missing, not positive or not found in the tenant, no unbind step runs
        // and only the new admin is bound.
        Optional<User> existAdminOptional = Optional.empty();
        if (adminId != null && adminId > 0) {
            existAdminOptional = userDao.findOne(UserModel.Request.Query.builder()
                    .tenantId(tenantId)
                    .userId(adminId)
                    .attributes(Stream.of("root").collect(Collectors.toSet()))
                    .build());
        }

        if (existAdminOptional.isPresent()) {
            final User existAdmin = existAdminOptional.get();
            PersistenceUserContext existContext = PersistenceUserContext.of()
                    .tenant(tenant)
                    .user(existAdmin)
                    .userId(existAdmin.getId())
                    .unbindingRoleIds(Stream.of(1L).collect(Collectors.toSet()))
                    .unbindingAdminOrgIds(new HashSet<>(rootIds))
                    .isTenantAdminOverwrite(Boolean.TRUE)
                    .build();
            // Unbinding runs before binding, so if the old and new admin are the same user, that
            // user ends up bound.
            saveUserService.persistenceUser(existContext);
        }

        PersistenceUserContext newContext = PersistenceUserContext.of()
                .tenant(tenant)
                .user(newAdmin)
                .userId(newAdmin.getId())
                .bindingRoleIds(Stream.of(1L).collect(Collectors.toSet()))
                .bindingAdminOrgIds(new HashSet<>(rootIds))
                .isTenantAdminOverwrite(Boolean.TRUE)
                .build();
        saveUserService.persistenceUser(newContext);
    }

    public String getDomainAccountName(String username, String tenantCode) {
        // Returns the sign-in name as given for one fixed tenant code, when
        // EnvProfile.isCrcProfile is set, and for email or mobile formats; otherwise the tenant
        // code is prepended unless it appears anywhere in the name. For example with code "abc",
        // "john" becomes "abcjohn", while "xabcy" stays unchanged.
        if ("wilmar".equalsIgnoreCase(tenantCode)) {
            return username;
        }
        if (EnvProfile.isCrcProfile) {
            return username;
        }
        if (RegExUtil.checkEmail(username)) {
            return username;
        }
        if (RegExUtil.checkMobile(username)) {
            return username;
        }
        if (!username.contains(tenantCode)) {
            username = StringUtils.prependIfMissing(username, tenantCode);
        }
        return username;
    }

    public void logoff(long userId) {
        // Clears the cached user data by user id; no database state changes.
        userRedisCacheService.cleanUserByUserIdAndLoginId(userId);
    }

    /**
     * Relation and tag rows are removed by user id alone, and only when the first delete matched
     * a row, that is when the user belongs to the org.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteByOrgIdAndId(
            long orgId,
            long userId) {
        // A zero delete count means the user is not in that org, so nothing else is removed.
        if (userDao.deleteByOrgIdAndId(orgId, userId) == 0) {
            return;
        }
        OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                .userId(userId)
                .build();
        List<OrgUserRel> deletingOrgUserRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
        if (!deletingOrgUserRels.isEmpty()) {
            orgUserRelDao.deleteAll(deletingOrgUserRels);
        }
        userTagDao.deleteByUserId(userId);
        roleUserRelDao.deleteByUserId(userId);
    }

    private User findOneValidUser(List<User> users) {
        // Returns the first user with status 1, else the first user, and null for an empty list.
        // For example [status 0, status 2, status 1] gives the third, [status 0, status 2] the
        // first.
        User user = null;
        for (User item : users) {
            if (user == null) {
                user = item;
            }
            if (item.getStatus() != null
                    && 1 == item.getStatus()) {
                user = item;
                break;
            }
        }
        return user;
    }

    public void checkUserModel(UserModel.Request.Save model) {
        if (model == null) {
            return;
        }
        // A missing source type defaults to INTERNAL; a value with no SourceTypeEnum match throws,
        // and a match is written back as the enum's own value.
        if(Objects.isNull(model.getSourceType())) {
            model.setSourceType(SourceTypeEnum.INTERNAL.getSourceType());
        }else{
            SourceTypeEnum sourceTypeEnum = BaseEnum.getEnum(SourceTypeEnum.class,  model.getSourceType());
            if(Objects.isNull(sourceTypeEnum)){
                throw new IllegalArgumentException("未知用户类型：sourceType:"+model.getSourceType());
            }
            model.setSourceType(sourceTypeEnum.getSourceType());
        }
        Set<String> orgCodes = model.getOrgCodes();
        // Org codes are only checked when present and a tenant id is set; otherwise the method
        // ends after the source type.
        if (CollectionUtils.isEmpty(orgCodes)) {
            return;
        }
        Long tenantId = model.getTenantId();
        if (tenantId == null) {
            return;
        }
        // Reads only the codes that exist in the tenant. For example requested {A,B} with only A
        // existing throws naming B; when all exist the model gets a new set with the same codes.
        List<OrgStruct> existCodeOrgs = orgStructDao.listAttributes(OrgModel.Request.Query.builder()
                .tenantId(tenantId)
                .orgCodes(orgCodes)
                .attributes(Stream.of("orgCode").collect(Collectors.toSet()))
                .build(), Sort.unsorted());
        Set<String> existCodes = existCodeOrgs.stream()
                .map(OrgStruct::getOrgCode)
                .collect(Collectors.toSet());

        Set<String> validCodes = new HashSet<>();
        Set<String> invalidCodes = new HashSet<>();
        for (String orgCode : orgCodes) {
            if (existCodes.stream().anyMatch(java.util.function.Predicate.isEqual(orgCode))) {
                validCodes.add(orgCode);
            } else {
                invalidCodes.add(orgCode);
            }
        }

        if (CollectionUtils.isNotEmpty(invalidCodes)) {
            throw new IllegalArgumentException("报文中包含不存在的组织Code:("
                    + String.join(",", invalidCodes) + ")");
        }

        model.setOrgCodes(validCodes);
    }

    public String getUserTag(Long userId, String tagName) {
        // With several rows of that name the first one's value is returned; none gives null.
        List<UserTag> tagList = userTagDao.findByUserIdAndTagName(userId,tagName);
        if(CollectionUtils.isEmpty(tagList)){
            return null;
        }
        UserTag userTag = tagList.get(0);
        return userTag.getTagValue();
    }

    private User createOneUser(UserModel.BatchSave save) {
        // Finds the account whose phone equals the user number, creating it with the given
        // password as is when absent. An existing user with the same tenant and code is returned
        // untouched, so the account id set on save reaches only a newly created user.
        AccountModel.Request.Login query = new AccountModel.Request.Login();
        query.setTelPhone(save.getUserNumber());
        Account account = accountService.findOneByQuery(query);
        if (account == null) {
            AccountModel.Request.Create create = new AccountModel.Request.Create();
            create.setPassword(save.getPassword());
            create.setStatus(1);
            create.setTelPhone(save.getUserNumber());
            create.setEmail(save.getUserEmailAddr());
            account = accountService.saveOriginPassword(create);
        }
        if (account == null) {
            throw new IllegalArgumentException("创建账号失败");
        }
        save.setAccountId(account.getAccountId());
        List<User> users = userDao.findByTenantIdAndUserCode(save.getTenantId(), save.getUserCode());
        users = users.stream().filter(Objects::nonNull).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(users)){
            log.info("查询到用户直接返回");
            return users.stream().findFirst().get();
        }else{
            User entity = new User();
            BeanUtils.copyProperties(save, entity, Stream.of("account").toArray(String[]::new));
            // A null period time defaults to the current time.
            if(entity.getUserPeriodTime() == null){
                entity.setUserPeriodTime(new Date());
            }
            return userDao.saveAndFlush(entity);
        }
    }


    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public List<UserModel.Request.BatchSaveVo> batchCreateOld(List<UserModel.BatchSave> models) {
        // NOT_SUPPORTED runs this method without a transaction and suspends any caller
        // transaction. Each item's exception is caught and recorded as a failure with id 0 and its
        // message, so later items are still processed.
        List<UserModel.Request.BatchSaveVo> batchSaveVo = new ArrayList<>(models.size());
        for (UserModel.BatchSave save : models) {
            try {
                User user = createOneUser(save);
                batchSaveVo.add(new UserModel.Request.BatchSaveVo(user.getId(), true, "", save.getUserNumber()));
            } catch (Exception e) {
                log.warn(e.getMessage(), e);
                batchSaveVo.add(new UserModel.Request.BatchSaveVo(0L, false, e.getMessage(), save.getUserNumber()));
            }
        }
        return batchSaveVo;
    }

    public void bindUserAndOrgs(List<UserModel.Request.BindOrg> bindOrgs) {
        // Groups org-code binding rows per user and persists them in one batch. A blank account,
        // non-positive tenant, unknown account or missing user marks the row failed and skips it;
        // rows marked true only passed these lookups, and the persisting happens afterwards.
        if (CollectionUtils.isEmpty(bindOrgs)) {
            return;
        }

        final Map<String, Long> accountNameMapAccountId = new HashMap<>();
        final Map<Pair<Long, Long>, User> accountIdTenantIdMapUser = new HashMap<>();
        Map<User, Set<String>> userMapOrgCodes = new HashMap<>();
        for (UserModel.Request.BindOrg bindOrg : bindOrgs) {
            String accountName = bindOrg.getAccount();
            if (StringUtils.isBlank(accountName)) {
                bindOrg.setResult(Boolean.FALSE);
                bindOrg.setMsg("account不能为空");
                continue;
            }
            Long tenantId = bindOrg.getTenantId();
            if (tenantId == null || tenantId <= 0) {
                bindOrg.setResult(Boolean.FALSE);
                bindOrg.setMsg("无效的tenantId:" + tenantId);
                continue;
            }

            // Accounts are cached by name and users by (account id, tenant id), so repeated rows
            // reuse the same User instance and collect under one key. For example rows (acc1, t1,
            // O1) and (acc1, t1, O2) give one context with {O1, O2}.
            Long accountId = accountNameMapAccountId.get(accountName);
            if (accountId == null) {
                AccountModel.Request.Login query = new AccountModel.Request.Login();
                // An "@" makes the name an email, a mobile-number match a phone, and anything else
                // a username.
                if (accountName.contains("@")) {
                    query.setEmail(accountName);
                } else if (RegExUtil.checkMobile(accountName)) {
                    query.setTelPhone(accountName);
                } else {
                    query.setUsername(accountName);
                }

                Account account = accountService.findOneByQuery(query);
                if (account == null) {
                    bindOrg.setResult(Boolean.FALSE);
                    bindOrg.setMsg("无效的account:" + accountName);
                    continue;
                }
                accountId = account.getAccountId();
                accountNameMapAccountId.put(accountName, accountId);
            }

            final Pair<Long, Long> accountIdTenantId = Pair.of(accountId, tenantId);
            User user = accountIdTenantIdMapUser.get(accountIdTenantId);
            if (user == null) {
                final List<User> users = userDao.findByTenantIdAndAccountId(tenantId, accountId);
                if (users.isEmpty()) {
                    bindOrg.setResult(Boolean.FALSE);
                    bindOrg.setMsg("找不到对应的user, account:" + accountName + ", tenantId:" + tenantId);
                    continue;
                }
                // Takes the first user of that account in the tenant when there are several.
                user = users.stream().findFirst().get();
                accountIdTenantIdMapUser.put(accountIdTenantId, user);
            }

            Set<String> orgCodes = userMapOrgCodes.get(user);
            if (orgCodes == null) {
                orgCodes = Stream.of(bindOrg.getOrgCode()).collect(Collectors.toSet());
            } else {
                orgCodes.add(bindOrg.getOrgCode());
            }
            userMapOrgCodes.put(user, orgCodes);
            bindOrg.setResult(Boolean.TRUE);
        }

        List<PersistenceUserContext> contexts = new ArrayList<>();
        for (Map.Entry<User, Set<String>> entry : userMapOrgCodes.entrySet()) {
            User user = entry.getKey();
            long userId = user.getId();
            long tenantId = user.getTenantId();
            Set<String> orgCodes = entry.getValue();

            // The request carries only tenant, user and org codes, and the batch context gets no
            // tenant or overwrite flags of its own.
            UserModel.Request.Save userSave = UserModel.Request.Save.builder()
                    .tenantId(tenantId)
                    .userId(userId)
                    .orgCodes(orgCodes)
                    .build();
            PersistenceUserContext context = PersistenceUserContext.of()
                    .user(user)
                    .userId(userId)
                    .userRequest(userSave)
                    .build();
            contexts.add(context);
        }
        PersistenceUserBatchContext batchContext = PersistenceUserBatchContext.of()
                .contexts(contexts)
                .build();

        saveUsersService.persistenceUsers(batchContext);
    }

    public void bindUserAndRoles(List<UserModel.Request.BindRole> bindRoles) {
        // Same flow as bindUserAndOrgs, grouping role codes instead of org codes per user.
        if (bindRoles == null || bindRoles.isEmpty()) {
            return;
        }

        final Map<String, Long> accountNameMapAccountId = new HashMap<>();
        final Map<Pair<Long, Long>, User> accountIdTenantIdMapUser = new HashMap<>();
        Map<User, Set<String>> userMapRoleCodes = new HashMap<>();
        for (UserModel.Request.BindRole bindRole : bindRoles) {
            String accountName = bindRole.getAccount();
            if (StringUtils.isBlank(accountName)) {
                bindRole.setResult(Boolean.FALSE);
                bindRole.setMsg("account不能为空");
                continue;
            }
            Long tenantId = bindRole.getTenantId();
            if (tenantId == null || tenantId <= 0) {
                bindRole.setResult(Boolean.FALSE);
                bindRole.setMsg("无效的tenantId:" + tenantId);
                continue;
            }

            Long accountId = accountNameMapAccountId.get(accountName);
            if (accountId == null) {
                AccountModel.Request.Login query = new AccountModel.Request.Login();
                if (accountName.contains("@")) {
                    query.setEmail(accountName);
                } else if (RegExUtil.checkMobile(accountName)) {
                    query.setTelPhone(accountName);
                } else {
                    query.setUsername(accountName);
                }

                Account account = accountService.findOneByQuery(query);
                if (account == null) {
                    bindRole.setResult(Boolean.FALSE);
                    bindRole.setMsg("无效的account:" + accountName);
                    continue;
                }
                accountId = account.getAccountId();
                accountNameMapAccountId.put(accountName, accountId);
            }

            final Pair<Long, Long> accountIdTenantId = Pair.of(accountId, tenantId);
            User user = accountIdTenantIdMapUser.get(accountIdTenantId);
            if (user == null) {
                final List<User> users = userDao.findByTenantIdAndAccountId(tenantId, accountId);
                if (users.isEmpty()) {
                    bindRole.setResult(Boolean.FALSE);
                    bindRole.setMsg("找不到对应的user, account:" + accountName + ", tenantId:" + tenantId);
                    continue;
                }
                user = users.stream().findFirst().get();
                accountIdTenantIdMapUser.put(accountIdTenantId, user);
            }

            Set<String> roleCodes = userMapRoleCodes.get(user);
            if (roleCodes == null) {
                roleCodes = Stream.of(bindRole.getRoleCode()).collect(Collectors.toSet());
            } else {
                roleCodes.add(bindRole.getRoleCode());
            }
            userMapRoleCodes.put(user, roleCodes);
            bindRole.setResult(Boolean.TRUE);
        }

        List<PersistenceUserContext> contexts = new ArrayList<>();
        for (Map.Entry<User, Set<String>> entry : userMapRoleCodes.entrySet()) {
            User user = entry.getKey();
            long userId = user.getId();
            long tenantId = user.getTenantId();
            Set<String> roleCodes = entry.getValue();

            // Only tenant, user and role codes are sent, so the batch persists role codes alone.
            UserModel.Request.Save userSave = UserModel.Request.Save.builder()
                    .tenantId(tenantId)
                    .userId(userId)
                    .roleCodes(roleCodes)
                    .build();
            PersistenceUserContext context = PersistenceUserContext.of()
                    .user(user)
                    .userId(userId)
                    .userRequest(userSave)
                    .build();
            contexts.add(context);
        }
        PersistenceUserBatchContext batchContext = PersistenceUserBatchContext.of()
                .contexts(contexts)
                .build();

        saveUsersService.persistenceUsers(batchContext);
    }

    public List<User> findByTenantIdAndCode(
            long tenantId,
            String userCode) {
        // Reads only the root attribute group of the users with this code in the tenant.
        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .tenantId(tenantId)
                .userCode(userCode)
                .attributes(Stream.of("root").collect(Collectors.toSet()))
                .build();
        query.setFindOne(Boolean.TRUE);
        return userDao.listAttributes(query, Sort.unsorted());
    }

    private void isLastTenantAdmin(User user, List<RoleUserRel> adminUserRels, int adminCount) {
        // A user is tenant admin when any relation carries its id, and the last admin when the
        // count is also exactly 1. For example relations [u5] with user u5 set both flags true;
        // [u5, u6] set admin true and last false.
        boolean isTenantAdmin = CollectionUtils.isEmpty(adminUserRels) ?
                Boolean.FALSE :
                adminUserRels.stream().anyMatch(rel -> Objects.equals(user.getId(), rel.getUserId()));
        boolean distinctAdmin = adminCount == 1;
        user.setIsTenantAdmin(isTenantAdmin);
        // 是否只有一个管理
        user.setIsLastTenantAdmin(isTenantAdmin && distinctAdmin);
    }

    private List<OrgUserRel> getTenantAdmins(Long tenantId) {
        // Only the first root org of the tenant is used; no tenant or no root gives an empty list.
        if (tenantId == null) {
            return Collections.emptyList();
        }
        List<Long> rootOrgIds = orgStructDao.findRootIdsByTenantId(tenantId);
        if (CollectionUtils.isEmpty(rootOrgIds)) {
            return Collections.emptyList();
        }
        return orgUserRelDao.findAdminsByOrgId(rootOrgIds.get(0));
    }

    private void handleUserOrgs(User user) {
        // Splits orgRoles on commas, sorts the names in String order and re-joins them with the
        // enumeration comma, so "B,A" becomes "A、B"; blank values are left as they are.
        if (StringUtils.isNotBlank(user.getOrgRoles())) {
            String[] orgRoleNames = StringUtils.split(user.getOrgRoles(), ",");
            Arrays.sort(orgRoleNames);
            StringJoiner stringJoiner = new StringJoiner("、");
            Stream.of(orgRoleNames).forEach(stringJoiner::add);
            user.setOrgRoles(stringJoiner.toString());
        }
    }

    /**
     * 当前用户绑定组织 不存在管理员组织
     *
     * @param tenantId      租户id
     * @param currentUserId 当前用户id
     * @param userId        被绑定人员id
     * @param orgIds        绑定组织id集合
     * @param isOverwrite   覆盖绑定组织/覆盖解绑组织
     */
    @Transactional(rollbackFor = Exception.class)
    public UserModel.Response.BindOrgsResult currentUserBindOrgs(Long tenantId, Long currentUserId, Long userId,
                                                                 Set<Long> orgIds, boolean isOverwrite) {
        // 处理管理员
        Set<OrgUserRel> bindedOrgs = orgUserRelDao.findOrgsByUserId(userId);
        // The first root id, if any, is kept so the root is never moved into the permitted set
        // below.
        Optional<Long> optionalRootOrgId = orgStructDao.findRootIdsByTenantId(tenantId).stream().findFirst();

        // bindedOrgIds becomes current orgs plus requested orgs, and that union is what the
        // permission check receives.
        Set<Long> bindedOrgIds = bindedOrgs.stream().map(OrgUserRel::getOrgStructId).collect(Collectors.toSet());
        Set<Long> bindedAdminOrgIds = bindedOrgs.stream().filter(orgUserRel -> orgUserRel.getRelType() == 2).map(OrgUserRel::getOrgStructId).collect(Collectors.toSet());
        // 从处理前已绑定组织集合
        if (CollectionUtils.isNotEmpty(orgIds)) {
            bindedOrgIds.addAll(orgIds);
        }
        // 从所有绑定组织和本次操作权限组织判断是否有权限
        Map<Boolean, Set<Long>> permissionMap = loadOrgService.checkUserOrgPermission(tenantId, currentUserId, bindedOrgIds);

        // The permission map is read with true for permitted and false for not permitted org ids.
        // Example: current {1,2}, requested {2,3}, permitted {1,3}. Binding gives permitted {3}
        // and not permitted {2}; 2 is already bound, so it moves over, giving {2,3} and {}. With
        // overwrite, {1} is unbound as permitted.
        Set<Long> permissionBind = null;
        Set<Long> noPermissionBind = null;
        Set<Long> permissionUnBind = null;
        Set<Long> noPermissionUnBind = null;

        // 校验是否有操作权限
        if (CollectionUtils.isEmpty(orgIds)) {
            // With no requested orgs only overwrite does anything: every current org is a
            // candidate to unbind, split by permission; without overwrite all four sets stay null.
            if (isOverwrite) {
                // 有权限的处理的解绑
                permissionUnBind = bindedOrgIds.stream().filter(item -> permissionMap.get(true).contains(item)).collect(Collectors.toSet());
                // 无权限的组织不处理
                noPermissionUnBind = bindedOrgIds.stream().filter(item -> permissionMap.get(false).contains(item)).collect(Collectors.toSet());
            }
        } else {
            // 有权限的处理的绑定
            permissionBind = SetUtils.intersectionSet(orgIds, permissionMap.get(true));
            // 无权限的组织不处理
            noPermissionBind = SetUtils.intersectionSet(orgIds, permissionMap.get(false));
            // 但是无权限的组织，在本次绑定前已经存在的组织，则需要移动到有权限处理集合中
            Set<Long> onceBindOrgIds = SetUtils.intersectionSet(bindedOrgs.stream().map(OrgUserRel::getOrgStructId).collect(Collectors.toSet()), noPermissionBind);
            // Orgs the operator may not bind but the user already holds are kept bound by moving
            // them into the permitted set, except the root org, which stays in the not-permitted
            // set.
            if (CollectionUtils.isNotEmpty(onceBindOrgIds)) {
                // 根组织不能移动
                optionalRootOrgId.ifPresent(orgUserRel -> onceBindOrgIds.remove(optionalRootOrgId.get()));
                // 处理后有权限的组织集合
                permissionBind.addAll(onceBindOrgIds);
                // 处理后无无权限的组织集合
                noPermissionBind.removeAll(onceBindOrgIds);
            }
            // With overwrite, the union minus the requested ids, that is current orgs not in the
            // request, is unbound, split by permission.
            if (isOverwrite) {
                // 获取本次绑定处理前已绑定的组织id集合
                Set<Long> unBindIds = bindedOrgIds.stream().filter(item -> !orgIds.contains(item)).collect(Collectors.toSet());
                // 获取需要解绑且有权限的组织id
                permissionUnBind = SetUtils.intersectionSet(unBindIds, permissionMap.get(true));
                // 获取需要解绑且无权限的组织id
                noPermissionUnBind = SetUtils.intersectionSet(unBindIds, permissionMap.get(false));
            }
        }
        // 解绑相关处理
        if (CollectionUtils.isNotEmpty(permissionUnBind)) {
            // 不能把管理员组织全解绑
            checkUnBindOrgAdmin(tenantId, userId, permissionUnBind);
            // 解绑组织
            unBindOrgs(tenantId, userId, permissionUnBind, isOverwrite);
        }
        // 绑定组织相关处理
        if (CollectionUtils.isNotEmpty(permissionBind)) {
            // 处理管理员 获取本次绑定组织id与已绑定管理员组织id 交集 获得管理员组织id
            Set<Long> adminOrgIds = SetUtils.intersectionSet(permissionBind, bindedAdminOrgIds);
            // 从 绑定的组织集合去掉 管理员组织后再进行组织关联处理
            permissionBind.removeAll(bindedAdminOrgIds);
            // Unbinding, with its sole-admin check, has already run; permitted orgs the user
            // already administers go in as admin orgs and the rest as ordinary, with strict off.
            bindOrgs(tenantId, userId, permissionBind, adminOrgIds, null, isOverwrite, Boolean.FALSE);
        }
        // Sets that no branch filled stay null in the result.
        UserModel.Response.BindOrgsResult result = new UserModel.Response.BindOrgsResult();
        result.setPermissionBind(permissionBind);
        result.setNoPermissionBind(noPermissionBind);
        result.setPermissionUnBind(permissionUnBind);
        result.setNoPermissionUnBind(noPermissionUnBind);
        return result;
    }

    /**
     * 绑定返回 成功与失败的角色Ids
     */
    @Transactional(rollbackFor = Exception.class)
    public PreRoleModel.Response.UserBindRolesResult bindPreRoles(long tenantId, long userId, Set<Long> bindRoleIds) {
        // Null or empty ids and more than 500 ids are rejected, and the user must exist in the
        // tenant.
        if (CollectionUtils.isEmpty(bindRoleIds)) {
            throw new IllegalArgumentException("绑定的角色数量不能为空");
        }
        if (bindRoleIds.size() > 500) {
            throw new IllegalArgumentException("绑定的角色数量超过 500限制！");
        }
        User user = findByTenantIdAndUserId(tenantId, userId);
        // 查询所有预制角色id
        RoleModel.Request.Query query = RoleModel.Request.Query.builder()
                .tenantId(tenantId)
                .status(1)
                .type(RoleTypeEnum.PRE.value())
                .ids(bindRoleIds)
                .attributes(Stream.of("id").collect(Collectors.toSet()))
                .build();
        // Only active preset roles of this tenant among the requested ids are bound, and the rest
        // are reported as failed. For example {1,2,3} with 1 and 3 valid binds {1,3} and fails
        // {2}.
        List<Role> roles = roleDao.findAttributes(query, Sort.unsorted());
        // 存在的角色Ids
        Set<Long> existRoleIds = roles.stream().map(Role::getId).collect(Collectors.toSet());
        // 错误的角色Ids
        Set<Long> wrongRoleIds = SetUtils.differenceSet(bindRoleIds, existRoleIds);
        // 存在的预制角色进行绑定
        bindRoles(user, existRoleIds, false, false);
        return PreRoleModel.Response.UserBindRolesResult.builder()
                .successRoleIds(existRoleIds)
                .failRoleIds(wrongRoleIds).build();
    }

    /**
     * 解绑返回 成功与失败的角色Ids
     */
    @Transactional(rollbackFor = Exception.class)
    public PreRoleModel.Response.UserUnBindRolesResult unBindPreRoles(long tenantId, long userId, Set<Long> unBindRoleIds) {
        // Only checks that the user exists in the tenant; the loaded user is not used.
        findByTenantIdAndUserId(tenantId, userId);
        // 存在的角色Ids
        Set<Long> existRoleIds;
        // 错误的角色Ids
        Set<Long> wrongRoleIds = null;
        // With ids, only active preset roles among them are unbound and the rest reported as
        // failed; without ids, every preset role bound to the user is unbound whatever its status,
        // and the failed set stays null.
        if (CollectionUtils.isNotEmpty(unBindRoleIds)) {
            // 查询所有预制角色Ids
            RoleModel.Request.Query query = RoleModel.Request.Query.builder()
                    .tenantId(tenantId)
                    .status(1)
                    .type(RoleTypeEnum.PRE.value())
                    .ids(unBindRoleIds)
                    .attributes(Stream.of("id").collect(Collectors.toSet()))
                    .build();
            List<Role> roles = roleDao.findAttributes(query, Sort.unsorted());
            existRoleIds = roles.stream().map(Role::getId).collect(Collectors.toSet());
            wrongRoleIds = SetUtils.differenceSet(unBindRoleIds, existRoleIds);
        } else {
            // 查询被绑定预制角色
            RoleModel.Request.Query query = RoleModel.Request.Query.builder()
                    .tenantId(tenantId)
                    .userId(userId)
                    .type(RoleTypeEnum.PRE.value())
                    .attributes(Stream.of("id").collect(Collectors.toSet()))
                    .build();
            List<Role> roles = roleDao.findAttributes(query, Sort.unsorted());
            existRoleIds = roles.stream().map(Role::getId).collect(Collectors.toSet());
        }
        // 存在的预制角色进行解绑
        if (CollectionUtils.isNotEmpty(existRoleIds)) {
            unbindRoles(tenantId, userId, existRoleIds);
        }
        return PreRoleModel.Response.UserUnBindRolesResult.builder()
                .successRoleIds(existRoleIds)
                .failRoleIds(wrongRoleIds).build();
    }

    /**
     * 要解绑的组织中包含根节点要校验解绑的用户是否为根节点中唯一管理员
     *
     * @param tenantId
     * @param userId
     * @param permissionUnBindIds
     */
    private void checkUnBindOrgAdmin(Long tenantId, Long userId, Set<Long> permissionUnBindIds) {
        // Reads the admins of the first root org and keeps those whose org is being unbound.
        // Exactly one such relation belonging to this user throws; for example root admins [u3]
        // with u3 unbinding the root fails, while [u3, u4] passes.
        List<OrgUserRel> adminRels = getTenantAdmins(tenantId);
        Set<OrgUserRel> unRels = adminRels.stream().filter(rel -> permissionUnBindIds.contains(rel.getOrgStructId())).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(unRels) && unRels.size() == 1) {
            if (unRels.stream().findFirst().get().getUserId().equals(userId)) {
                throw new IllegalArgumentException("该账号是唯一的租户管理员，解绑根组织将导致异常");
            }
        }

    }
}
