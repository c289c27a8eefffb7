/*
 * Loads a user, together with the roles, organisations, packages and resources it can reach, into
 * a LoadUserContext. It reads a Redis cache first and goes to the DAOs only on a miss or when the
 * cached copy lacks requested extra-info bits. loadUser runs the steps in a fixed order:
 * prepareContext resolves the tenant and user from codes or an account username, loadFromCache
 * sets the caching flag, and then base info, account, roles, orgs and resources are loaded. The
 * account, role, org and resource steps do nothing unless caching is true. The context is the
 * state shared between steps: each one reads fields the earlier ones wrote. When caching is true
 * at the end, the larger numeric login id is kept and the user is written back to the cache.
 */
package com.calnelor.business.user.service;

import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.ResourcesetModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.ServiceResourcesetRelModel;
import com.calnelor.api.model.TenantServiceRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.org.service.LoadOrgService;
import com.calnelor.business.resource.service.ServicePackageService;
import com.calnelor.business.tenant.service.UserRedisCacheService;
import com.calnelor.business.user.context.LoadUserContext;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantServiceRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Resourceset;
import com.calnelor.entity.Role;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.ServiceResourcesetRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.entity.User;
import com.calnelor.query.AccountQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.OrgUtils;

import io.geewit.core.utils.enums.BinaryUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

/**
 * Spring service whose only fields are its injected collaborators and a fixed page size. All
 * per-call state travels in the LoadUserContext argument, so one instance serves every call.
 */
@Service
public class LoadUserService {
    private static final Logger log = LoggerFactory.getLogger(LoadUserService.class);

    private final UserDao userDao;
    private final RoleDao roleDao;
    private final OrgStructDao orgStructDao;
    private final TenantDao tenantDao;
    private final AccountDao accountDao;
    private final ResourcesetDao resourcesetDao;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final TenantServiceRelDao tenantServiceRelDao;
    /**
     * Used in both directions: loadFromCache reads a user by user id and login id, and loadUser
     * writes the rebuilt user back under the same pair.
     */
    private final UserRedisCacheService userRedisCacheService;
    /**
     * Lists the user's current organisations in loadCurrentOrgs.
     */
    private final LoadOrgService loadOrgService;
    /**
     * Turns the company ids of the user's host organisations into admin package ids in
     * loadUserResourcesNew.
     */
    private final ServicePackageService packageService;

    /**
     * Spring supplies every collaborator through this constructor, and none is checked for null.
     */
    public LoadUserService(UserDao userDao,
                           RoleDao roleDao,
                           OrgStructDao orgStructDao,
                           TenantDao tenantDao,
                           AccountDao accountDao,
                           ResourcesetDao resourcesetDao,
                           ServiceResourcesetRelDao serviceResourcesetRelDao,
                           TenantServiceRelDao tenantServiceRelDao,
                           UserRedisCacheService userRedisCacheService,
                           LoadOrgService loadOrgService, ServicePackageService packageService) {
        this.userDao = userDao;
        this.roleDao = roleDao;
        this.orgStructDao = orgStructDao;
        this.tenantDao = tenantDao;
        this.accountDao = accountDao;
        this.resourcesetDao = resourcesetDao;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.tenantServiceRelDao = tenantServiceRelDao;
        this.userRedisCacheService = userRedisCacheService;
        this.loadOrgService = loadOrgService;
        this.packageService = packageService;
    }


    /**
     * Number of resourceset ids sent per query in the paging loop of loadUserResourcesNew. For
     * example, 250 ids become three queries of 100, 100 and 50.
     */
    private final Integer pageSize = 100;

    /**
     * The order of steps matters. prepareContext must run before loadFromCache, which asserts a
     * user id that prepareContext may only find through the account username. Roles and orgs must
     * be loaded before resources, which read role ids and the sign, parent and company of current
     * orgs.
     */
    public void loadUser(LoadUserContext context) {
        prepareContext(context);

        // Sets context.caching and may replace the context user with the cached one; every loader
        // after this one depends on that flag.
        loadFromCache(context);
        // 载入 user 基本信息
        loadUserBaseInfo(context);
        // 载入 account 信息
        loadAccountInfo(context);
        // Runs after the base and account data are in place and before roles, orgs and resources;
        // on a sufficient cache hit it runs on the cached user.
        if (context.getUser() != null) {
            context.getUser().postLoad();
        }
        // 载入 user 的 roles
        loadUserRoles(context);
        // 载入组织机构
        loadUserOrgs(context);
        // 载入权限
        loadUserResources(context);

        log.info("context.caching: {}", context.isCaching());
        // Caching is true only when this call rebuilt the user from the database, so a sufficient
        // cache hit is never written back.
        if (context.isCaching()) {
            User user = context.getUser();
            // The user is published only if it has a positive id and some non-blank login id
            // exists, either on the context or on the user.
            if (user != null && user.getId() != null && user.getId() > 0
                    && (StringUtils.isNotBlank(context.getLoginId()) || StringUtils.isNotBlank(user.getLoginId()))
            ) {
                // A value that is not digits gives 0, and so does a run of digits too long for a
                // long, through the NumberFormatException branch. For example, "abc" becomes 0 and
                // "12" becomes 12.
                long oldLoginIdVal;
                if (StringUtils.isNumeric(user.getLoginId())) {
                    try {
                        oldLoginIdVal = Long.parseLong(user.getLoginId());
                    } catch (NumberFormatException e) {
                        oldLoginIdVal = 0L;
                    }
                } else {
                    oldLoginIdVal = 0L;
                }

                long newLoginIdVal;
                // The context login id may be the current-millis string that loadFromCache set
                // when no login id was known, so it usually wins against a missing or non-numeric
                // stored id.
                if (StringUtils.isNumeric(context.getLoginId())) {
                    try {
                        newLoginIdVal = Long.parseLong(context.getLoginId());
                    } catch (NumberFormatException e) {
                        newLoginIdVal = 0L;
                    }
                } else {
                    newLoginIdVal = 0L;
                }
                // Keeps the larger of the two numbers. A cached "1700" and a context "1800" store
                // "1800". If neither parses, the user gets "0".
                if (NumberUtils.compare(newLoginIdVal, oldLoginIdVal) > 0) {
                    log.info("cached loginId is old: {}，new loginId：{}", oldLoginIdVal, newLoginIdVal);
                    user.setLoginId(String.valueOf(newLoginIdVal));
                } else {
                    user.setLoginId(String.valueOf(oldLoginIdVal));
                }
                // Records which extra-info bits this rebuilt user covers, so that a later
                // loadFromCache can tell whether the cached copy is enough.
                user.setCachedExtraInfoDimension(context.getExtraInfoDimension());
                userRedisCacheService.pubUserByUserIdAndLoginId(user);
            }
        }
    }

