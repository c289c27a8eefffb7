/*
 * Serves user records of a multi-tenant system: paged and single lookups, login, saves, deletes,
 * role, org and tag binding, privilege transfer, tenant-manager changes and Excel export. Reads
 * that need extra data build a LoadUserContext for LoadUserService, and several of them then
 * overlay tag-derived fields with setUserTags and reformat org role names with handleUserOrgs.
 * Writes that involve roles, orgs or tags are packed into PersistenceUserContext objects, one per
 * user. These go to SaveUserService, or inside a PersistenceUserBatchContext to SaveUsersService,
 * which fills in the saved user and account. Tag values live in UserTag rows keyed by tag name,
 * with several items joined by commas.
 */
package com.calnelor.business.tenant.service;

import com.google.common.collect.Lists;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.UserModel;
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
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.entity.User_;
import com.calnelor.enums.BaseEnum;
import com.calnelor.enums.SourceTypeEnum;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.query.UserQueryHelper;
import com.calnelor.utils.DateUtils;
import com.calnelor.utils.RegExUtil;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.essential.domain.EntityGraph;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.Operator;
import io.geewit.data.jpa.essential.search.SearchFilter;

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
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;
import javax.validation.ConstraintViolation;
import javax.validation.Validator;
import javax.validation.groups.Default;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.annotation.CacheConfig;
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
 * The two cache names become the defaults for any Spring cache annotation placed on this bean's
 * methods.
 */
@CacheConfig(cacheNames = {"AuthorizedUser", "User"})
@Service
public class UserService {
    private static final Logger log = LoggerFactory.getLogger(UserService.class);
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
    private final RedisTemplate<String, String> redisTemplate;
    private final UserRedisCacheService userRedisCacheService;
    private final TerminalApiServiceImpl terminalApiService;
    private final LoadUserService loadUserService;
    private final SaveUserService saveUserService;
    private final SaveUsersService saveUsersService;
    private final UserPubService userPubService;
    private final Validator validator;
    // The executor is picked by the excelThreadPoolExecutor qualifier. fillExcel runs its loading
    // slices on it and sizes those slices from its core pool size.
    private final ThreadPoolExecutor threadPoolExecutor;

    // All collaborators arrive through this constructor and are held in final fields.
    public UserService(AccountDao accountDao,
                       UserDao userDao, UserTagDao userTagDao, RoleDao roleDao,
                       OrgStructDao orgStructDao, OrgUserRelDao orgUserRelDao, RoleUserRelDao roleUserRelDao,
                       TenantDao tenantDao, AccountService accountService, RoleService roleService, LoadOrgService loadOrgService, RedisTemplate<String, String> redisTemplate, UserRedisCacheService userRedisCacheService, TerminalApiServiceImpl terminalApiService,
                       LoadUserService loadUserService, SaveUserService saveUserService,
                       SaveUsersService saveUsersService,
                       UserPubService userPubService, Validator validator, @Qualifier("excelThreadPoolExecutor") ThreadPoolExecutor threadPoolExecutor) {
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

    // Pages users for a query. The DAO is always asked for the root, account, tenant and
    // roleOrgName attributes as well as any the caller listed. With the detail flag, each user on
    // the page goes through the loader with dimension 0. Every user then gets tenant-admin flags
    // and has its org role names sorted and joined. The admins of the query's tenant are fetched
    // once for the whole page.
    public Page<User> page(UserModel.Request.Query query, Pageable pageable) {
        Set<String> attributes = Stream.of(new String[]{"root", "account", "tenant", "roleOrgName"}).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(query.getAttributes())) {
            attributes.addAll(query.getAttributes());
        }
        // The merged set replaces the query's own attributes, so the caller's query object comes
        // back changed. For example, a request for {"roles"} leaves the query holding five names.
        query.setAttributes(attributes);
        Page<User> result = userDao.findAttributes(query, pageable);
        if (query.isDetail()) {
            for (User user : result) {
                fulfill(user, 0);
            }
        }
        //判断是否是最后一个租户管理员
        List<OrgUserRel> orgUserRelList = getTenantAdmins(query.getTenantId());
        // With a null tenant id the admin list is empty, so isLastTenantAdmin leaves both flags as
        // loaded.
        result.forEach(item -> {
            isLastTenantAdmin(item, orgUserRelList);
            handleUserOrgs(item);
        });
        return result;
    }

    // Plain DAO paging with the caller's specification. None of the admin-flag or org-name
    // handling of the query overload runs here.
    public Page<User> page(Specification<User> specification, Pageable pageable) {
        return this.userDao.findAll(specification, pageable);
    }

    // Builds the specification from the query and fetches through the "User.graph" entity graph,
    // so the associations named by that graph load with the users.
    public List<User> list(UserModel.Request.Query query, Sort sort) {
        Specification<User> specification = UserQueryHelper.querySpecification(query);
        return this.userDao.findAll(specification, sort, EntityGraphs.named("User.graph"));
    }

    // Unlike the query overload, this one passes no entity graph, so associations load as the
    // entity mapping decides.
    public List<User> list(Specification<User> specification, Sort sort) {
        return this.userDao.findAll(specification, sort);
    }

    // Uses queryOneSpecification rather than querySpecification, so its filter can differ from
    // what list and count apply to the same query.
    public Optional<User> findOne(UserModel.Request.Query query) {
        Specification<User> specification = UserQueryHelper.queryOneSpecification(query);
        return this.userDao.findOne(specification);
    }

    public long count(UserModel.Request.Query query) {
        Specification<User> specification = UserQueryHelper.querySpecification(query);
        return this.userDao.count(specification);
    }

    // Single-model save. A missing tenant id becomes 0 and the org id is 0, so the list overload
    // neither loads a tenant nor binds an org. The model is wrapped in a one-element list.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public <S extends UserModel.Request.Save> SaveUserOutput save(S model, boolean isRoleOverwrite, boolean isOrgOverwrite, boolean isTagOverwrite, boolean isAppOverwrite, boolean isMergeAccount, boolean isStrict) {
        if (model.getUserName() != null) {
            model.setUserName(model.getUserName());
        }