    /**
     * Resolves who is being loaded. A user already on the context only passes on its login id.
     * Otherwise a tenant code is turned into a tenant id, and an account username is turned into
     * accounts and then users. Each lookup that finds nothing throws IllegalArgumentException.
     */
    private void prepareContext(LoadUserContext context) {
        log.info("prepareContext context = {}", context);
        User user = context.getUser();
        if (user != null) {
            if (StringUtils.isNotBlank(user.getLoginId())) {
                context.setLoginId(user.getLoginId());
            }
            return;
        }

        // A tenant id already on the context wins; the code is looked up only when the id is null.
        Long tenantId = context.getTenantId();
        if (tenantId == null && StringUtils.isNotBlank(context.getTenantCode())) {
            tenantId = tenantDao.findTenantIdByTenantCode(context.getTenantCode());
            if (tenantId == null) {
                final String message = "未找到租户实体(tenantCode: " + context.getTenantCode() + ")";
                log.info(message);
                throw new IllegalArgumentException(message);
            }
        }
        if (tenantId != null) {
            context.setTenantId(tenantId);
        }

        // Without a username the caller must have supplied a user id, or the Assert in
        // loadFromCache fails.
        if (StringUtils.isBlank(context.getAccountUsername())) {
            return;
        }
        // Queries accounts by tenant code and username; an empty result stops the load with
        // IllegalArgumentException.
        List<Account> accounts = accountDao.findAll(AccountQueryHelper.queryOneSpecification(context.getTenantCode(), context.getAccountUsername(), TRUE));
        if (accounts.isEmpty()) {
            throw new IllegalArgumentException("未找到账户实体(tenantCode:" + context.getTenantCode() + ",username:" + context.getAccountUsername());
        }
        Set<Long> accountIds = accounts.stream().map(Account::getAccountId).collect(Collectors.toSet());
        if (CollectionUtils.isNotEmpty(accountIds)) {
            // Searches users across every matching account id, limited to the resolved tenant id,
            // which may be null.
            UserModel.Request.Query query = UserModel.Request.Query.builder()
                    .accountIds(accountIds)
                    .tenantId(tenantId)
                    .attributes(User.ATTRIBUTES)
                    .build();
            List<User> users = userDao.listAttributes(query, Sort.unsorted());
            if (users.isEmpty()) {
                final String message = MessageFormat.format("未找到用户实体(tenantCode: {0}, username:{1})", context.getTenantCode(), context.getAccountUsername());
                throw new IllegalArgumentException(message);
            }
            // 优先取启用的用户
            for (User item : users) {
                // user is always null on entry to this loop, since a non-null user returned
                // earlier. So the first row becomes the fallback, and the first row with status 1
                // replaces it and ends the loop. For [status 0, status 1] the second row is
                // chosen; for [0, 2] the first.
                if (user == null) {
                    user = item;
                }
                if (item.getStatus() != null && 1 == item.getStatus()) {
                    user = item;
                    break;
                }
            }

            // Fills the user, login id, user id and user code that loadFromCache and
            // loadUserBaseInfo read.
            context.setUser(user);
            if (StringUtils.isNotBlank(user.getLoginId())) {
                context.setLoginId(user.getLoginId());
            }
            context.setUserId(user.getId());
            context.setUserCode(user.getUserCode());

        }
    }

    /**
     * Decides whether this call must rebuild the user. It looks up the cache by user id and login
     * id, rejects a cached user from another tenant, and checks that the cached extra-info bits
     * cover the requested ones. On a miss or too few bits it sets caching to true, with the merged
     * dimension.
     */
    private void loadFromCache(LoadUserContext context) {
        log.info("loadFromCache context = {}", context);

        Long tenantId = context.getTenantId();
        int extraInfoDimension = context.getExtraInfoDimension();
        User user = context.getUser();
        Long userId = context.getUserId();
        if (userId == null && user != null) {
            userId = user.getId();
        }
        // Assert.notNull throws IllegalArgumentException when neither the context nor its user
        // supplied an id.
        Assert.notNull(userId, "context.userId 不能为null");
        String loginId = context.getLoginId();
        if (loginId == null && user != null) {
            loginId = user.getLoginId();
        }
        log.debug("loginId = {}", loginId);
        // With no login id anywhere, the current time in millis becomes the lookup key. It also
        // becomes the context login id if the user is rebuilt.
        if (loginId == null) {
            loginId = String.valueOf(System.currentTimeMillis());
        }

        boolean caching;
        Optional<User> optionalUser = userRedisCacheService.getUserByUserIdAndLoginId(userId, loginId);
        if (optionalUser.isPresent()) {
            user = optionalUser.get();
            // A positive requested tenant id must match the cached user's tenant; otherwise the
            // load fails as if the user did not exist.
            if (tenantId != null && tenantId > 0L && !Objects.equals(tenantId, user.getTenantId())) {
                throw new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")");
            }
            log.debug("extraInfoDimension = {}, user.cachedExtraInfoDimension = {}", extraInfoDimension, user.getCachedExtraInfoDimension());
            // Each requested bit must already be cached. For a request of 0b0101 against a cached
            // 0b0011, the AND gives 0b0001, so the user is reloaded with 0b0111, keeping the bits
            // the cache had. A request of 0 always accepts the cached user.
            if (extraInfoDimension > 0
                    && (user.getCachedExtraInfoDimension() & extraInfoDimension) != extraInfoDimension) {
                // 如果当前缓存的 ExtraInfo 的维度不足，则需要重新加载，否则就只更新一下缓存
                extraInfoDimension |= user.getCachedExtraInfoDimension();
                // The cached user itself is not put on the context. Only its id and tenant id are
                // copied, so later steps use the context's existing user or one fetched by
                // loadUserBaseInfo.
                context.setUserId(user.getId());
                context.setTenantId(user.getTenantId());
                caching = TRUE;
            } else {
                // The cached user is good enough. It takes the lookup login id and becomes the
                // context user, and with caching false no loader queries again and nothing is
                // republished.
                user.setLoginId(loginId);
                context.setUser(user);
                caching = FALSE;
            }
        } else {
            // 缓存失效，需要重新加载
            caching = TRUE;
        }
        log.debug("final caching = {}, extraInfoDimension = {}", caching, extraInfoDimension);
        // On the sufficient-hit path the context's login id, caching flag and dimension are left
        // as they were.
        if (caching) {
            context.setLoginId(loginId);
            context.setCaching(caching);
            context.setExtraInfoDimension(extraInfoDimension);
        }
    }

    /**
     * Ensures the context holds a user. An existing user only gets its collections set up and the
     * context tenant attached. Otherwise a single user is found from whichever tenant, user and
     * account identifiers the context carries.
     */
    private void loadUserBaseInfo(LoadUserContext context) {
        log.info("loadUserBaseInfo context = {}", context);
        User user = context.getUser();
        if (user != null) {
            // initCollections is called only when none of the eight org, company, resource or
            // package bits is requested; the same test repeats after a database fetch.
            if (!BinaryUtils.hasAny(
                    Stream.of(
                            ExtraInfo.currentOrgs,
                            ExtraInfo.orgs,
                            ExtraInfo.companies,
                            ExtraInfo.resources,
                            ExtraInfo.packages,
                            ExtraInfo.parentOrgs,
                            ExtraInfo.parentCompanies,
                            ExtraInfo.resourceDetail
                    ).collect(Collectors.toList()),
                    context.getExtraInfoDimension())) {
                user.initCollections();
            }
            if (context.getTenant() != null) {
                user.setTenant(context.getTenant());
            }
            return;
        }

        // Collects the identifiers used, only for the not-found message. hasPrefix inserts the
        // commas; for example, tenant id 5 and user code u1 give "tenantId:5,userCode:u1".
        UserModel.Request.Query.QueryBuilder userQueryBuilder = UserModel.Request.Query.builder();
        StringBuilder messageBuilder = new StringBuilder();
        boolean hasPrefix = FALSE;
        // Ids count only when positive; string identifiers count only when not blank.
        if (context.getTenantId() != null && context.getTenantId() > 0 ) {
            userQueryBuilder.tenantId(context.getTenantId());
            messageBuilder.append("tenantId:").append(context.getTenantId());
            hasPrefix = TRUE;
        }
        if (StringUtils.isNotBlank(context.getTenantCode())) {
            userQueryBuilder.tenantCode(context.getTenantCode());
            if (hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("tenantCode:").append(context.getTenantCode());
            hasPrefix = TRUE;
        }
        if (context.getUserId() != null && context.getUserId() > 0) {
            userQueryBuilder.userId(context.getUserId());
            if (hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("userId:").append(context.getUserId());
            hasPrefix = TRUE;
        }
        if (StringUtils.isNotBlank(context.getUserCode())) {
            userQueryBuilder.userCode(context.getUserCode());
            if (hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("userCode:").append(context.getUserCode());
            hasPrefix = TRUE;
        }

        if (StringUtils.isNotBlank(context.getAccountEmail())) {
            userQueryBuilder.accountEmail(context.getAccountEmail());
            if (hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("accountEmail:").append(context.getAccountEmail());
            hasPrefix = TRUE;
        }
        if (StringUtils.isNotBlank(context.getAccountTelPhone())) {
            userQueryBuilder.accountTelPhone(context.getAccountTelPhone());
            if (hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("accountTelPhone:").append(context.getAccountTelPhone());
            hasPrefix = TRUE;
        }
        if (StringUtils.isNotBlank(context.getAccountUsername())) {
            userQueryBuilder.accountUsername(context.getAccountUsername());
            if (hasPrefix) {
                messageBuilder.append(",");
            }
            // The username is the last part, so hasPrefix is not updated after it.
            messageBuilder.append("accountUsername:").append(context.getAccountUsername());
        }

        UserModel.Request.Query userQuery = userQueryBuilder.attributes(User.ATTRIBUTES).build();

        // A tenant already on the context is handed to the query through addTenant.
        Tenant tenant = context.getTenant();
        if (tenant != null) {
            userQuery.addTenant(tenant);
        }
        // findOne yields an Optional, and an empty result throws with the identifiers gathered
        // above.
        user = userDao.findOne(userQuery).orElseThrow(() -> new IllegalArgumentException("无法找到对应用户(" + messageBuilder + ")"));

        // Keeps user and context on the same tenant: the loaded user's tenant fills an empty
        // context, and a context tenant overrides the user's.
        if (tenant == null) {
            tenant = user.getTenant();
            context.setTenant(tenant);
        } else {
            user.setTenant(tenant);
        }
        if (!BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.currentOrgs,
                        ExtraInfo.orgs,
                        ExtraInfo.companies,
                        ExtraInfo.resources,
                        ExtraInfo.packages,
                        ExtraInfo.parentOrgs,
                        ExtraInfo.parentCompanies,
                        ExtraInfo.resourceDetail
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension())) {
            user.initCollections();
        }
        // Modules copied here later filter the current-org query in loadCurrentOrgs.
        if (StringUtils.isNotBlank(context.getModules()))  {
            user.setModules(context.getModules());
        }
        context.setUser(user);
        // The context tenant code and id are overwritten from the tenant actually in use.
        if (tenant != null) {
            context.setTenantCode(tenant.getTenantCode());
            context.setTenantId(tenant.getTenantId());
        }
    }

    /**
     * Only while rebuilding, fetches the account by the user's account id when none is attached,
     * or when the attached one has blank email, phone and username together. Email and phone are
     * then copied onto the user either way.
     */
    private void loadAccountInfo(LoadUserContext context) {
        log.info("loadAccountInfo context = {}", context);
        User user = context.getUser();
        if (user == null) {
            return;
        }
        if (!context.isCaching()) {
            return;
        }
        Account account = user.getAccount();
        // An account with only a username set is kept as is; one with all three blank is fetched
        // again, and a missing row throws IllegalArgumentException.
        if (account == null || (StringUtils.isBlank(account.getEmail()) && StringUtils.isBlank(account.getTelPhone()) && StringUtils.isBlank(account.getUsername()))) {
            Optional<Account> accountOptional = accountDao.findById(user.getAccountId());
            if (!accountOptional.isPresent()) {
                final String message = "不存在id(" + user.getAccountId() + ")的Account";
                throw new IllegalArgumentException(message);
            }
            account = accountOptional.get();
            user.setAccount(account);
            context.setUser(user);
        }
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
    }

    /**
     * Only while rebuilding, and only when roles is null, loads the user's status-1 roles. An
     * empty role set already present is kept.
     */
    private void loadUserRoles(LoadUserContext context) {
        log.info("loadUserRoles context = {}", context);
        User user = context.getUser();
        if (user == null) {
            return;
        }
        if (!context.isCaching()) {
            return;
        }
        if (user.getRoles() == null) {
            RoleModel.Request.Query roleQuery = new RoleModel.Request.Query();
            roleQuery.setUserId(user.getId());
            roleQuery.setStatus(1);
            // Asks the DAO for the root and bindDate attributes; bindDate feeds the ordering
            // below.
            roleQuery.setAttributes(
                    Stream.of("root", "bindDate").collect(Collectors.toSet())
            );
            List<Role> userRoles = roleDao.findAttributes(roleQuery, Sort.unsorted());
            // The HashSet removes duplicate rows before sorting.
            Set<Role> roles = new HashSet<>(userRoles);
            if (CollectionUtils.isNotEmpty(roles)) {
                // Newest first, by bind date, falling back to create time when bind date is null.
                // A role bound at T2 comes before one with no bind date created at T1 < T2, and
                // the LinkedHashSet keeps that order.
                roles = roles.stream().sorted(Comparator.comparing((Role role) -> ObjectUtils.defaultIfNull(role.getBindDate(), role.getCreateTime())).reversed())
                        .collect(Collectors.toCollection(LinkedHashSet::new));
            }
            user.setRoles(roles);
        }
    }

    /**
     * Columns read when a resourceset row is turned into a Resource in the paging loop.
     */
    private static final Set<String> RESOURCESET_ATTRIBUTES = Stream.of(
            "resourcesetId",
            "resourceId",
            "resourceCode",
            "isServicePackage",
            "appId"

    ).collect(Collectors.toSet());

    /**
     * Organisation columns for the current-org and parent-org queries.
     */
    private static final Set<String> ORG_ATTRIBUTES = Stream.of("orgId",
            "companyId",
            "orgCode",
            "orgName",
            "parentId",
            "parentIds",
            "orgType",
            "orgBizType",
            "status",
            "tenant",
            "company",
            "orgStructType"
    ).collect(Collectors.toSet());

    /**
     * Adds relType to the org columns for both current-org and parent-org loads.
     */
    private static final Set<String> USER_ORG_ATTRIBUTES = Stream.concat(ORG_ATTRIBUTES.stream(), Stream.of("relType")).collect(Collectors.toSet());

    /**
     * Only while rebuilding, and only when an org, company, resource or package bit is set.
     * Current orgs load first because parent orgs are derived from user.getCurrentOrgs(). The
     * relatedCompanies bit on its own does not pass this gate.
     */
    private void loadUserOrgs(LoadUserContext context) {
        log.info("loadUserOrgs context = {}", context);
        User user = context.getUser();
        if (user == null) {
            return;
        }
        if (!context.isCaching()) {
            return;
        }

        if (!BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.currentOrgs,
                        ExtraInfo.orgs,
                        ExtraInfo.companies,
                        ExtraInfo.resources,
                        ExtraInfo.packages,
                        ExtraInfo.parentOrgs,
                        ExtraInfo.parentCompanies,
                        ExtraInfo.resourceDetail
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension())
        ) {
            return;
        }
        // 当前所属的组织机构
        loadCurrentOrgs(context);
        // 上级组织机构
        loadParentOrgs(context);
        // 关联公司
        loadRelatedCompanies(context);
    }

    /**
     * Loads related companies by user id, only when the relatedCompanies bit is set.
     */
    private void loadRelatedCompanies(LoadUserContext context) {
        log.info("loadRelatedCompanies context = {}", context);
        User user = context.getUser();
        if (user == null) {
            return;
        }
        if (!context.isCaching()) {
            return;
        }
        if (BinaryUtils.is(ExtraInfo.relatedCompanies, context.getExtraInfoDimension())) {
            List<OrgStruct> relatedCompanyOrgs = orgStructDao.findRelatedCompaniesByUserId(user.getId());
            user.setRelatedCompanies(new HashSet<>(relatedCompanyOrgs));
        }
    }

    /**
     * Loads the status-1 organisations the user belongs to within the tenant and modules, extracts
     * the companies among them, and, for the currentOrgs bit, flags whether they cover every org
     * of the tenant.
     */
    private void loadCurrentOrgs(LoadUserContext context) {
        log.info("loadCurrentOrgs context = {}", context);
        User user = context.getUser();
        if (user == null) {
            return;
        }
        if (!context.isCaching()) {
            return;
        }
        // Current orgs already present are kept. Emptying parent orgs and parent companies makes
        // loadParentOrgs compute them again, because its early return needs a non-empty
        // parentOrgs.
        if (CollectionUtils.isNotEmpty(user.getCurrentOrgs())) {
            user.setParentOrgs(Collections.emptySet());
            user.setParentCompanies(Collections.emptySet());
            return;
        }

        OrgModel.Request.Query orgQuery = OrgModel.Request.Query.builder()
                .tenantId(user.getTenantId())
                .userId(user.getId())
                .status(1)
                .modules(user.getModules())
                .attributes(USER_ORG_ATTRIBUTES)
                .withIsHost(TRUE)
                .build();

        if (user.getTenant() != null) {
            orgQuery.addTenant(user.getTenant());
        }

        List<OrgStruct> currentOrgs = loadOrgService.list(
                orgQuery,
                Sort.unsorted()
        );
        // The org list is stored on the user only for these seven bits. With the companies bit
        // alone, companies are set but currentOrgs is not.
        if (BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.resources,
                        ExtraInfo.resourceDetail,
                        ExtraInfo.packages,
                        ExtraInfo.currentOrgs,
                        ExtraInfo.parentOrgs,
                        ExtraInfo.orgs,
                        ExtraInfo.parentCompanies
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension())
        ) {
            user.setCurrentOrgs(new HashSet<>(currentOrgs));
        }

        // 抽取公司组织机构
        Set<OrgStruct> companies = currentOrgs.stream().filter(filterCompanyPredicate()).collect(Collectors.toSet());
        context.setCompanies(companies);
        if (BinaryUtils.is(ExtraInfo.companies, context.getExtraInfoDimension())) {
            user.setCompanies(companies);
        }

        if (BinaryUtils.is(ExtraInfo.currentOrgs, context.getExtraInfoDimension())) {
            // Counts every status-1 org in the tenant. For example, 12 current orgs out of 12 sets
            // hasFullOrgs to true; 11 out of 12 sets it to false.
            long allOrgCount = orgStructDao.count(OrgQueryHelper.querySpecification(OrgModel.Request.Query.builder()
                    .tenantId(user.getTenantId())
                    .status(1).build()));
            user.setHasFullOrgs(user.getCurrentOrgs().size() == allOrgCount);

        }
        context.setUser(user);
    }

    /**
     * An org counts as a company when its type is COMPANY, its company id is positive and its tax
     * number is not blank.
     */
    private Predicate<OrgStruct> filterCompanyPredicate() {
        return org1 -> OrgType.COMPANY.equalsType(org1.getOrgType()) && org1.getCompanyId() != null &&
                org1.getCompanyId() > 0 && StringUtils.isNotBlank(org1.getTaxNum());
    }

    /**
     * Builds parent orgs as the current orgs plus every ancestor id listed in their parentIds,
     * fetching the missing ancestors in one query. Parent companies are the company-type members
     * of that set.
     */
    private void loadParentOrgs(LoadUserContext context) {
        log.info("loadParentOrgs context = {}", context);
        User user = context.getUser();
        if (user == null) {
            return;
        }
        if (!context.isCaching()) {
            return;
        }

        Set<OrgStruct> currentOrgs = user.getCurrentOrgs();
        // With no current orgs, both parent sets become empty.
        if (CollectionUtils.isEmpty(currentOrgs)) {
            user.setParentOrgs(Collections.emptySet());
            user.setParentCompanies(Collections.emptySet());
            return;
        }

        // Existing parent orgs are kept, but parent companies are set to empty and not derived
        // from them.
        if (CollectionUtils.isNotEmpty(user.getParentOrgs())) {
            user.setParentCompanies(Collections.emptySet());
            return;
        }

        // 上级组织机构
        Set<OrgStruct> parentOrgs = new HashSet<>();

        if (BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.resources,
                        ExtraInfo.packages,
                        ExtraInfo.parentOrgs,
                        ExtraInfo.parentCompanies,
                        ExtraInfo.resourceDetail
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension()
        )) {
            Set<Long> parentOrgIds = new HashSet<>();
            // Each current org is itself a member of parentOrgs; OrgUtils extracts the ancestor
            // ids from its parentIds.
            for (OrgStruct currentOrg : currentOrgs) {
                parentOrgs.add(currentOrg);
                Set<Long> currentParentOrgIds = OrgUtils.findOrgIdInParentIds(currentOrg.getParentIds());
                parentOrgIds.addAll(currentParentOrgIds);
            }
            // Null ids and ids of the current orgs are dropped, so only ancestors outside the
            // current set are fetched.
            parentOrgIds = parentOrgIds.stream()
                    .filter(Objects::nonNull)
                    .filter(
                            orgId -> currentOrgs.stream().map(OrgStruct::getOrgId).noneMatch(orgId::equals))
                    .collect(Collectors.toSet());
            if (!parentOrgIds.isEmpty()) {
                Set<Long> orgIds = new HashSet<>();
                for (Long parentOrgId : parentOrgIds) {
                    OrgStruct parentOrg = parentOrgs.stream().filter(o -> o.getOrgId().equals(parentOrgId)).findAny().orElse(null);
                    if (parentOrg != null) {
                        log.debug("this org has existed in parentOrgs");
                        continue;
                    }
                    orgIds.add(parentOrgId);
                }

                if (!orgIds.isEmpty()) {
                    OrgModel.Request.Query query = OrgModel.Request.Query.builder()
                            .ids(orgIds)
                            .attributes(USER_ORG_ATTRIBUTES)
                            .build();
                    // The known tenant goes to the DAO through loadedEntityMap under the key
                    // "tenant".
                    if (user.getTenant() != null) {
                        Map<String, Object> loadedEntityMap = new HashMap<>();
                        loadedEntityMap.put("tenant", user.getTenant());
                        query.setLoadedEntityMap(loadedEntityMap);
                    }
                    List<OrgStruct> orgs = orgStructDao.listAttributes(query, Sort.unsorted());
                    // Fetched ancestors get sign 0, while current orgs keep theirs.
                    // loadUserResourcesNew treats current orgs with sign 2 as host orgs.
                    orgs.forEach(o -> o.setSign(0));
                    parentOrgs.addAll(orgs);
                }
            }

            // Stored only for the parentOrgs or parentCompanies bit. For current org 7 with
            // ancestors 1 and 3, parentOrgs holds 7, 1 and 3.
            if (BinaryUtils.hasAny(
                    Stream.of(ExtraInfo.parentOrgs, ExtraInfo.parentCompanies).collect(Collectors.toList()),
                    context.getExtraInfoDimension())
            ) {
                user.setParentOrgs(parentOrgs);

                if (CollectionUtils.isNotEmpty(parentOrgs)) {
                    Set<OrgStruct> parentCompanies = parentOrgs.stream().filter(
                            filterCompanyPredicate())
                            .collect(Collectors.toSet());
                    user.setParentCompanies(parentCompanies);
                } else {
                    user.setParentCompanies(Collections.emptySet());
                }
            }
        }
        context.setUser(user);
    }

    /**
     * Only while rebuilding, and only for the resources, packages or resourceDetail bits.
     */
    private void loadUserResources(LoadUserContext context) {
        log.info("loadUserResources context = {}", context);
        User user = context.getUser();
        if (user == null) {
            return;
        }
        if (!context.isCaching()) {
            return;
        }

        if (!BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.resources,
                        ExtraInfo.packages,
                        ExtraInfo.resourceDetail
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension())
        ) {
            return;
        }

        loadUserResourcesNew(context);
    }

    /**
     * Works out which packages and resources the user holds. Role ids give role resourcesets, the
     * tenant's active packages give tenant resourcesets, and host-company packages give admin
     * resourcesets. Their resources are then loaded in pages and merged into per-app resource
     * codes. Being a tenant admin changes every branch.
     */
    private void loadUserResourcesNew(LoadUserContext context) {
        log.info("loadUserResourcesNew context = {}", context);
        User user = context.getUser();

        boolean isTenantAdmin = FALSE;
        Set<Role> roles = user.getRoles();
        if (CollectionUtils.isNotEmpty(roles)) {
            Set<Long> roleIds = new HashSet<>();
            for (Role role : roles) {
                Long id = role.getId();
                if (id != null) {
                    // A role with id 1 makes the user a tenant admin.
                    if (id == 1L) {
                        isTenantAdmin = TRUE;
                    }
                    roleIds.add(id);
                }
            }
            // With no roles, the context's role resourceset ids are left as they were.
            List<Long> resourcesetIds = resourcesetDao.findResourcesetIdsByRoleIds(roleIds);
            Set<Long> roleResourcesetIds = new HashSet<>(resourcesetIds);
            context.setRoleResourcesetIds(roleResourcesetIds);
            user.setRoleResourcesetIds(roleResourcesetIds);
        }

        // Only the package ids of the tenant's status-1 service relations are fetched.
        TenantServiceRelModel.Request.Query tenantServiceRelQuery =
                TenantServiceRelModel.Request.Query.builder()
                        .tenantId(user.getTenantId())
                        .attributes(Stream.of("servicePackageId").collect(Collectors.toSet()))
                        .status(1)
                        .build();
        List<TenantServiceRel> tenantServiceRels = tenantServiceRelDao.findAttributes(tenantServiceRelQuery, Sort.unsorted());
        Set<Long> tenantPackageIds = tenantServiceRels.stream().map(TenantServiceRel::getServicePackageId).collect(Collectors.toSet());
        context.setTenantPackageIds(tenantPackageIds);

        Set<Long> adminPackageIds;
        // For a non-admin, each current org with sign 2 counts. One with no or zero parent marks
        // the user as tenant admin. One of company type contributes its company id. Org 4 with
        // sign 2, parent 0 and company 9 does both: adminPackageIds still comes from company 9,
        // while later steps take the admin branch.
        if (isTenantAdmin) {
            adminPackageIds = tenantPackageIds;
        } else {
            Set<Long> adminCompanyIds = new HashSet<>();
            if (CollectionUtils.isNotEmpty(user.getCurrentOrgs())) {
                for (OrgStruct org : user.getCurrentOrgs()) {
                    if (Objects.equals(2, org.getSign())) {
                        if (org.getParentId() == null || org.getParentId() == 0L) {
                            isTenantAdmin = true;
                        }
                        // 主机构是公司
                        if (OrgType.COMPANY.equalsType(org.getOrgType())) {
                            Long companyId = org.getCompanyId();
                            if (companyId != null) {
                                adminCompanyIds.add(companyId);
                            }
                        }
                    }
                }
            }
            if (adminCompanyIds.isEmpty()) {
                adminPackageIds = Collections.emptySet();
            } else {
                adminPackageIds = packageService.listPackageIdsByTenantIdAndCompanyIds(user.getTenantId(), adminCompanyIds);
            }
        }
        context.setAdminPackageIds(adminPackageIds);

        Set<Long> allPackageIds;
        // A non-admin's packages are the tenant packages plus any admin packages; for example,
        // {1,2} and {2,5} give {1,2,5}.
        if (isTenantAdmin) {
            allPackageIds = tenantPackageIds;
        } else {
            if (CollectionUtils.isNotEmpty(adminPackageIds)) {
                allPackageIds = Stream.concat(tenantPackageIds.stream(), adminPackageIds.stream()).collect(Collectors.toSet());
            } else {
                allPackageIds = tenantPackageIds;
            }
        }


        List<ServiceResourcesetRel> serviceResourcesetRels;
        if (CollectionUtils.isEmpty(allPackageIds)) {
            serviceResourcesetRels = Collections.emptyList();
        } else {
            ServiceResourcesetRelModel.Request.Query.QueryBuilder resourcesetQueryBuilder =
                    ServiceResourcesetRelModel.Request.Query.builder()
                            .packageIds(allPackageIds);
            // The servicePackage relation is requested only for the packages bit, the only place
            // it is read.
            if (BinaryUtils.is(ExtraInfo.packages, context.getExtraInfoDimension())) {
                resourcesetQueryBuilder.attributes(Stream.of(
                        "servicePackageId",
                        "resourcesetId",
                        "servicePackage"
                ).collect(Collectors.toSet()));
            } else {
                resourcesetQueryBuilder.attributes(Stream.of(
                        "servicePackageId",
                        "resourcesetId"
                ).collect(Collectors.toSet()));
            }
            ServiceResourcesetRelModel.Request.Query resourcesetQuery = resourcesetQueryBuilder.build();
            serviceResourcesetRels = serviceResourcesetRelDao.findAttributes(resourcesetQuery, Sort.unsorted());
        }

        if (BinaryUtils.is(ExtraInfo.packages, context.getExtraInfoDimension())) {
            // adminPackages and tenantPackages are the package objects of the relations whose
            // package id falls in each id set.
            Set<ServicePackage> adminPackages = serviceResourcesetRels.stream()
                    .filter(rel ->
                            CollectionUtils.isNotEmpty(adminPackageIds) && context.getAdminPackageIds().contains(rel.getServicePackageId())
                    )
                    .map(ServiceResourcesetRel::getServicePackage)
                    .collect(Collectors.toSet());
            user.setAdminPackages(adminPackages);


            Set<ServicePackage> tenantPackages = serviceResourcesetRels.stream()
                    .filter(rel ->
                            CollectionUtils.isNotEmpty(tenantPackageIds) && tenantPackageIds.contains(rel.getServicePackageId())
                    )
                    .map(ServiceResourcesetRel::getServicePackage)
                    .collect(Collectors.toSet());
            user.setTenantPackages(tenantPackages);
        }

        Set<Long> roleResourcesetIds = context.getRoleResourcesetIds();
        Set<Long> allResourcesetIds;
        // A non-admin starts from its role resourcesets; an admin starts empty and relies on the
        // package relations alone.
        if (isTenantAdmin) {
            allResourcesetIds = new HashSet<>();
        } else if (CollectionUtils.isEmpty(roleResourcesetIds)) {
            allResourcesetIds = new HashSet<>();
        } else {
            allResourcesetIds = new HashSet<>(roleResourcesetIds);
        }
        // 服务包对应的组合包
        Map<Long, Set<Long>> packageIdResourcesetIdsMap = new HashMap<>();
        // Relations with a null package or resourceset id are skipped. The rest fill both the full
        // id set and the map from package to resourceset ids that admin resources use.
        for (ServiceResourcesetRel serviceResourcesetRel : serviceResourcesetRels) {
            Long packageId = serviceResourcesetRel.getServicePackageId();
            if (packageId == null) {
                continue;
            }
            Long resourcesetId = serviceResourcesetRel.getResourcesetId();
            if (resourcesetId == null) {
                continue;
            }
            allResourcesetIds.add(resourcesetId);
            Set<Long> packageResourcesetIds = packageIdResourcesetIdsMap.getOrDefault(packageId, new HashSet<>());
            packageResourcesetIds.add(resourcesetId);
            packageIdResourcesetIdsMap.put(packageId, packageResourcesetIds);
        }
        Set<Long> tenantResourcesetIds;
        if (CollectionUtils.isEmpty(serviceResourcesetRels)) {
            tenantResourcesetIds = Collections.emptySet();
        } else {
            // Takes resourceset ids from every fetched relation, so when admin packages were
            // merged into allPackageIds their resourcesets count as tenant resourcesets as well.
            tenantResourcesetIds = serviceResourcesetRels.stream()
                    .map(ServiceResourcesetRel::getResourcesetId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
            allResourcesetIds.addAll(tenantResourcesetIds);
        }
        context.setTenantResourcesetIds(tenantResourcesetIds);

        // For an admin, every tenant resourceset is also an admin resourceset.
        if (isTenantAdmin) {
            context.addAdminResourcesetIds(tenantResourcesetIds);
            user.addAdminResourcesetIds(tenantResourcesetIds);
        }

        List<Resource> allResources;
        if (CollectionUtils.isEmpty(allResourcesetIds)) {
            allResources = Collections.emptyList();
        } else {
            // Pages the id set through skip and limit, and page.hasNext ends the loop from the
            // total. For 250 ids the offsets are 0, 100 and 200, and after the third page hasNext
            // is false.
            allResources = new ArrayList<>();
            int total = allResourcesetIds.size();
            PageRequest pageable = PageRequest.ofSize(pageSize);
            Page<Long> page;
            do {
                List<Long> content = allResourcesetIds.stream().skip(pageable.getOffset()).limit(pageable.getPageSize()).collect(Collectors.toList());
                page = new PageImpl<>(content, pageable, total);

                ResourcesetModel.Request.Query resourcesetQuery = ResourcesetModel.Request.Query.builder()
                        .resourcesetIds(content)
                        .attributes(RESOURCESET_ATTRIBUTES)
                        .build();
                List<Resourceset> resourcesetsWithResource = resourcesetDao.findAttributes(resourcesetQuery, Sort.unsorted());
                allResources.addAll(resourcesetsWithResource.stream()
                        .map(resourceset -> {
                            // Only rows whose resourceset, resource and app ids are all positive
                            // and whose code is not blank become Resources; every other row maps
                            // to null and is filtered out.
                            if (resourceset.getResourcesetId() != null && resourceset.getResourcesetId() > 0) {
                                if (resourceset.getResourceId() != null && resourceset.getResourceId() > 0) {
                                    if (resourceset.getAppId() != null && resourceset.getAppId() > 0) {
                                        if (StringUtils.isNotBlank(resourceset.getResourceCode())) {
                                            Resource resource = new Resource();
                                            resource.setResourcesetId(resourceset.getResourcesetId());
                                            resource.setResourceId(resourceset.getResourceId());
                                            resource.setResourceCode(resourceset.getResourceCode());
                                            resource.setAppId(resourceset.getAppId());
                                            resource.setIsServicePackage(resourceset.getIsServicePackage());
                                            return resource;
                                        } else {
                                            return null;
                                        }
                                    } else {
                                        return null;
                                    }
                                } else {
                                    return null;
                                }
                            } else {
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
                pageable = pageable.next();
            } while (page.hasNext());
        }

        Set<Resource> tenantResources;
        Set<Resource> adminResources;
        Set<Resource> roleResources;
        // For an admin, every loaded resource is a tenant resource, and the role and admin sets
        // stay empty.
        if (isTenantAdmin) {
            tenantResources = new HashSet<>(allResources);
            adminResources = Collections.emptySet();
            roleResources = Collections.emptySet();
        } else {
            // Groups resources by resourceset id, so each category below is the union of its
            // resourcesets' groups.
            Map<Long, Set<Resource>> resourcesetIdResourcesMap = allResources
                    .stream()
                    .collect(Collectors.groupingBy(Resource::getResourcesetId, Collectors.toSet()));
            if (MapUtils.isNotEmpty(resourcesetIdResourcesMap)) {
                if (CollectionUtils.isEmpty(roleResourcesetIds)) {
                    roleResources = Collections.emptySet();
                } else {
                    roleResources = resourcesetIdResourcesMap.entrySet().stream()
                            .filter(entry -> roleResourcesetIds.stream().anyMatch(id -> id.equals(entry.getKey())))
                            .map(Map.Entry::getValue)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());
                }
                if (CollectionUtils.isEmpty(adminPackageIds)) {
                    adminResources = Collections.emptySet();
                } else {
                    // Admin resourceset ids come only from packages in adminPackageIds. They
                    // replace any admin ids on the context and user, rather than adding to them.
                    Set<Long> adminResourcesetIds = packageIdResourcesetIdsMap.entrySet().stream()
                            .filter(entry -> adminPackageIds.stream().anyMatch(id -> id.equals(entry.getKey())))
                            .map(Map.Entry::getValue)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());
                    context.setAdminResourcesetIds(adminResourcesetIds);
                    user.setAdminResourcesetIds(adminResourcesetIds);

                    adminResources = resourcesetIdResourcesMap.entrySet().stream()
                            .filter(entry -> adminResourcesetIds.stream().anyMatch(id -> id.equals(entry.getKey())))
                            .map(Map.Entry::getValue)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());
                }

                if (BinaryUtils.is(ExtraInfo.resourceDetail, context.getExtraInfoDimension())) {
                    user.setRoleResources(roleResources);
                    user.setAdminResources(adminResources);
                }

                // With no tenant resourcesets, the tenant resources are empty even when role or
                // admin resources exist.
                if (CollectionUtils.isEmpty(tenantResourcesetIds)) {
                    tenantResources = Collections.emptySet();
                } else {
                    tenantResources = resourcesetIdResourcesMap.entrySet().stream()
                            .filter(entry -> tenantResourcesetIds.stream().anyMatch(id -> id.equals(entry.getKey())))
                            .map(Map.Entry::getValue)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());

                }
            } else {
                tenantResources = Collections.emptySet();
                adminResources = Collections.emptySet();
                roleResources = Collections.emptySet();
            }
        }
        if (BinaryUtils.is(ExtraInfo.resourceDetail, context.getExtraInfoDimension())) {
            user.setTenantResources(tenantResources);
        }

        if (BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.resources,
                        ExtraInfo.resourceDetail
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension()
        )) {
            // The resources a user owns are tenant plus role resources for an admin, and role plus
            // admin resources otherwise. Each owned resource is then filtered and grouped by app
            // id.
            Map<Long, Set<String>> totalAppResourceCodes = new HashMap<>();
            Set<Resource> finalResources = new HashSet<>();
            Set<Resource> ownResources = new HashSet<>();
            if (isTenantAdmin) {
                if (CollectionUtils.isNotEmpty(tenantResources)) {
                    ownResources.addAll(tenantResources);
                }
                if (CollectionUtils.isNotEmpty(roleResources)) {
                    ownResources.addAll(roleResources);
                }
            } else {
                if (CollectionUtils.isNotEmpty(roleResources)) {
                    ownResources.addAll(roleResources);
                }
                if (CollectionUtils.isNotEmpty(adminResources)) {
                    ownResources.addAll(adminResources);
                }
            }

            for (Resource ownResource : ownResources) {
                // A resource is kept when its isServicePackage is explicitly false, or when its
                // resource id also appears among tenant resources, and it must have a code and an
                // app id. A role resource with isServicePackage true or null and no tenant match
                // is dropped.
                if (((ownResource.getIsServicePackage() != null && !ownResource.getIsServicePackage())
                        || tenantResources.stream().anyMatch(r -> Objects.equals(r.getResourceId(), ownResource.getResourceId())))
                        && StringUtils.isNotBlank(ownResource.getResourceCode())
                        && ownResource.getAppId() != null
                ) {
                    finalResources.add(ownResource);

                    // Builds the map from app id to resource codes; for example, codes a and b
                    // under app 3 give {3=[a,b]}.
                    Set<String> appResourceCodes = totalAppResourceCodes.getOrDefault(ownResource.getAppId(), new HashSet<>());
                    appResourceCodes.add(ownResource.getResourceCode());
                    totalAppResourceCodes.put(ownResource.getAppId(), appResourceCodes);
                }
            }
            if (BinaryUtils.is(ExtraInfo.resourceDetail, context.getExtraInfoDimension())) {
                user.setRoleResources(roleResources);
                user.setAdminResources(adminResources);
            }
            user.setAppResources(totalAppResourceCodes);
            context.setFinalResources(finalResources);
            user.setFinalResources(finalResources);
            // resourceCodes flattens the kept resources' codes across all apps, so the same code
            // under two apps appears once.
            user.setResourceCodes(finalResources.stream().map(Resource::getResourceCode).collect(Collectors.toSet()));
        }
        context.setUser(user);
    }
}