        long tenantId = model.getTenantId() != null ? model.getTenantId() : 0L;
        return this.save(tenantId, 0L, Stream.of(model).collect(Collectors.toList()), isRoleOverwrite, isOrgOverwrite, isTagOverwrite, isAppOverwrite, isMergeAccount, isStrict);
    }

    // Registers through a pending binding stored in Redis under "BIND_WX_MP_" plus the open id.
    // Without that key it returns null and saves nothing. A value such as "12#34" sets tenant 12
    // and replaces the model's roles with {34}. A value that does not split into exactly two parts
    // still saves, under tenant 0 with the model's own roles. A non-numeric part makes
    // Long.parseLong throw NumberFormatException.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public <S extends UserModel.Request.Save> SaveUserOutput register(S model, String openId) {
        String bindInfo = this.redisTemplate.opsForValue().get("BIND_WX_MP_" + openId);
        long tenantId = 0L;
        if (bindInfo != null) {
            // 绑定信息格式: 租户id#角色id
            String[] binds = bindInfo.split("#");
            if (binds.length == 2) {
                tenantId = Long.parseLong(binds[0]);
                long roleId = Long.parseLong(binds[1]);
                Set<Long> roles = new HashSet<>();
                roles.add(roleId);
                model.setRoleIds(roles);
            }

            return this.save(tenantId, 0L, Stream.of(model).collect(Collectors.toList()), false, false, false, false, false, false);
        } else {
            return null;
        }
    }

    // Reloads the user through findById, sets the status and flushes before publishing, so a
    // failing write raises here before any message goes out. The published tenant id is the one
    // stored on the user. Unlike the tenant-scoped overload there is no admin check, so status 0
    // is accepted for any user.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void updateStatus(long userId, int status) {
        User existEntity = this.findById(userId);
        existEntity.setStatus(status);
        this.userDao.saveAndFlush(existEntity);
        this.userPubService.sendUserToPubsub(existEntity, existEntity.getTenantId());
    }

    // Central save path that the other save overloads feed. It rejects a null or empty user list
    // and loads the tenant when the id is positive. It copies the overwrite, strict and merge
    // flags and the modules onto one batch context, then adds a per-user context for each request.
    // After SaveUsersService persists the batch, each context's user is copied into a new User for
    // the output.
    @Transactional(rollbackFor = {Exception.class})
    public SaveUserOutput save(SaveUserInput saveUserInput) {
        PersistenceUserBatchContext batchContext = new PersistenceUserBatchContext();
        if (CollectionUtils.isEmpty(saveUserInput.getUsers())) {
            throw new IllegalArgumentException("报文为空");
        } else {
            // A tenant id of 0 or below skips the lookup and leaves the batch context without a
            // tenant. A positive id that matches no tenant throws IllegalArgumentException before
            // anything is persisted.
            if (saveUserInput.getTenantId() > 0L) {
                Tenant tenant = this.tenantDao.findById(saveUserInput.getTenantId()).orElseThrow(() -> {
                    return new IllegalArgumentException("非法的租户id(" + saveUserInput.getTenantId() + ")");
                });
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

            for (UserModel.Request.Save userSave : saveUserInput.getUsers()) {
                PersistenceUserContext userContext = new PersistenceUserContext();
                userContext.setUserRequest(userSave);
                // The same org id is bound to every user in the batch, and only when the org
                // struct is present with a positive id.
                if (saveUserInput.getOrgStruct() != null && saveUserInput.getOrgStruct().getOrgId() > 0L) {
                    userContext.addBindingOrgId(saveUserInput.getOrgStruct().getOrgId());
                }

                batchContext.addContext(userContext);
            }

            // SaveUsersService fills each context's user and account. A context whose user stays
            // null is passed over by the loop below.
            this.saveUsersService.persistenceUsers(batchContext);
            // The output echoes the input tenant id, 0 included, and starts with an empty map that
            // the loop fills.
            SaveUserOutput saveUserOutput = SaveUserOutput.builder().tenantId(saveUserInput.getTenantId()).userResultMap(new HashMap<>()).build();

            for (PersistenceUserContext context : batchContext.getContexts()) {
                User user = context.getUser();
                if (user != null) {
                    User newUser = new User();
                    // Copying into a fresh User leaves out account, tenant, orgUserRels and
                    // roleUserRels. The output therefore carries no association of the persisted
                    // entity except the context's account, which is set next when present.
                    BeanUtils.copyProperties(user, newUser, Stream.of("account", "tenant", "orgUserRels", "roleUserRels").toArray(String[]::new));
                    Account account = context.getAccount();
                    if (account != null) {
                        newUser.setAccount(account);
                    }

                    if (user.getId() == null) {
                        log.info("user.getId() == null, continue");
                        continue;
                    }

                    // A user whose id is still null is logged and not stored.
                    saveUserOutput.putUser(newUser.getId(), newUser);
                }
            }

            return saveUserOutput;
        }
    }

    /**
     * 根据tenantId,userCode 查询用户
     */
    public Optional<User> findUserByTenantIdAndUserCode(Long tenantId, String userCode, Boolean merge, EntityGraph entityGraph) {
        List<User> users;
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setUserCode(userCode);
        if (entityGraph == null) {
            users = this.userDao.findAll(UserQueryHelper.querySpecification(query));
        } else {
            users = this.userDao.findAll(UserQueryHelper.querySpecification(query), entityGraph);
        }
        if (CollectionUtils.isEmpty(users)) {
            return Optional.empty();
        }
        if (merge && users.size() > 1) {
            log.error("合并的用户存在两条以上记录tenantId:{},userCode:{},merge:{}:size:{}", tenantId, userCode, true, users.size());
            throw new IllegalStateException("合并的用户存在两条以上记录 userCode:" + userCode);
        }
        User user = this.findOneValidUser(users);
        return Optional.of(user);
    }

    // Returns the first user of the account in the tenant, whatever its status, loaded with
    // "User.graph". Returns null when there is none.
    public User findUserByTenantIdAndAccountIdWithoutStatus(Long tenantId, Long accountId) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountId(accountId);
        query.setTenantId(tenantId);
        List<User> userList = this.userDao.findAll(UserQueryHelper.querySpecification(query), EntityGraphs.named("User.graph"));
        return !CollectionUtils.isEmpty(userList) ? userList.get(0) : null;
    }


    // Checks the tenant with existsById for any id, so 0 is rejected unless a tenant 0 exists. It
    // then wraps the model with the given org struct and the model's modules. The central save
    // loads the tenant again when the id is positive.
    @Transactional(rollbackFor = {Exception.class})
    public SaveUserOutput save(long tenantId, OrgStruct orgStruct, UserModel.Request.Save userSaveModel, boolean isRoleOverwrite, boolean isOrgOverwrite, boolean isTagOverwrite, boolean isAppOverwrite, boolean isMergeAccount, boolean isStrict) {
        if (!this.tenantDao.existsById(tenantId)) {
            throw new IllegalArgumentException("不合法的租户id(" + tenantId + ")");
        } else {
            List<UserModel.Request.Save> models = Stream.of(userSaveModel).collect(Collectors.toList());
            SaveUserInput saveUserInput = SaveUserInput.builder()
                    .tenantId(tenantId)
                    .orgStruct(orgStruct)
                    .users(models)
                    .modules(userSaveModel.getModules())
                    .isRoleOverwrite(isRoleOverwrite)
                    .isOrgOverwrite(isOrgOverwrite)
                    .isAppOverwrite(isAppOverwrite)
                    .isTagOverwrite(isTagOverwrite)
                    .isMergeAccount(isMergeAccount).
                            isStrict(isStrict).build();
            SaveUserOutput saveUserOutput = this.save(saveUserInput);
            return saveUserOutput;
        }
    }

    // List save that first resolves ids into entities. Assert.notEmpty throws
    // IllegalArgumentException for a null or empty list. A positive tenant id must exist, and a
    // positive org id must name an org. Modules are passed as null.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public SaveUserOutput save(long tenantId, long orgId, List<UserModel.Request.Save> models, boolean isRoleOverwrite, boolean isOrgOverwrite, boolean isTagOverwrite, boolean isAppOverwrite, boolean isMergeAccount, boolean isStrict) {
        Assert.notEmpty(models, "没有有效报文");
        Tenant tenant = null;
        if (tenantId > 0L) {
            tenant = this.tenantDao.findById(tenantId).orElseThrow(() -> {
                return new IllegalArgumentException("不合法的租户id(" + tenantId + ")");
            });
        }

        OrgStruct orgStruct = null;
        if (orgId > 0L) {
            Optional<OrgStruct> orgStructOptional;
            // With a tenant, the org must belong to it and loads through "Org.graph.company".
            // Without one, it is found by id alone through "Org.graph", in any tenant.
            if (tenant != null) {
                OrgModel.Request.Query query = new OrgModel.Request.Query();
                query.setTenantId(tenantId);
                query.setOrgId(orgId);
                orgStructOptional = this.orgStructDao.findOne(OrgQueryHelper.querySpecification(query), EntityGraphs.named("Org.graph.company"));
            } else {
                orgStructOptional = this.orgStructDao.findById(orgId, EntityGraphs.named("Org.graph"));
            }

            if (!orgStructOptional.isPresent()) {
                String message = "不合法的组织id(" + orgId + ")和租户id(" + tenantId + ")";
                log.warn(message);
                throw new IllegalArgumentException(message);
            }

            orgStruct = orgStructOptional.get();
            // The org's tenant is replaced by the tenant entity loaded above.
            if (tenant != null) {
                orgStruct.setTenant(tenant);
            }
        }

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
        SaveUserOutput saveUserOutput = this.save(saveUserInput);
        return saveUserOutput;
    }

    // Loads the user and copies the request onto it, except the account. It then persists through
    // SaveUserService with a context built from the request: overwrite on, strict off, account
    // merge on, and org ids and modules from the model. The returned user is the one the
    // persistence step left on the context.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public User update(long userId, UserModel.Request.Save model) {
        User existEntity = this.findById(userId);
        // A blank user code such as "  " is turned into null before the copy and before it reaches
        // the persistence context.
        if (StringUtils.isBlank(model.getUserCode())) {
            model.setUserCode(null);
        }

        BeanUtils.copyProperties(model, existEntity, Stream.of("account").toArray(String[]::new));
        PersistenceUserContext userContext = PersistenceUserContext.of().userRequest(model).modules(model.getModules()).bindingOrgIds(model.getOrgIds()).isOverwrite(Boolean.TRUE).strict(Boolean.FALSE).isMergeAccount(Boolean.TRUE).build();
        this.saveUserService.persistenceUser(userContext);
        return userContext.getUser();
    }


    @Transactional(
            readOnly = true
    )
    public User findById(Long userId) {
        return this.findById(userId, 0);
    }

    // Loads through LoadUserService with the given extra-info dimension, then overlays tag fields
    // and formats org role names. The one-argument overload passes dimension 0.
    @Transactional(
            readOnly = true
    )
    public User findById(Long userId, int extraInfoDimension) {
        LoadUserContext context = LoadUserContext.builder()
                .userId(userId)
                .extraInfoDimension(extraInfoDimension)
                .build();
        this.loadUserService.loadUser(context);
        User user = context.getUser();
        setUserTags(user);
        handleUserOrgs(user);
        return user;
    }

    // Looks up by user id and login id with no tenant. The admin-flag step inside the delegate
    // therefore gets an empty list and leaves those flags as loaded.
    @Transactional(
            readOnly = true
    )
    public User findByLoginId(long userId, String loginId, String modules, int extraInfoDimension) {
        log.info("findByLoginId,userId:{},loginId:{},extraInfoDimension:{}", userId, loginId, extraInfoDimension);
        return this.findByTenantIdAndUserIdAndLoginId(null, userId, loginId, modules, extraInfoDimension);
    }

    // Direct DAO lookup. No loader, tag or admin handling is applied.
    @Transactional(
            readOnly = true
    )
    public Optional<User> findOptionalByTenantIdAndUserId(long tenantId, long userId) {
        return this.userDao.findTenantIdAndUserId(tenantId, userId);
    }

    @Transactional(
            readOnly = true
    )
    public User findByTenantIdAndUserId(long tenantId, long userId, String modules, Integer extraInfoDimension) {
        return this.findByTenantIdAndUserIdAndLoginId(tenantId, userId, null, modules, extraInfoDimension);
    }

    // Full load in which the loader receives tenant id, user id, login id, modules and dimension
    // together. Tags and admin flags are then set, with the admin list taken from the tenant's
    // first root org, and org role names are formatted.
    @Transactional(
            readOnly = true
    )
    public User findByTenantIdAndUserIdAndLoginId(Long tenantId, long userId, String loginId, String modules, Integer extraInfoDimension) {
        log.info("findByTenantIdAndUserIdAndLoginId(tenantId:{},userId:{},loginId:{},modules:{},extraInfoDimension:{})", tenantId, userId, loginId, modules, extraInfoDimension);
        LoadUserContext context = LoadUserContext.builder()
                .tenantId(tenantId)
                .userId(userId)
                .loginId(loginId)
                .modules(modules)
                .extraInfoDimension(extraInfoDimension)
                .build();
        this.loadUserService.loadUser(context);
        User user = context.getUser();
        setUserTags(user);

        //判断是否是最后一个租户管理员
        List<OrgUserRel> orgUserRelList = getTenantAdmins(tenantId);
        this.isLastTenantAdmin(user, orgUserRelList);

        handleUserOrgs(user);
        return user;
    }


    // Logs in by account. It finds the account and validates the password, then keeps the
    // account's users whose status is not 0 and whose expiry is unset or passes
    // DateUtils.afterNow. The first kept user is returned with the account, the set of all kept
    // tenants and the loader's extra info. No user, or no kept user, raises
    // IllegalArgumentException, with a different message for each case.
    public User login(AccountModel.Request.Login login, int extraInfoDimension) {
        Account account = this.accountService.findOneByLogin(login);
        this.accountService.validPassword(login, account);
        List<User> users = this.userDao.findByAccountId(account.getAccountId());
        if (users.isEmpty()) {
            String message = "未找到用户实体(accountId:" + account.getAccountId() + ")";
            throw new IllegalArgumentException(message);
        } else {
            // Example: users listed with statuses 0, 1 and 2 and no expiry keep the second and
            // third. The one with status 1 is returned because it is first among those kept.
            users = users.stream().filter((e) -> {
                return e.getStatus() != 0 && (e.getExpiredDate() == null || DateUtils.afterNow(e.getExpiredDate(), true));
            }).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(users)) {
                String message = "未找到有效状态的用户实体(accountId:" + account.getAccountId() + ")";
                throw new IllegalArgumentException(message);
            } else {
                Set<Long> tenantIds = users.stream().map(User::getTenantId).collect(Collectors.toSet());
                // The flag is set when the stored flag is already true or the password is at least
                // 90 days old. A stored true is not cleared here.
                Boolean changePwd = this.needModifyPassword(account.getPwdLastUpdateTime());
                account.setChangePasswordFlag(changePwd || account.getChangePasswordFlag());
                User user = users.get(0);
                user.setTenantIds(tenantIds);
                user.setAccount(account);
                // The loader runs before the account fields are copied in, so username, email and
                // mobile always come from the account rather than from what the loader set.
                this.fulfill(user, extraInfoDimension);
                user.setUsername(account.getUsername());
                user.setEmail(account.getEmail());
                user.setMobile(account.getTelPhone());
                return user;
            }
        }
    }

    // Finds all users of the account behind the username and prefers the first with status 1,
    // falling back to the first user. Account, username, email and mobile are set before the
    // loader runs, and tags are overlaid last.
    public User findByUsername(String username, int extraInfoDimension) {
        Account account = this.accountService.findOneByUsername(username);
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountId(account.getAccountId());
        List<User> users = this.list(query, Sort.unsorted());
        if (users.isEmpty()) {
            String message = MessageFormat.format("不存在id({0})的Account", account.getAccountId());
            throw new IllegalArgumentException(message);
        } else {
            Set<Long> tenantIds = users.stream().map(User::getTenantId).collect(Collectors.toSet());
            Optional<User> optionalUser = users.stream().filter((u) -> {
                return 1 == u.getStatus();
            }).findFirst();
            // Example: statuses 2 then 1 return the second user with tenantIds set. Statuses 2
            // then 0 return the first user with tenantIds left as loaded, since the set is applied
            // only to a status-1 match.
            User user = users.get(0);
            if (optionalUser.isPresent()) {
                user = optionalUser.get();
                user.setTenantIds(tenantIds);
            }

            user.setAccount(account);
            user.setUsername(account.getUsername());
            user.setEmail(account.getEmail());
            user.setMobile(account.getTelPhone());
            this.fulfill(user, extraInfoDimension);
            this.setUserTags(user);
            return user;
        }
    }

    // Resolves the user from tenant code and account username in the loader and overlays tags. Org
    // role names are not reformatted here.
    public User findByTenantCodeAndUsername(String tenantCode, String username, int extraInfoDimension) {
        LoadUserContext context = LoadUserContext.builder()
                .tenantCode(tenantCode)
                .accountUsername(username)
                .extraInfoDimension(extraInfoDimension)
                .build();
        this.loadUserService.loadUser(context);
        User user = context.getUser();
        this.setUserTags(user);
        return user;
    }

    // Runs the loader on an existing user with the given dimension and returns the user left on
    // the context. Every caller in this class ignores that return and keeps using the instance it
    // passed in.
    private User fulfill(User user, Integer extraInfoDimension) {

        LoadUserContext context = LoadUserContext.builder()
                .user(user)
                .extraInfoDimension(extraInfoDimension)
                .build();
        this.loadUserService.loadUser(context);
        user = context.getUser();
        return user;
    }

    // Resets the four tag-backed fields to empty strings before reading, so a user without a
    // matching tag shows "" rather than an earlier value. Each UserTag row with a known name sets
    // its field, and a later row of the same name overwrites an earlier one. Unknown names are
    // ignored and rows with a null name are skipped. A null user, or a user without an id, is left
    // untouched.
    private void setUserTags(User user) {

        if (user == null || user.getId() == null) {
            return;
        }
        user.setInvoiceType("");
        user.setPrintingEquipment("");
        user.setTicketOpeningTerminal("");
        user.setBusinessExtensionAttribute("");

        List<UserTag> userTags = this.userTagDao.findByUserId(user.getId());
        if (!userTags.isEmpty()) {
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
                }
            }
        }

    }

    // Loads the user through findById, then deletes the user row, its org relations, its role
    // relations and its tags. All of this runs in one transaction, so an exception in any step
    // rolls back the rest. Org relations are fetched and deleted as entities; role relations and
    // tags are deleted by user id.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void deleteById(long userId) {
        User existUser = this.findById(userId);
        this.userDao.deleteById(existUser.getId());
        OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder().userId(userId).build();
        List<OrgUserRel> deletingOrgUserRels = this.orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
        if (!deletingOrgUserRels.isEmpty()) {
            this.orgUserRelDao.deleteAll(deletingOrgUserRels);
        }

        this.roleUserRelDao.deleteByUserId(userId);
        this.userTagDao.deleteByUserId(userId);
    }

    // Same cleanup as deleteById, but it first checks through findOne that the user belongs to the
    // tenant. If it does not, IllegalArgumentException is thrown naming both ids. The user is not
    // run through the loader.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void deleteByTenantIdAndUserId(long tenantId, long userId) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setUserId(userId);
        this.findOne(query).orElseThrow(() -> {
            return new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")");
        });
        this.userDao.deleteById(userId);
        OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder().userId(userId).build();
        List<OrgUserRel> deletingOrgUserRels = this.orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
        if (!deletingOrgUserRels.isEmpty()) {
            this.orgUserRelDao.deleteAll(deletingOrgUserRels);
        }

        this.userTagDao.deleteByUserId(userId);
        this.roleUserRelDao.deleteByUserId(userId);
    }

    // Finds the user within the tenant when a positive tenant id is given, otherwise by id alone
    // with the account graph. It throws IllegalArgumentException when the user is absent, before
    // delegating to the user-based overload.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void bindRoles(Long tenantId, long userId, Collection<Long> allRoleIds, boolean isOverwrite, boolean isStrict) {
        User existEntity;
        if (tenantId != null && tenantId > 0L) {
            UserModel.Request.Query query = new UserModel.Request.Query();
            query.setUserId(userId);
            query.setTenantId(tenantId);

            existEntity = this.findOne(query).orElseThrow(() -> {
                return new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")");
            });
        } else {
            existEntity = this.findUserById(userId).orElseThrow(() -> {
                return new IllegalArgumentException("未找到用户实体(userId:" + userId + ")");
            });
        }

        this.bindRoles(existEntity, allRoleIds, isOverwrite, isStrict);
    }

    // Delegates to SaveUserService with the user's own tenant id. The role ids are copied into a
    // HashSet, so duplicates collapse and a null collection throws NullPointerException.
    // isOverwrite goes in as the role-overwrite flag and isStrict as strict.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void bindRoles(User user, Collection<Long> allRoleIds, boolean isOverwrite, boolean isStrict) {
        log.info("tenantId:{},isOverwrite = {}, isStrict = {}" ,user.getTenantId(),isOverwrite,isStrict);
        PersistenceUserContext context = PersistenceUserContext.of().user(user).tenantId(user.getTenantId()).bindingRoleIds(new HashSet<>(allRoleIds)).isRoleOverwrite(isOverwrite).strict(isStrict).build();
        this.saveUserService.bindRoles(context);
    }

    // Both branches query by user id; only a positive tenant id adds the tenant filter, and
    // otherwise the branches differ only in the error text. The context always turns org overwrite
    // and org cascade on. The caller's overwrite flag goes to the general overwrite setting, and
    // the tenant id is passed as given, null included.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void bindOrgs(Long tenantId, long userId, Collection<Long> orgIds, String modules, boolean isOverwrite, boolean isStrict) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setUserId(userId);

        User existEntity;
        if (tenantId != null && tenantId > 0L) {
            query.setTenantId(tenantId);

            existEntity = this.findOne(query).orElseThrow(() -> {
                return new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")");
            });
        } else {
            existEntity = this.findOne(query).orElseThrow(() -> {
                return new IllegalArgumentException("未找到用户实体(userId:" + userId + ")");
            });
        }

        PersistenceUserContext context = PersistenceUserContext.of().user(existEntity).modules(modules).isOverwrite(isOverwrite).strict(isStrict).tenantId(tenantId).bindingOrgIds(new HashSet<>(orgIds)).isOrgOverwrite(Boolean.TRUE).isOrgCascade(Boolean.TRUE).build();
        this.saveUserService.bindOrgs(context);
    }



    // Tenant-scoped status change. It loads the user with dimension 0 and refuses status 0 for a
    // user whose isAdmin is true, throwing IllegalArgumentException. Other values are stored with
    // save and published with the caller's tenant id.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void updateStatus(long tenantId, long userId, int status) {
        User existEntity = this.findByTenantIdAndUserId(tenantId, userId, null, 0);
        if (status == 0 && existEntity.isAdmin()) {
            throw new IllegalArgumentException("不能禁用租户管理员");
        } else {
            existEntity.setStatus(status);
            this.userDao.save(existEntity);
            this.userPubService.sendUserToPubsub(existEntity, tenantId);
        }
    }

    // Returns the first id the DAO yields for the tenant and code, or null when there is none.
    // With several matches the rest are ignored.
    public Long findIdByTenantIdAndCode(long tenantId, String userCode) {
        List<Long> userIds = this.userDao.selectIdsByTenantIdAndUserCode(tenantId, userCode);
        return userIds.isEmpty() ? null : userIds.stream().findFirst().get();
    }


    // A null or empty role list returns at once, without checking that the user exists. Otherwise
    // the user is found, filtered by tenant only when the id is positive. SaveUserService then
    // removes the given roles with overwrite off.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void unbindRoles(long tenantId, long userId, Collection<Long> roleIds) {
        if (roleIds != null && !roleIds.isEmpty()) {
            UserModel.Request.Query query = new UserModel.Request.Query();
            query.setUserId(userId);

            User existEntity;
            if (tenantId > 0L) {
                query.setTenantId(tenantId);
                existEntity = this.findOne(query).orElseThrow(() -> {
                    return new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")");
                });
            } else {
                existEntity = this.findOne(query).orElseThrow(() -> {
                    return new IllegalArgumentException("未找到用户实体(userId:" + userId + ")");
                });
            }

            PersistenceUserContext context = PersistenceUserContext.of().user(existEntity).isOverwrite(false).build();
            context.addUnbindingRoleIds(roleIds);
            this.saveUserService.unbindRoles(context);
        }
    }

    // Sets userId on save models that lack one when they match an existing user. Models that are
    // null or already carry a positive user id are skipped. Only a telephone number triggers an
    // account lookup. With an email or user code alone, the placeholder account keeps a null id
    // and the model is left as is.
    public void filterUser(List<UserModel.Request.Save> models) {

        for (UserModel.Request.Save create : models) {
            if (null == create) {
                continue;
            }

            Long userId = 0L;
            Account account = new Account();
            AccountModel.Request.Save createAccount = create.getAccount();
            if (null != create.getUserId() && create.getUserId() > 0L) {
                continue;
            }

            if (createAccount != null) {
                if (StringUtils.isNotBlank(createAccount.getTelPhone())) {
                    account = this.accountDao.findByTelPhone(createAccount.getTelPhone());
                } else if (StringUtils.isNotBlank(createAccount.getEmail())) {
                    ;
                } else if (StringUtils.isNotBlank(create.getUserCode())) {
                    ;
                }
            }

            // Example: the phone finds account 8 and the tenant is 3. If tenant 3 has a user of
            // account 8, that user's id is used. Otherwise a user with the model's non-blank user
            // code in tenant 3 is looked up, and its id is set only when positive. A null or 0
            // tenant id leaves the model unchanged.
            if (null != account && null != account.getAccountId() && account.getAccountId() != 0L) {
                Long accountId = account.getAccountId();
                if (create.getTenantId() != null && create.getTenantId() != 0L) {
                    List<User> users = this.userDao.findByTenantIdAndAccountId(create.getTenantId(), accountId);
                    User user = (User) users.stream().findFirst().orElse(null);
                    if (null == user) {
                        if (StringUtils.isNotBlank(create.getUserCode())) {
                            userId = this.findIdByTenantIdAndCode(create.getTenantId(), create.getUserCode());
                        }
                    }

                    if (null != user) {
                        create.setUserId(user.getId());
                    } else if (null != userId && userId > 0L) {
                        create.setUserId(userId);
                    }
                }
            }
        }
    }

    // Builds flat export rows for the given user ids. Users are loaded with the account graph,
    // then each user's orgs and roles are fetched by separate service calls. Status 1, 0 and 2 map
    // to labels, and any other status leaves the label unset. Org and role names and codes are
    // joined with "/" in the order the services return them.
    public List<UserExportDto> getExportData(List<Long> userIds) {
        SearchFilter searchFilter = SearchFilter.build("id", Operator.IN, userIds.toArray());
        Specification<User> specification = DynamicSpecifications.bySearchFilter(Stream.of(searchFilter).collect(Collectors.toList()));
        List<User> users = this.userDao.findAll(specification, Sort.unsorted(), EntityGraphs.named("User.graph.account"));
        List<UserExportDto> userExportDtos = new ArrayList();
        users.forEach((user) -> {
            List<OrgStruct> orgs = this.loadOrgService.listByTenantIdAndUserId(user.getTenantId(), user.getId(), null, null);
            List<Role> roles = this.roleService.listByUserId(user.getId());
            Account account = user.getAccount();
            UserExportDto dto = new UserExportDto();
            dto.setUserName(user.getUserName());
            dto.setUserCode(user.getUserCode());
            dto.setUserNumber(user.getUserNumber());
            dto.setUserId(user.getId().toString());
            if (1 == user.getStatus()) {
                dto.setStatus("启用");
            } else if (0 == user.getStatus()) {
                dto.setStatus("未启用");
            } else if (2 == user.getStatus()) {
                dto.setStatus("停用");
            }

            dto.setEmail(account.getEmail());
            dto.setTelPhone(account.getTelPhone());
            dto.setAccountName(account.getUsername());
            List<UserTag> tags = user.getUserTags();
            this.setUserExportDto(tags, dto);
            if (!CollectionUtils.isEmpty(orgs)) {
                dto.setOrgNames((String) orgs.stream().map(OrgStruct::getOrgName).collect(Collectors.joining("/")));
                dto.setOrgCodes((String) orgs.stream().map(OrgStruct::getOrgCode).collect(Collectors.joining("/")));
            }

            if (!CollectionUtils.isEmpty(roles)) {
                dto.setRoleCodes((String) roles.stream().map(Role::getCode).collect(Collectors.joining("/")));
                dto.setRoleNames((String) roles.stream().map(Role::getName).collect(Collectors.joining("/")));
            }

            userExportDtos.add(dto);
        });
        return userExportDtos;
    }

    private void setUserExportDto(List<UserTag> tags, UserExportDto dto) {
        if (!CollectionUtils.isEmpty(tags)) {
            for (UserTag tag : tags) {
                this.setUserExportDtoTags(dto, tag);
            }

        }
    }

    // Each known tag's value is trimmed and its commas turned into "/", so " a,b " becomes "a/b";
    // a null value becomes "". Any other name, businessExtensionAttribute included, is only logged
    // at warn.
    private void setUserExportDtoTags(UserExportDto dto, UserTag tag) {
        String invoiceType;
        String printingEquipment;
        String ticketOpeningTerminal;
        switch (tag.getTagName()) {
            case "invoiceType":
                invoiceType = StringUtils.trimToEmpty(tag.getTagValue());
                invoiceType = invoiceType.replaceAll(",", "/");
                dto.setInvoices(invoiceType);
                break;
            case "printingEquipment":
                printingEquipment = StringUtils.trimToEmpty(tag.getTagValue());
                printingEquipment = printingEquipment.replaceAll(",", "/");
                dto.setPrintingEquipment(printingEquipment);
                break;
            case "ticketOpeningTerminal":
                ticketOpeningTerminal = StringUtils.trimToEmpty(tag.getTagValue());
                ticketOpeningTerminal = ticketOpeningTerminal.replaceAll(",", "/");
                dto.setTicketOpeningTerminal(ticketOpeningTerminal);
                break;
            default:
                log.warn("tagName:{},tagValue:{}", tag.getTagName(), tag.getTagValue());
        }

    }

    // Reads the parentIds paths of the user's orgs and gathers every org whose parentIds starts
    // with one of them. The match uses a LIKE pattern with "%" appended unless it is already
    // there. A user with no orgs gives an empty path set and no child lookup.
    @Transactional
    public void fixUserOrg(User user) {
        Set<Long> orgIds = this.orgUserRelDao.findOrgIdsByUserId(user.getId());
        Set<String> parentIdsSet;
        if (orgIds.isEmpty()) {
            parentIdsSet = new HashSet();
        } else {
            parentIdsSet = this.orgStructDao.findParentIdsByOrgIds(orgIds);
        }

        Set<Long> descendantOrgIds = new HashSet();

        for (String parentIds : parentIdsSet) {
            Set<Long> childrenOrgIds = this.orgStructDao.findOrgIdsByParentIdsLike(StringUtils.appendIfMissing(parentIds, "%", new CharSequence[0]));
            descendantOrgIds.addAll(childrenOrgIds);
        }

    }

    // One basic-info row per user. Account properties are copied first and user properties second,
    // so a property both share takes the user's value. Sex 0 exports as "男" and any other non-null
    // value as "女". A source type that matches no SourceTypeEnum exports as "未知".
    private List<UserExportDTO> buildUserForExport(List<User> userList) {
        return (List) userList.stream().map((user) -> {
            UserExportDTO userDTO = new UserExportDTO();
            BeanUtils.copyProperties(user.getAccount(), userDTO);
            BeanUtils.copyProperties(user, userDTO);
            userDTO.setUserName(user.getUserName());
            userDTO.setChangePasswordFlag(user.getAccount().getChangePasswordFlag() ? 1 : 0);
            userDTO.setName(user.getUserName());
            if (user.getUserSex() != null) {
                userDTO.setUserSex(user.getUserSex() == 0 ? "男" : "女");
            }

            SourceTypeEnum sourceTypeEnum = (SourceTypeEnum) BaseEnum.getEnum(SourceTypeEnum.class, user.getSourceType());
            String sourceType = Objects.isNull(sourceTypeEnum) ? "未知" : sourceTypeEnum.getSourceTypeDesc();
            userDTO.setSourceType(sourceType);
            userDTO.setStatus(user.getStatus().toString());
            userDTO.setExpiredDate(user.getExpiredDate() != null ? user.getExpiredDate().toString() : null);
            return userDTO;
        }).collect(Collectors.toList());
    }

    // One row per user per current org. Each row holds the account's properties and the org's
    // code, name and tax number, plus its company numbers joined by commas. It reads currentOrgs,
    // which fillExcel loads before any sheet is built.
    private List<UserOrgExportDTO> buildUserOrgForExport(List<User> userList) {
        List<UserOrgExportDTO> all = Lists.newArrayList();

        for (User user : userList) {
            List<UserOrgExportDTO> userOrgExportDTOList = (List) user.getCurrentOrgs().stream().map((org) -> {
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

    // One row per user per role, holding the account's properties and the role code and name.
    private List<UserRoleExportDTO> buildUserRoleForExport(List<User> userList) {
        List<UserRoleExportDTO> all = Lists.newArrayList();

        for (User user : userList) {
            List<UserRoleExportDTO> userRoleExportDTOList = (List) user.getRoles().stream().map((role) -> {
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

    // Splits each invoiceType tag, matched without regard to case, into one row per item, so "A,B"
    // yields two rows for the user. distinct then drops rows that are equal under UserTagDTO's
    // equals across all users.
    private List<UserTagDTO> buildUserInvoiceTypeExport(List<User> userList) {
        List<UserTagDTO> all = (List) userList.stream().map((user) -> {
            List<UserTagDTO> invoiceList = Lists.newArrayList();

            for (UserTag userTag : user.getUserTags()) {
                if ("invoiceType".equalsIgnoreCase(userTag.getTagName())) {
                    String[] invoices = userTag.getTagValue().split(",");
                    Arrays.stream(invoices).forEach((inv) -> {
                        UserTagDTO tag = new UserTagDTO();
                        tag.setUsername(user.getAccount().getUsername());
                        tag.setTelPhone(user.getAccount().getTelPhone());
                        tag.setEmail(user.getAccount().getEmail());
                        tag.setInvoiceType(inv);
                        invoiceList.add(tag);
                    });
                }
            }

            return invoiceList;
        }).flatMap(Collection::stream).distinct().collect(Collectors.toList());
        return all;
    }

    // For each ticketOpeningTerminal tag with a value, queries the terminal service once for all
    // its items and emits one row per item. An item missing from the returned map keeps only the
    // account fields and its own name. Company name and tax number are filled only when the
    // company info is present.
    private List<UserTerminalDTO> buildUserTerminalExport(List<User> userList) {
        return (List) userList.stream().map((user) -> {
            List<UserTerminalDTO> terminalList = Lists.newArrayList();

            for (UserTag userTag : user.getUserTags()) {
                if ("ticketOpeningTerminal".equalsIgnoreCase(userTag.getTagName()) && StringUtils.isNotEmpty(userTag.getTagValue())) {
                    String[] terminals = userTag.getTagValue().split(",");
                    Map<String, MsTerminalQueryResponseInfo> resultMap = this.terminalApiService.getTerminalMap(Arrays.asList(terminals));

                    for (String terminal : terminals) {
                        UserTerminalDTO dto = new UserTerminalDTO();
                        BeanUtils.copyProperties(user.getAccount(), dto);
                        dto.setTicketOpeningTerminal(terminal);
                        MsTerminalQueryResponseInfo terminalInfo = (MsTerminalQueryResponseInfo) resultMap.get(terminal);
                        if (terminalInfo != null) {
                            if (terminalInfo.getCompanyInfo() != null) {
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

    // Same pattern as the terminal sheet, applied to printingEquipment tags. It uses the device
    // map and takes the device number as devNum.
    private List<UserTerminalDTO> buildUserEquipmentExport(List<User> userList) {
        return (List) userList.stream().map((user) -> {
            List<UserTerminalDTO> equipmentList = Lists.newArrayList();

            for (UserTag userTag : user.getUserTags()) {
                if ("printingEquipment".equalsIgnoreCase(userTag.getTagName()) && StringUtils.isNotEmpty(userTag.getTagValue())) {
                    String[] strings = userTag.getTagValue().split(",");
                    Map<String, MsDeviceInfo> resultMap = this.terminalApiService.getDeviceMap(Arrays.asList(strings));

                    for (String equipment : strings) {
                        UserTerminalDTO dto = new UserTerminalDTO();
                        BeanUtils.copyProperties(user.getAccount(), dto);
                        dto.setPrintingEquipment(equipment);
                        MsDeviceInfo terminalInfo = (MsDeviceInfo) resultMap.get(equipment);
                        if (terminalInfo != null) {
                            if (terminalInfo.getCompanyInfo() != null) {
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

    // Emits exactly one row per user. When the user has a businessExtensionAttribute tag, the row
    // gets the account properties and the value of the last such tag. A user without that tag
    // yields an empty row.
    private List<UserTagDTO> buildUserExtExport(List<User> userList) {
        return (List) userList.stream().map((user) -> {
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

    // Writes the requested sheets for a list of users; an empty or null list writes nothing. Users
    // are first loaded in parallel slices with the currentOrgs dimension, then rebuilt into one
    // list in their original order. Each sheet name is matched to a builder, and names that match
    // no case are skipped.
    public void fillExcel(List<User> userList, SimpleExcelWriter simpleExcelWriter, Collection<String> sheets) {
        if (!CollectionUtils.isEmpty(userList)) {
            // The list is cut into slices sized by the core pool size. Example: 10 users with core
            // size 4 give a slice size of 10/4 = 2, so five slices. 3 users with core size 4 give
            // a size of 1 and three slices.
            int partitionSize = userList.size() > this.threadPoolExecutor.getCorePoolSize() ? userList.size() / this.threadPoolExecutor.getCorePoolSize() : 1;
            List<List<User>> partitionList = ListUtils.partition(userList, partitionSize);
            List<CompletableFuture<Void>> futureList = new ArrayList();
            // BinaryUtils turns the currentOrgs extra-info value into the dimension handed to
            // fulfill for every user.
            final int tagValue = BinaryUtils.toBinary(ExtraInfo.currentOrgs);
            // 按分片并行加载用户的组织信息
            partitionList.forEach((list) -> {
                // Each slice runs on the excel executor and changes its own users in place. The
                // slices do not overlap, so no two tasks touch the same user.
                futureList.add(CompletableFuture.runAsync(() -> {
                    list.forEach((item) -> {
                        this.fulfill(item, tagValue);
                    });
                }, this.threadPoolExecutor));
            });

            try {
                // Blocks until every slice has finished. A failed or interrupted slice aborts the
                // export.
                CompletableFuture.allOf((CompletableFuture[]) futureList.toArray(new CompletableFuture[0])).get();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets callers further up the stack still see the
                // interruption after it is wrapped.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("加载用户信息被中断", e);
            } catch (ExecutionException e) {
                throw new IllegalStateException("加载用户信息失败", e);
            }

            List<User> userListWithFullInfo = new ArrayList();
            // ListUtils.partition slices are consecutive views of the input, so concatenating them
            // restores the original order.
            partitionList.forEach(userListWithFullInfo::addAll);

            for (String sheet : sheets) {
                switch (sheet) {
                    case "员工基本信息":
                        List<UserExportDTO> userExportDTOList = this.buildUserForExport(userListWithFullInfo);
                        simpleExcelWriter.fill("员工基本信息", userExportDTOList);
                        break;
                    case "员工和发票类型":
                        List<UserTagDTO> userTypeDTOList = this.buildUserInvoiceTypeExport(userListWithFullInfo);
                        simpleExcelWriter.fill("员工和发票类型", userTypeDTOList);
                        break;
                    case "员工和税控设备":
                        List<UserTerminalDTO> userEquipmentDTOList = this.buildUserEquipmentExport(userListWithFullInfo);
                        simpleExcelWriter.fill("员工和税控设备", userEquipmentDTOList);
                        break;
                    case "员工和税控终端":
                        List<UserTerminalDTO> userTerminalDTOList = this.buildUserTerminalExport(userListWithFullInfo);
                        simpleExcelWriter.fill("员工和税控终端", userTerminalDTOList);
                        break;
                    case "员工和组织关系":
                        List<UserOrgExportDTO> userOrgExportDTOList = this.buildUserOrgForExport(userListWithFullInfo);
                        simpleExcelWriter.fill("员工和组织关系", userOrgExportDTOList);
                        break;
                    case "员工和角色":
                        List<UserRoleExportDTO> userRoleExportDTOList = this.buildUserRoleForExport(userListWithFullInfo);
                        simpleExcelWriter.fill("员工和角色", userRoleExportDTOList);
                        break;
                    case "员工和扩展字段":
                        List<UserTagDTO> userExtExportDTOList = this.buildUserExtExport(userListWithFullInfo);
                        simpleExcelWriter.fill("员工和扩展字段", userExtExportDTOList);
                        break;
                }
            }

        }
    }

    // Imports one role-account row by binding or unbinding a role for every user of the account in
    // the tenant. It returns null on success, or when the account has no user in the tenant, and
    // an error text otherwise. An action outside RoleAccountImportServiceImpl.ACTION_LISTS returns
    // only the action message and drops any blank-field messages gathered so far. Other errors are
    // joined with ";".
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public String bindRoleAccountRel(RoleAccountImportDto dto, Long tenantId) {
        List<String> errMsg = new ArrayList();
        if (StringUtils.isBlank(dto.getAction())) {
            errMsg.add("操作不能为空");
        }

        if (StringUtils.isBlank(dto.getAccount())) {
            errMsg.add("账号不能为空");
        }

        if (StringUtils.isBlank(dto.getRoleCode())) {
            errMsg.add("角色代码不能为空");
        }

        if (!RoleAccountImportServiceImpl.ACTION_LISTS.contains(dto.getAction())) {
            return "操作类型不正确，操作类型应该为:{绑定,解绑}";
        } else {
            Account account = null;
            if (StringUtils.isNotBlank(dto.getAccount())) {
                try {
                    account = this.accountService.findOneByUsername(dto.getAccount());
                } catch (IllegalArgumentException e) {
                    errMsg.add("账号\"" + dto.getAccount() + "\"不存在");
                }
            }

            Role role = null;
            if (StringUtils.isNotBlank(dto.getRoleCode())) {
                // The tenant's own role with that code is tried first. If it is absent and
                // queryCountPreRoleByTenantIdAndRoleIdOrRoleCode reports a preset role with that
                // code, the role is loaded from PreRoleService.PRE_TENANT_ID.
                role = this.roleDao.findByTenantIdAndCode(tenantId, dto.getRoleCode());
                if (role == null && this.roleDao.queryCountPreRoleByTenantIdAndRoleIdOrRoleCode(tenantId, null, dto.getRoleCode(), RoleTypeEnum.PRE.value()) > 0) {
                    role = this.roleDao.findByTenantIdAndCode(PreRoleService.PRE_TENANT_ID, dto.getRoleCode());
                }

                if (role == null) {
                    errMsg.add("角色代码\"" + dto.getRoleCode() + "\"不存在");
                }
            }

            if (!CollectionUtils.isEmpty(errMsg)) {
                return String.join(";", errMsg);
            } else {
                // Reaching here means no message was gathered, so the account and role code were
                // both given and the role was found.
                UserModel.Request.Query userQuery = new UserModel.Request.Query();
                userQuery.setAccountId(account.getAccountId());
                userQuery.setTenantId(tenantId);
                List<User> userList = this.list(userQuery, Sort.unsorted());
                List<Long> roleIds = Collections.singletonList(role.getId());
                if (!CollectionUtils.isEmpty(userList)) {
                    if ("绑定".equals(dto.getAction())) {
                        for (User user : userList) {
                            // Binding passes overwrite and strict as false. Unbinding goes through
                            // unbindRoles per user, which reloads each user by tenant and id.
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
        }
    }

    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void saveUserTag(UserTag userTag) {
        this.userTagDao.saveAndFlush(userTag);
    }

    // Both arguments must be non-null. The lookup goes through the query page with a page size of
    // one, so it also gets the page's admin flags and org role formatting. It returns the first
    // user on that page.
    public Optional<User> findByTenantIdAndUsername(Long tenantId, String useranme) {
        Objects.requireNonNull(tenantId, "tenantId not null");
        Objects.requireNonNull(useranme, "username not null");
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setTenantId(tenantId);
        query.setAccountName(useranme);
        Page<User> userPage = this.page(query, PageRequest.ofSize(1));
        return userPage.get().findFirst();
    }

    // Writes a user row directly, bypassing SaveUserService, so no role, org or tag binding
    // happens here. When no account is passed, one is created from the account model with status 1
    // and the model-level send flag off. The caller's send flag, random-password choice and ignore
    // list go to AccountService.save separately. Status and active status both take the model's
    // status.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void saveUserPure(Tenant tenant, UserModel.Request.Save userModel, AccountModel.Request.Save accountModel, Account account) {
        if (account == null) {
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
            account = this.accountService.save(tenant,newAccount, accountModel.getEnableSendMsg(), accountModel.isRandomPassword(), true, accountModel.getUpdateIgnoreProperties(),accountModel.isUsernameNoTenantCodeFlag());
        }

        User user = new User();
        BeanUtils.copyProperties(userModel, user, Stream.of("account").toArray(String[]::new));
        user.setAccountId(account.getAccountId());
        user.setTenantId(tenant.getTenantId());
        user.setStatus(userModel.getStatus());
        user.setActiveStatus(userModel.getStatus());
        user.setContactAddr(userModel.getContactAddr());
        this.userDao.saveAndFlush(user);
    }

    // Saves and flushes the user, then the account, in one transaction, so an exception in the
    // second rolls back the first.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void updateUserPure(User user, Account account) {
        this.userDao.saveAndFlush(user);
        this.accountService.saveAndFlush(account);
    }

    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void deleteUserTagById(Long userTagId) {
        this.userTagDao.deleteById(userTagId);
    }

    public List<User> findAllById(Collection<Long> ids) {
        return this.userDao.findAllById(ids);
    }

    // Finds a user by id with the account graph. A null or non-positive id adds no predicate, so
    // the query is then unrestricted.
    public Optional<User> findUserById(Long userId) {
        Specification<User> specification = (root, criteriaQuery, builder) -> {
            List<Predicate> predicates = new ArrayList();
            if (userId != null && userId > 0L) {
                predicates.add(builder.equal(root.get(User_.id), userId));
            }

            if (!predicates.isEmpty()) {
                criteriaQuery.where((Predicate[]) predicates.toArray(new Predicate[0]));
            }

            return criteriaQuery.getRestriction();
        };
        return this.userDao.findOne(specification, EntityGraphs.named("User.graph.account"));
    }

    // Copies roles and orgs from a source user to target users of the same tenant. The source is
    // loaded with its current orgs and must belong to the tenant, and its own id is dropped from
    // the targets. Every target is checked first and all problems are thrown together, so nothing
    // is written when any target fails. Each target is then persisted non-strict and non-overwrite
    // with tenant change allowed, and the source can be disabled last.
    @Transactional(rollbackFor = {Exception.class})
    public void copyPrivilege(Long tenantId, UserModel.Request.CopyPrivilege privilege) {
        User sourceUser = this.findById(privilege.getFromUserId(), BinaryUtils.toBinary(ExtraInfo.currentOrgs));
        Assert.isTrue(tenantId.equals(sourceUser.getTenantId()), "移交人只能为当前租户!");
        // Example: targets {5, 7, 9} with source 9 become {5, 7}.
        Set<Long> toUserIds = (Set) privilege.getToUserIds().stream().filter((userId) -> {
            return !sourceUser.getId().equals(userId);
        }).collect(Collectors.toSet());
        List<String> errorList = new ArrayList();
        List<User> toUsers = this.userDao.findAttributes(UserModel.Request.Query.builder().userIdSet(toUserIds).attributes((Set) Stream.of("root", "account").collect(Collectors.toSet())).build(), Sort.unsorted());

        // Checks each id: the user exists, belongs to the tenant, has account status 1 and user
        // status 1, and has no expiry in the past.
        for (Long toUserId : toUserIds) {
            Optional<User> toUserOptional = toUsers.stream().filter((user) -> {
                return user.getId().equals(toUserId);
            }).findFirst();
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
        } else {
            for (User toUser : toUsers) {
                // A target is persisted only when at least one of role, org or business copying is
                // requested. Business copying alone still runs the step, carrying only the admin
                // cancellations below.
                if (privilege.isWithRole() || privilege.isWithOrg() || privilege.isWithBusiness()) {
                    PersistenceUserContext persistenceUserContext = PersistenceUserContext.of().build();
                    persistenceUserContext.setStrict(Boolean.TRUE);
                    persistenceUserContext.setIsOverwrite(Boolean.FALSE);
                    persistenceUserContext.setUserId(toUser.getId());
                    persistenceUserContext.setUser(toUser);
                    persistenceUserContext.setTenantId(tenantId);
                    persistenceUserContext.setAllowChangeTenant(true);
                    if (privilege.isWithRole()) {
                        List<Long> roleIds = (List) sourceUser.getRoles().stream().map(Role::getId).collect(Collectors.toList());
                        persistenceUserContext.addBindingRoleIds(roleIds);
                    }

                    if (privilege.isWithOrg()) {
                        List<Long> orgIds = (List) sourceUser.getCurrentOrgs().stream().map(OrgStruct::getOrgId).collect(Collectors.toList());
                        persistenceUserContext.addBindingOrgIds(orgIds);
                    }

                    // 取消移交人在其组织中的管理员身份
                    List<Long> orgIds = (List) sourceUser.getCurrentOrgs().stream().map(OrgStruct::getOrgId).collect(Collectors.toList());
                    // The admin relations to cancel are the source's relations in its current
                    // orgs. They are attached whether or not org copying was requested, and
                    // recomputed for each target.
                    List<OrgUserRel> orgUserRels = this.orgUserRelDao.findAdminsByOrgIdsAndUserId(new HashSet(orgIds), privilege.getFromUserId());
                    if (!CollectionUtils.isEmpty(orgUserRels)) {
                        persistenceUserContext.setCancelAdminList(orgUserRels);
                    }

                    this.saveUserService.persistenceUser(persistenceUserContext);
                }
            }

            // Disabling sets the source's status to 0 after all targets are written.
            if (privilege.isDisableFromUser()) {
                sourceUser.setStatus(0);
                this.userDao.saveAndFlush(sourceUser);
            }

        }
    }

    // Bulk-creates users for one tenant from standard requests. The tenant must exist and the list
    // must not be empty. Each request is bean-validated with the Default group; a failing one adds
    // a result with code "-1" and its messages joined by commas, and is not persisted. The rest
    // become save requests whose account uses the user code as username, and a single batch
    // persistence runs for all of them.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public List<UserModel.Response.BatchSyncResult> batchCreate(long tenantId, UserModel.Request.BatchSync batchSync) {
        Tenant tenant = this.tenantDao.findById(tenantId).orElseThrow(() -> {
            return new IllegalArgumentException("非法的租户id(" + tenantId + ")");
        });
        Assert.notEmpty(batchSync.getUsers(), "用户list不能为空");
        List<UserModel.Response.BatchSyncResult> resultList = Lists.newArrayList();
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
            persistenceUserBatchContext.setUpdateIgnoreProperties(new HashSet(batchSync.getAccountUpdateIgnoreProperties()));
        }

        AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo = batchSync.getCustomizedNoticeInfo();
        if (customizedNoticeInfo != null) {
            persistenceUserBatchContext.setSmsTemplate(customizedNoticeInfo.getSmsTemplate());
            persistenceUserBatchContext.setEmailTemplate(customizedNoticeInfo.getEmailTemplate());
            if (customizedNoticeInfo.getParams() != null && !customizedNoticeInfo.getParams().isEmpty()) {
                persistenceUserBatchContext.setNoticeParams(batchSync.getCustomizedNoticeInfo().getParams());
            }
        }

        for (UserModel.Request.StandardCreate standardCreate : batchSync.getUsers()) {
            Set<ConstraintViolation<UserModel.Request.StandardCreate>> constraintViolations = this.validator.validate(standardCreate, new Class[]{Default.class});
            if (!org.springframework.util.CollectionUtils.isEmpty(constraintViolations)) {
                UserModel.Response.BatchSyncResult result = new UserModel.Response.BatchSyncResult();
                String messages = (String) constraintViolations.stream().map(ConstraintViolation::getMessage).collect(Collectors.joining(","));
                result.setCode("-1");
                result.setMessage(messages);
                resultList.add(result);
            } else {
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
                // A request with email, phone and user code all blank is only logged. It gets no
                // result entry and is not persisted, so the result list can be shorter than the
                // input.
                if (StringUtils.isBlank(standardCreate.getEmail()) && StringUtils.isBlank(standardCreate.getPhone()) && StringUtils.isBlank(standardCreate.getUserCode())) {
                    String message = "邮箱/手机号/员工编号至少有一项不为空";
                    log.info(message);
                } else {
                    accountSave.setEmail(standardCreate.getEmail());
                    accountSave.setTelPhone(standardCreate.getPhone());
                    accountSave.setType(standardCreate.getAccountType());
                    accountSave.setPassword(standardCreate.getPassword());
                    accountSave.setUsername(standardCreate.getUserCode());
                    userSave.setAccount(accountSave);
                    persistenceUserContext.setUserRequest(userSave);
                    persistenceUserBatchContext.addContext(persistenceUserContext);
                }
            }
        }

        // Strict is forced off here, replacing the value copied from the request earlier.
        persistenceUserBatchContext.setStrict(Boolean.FALSE);
        this.saveUsersService.persistenceUsers(persistenceUserBatchContext);
        if (CollectionUtils.isNotEmpty(persistenceUserBatchContext.getContexts())) {

            // Results of persisted contexts follow the validation failures, in context order, so
            // result positions do not match input positions. A context with exceptions yields code
            // "-1" and its messages joined by commas. Otherwise the result carries the saved user.
            for (PersistenceUserContext persistenceUserContext : persistenceUserBatchContext.getContexts()) {
                UserModel.Response.BatchSyncResult<User> result = new UserModel.Response.BatchSyncResult();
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

    // Switches to a status-1 user of the account in the target tenant, whichever one the stream
    // yields. The user is loaded with "User.graph" and dimension 0, and username, email and mobile
    // are copied from its account. If there is no such user, IllegalArgumentException is thrown.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public User changeTenantByAccount(long accountId, long tenantId) {
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountId(accountId);
        query.setTenantId(tenantId);
        query.setStatus(1);
        List<User> users = this.userDao.findAll(UserQueryHelper.querySpecification(query), EntityGraphs.named("User.graph"));
        User user = (User) users.stream().findAny().orElseThrow(() -> {
            return new IllegalArgumentException("不存在该用户(tenantId:" + tenantId + ",accountId:" + accountId + ")");
        });
        this.fulfill(user, 0);
        Account account = user.getAccount();
        user.setUsername(account.getUsername());
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
        return user;
    }

    // Uses the current user only for its account id. It returns any status-1 user of that account
    // in the target tenant, without loader enrichment.
    @Transactional(
            rollbackFor = {Exception.class}
    )
    public User changeTenant(Long userId, Long tenantId) {
        User existUser = this.findById(userId);
        UserModel.Request.Query query = new UserModel.Request.Query();
        query.setAccountId(existUser.getAccountId());
        query.setTenantId(tenantId);
        query.setStatus(1);
        List<User> users = this.userDao.findAll(UserQueryHelper.querySpecification(query));
        return (User) users.stream().findAny().orElseThrow(() -> {
            return new IllegalArgumentException("不存在该用户(tenantId:" + tenantId + ",accountId:" + existUser.getAccountId() + ")");
        });
    }

    @Transactional(rollbackFor = {Exception.class})
    public void bindPrintingEquipment(User user, List<String> equipmentList) {
        this.bindTag(user, equipmentList, "printingEquipment");
    }

    // Adds items to the user's tag of the given name, using the first row with that name. Without
    // a row, a new one holds the items joined by commas. An empty value is replaced the same way,
    // keeping duplicates from the input. A non-empty value is merged as a set: "A,B" plus [B, C]
    // gives A, B and C once each, in HashSet order rather than input order.
    private void bindTag(User user, List<String> equipmentList, String tagName) {

        Assert.notNull(user, "用户不能为空");
        List<UserTag> userTags = this.userTagDao.findByUserId(user.getId());
        UserTag matchedTag = null;

        String value;
        for (UserTag userTag : userTags) {
            if (tagName.equals(userTag.getTagName())) {
                matchedTag = userTag;
                break;
            }
        }

        if (matchedTag == null) {
            matchedTag = new UserTag();
            matchedTag.setUserId(user.getId());
            matchedTag.setTagName(tagName);
            value = StringUtils.join(equipmentList, ",");
            matchedTag.setTagValue(value);
            this.userTagDao.saveAndFlush(matchedTag);
        } else if (!StringUtils.isEmpty(matchedTag.getTagValue())) {
            // 与已有的值合并去重
            String[] existValueArray = StringUtils.split(matchedTag.getTagValue(), ",");
            Set<String> unionValues = new HashSet(Arrays.asList(existValueArray));
            unionValues.addAll(equipmentList);
            String newTagValue = StringUtils.join(unionValues, ",");
            matchedTag.setTagValue(newTagValue);
            this.userTagDao.saveAndFlush(matchedTag);
        } else {
            value = StringUtils.join(equipmentList, ",");
            matchedTag.setTagValue(value);
            this.userTagDao.saveAndFlush(matchedTag);
        }
    }

    @Transactional(rollbackFor = {Exception.class})
    public void unbindPrintingEquipment(User user, List<String> equipmentList) {
        this.unbindTag(user, equipmentList, "printingEquipment");
    }

    // Removes items from the user's tag of the given name. Without a row, an empty-valued row is
    // created. A non-empty value keeps the unlisted items in their stored order, so "A,B,C" minus
    // [B] gives "A,C". An empty value stays as it is and nothing is saved.
    private void unbindTag(User user, List<String> equipmentList, String tagName) {
        Assert.notNull(user, "用户不能为空");
        List<UserTag> userTags = this.userTagDao.findByUserId(user.getId());
        UserTag matchedTag = null;

        for (UserTag userTag : userTags) {
            if (tagName.equals(userTag.getTagName())) {
                matchedTag = userTag;
                break;
            }
        }

        if (matchedTag == null) {
            matchedTag = new UserTag();
            matchedTag.setUserId(user.getId());
            matchedTag.setTagName(tagName);
            matchedTag.setTagValue("");
            this.userTagDao.saveAndFlush(matchedTag);
        } else if (!StringUtils.isEmpty(matchedTag.getTagValue())) {
            String[] existValueArray = StringUtils.split(matchedTag.getTagValue(), ",");
            List<String> remainingValues = Arrays.stream(existValueArray).filter((item) -> {
                return !equipmentList.contains(item);
            }).collect(Collectors.toList());
            String newTagValue = StringUtils.join(remainingValues, ",");
            matchedTag.setTagValue(newTagValue);
            this.userTagDao.saveAndFlush(matchedTag);
        }
    }

    @Transactional(rollbackFor = {Exception.class})
    public void bindTicketTerminal(User user, List<String> terminalList) {
        this.bindTag(user, terminalList, "ticketOpeningTerminal");
    }

    @Transactional(rollbackFor = {Exception.class})
    public void unbindTicketTerminal(User user, List<String> terminalList) {
        this.unbindTag(user, terminalList, "ticketOpeningTerminal");
    }

    // 密码超过90天未修改则需要修改
    private Boolean needModifyPassword(Date pwdLastUpdateTime) {
        // Example: a last update exactly 90 days ago gives today, compareTo 0, and so true; 89
        // days ago gives false. Joda treats a null instant as now, so a null last-update time
        // gives false.
        LocalDate pwdLastUpdateDate = (new DateTime(pwdLastUpdateTime)).toLocalDate();
        return pwdLastUpdateDate.plusDays(90).compareTo(LocalDate.now()) <= 0;
    }

    // Makes the named user the tenant's manager. The user is looked up first by the name with the
    // tenant code added by getDomainAccountName, then by the raw name. The tenant's role-1
    // relations are replaced by one for this user unless the user already holds one. Then the
    // user's root-org relations get type 2 and every other root-org relation gets type 1.
    @Transactional(rollbackFor = {Exception.class})
    public void changeTenantManager(String username, Long tenantId) {
        Tenant tenant = this.tenantDao.findById(tenantId).orElseThrow(() -> {
            return new IllegalArgumentException("不存在该租户(" + tenantId + ")");
        });
        String tenantUsername = this.getDomainAccountName(username, tenant.getTenantCode());
        Optional<User> userOptional = this.findByTenantIdAndUsername(tenantId, tenantUsername);
        if (!userOptional.isPresent()) {
            userOptional = this.findByTenantIdAndUsername(tenantId, username);
            if (!userOptional.isPresent()) {
                throw new IllegalArgumentException("租户（" + tenant.getTenantName() + "），不存在用户名为(" + username + ")");
            }
        }

        User user = userOptional.get();
        if (!tenantId.equals(user.getTenantId())) {
            throw new IllegalArgumentException("该用户不属于租户(" + tenantId + ")");
        } else {
            // Example: role 1 is held by users 4 and 6 and the new manager is 8. Both rows are
            // deleted and one for user 8 is saved. If 8 already held it, the rows stay, 4 and 6
            // included.
            List<RoleUserRel> adminRoleUserRels = this.roleUserRelDao.findByRoleIdAndTenantId(1L, tenantId);
            Optional<RoleUserRel> optionalAdminRoleUserRel = adminRoleUserRels.stream().filter((rel) -> {
                return user.getId().equals(rel.getUserId());
            }).findFirst();
            if (!optionalAdminRoleUserRel.isPresent()) {
                this.roleUserRelDao.deleteAll(adminRoleUserRels);
                RoleUserRel saveObj = new RoleUserRel();
                saveObj.setUserId(user.getId());
                saveObj.setRoleId(1L);
                saveObj.setTenantId(tenantId);
                this.roleUserRelDao.saveAndFlush(saveObj);
            }

            List<Long> rootIds = this.orgStructDao.findRootIdsByTenantId(tenantId);
            List<OrgUserRel> rootOrgUserRels = this.orgUserRelDao.findRelsByTenantIdAndOrgIds(tenantId, rootIds);
            // A new type-2 relation is added on every root only when the user had no relation on
            // any root. A user already related to one root therefore gets none on the others.
            AtomicBoolean isAddAdmin = new AtomicBoolean(true);
            rootOrgUserRels.forEach((rel) -> {
                if (rel.getUserId().equals(user.getId())) {
                    if (rel.getRelType().equals(2)) {
                        isAddAdmin.set(false);
                    } else {
                        rel.setRelType(2);
                        this.orgUserRelDao.saveAndFlush(rel);
                        isAddAdmin.set(false);
                    }
                } else {
                    rel.setRelType(1);
                    this.orgUserRelDao.saveAndFlush(rel);
                }

            });
            if (isAddAdmin.get()) {
                rootIds.forEach((rootId) -> {
                    OrgUserRel orgUserRel = new OrgUserRel();
                    orgUserRel.setRelType(2);
                    orgUserRel.setOrgStructId(rootId);
                    orgUserRel.setTenantId(tenantId);
                    orgUserRel.setUserId(user.getId());
                    this.orgUserRelDao.save(orgUserRel);
                });
            }

        }
    }

    // Returns the username unchanged when the tenant code equals one fixed code (ignoring case),
    // when EnvProfile.isCrcProfile is set, or when the name is an email or mobile number.
    // Otherwise the tenant code is prefixed unless the name already contains it anywhere. With
    // code "abc", "john" becomes "abcjohn" while "xabcx" stays as is.
    public String getDomainAccountName(String username, String tenantCode) {
        if ("wilmar".equalsIgnoreCase(tenantCode)) {
            return username;
        } else if (EnvProfile.isCrcProfile) {
            return username;
        } else if (RegExUtil.checkEmail(username)) {
            return username;
        } else if (RegExUtil.checkMobile(username)) {
            return username;
        } else {
            if (!username.contains(tenantCode)) {
                username = StringUtils.prependIfMissing(username, tenantCode, new CharSequence[0]);
            }

            return username;
        }
    }

    // Only clears the user's entries through UserRedisCacheService; no database row changes.
    public void logoff(long userId) {
        this.userRedisCacheService.cleanUserByUserIdAndLoginId(userId);
    }

    @Transactional(
            rollbackFor = {Exception.class}
    )
    public void deleteByOrgIdAndId(long orgId, long userId) {
        // All org relations of the user are removed, not only those of orgId, together with its
        // tags and roles, once the user was deleted, that is when it belongs to orgId.
        if (this.userDao.deleteByOrgIdAndId(orgId, userId) == 0) {
            return;
        }
        OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder().userId(userId).build();
        List<OrgUserRel> deletingOrgUserRels = this.orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery));
        if (!deletingOrgUserRels.isEmpty()) {
            this.orgUserRelDao.deleteAll(deletingOrgUserRels);
        }

        this.userTagDao.deleteByUserId(userId);
        this.roleUserRelDao.deleteByUserId(userId);
    }

    // Returns the first user with status 1, or the first element when none has it. An empty list
    // returns null.
    private User findOneValidUser(List<User> users) {
        User user = null;
        for (User item : users) {
            if (user == null) {
                user = item;
            }
            // Example: statuses null, 0 and 1 return the third user. A null status is passed over
            // without unboxing.
            if (item.getStatus() != null && 1 == item.getStatus()) {
                user = item;
                break;
            }
        }

        return user;
    }

    // Normalizes the source type and checks the org codes of a save model. A null source type
    // becomes INTERNAL, and an unknown one throws IllegalArgumentException. When org codes and a
    // tenant id are both present, codes absent from the tenant are reported in one exception. For
    // example, {A, B} with only A stored fails naming B.
    public void checkUserModel(UserModel.Request.Save model) {
        if (model == null) {
            return;
        }

        if (Objects.isNull(model.getSourceType())) {
            model.setSourceType(SourceTypeEnum.INTERNAL.getSourceType());
        } else {
            SourceTypeEnum sourceTypeEnum = (SourceTypeEnum) BaseEnum.getEnum(SourceTypeEnum.class, model.getSourceType());
            if (Objects.isNull(sourceTypeEnum)) {
                throw new IllegalArgumentException("未知用户类型：sourceType:" + model.getSourceType());
            }
            model.setSourceType(sourceTypeEnum.getSourceType());
        }

        Set<String> orgCodes = model.getOrgCodes();
        if (CollectionUtils.isEmpty(orgCodes)) {
            return;
        }
        Long tenantId = model.getTenantId();
        if (tenantId == null) {
            return;
        }
        // Only the orgCode attribute is fetched, which is all the comparison needs.
        List<OrgStruct> existCodeOrgs = this.orgStructDao.findAttributes(OrgModel.Request.Query.builder().tenantId(tenantId).orgCodes(orgCodes)
                        .attributes(Stream.of("orgCode").collect(Collectors.toSet())).build(),
                Sort.unsorted());

        Set<String> existCodes = existCodeOrgs.stream().map(OrgStruct::getOrgCode).collect(Collectors.toSet());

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
            throw new IllegalArgumentException("报文中包含不存在的组织Code:(" + String.join(",", invalidCodes) + ")");
        }

        // Every code is valid at this point, so the model gets a new set holding the same codes.
        model.setOrgCodes(validCodes);
    }

    // Returns the value of the first matching tag row, or null when the user has no tag with that
    // name.
    public String getUserTag(Long userId, String tagName) {
        List<UserTag> tagList = userTagDao.findByUserIdAndTagName(userId, tagName);
        if (CollectionUtils.isEmpty(tagList)) {
            return null;
        }
        UserTag userTag = tagList.get(0);
        return userTag.getTagValue();
    }

    // Finds an account whose telephone equals the model's user number. If there is none, one is
    // created through saveOriginPassword with that number, the email and the given password. An
    // existing user with the same tenant and user code is returned as found, not updated.
    // Otherwise a new user is copied from the model, with userPeriodTime defaulting to now, and
    // saved.
    private User createOneUser(UserModel.BatchSave save) {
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
        if (CollectionUtils.isNotEmpty(users)) {
            log.info("查询到用户直接返回");
            return users.stream().findFirst().get();
        }

        User entity = new User();
        BeanUtils.copyProperties(save, entity, Stream.of("account").toArray(String[]::new));

        if (entity.getUserPeriodTime() == null) {
            entity.setUserPeriodTime(new Date());
        }

        return userDao.saveAndFlush(entity);
    }

    // Runs with any caller transaction suspended and catches every exception per entry. A failing
    // entry yields a false result with its message and user number while the loop goes on. A
    // successful entry carries the new or found user id.
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public List<UserModel.Request.BatchSaveVo> batchCreateOld(List<UserModel.BatchSave> models) {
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

    // Binds org codes given per account and tenant, writing each entry's result and message back
    // into it. Account names are resolved once each, and users once per account and tenant. All
    // codes of a user are grouped, so one context per user goes into a single batch persistence
    // with no batch-level flags set.
    public void bindUserAndOrgs(List<UserModel.Request.BindOrg> bindOrgs) {

        if (bindOrgs == null || bindOrgs.isEmpty()) {
            return;
        }

        Map<String, Long> accountNameMapAccountId = new HashMap<>();
        Map<Pair<Long, Long>, User> accountIdTenantIdMapUser = new HashMap<>();
        Map<User, Set<String>> userMapOrgCodes = new HashMap<>();

        for (UserModel.Request.BindOrg bindOrg : bindOrgs) {
            String accountName = bindOrg.getAccount();
            if (StringUtils.isBlank(accountName)) {
                bindOrg.setResult(false);
                bindOrg.setMsg("account不能为空");
                continue;
            }

            Long tenantId = bindOrg.getTenantId();
            if (tenantId == null || tenantId <= 0) {
                bindOrg.setResult(false);
                bindOrg.setMsg("无效的tenantId:" + tenantId);
                continue;
            }
            Long accountId = accountNameMapAccountId.get(accountName);
            if (accountId == null) {
                AccountModel.Request.Login query = new AccountModel.Request.Login();
                // A name containing "@" is treated as an email, one matching the mobile pattern as
                // a phone, and any other as a username.
                if (accountName.contains("@")) {
                    query.setEmail(accountName);
                } else if (RegExUtil.checkMobile(accountName)) {
                    query.setTelPhone(accountName);
                } else {
                    query.setUsername(accountName);
                }
                Account account = accountService.findOneByQuery(query);
                if (account == null) {
                    bindOrg.setResult(false);
                    bindOrg.setMsg("无效的account:" + accountName);
                    continue;
                }
                accountId = account.getAccountId();
                accountNameMapAccountId.put(accountName, accountId);
            }

            Pair<Long, Long> accountIdTenantId = Pair.of(accountId, tenantId);
            User user = accountIdTenantIdMapUser.get(accountIdTenantId);
            if (user == null) {
                List<User> users = userDao.findByTenantIdAndAccountId(tenantId, accountId);
                if (users.isEmpty()) {
                    bindOrg.setResult(false);
                    bindOrg.setMsg("找不到对应的user, account:" + accountName + ", tenantId:" + tenantId);
                    continue;
                }
                user = users.stream().findFirst().get();
                accountIdTenantIdMapUser.put(accountIdTenantId, user);
            }

            Set<String> orgCodes = userMapOrgCodes.get(user);
            if (orgCodes == null) {
                // Example: entries (acct, 3, A) and (acct, 3, B) resolve to the same cached user
                // and end up as one context with codes {A, B}.
                orgCodes = Stream.of(bindOrg.getOrgCode()).collect(Collectors.toSet());
            } else {
                orgCodes.add(bindOrg.getOrgCode());
            }
            userMapOrgCodes.put(user, orgCodes);
            // The entry is marked successful once its code is grouped, before persistence runs.
            // The outcome of that later step is not written back into the entries.
            bindOrg.setResult(true);

        }

        List<PersistenceUserContext> contexts = new ArrayList<>();
        for (Map.Entry<User, Set<String>> entry : userMapOrgCodes.entrySet()) {
            User user = entry.getKey();
            long userId = user.getId();
            long tenantId = user.getTenantId();
            Set<String> orgCodes = entry.getValue();
            UserModel.Request.Save userSave = UserModel.Request.Save.builder()
                    .tenantId(tenantId)
                    .userId(userId)
                    .orgCodes(orgCodes)
                    .build();

            PersistenceUserContext context = PersistenceUserContext.of().user(user).userId(userId).userRequest(userSave).build();
            contexts.add(context);
        }

        PersistenceUserBatchContext batchContext = PersistenceUserBatchContext.of()
                .contexts(contexts)
                .build();
        saveUsersService.persistenceUsers(batchContext);
    }

    // Same resolution and grouping as bindUserAndOrgs, collecting role codes instead. Per-entry
    // results are written back, and lookups are cached by account name and by account and tenant.
    // One context per user, holding its role codes, is persisted in a single batch.
    public void bindUserAndRoles(List<UserModel.Request.BindRole> bindRoles) {
        if (bindRoles == null || bindRoles.isEmpty()) {
            return;
        }

        Map<String, Long> accountNameMapAccountId = new HashMap<>();
        Map<Pair<Long, Long>, User> accountIdTenantIdMapUser = new HashMap<>();
        Map<User, Set<String>> userMapRoleCodes = new HashMap<>();

        for (UserModel.Request.BindRole bindRole : bindRoles) {
            String accountName = bindRole.getAccount();
            if (StringUtils.isBlank(accountName)) {
                bindRole.setResult(false);
                bindRole.setMsg("account不能为空");
                continue;
            }

            Long tenantId = bindRole.getTenantId();
            if (tenantId == null || tenantId <= 0) {
                bindRole.setResult(false);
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
                    bindRole.setResult(false);
                    bindRole.setMsg("无效的account:" + accountName);
                    continue;
                }
                accountId = account.getAccountId();
                accountNameMapAccountId.put(accountName, accountId);
            }

            Pair<Long, Long> accountIdTenantId = Pair.of(accountId, tenantId);
            User user = accountIdTenantIdMapUser.get(accountIdTenantId);
            if (user == null) {
                List<User> users = userDao.findByTenantIdAndAccountId(tenantId, accountId);
                if (users.isEmpty()) {
                    bindRole.setResult(false);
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
            bindRole.setResult(true);

        }

        List<PersistenceUserContext> contexts = new ArrayList<>();
        for (Map.Entry<User, Set<String>> entry : userMapRoleCodes.entrySet()) {
            User user = entry.getKey();
            long userId = user.getId();
            long tenantId = user.getTenantId();
            Set<String> roleCodes = entry.getValue();
            UserModel.Request.Save userSave = UserModel.Request.Save.builder()
                    .tenantId(tenantId)
                    .userId(userId)
                    .roleCodes(roleCodes)
                    .build();

            PersistenceUserContext context = PersistenceUserContext.of().user(user).userId(userId).userRequest(userSave).build();
            contexts.add(context);
        }
        PersistenceUserBatchContext batchContext = PersistenceUserBatchContext.of()
                .contexts(contexts)
                .build();
        saveUsersService.persistenceUsers(batchContext);
    }

    public List<User> findByAccountId(Long accountId) {
        return userDao.findByAccountId(accountId);
    }

    public List<User> findByTenantIdAndCode(long tenantId, String userCode) {
        return userDao.findByTenantIdAndUserCode(tenantId, userCode);
    }

    // The user is tenant admin when any relation names it (or it is admin). With an empty list
    // both flags stay as they were. The user counts as last tenant admin only when the list has
    // exactly one relation.
    private User isLastTenantAdmin(User user, List<OrgUserRel> orgUserRelList) {
        boolean isTenantAdmin = orgUserRelList.stream().anyMatch(rel -> rel.getUserId().equals(user.getId())) || user.isAdmin();
        orgUserRelList.forEach(item -> {
            user.setIsTenantAdmin(isTenantAdmin);
            boolean distinctAdmin = orgUserRelList.size() == 1;
            user.setIsLastTenantAdmin(isTenantAdmin && distinctAdmin);
        });
        return user;
    }

    // Admins are taken from the first root org the DAO returns. A null tenant, or a tenant without
    // roots, gives an empty list.
    private List<OrgUserRel> getTenantAdmins(Long tenantId) {
        if (tenantId == null) {
            return Collections.emptyList();
        }
        List<Long> rootOrgIds = this.orgStructDao.findRootIdsByTenantId(tenantId);
        if (CollectionUtils.isEmpty(rootOrgIds)) {
            return Collections.emptyList();
        }
        return this.orgUserRelDao.findAdminsByOrgId(rootOrgIds.get(0));
    }

    // Sorts the comma-separated org role names in natural string order and joins them with "、", so
    // "b,a" becomes "a、b". Empty items vanish because StringUtils.split skips adjacent separators.
    // A blank value is left unchanged.
    private void handleUserOrgs(User user) {
        if (StringUtils.isNotBlank(user.getOrgRoles())) {
            String[] orgRoleNames = StringUtils.split(user.getOrgRoles(), ",");
            Arrays.sort(orgRoleNames);
            StringJoiner stringJoiner = new StringJoiner("、");
            Stream.of(orgRoleNames)
                    .forEach(stringJoiner::add);
            user.setOrgRoles(stringJoiner.toString());
        }
    }
}
