/*
 * Loads a user and their permission data into a LoadUserContext, reading from a Redis cache first
 * and falling back to the database only when the cache is missing or lacks requested detail.
 * loadUser runs a fixed chain: prepareContext resolves the tenant and user from login identifiers,
 * loadFromCache decides whether the cache can answer, then the base-info, tenant, account, role,
 * org and resource loaders each fill parts of the User. The loaders share state only through the
 * context: its isCaching flag gates every loader after the base-info step, and its
 * extraInfoDimension bitmask chooses which details are fetched. When caching is on, the assembled
 * user is written back to Redis with the merged dimension.
 */
package com.calnelor.business.user.service;

import com.calnelor.api.model.CompanyServiceRelModel;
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
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.ResourcesetDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantPolicyDao;
import com.calnelor.dao.TenantServiceRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.Account;
import com.calnelor.entity.CompanyServiceRel;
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
import com.calnelor.query.ServiceResourcesetRelQueryHelper;
import com.calnelor.query.UserQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.utils.OrgUtils;

import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.data.jpa.essential.domain.EntityGraphs;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring service whose final fields are injected through the Lombok-generated constructor; it
 * keeps no per-request state, so all request data travels in the LoadUserContext passed to each
 * method.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class LoadUserService {
    private final UserDao userDao;
    private final RoleDao roleDao;
    private final OrgStructDao orgStructDao;
    private final TenantDao tenantDao;
    private final AccountDao accountDao;
    private final ResourcesetDao resourcesetDao;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final TenantServiceRelDao tenantServiceRelDao;
    private final CompanyServiceRelDao companyServiceRelDao;
    private final UserRedisCacheService userRedisCacheService;
    private final LoadOrgService loadOrgService;
    private final ServicePackageService packageService;

    private final TenantPolicyDao tenantPolicyDao;

    /**
     * Fallback for choosing between the two resource-loading paths when the tenant has no
     * "loadUserResourceNew" policy row; it is false unless the property is set.
     */
    @Value("${xforce.tenant.load-user-resource.new-logic.default:false}")
    private boolean defaultUseNewLogic;

    /**
     * Column projection used when fetching resourcesets together with their resources; these four
     * values are exactly what the resource-building lambdas copy into each Resource, so adding a
     * field there requires adding it here too.
     */
    private static final Set<String> RESOURCESET_ATTRIBUTES = Stream.of(
            "resourcesetId", "resourceId", "resourceCode", "appId"
    ).collect(Collectors.toSet());

    /**
     * Entry point. Each step reads what the earlier ones put on the context, so the order matters:
     * the cache check needs the user id from prepareContext, and the tenant, account, role, org
     * and resource loaders all do nothing unless loadFromCache (or the caller) left caching on.
     */
    public void loadUser(LoadUserContext context) {
        // check context paramaters
        this.prepareContext(context);
        // 从redis中获取用户ID
        this.loadFromCache(context);
        // 加载基本用户信息
        this.loadUserBaseInfo(context);
        this.loadTenantInfo(context);
        this.loadAccountInfo(context);
        // 加载用户角色
        this.loadUserRoles(context);
        // 加载用户机构
        this.loadUserOrgs(context);
        // 加载用户服务包和资源集
        this.loadUserResources(context);

        // Caching is true here only when the cache missed or held too few dimensions; in that case
        // the freshly loaded user is published back to Redis below.
        log.debug("context.caching: {}", context.isCaching());
        if (context.isCaching()) {
            User user = context.getUser();
            // Skips publishing when there is no usable user id, or when neither the request nor
            // the user carries a login id, since the cache key needs both.
            if (user != null && user.getId() != null && user.getId() > 0L && (StringUtils.isNotBlank(context.getLoginId()) || StringUtils.isNotBlank(user.getLoginId()))) {
                // Login ids are compared numerically; a missing, blank or non-numeric value counts
                // as 0. For example, a cached "1700" and a request "1800" give 1700 and 1800, and
                // a request "abc" gives 0.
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
                if (StringUtils.isNumeric(context.getLoginId())) {
                    try {
                        newLoginIdVal = Long.parseLong(context.getLoginId());
                    } catch (NumberFormatException e) {
                        newLoginIdVal = 0L;
                    }
                } else {
                    newLoginIdVal = 0L;
                }
                // Replaces the user's login id only when the request's value is strictly larger.
                // With cached 1700 and requested 1800 the user takes "1800"; with a requested
                // "abc" (0) the cached id stays, so the cache key below keeps the higher id.
                if(NumberUtils.compare(newLoginIdVal, oldLoginIdVal) > 0) {
                    log.info("cached loginId is old: {}，new loginId：{}", oldLoginIdVal, newLoginIdVal);
                    user.setLoginId(context.getLoginId());
                }
                // Stores the dimension that loadFromCache may have widened to the union of the
                // cached and requested bits, so a later read knows which details this entry holds.
                user.setCachedExtraInfoDimension(context.getExtraInfoDimension());
                // Writes the user under its own id and its possibly updated login id.
                userRedisCacheService.pubUserByUserIdAndLoginId(user, user.getId(), user.getLoginId());
            }
        }
    }

    /**
     * Resolves the tenant id from the tenant code and, when an account username is given, finds
     * the matching user through its accounts. It does nothing if the caller already supplied a
     * User, and throws IllegalArgumentException when a given tenant code, username or user cannot
     * be found.
     */
    private void prepareContext(LoadUserContext context) {
        if(context.getUser() != null) {
            return;
        }
        Long tenantId = context.getTenantId();
        // An explicit tenant id wins; the code is looked up only when no id was given, and an
        // unknown code fails at once instead of going on with no tenant.
        if (tenantId == null && StringUtils.isNotBlank(context.getTenantCode())) {
            tenantId = this.tenantDao.findTenantIdByTenantCode(context.getTenantCode());
            if (tenantId == null) {
                String message = "未找到租户实体(tenantCode: "+ context.getTenantCode() + ")";
                log.info(message);
                throw new IllegalArgumentException(message);
            }
        }
        if (tenantId != null) {
            context.setTenantId(tenantId);
        }
        // Without a username there is nothing more to resolve here, and loadFromCache will then
        // require the caller to have set a user id.
        if (StringUtils.isBlank(context.getAccountUsername())) {
            return;
        }

        // The trailing true is passed on to the account query helper along with tenant code and
        // username; any matching account counts, and none is an error.
        List<Account> accounts = this.accountDao.findAll(
                AccountQueryHelper.queryOneSpecification(
                    context.getTenantCode(), context.getAccountUsername(), true
                )
        );
        if(accounts.isEmpty()) {
            throw new IllegalArgumentException("未找到账户实体(tenantCode:" + context.getTenantCode() + ",username:" + context.getAccountUsername());
        }
        // One username may map to several accounts, so all their ids are collected and users for
        // any of them within the tenant are searched.
        Set<Long> accountIds = accounts.stream().map(Account::getAccountId).collect(Collectors.toSet());
        if(CollectionUtils.isNotEmpty(accountIds)) {
            final UserModel.Request.Query query = new UserModel.Request.Query();
            query.setAccountIds(accountIds);
            query.setTenantId(tenantId);

            Specification<User> specification = UserQueryHelper.querySpecification(query);
            List<User> users = this.userDao.findAll(specification, Sort.unsorted(), EntityGraphs.named("User.graph"));

            if (users.isEmpty()) {
                String message = MessageFormat.format("未找到用户实体(tenantCode: {0}, username:{1})", context.getTenantCode(), context.getAccountUsername());
                throw new IllegalArgumentException(message);
            }
            // Chooses the first user whose status is 1, or else the first user returned. For
            // example, users in order [status 0, status 1] give the second; [status 0, status 2]
            // give the first.
            User user = null;
            for (User item : users) {
                if (user == null) {
                    user = item;
                }
                if (item.getStatus() != null && 1 == item.getStatus()) {
                    user = item;
                    break;
                }
            }
            // Filling user, userId and userCode here lets loadFromCache build its cache key and
            // lets loadUserBaseInfo skip its own query.
            context.setUser(user);
            context.setUserId(user.getId());
            context.setUserCode(user.getUserCode());
        }
    }

    /**
     * Decides whether the cache can answer the request. On a hit whose cached dimension covers the
     * requested bits, the cached user is put on the context and caching stays off, so every later
     * loader returns at once. On a miss, or a hit missing some bits, caching is turned on and the
     * dimension widened so the loaders rebuild everything once.
     */
    private void loadFromCache(LoadUserContext context) {
        Long tenantId = context.getTenantId();
        int extraInfoDimension = context.getExtraInfoDimension();

        User user = context.getUser();
        Long userId = context.getUserId();
        // Falls back to the user found by prepareContext when the caller gave no id; an id from
        // neither source fails the assertion below.
        if(userId == null && user != null) {
            userId = user.getId();
        }
        Assert.notNull(userId, "context.userId 不能为null");
        String loginId = context.getLoginId();
        if(loginId == null && user != null) {
            loginId = user.getLoginId();
        }
        log.debug("loginId = {}", loginId);
        // With no login id anywhere, the current time in milliseconds becomes the lookup key for
        // this call only; it is not written to the context.
        if(loginId == null) {
            loginId = String.valueOf(System.currentTimeMillis());
        }

        // The Redis entry is keyed by both user id and login id, so the same user under another
        // login id is a separate entry.
        Optional<User> optionalUser = userRedisCacheService.getUserByUserIdAndLoginId(userId, loginId);
        boolean caching;
        if(optionalUser.isPresent()) {
            // 如果redis中已经存在，则验证权限信息
            user = optionalUser.get();

            // 验证租户id是否匹配
            if(tenantId != null && tenantId > 0L && !Objects.equals(tenantId, user.getTenantId())) {
                throw new IllegalArgumentException("未找到用户实体(tenantId:" + tenantId + ", userId:" + userId + ")");
            }

            // A cached user from another tenant is rejected when a positive tenant id was
            // requested; a null or non-positive tenant id skips that check.
            log.debug("extraInfoDimension = {}, user.cachedExtraInfoDimension = {}", extraInfoDimension, user.getCachedExtraInfoDimension());
            // 如果提供的权限维度超过了旧的信息维度，则回源获取新用户信息并更新到缓存中
            if(extraInfoDimension > 0 && (user.getCachedExtraInfoDimension() & extraInfoDimension) != extraInfoDimension) {
                // The requested bits are not all in the cached entry. For example, cached 5 (0101)
                // and requested 3 (0011) give 5 & 3 = 1, which is not 3, so the dimension becomes
                // 3 | 5 = 7 and the rebuilt user keeps the old details too. The context user is
                // not replaced here, so loadUserBaseInfo reloads it unless prepareContext already
                // set one.
                caching = Boolean.TRUE;
                extraInfoDimension = extraInfoDimension | user.getCachedExtraInfoDimension();
                context.setUserId(user.getId());
                context.setTenantId(user.getTenantId());
            } else {
                // Requested bits already cached, or a requested dimension of 0: the cached user is
                // used as is. For example, cached 5 and requested 1 give 5 & 1 = 1.
                caching = Boolean.FALSE;
                context.setUser(user);
            }
        } else {
            caching = Boolean.TRUE;
        }
        log.debug("final caching = {}, extraInfoDimension = {}", caching, extraInfoDimension);
        // Only switches caching on; it never switches it off, so a caller that set caching before
        // loadUser keeps it.
        if(caching) {
            context.setCaching(Boolean.TRUE);
            context.setExtraInfoDimension(extraInfoDimension);
        }
    }

    /**
     * Loads the user from the database by whichever identifiers the context holds, unless a user
     * is already present. The query is built only from values that are set: positive ids and
     * non-blank strings. The same values go into the error message, so a miss reports what was
     * searched.
     */
    private void loadUserBaseInfo(LoadUserContext context) {
        User user = context.getUser();
        if(user != null) {
            return;
        }
        UserModel.Request.Query.QueryBuilder userQueryBuilder = UserModel.Request.Query.builder();
        StringBuilder messageBuilder = new StringBuilder();
        // Tracks whether a key was already written, so each later key is preceded by a comma; for
        // example tenantId 8 and userCode "u1" give "tenantId:8,userCode:u1".
        boolean hasPrefix = false;
        if (context.getTenantId() != null && context.getTenantId() > 0L) {
            userQueryBuilder.tenantId(context.getTenantId());
            messageBuilder.append("tenantId:")
                    .append(context.getTenantId());
            hasPrefix = true;
        }
        if (StringUtils.isNotBlank(context.getTenantCode())) {
            userQueryBuilder.tenantCode(context.getTenantCode());
            if(hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("tenantCode:")
                    .append(context.getTenantCode());
            hasPrefix = true;
        }
        if (context.getUserId() != null && context.getUserId() > 0L) {
            userQueryBuilder.userId(context.getUserId());
            if(hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("userId:")
                    .append(context.getUserId());
            hasPrefix = true;
        }
        if (StringUtils.isNotBlank(context.getUserCode())) {
            userQueryBuilder.userCode(context.getUserCode());
            if(hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("userCode:")
                    .append(context.getUserCode());
            hasPrefix = true;
        }
        if (StringUtils.isNotBlank(context.getAccountEmail())) {
            userQueryBuilder.accountEmail(context.getAccountEmail());
            if(hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("accountEmail:")
                    .append(context.getAccountEmail());
            hasPrefix = true;
        }
        if (StringUtils.isNotBlank(context.getAccountTelPhone())) {
            userQueryBuilder.accountTelPhone(context.getAccountTelPhone());
            if(hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("accountTelPhone:")
                    .append(context.getAccountTelPhone());
            hasPrefix = true;
        }
        if (StringUtils.isNotBlank(context.getAccountUsername())) {
            userQueryBuilder.accountUsername(context.getAccountUsername());
            if(hasPrefix) {
                messageBuilder.append(",");
            }
            messageBuilder.append("accountUsername:")
                    .append(context.getAccountUsername());
        }

        UserModel.Request.Query userQuery = userQueryBuilder.build();
        // findOne expects at most one match for the combined criteria; no match throws
        // IllegalArgumentException with the searched keys.
        user = this.userDao.findOne(UserQueryHelper.querySpecification(userQuery), EntityGraphs.named("User.graph"))
                .orElseThrow(() -> new IllegalArgumentException("无法找到对应用户(" + messageBuilder + ")"));
        context.setUser(user);
    }

    /**
     * Makes sure the user carries its Tenant, fetching it by tenant id when the entity has none,
     * and then copies tenant code and id onto the context. The copy overwrites whatever the caller
     * passed, so later steps use the user's real tenant.
     */
    private void loadTenantInfo(LoadUserContext context) {
        User user = context.getUser();
        if(user == null){
            return ;
        }
        // Every loader from here on returns when caching is off, because a cache hit already
        // supplied a complete user.
        if(!context.isCaching()) {
            return ;
        }
        // The tenant name and code are copied only when the tenant had to be fetched; a Tenant
        // already on the user is trusted to have matching fields.
        Tenant tenant = user.getTenant();
        if (tenant == null){
            Optional<Tenant> tenantOptional = this.tenantDao.findById(user.getTenantId());
            if(!tenantOptional.isPresent()) {
                throw new IllegalArgumentException("不存在id(" + user.getTenantId() + ")的Tenant");
            }
            tenant = tenantOptional.get();
            user.setTenant(tenant);
            user.setTenantName(tenant.getTenantName());
            user.setTenantCode(tenant.getTenantCode());
        }
        context.setTenantCode(tenant.getTenantCode());
        context.setTenantId(tenant.getTenantId());
        context.setUser(user);
    }

    /**
     * Attaches the Account to the user, fetching it by account id if needed, and copies the
     * account's email and telephone onto the user's email and mobile fields. An account id with no
     * row throws IllegalArgumentException.
     */
    private void loadAccountInfo(LoadUserContext context) {
        User user = context.getUser();
        if(user == null){
            return ;
        }
        if(!context.isCaching()) {
            return ;
        }
        Account account = user.getAccount();
        if (account == null){
            Optional<Account> accountOptional = this.accountDao.findById(user.getAccountId());
            if(!accountOptional.isPresent()) {
                throw new IllegalArgumentException("不存在id(" + user.getAccountId() + ")的Account");
            }
            account = accountOptional.get();
            user.setAccount(account);
            context.setUser(user);
        }

        // Runs whether or not the account was just fetched, so email and mobile always match the
        // attached account.
        user.setEmail(account.getEmail());
        user.setMobile(account.getTelPhone());
    }

    /**
     * 加载用户角色
     *
     * @param context
     */
    private void loadUserRoles(LoadUserContext context) {
        // Loads the user's roles with status 1 only when the user has none yet, and orders them
        // newest binding first. Roles already set, for example from the entity graph, are left
        // untouched.
        User user = context.getUser();
        if(user == null) {
            return ;
        }
        if(!context.isCaching()) {
            return ;
        }

        // A null role set means not loaded; an empty set stored after a query means the user has
        // no active roles, and it is not queried again.
        if(user.getRoles() == null) {
            RoleModel.Request.Query roleQuery = new RoleModel.Request.Query();
            roleQuery.setUserId(user.getId());
            roleQuery.setStatus(1);
            roleQuery.setAttributes(Stream.of("root", "bindDate").collect(Collectors.toSet()));

            List<Role> userRoles = this.roleDao.findAttributes(roleQuery, Sort.unsorted());

            // The HashSet drops duplicate rows; the sort then orders by bind date, or by create
            // time when the bind date is missing, newest first. For example, bound on the 3rd,
            // unbound but created on the 5th, bound on the 1st give the order 5th, 3rd, 1st, and
            // the LinkedHashSet keeps that order.
            Set<Role> roles = new HashSet<>(userRoles);
            if (CollectionUtils.isNotEmpty(roles)) {
                roles = roles.stream().sorted(
                        Comparator.comparing((Role role) -> ObjectUtils.defaultIfNull(role.getBindDate(), role.getCreateTime())).reversed()
                ).collect(Collectors.toCollection(LinkedHashSet::new));
            }
            user.setRoles(roles);
        }
    }

    /**
     * Fills the user's organisation data in a fixed order: modules first, because both org queries
     * filter on user.getModules(); then related companies, current orgs, and parent orgs with
     * companies.
     */
    private void loadUserOrgs(LoadUserContext context) {
        User user = context.getUser();
        if(user == null){
            return ;
        }

        if(!context.isCaching()) {
            return ;
        }

        // A blank modules value leaves whatever the user already carries.
        if(StringUtils.isNotBlank(context.getModules())) {
            user.setModules(context.getModules());
        }

        loadRelatedCompanies(context);

        loadCurrentOrgs(context);

        loadParentOrgs(context);
    }

    /**
     * Loads the companies related to the user only when the relatedCompanies bit is in the
     * dimension; the DAO list is turned into a set on the user.
     */
    private void loadRelatedCompanies(LoadUserContext context) {
        User user = context.getUser();
        if(user == null) {
            return ;
        }
        if(!context.isCaching()) {
            return ;
        }

        // 如果维度中包含了relatedCompanies维度，则加载relatedCompanies
        if(BinaryUtils.is(ExtraInfo.relatedCompanies, context.getExtraInfoDimension())) {
            List<OrgStruct> relatedCompanyOrgs = this.orgStructDao.findRelatedCompaniesByUserId(user.getId());
            user.setRelatedCompanies(new HashSet<>(relatedCompanyOrgs));
        }
    }

    /**
     * Loads the active orgs the user belongs to, including the host flag, and stores them on the
     * user when org or resource details were asked for. Orgs already present on the user are not
     * reloaded.
     */
    private void loadCurrentOrgs(LoadUserContext context) {

        User user = context.getUser();
        if(user == null) {
            return ;
        }
        if(!context.isCaching()) {
            return ;
        }

        if(CollectionUtils.isNotEmpty(user.getCurrentOrgs())) {
            return ;
        }

        // Any of these eight bits triggers the query, but the result is stored only for the
        // narrower set checked below; for example, a dimension with just parentOrgs runs the query
        // without storing it, and loadParentOrgs repeats the query for its own use.
        if(!BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.currentOrgs, ExtraInfo.orgs, ExtraInfo.companies,
                        ExtraInfo.resources, ExtraInfo.packages,
                        ExtraInfo.parentOrgs, ExtraInfo.parentCompanies, ExtraInfo.resourceDetail
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension()
        )){
            return ;
        }

        // Only these columns are fetched; the org checks in loadUserResourcesNew rely on parentId,
        // orgType and companyId from this list, and on sign from wherever the org service fills
        // it.
        Set<String> orgAttributes = Stream.of(
                "orgId", "companyId", "orgCode", "orgName",
                "parentId", "parentIds", "orgType", "orgBizType", "status",
                "company", "orgStructType", "relType"
        ).collect(Collectors.toSet());

        // 如果维度中包含了宿主机构组织，则加载宿主机构
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(user.getTenantId());
        orgQuery.setUserId(user.getId());
        orgQuery.setStatus(1);
        // Asks the org service to mark the user's host org in the result; status 1 keeps only
        // active orgs.
        orgQuery.setWithIsHost(true);
        orgQuery.setModules(user.getModules());
        orgQuery.setAttributes(orgAttributes);
        List<OrgStruct> currentOrgs = this.loadOrgService.list(orgQuery, Sort.unsorted());

        if (BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.resources, ExtraInfo.resourceDetail, ExtraInfo.packages,
                        ExtraInfo.currentOrgs, ExtraInfo.orgs
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension()
        )) {
            user.setCurrentOrgs(new HashSet<>(currentOrgs));
        }
        context.setUser(user);
    }

    /**
     * Builds the user's parent orgs and the company orgs among the current ones. It queries the
     * current orgs again, then collects each current org together with every ancestor id parsed
     * from its parentIds, and fetches any ancestor it does not have yet. Parent orgs go onto the
     * user for the parentOrgs or parentCompanies bits, while the companies always go on the
     * context, where loadUserResourcesOld reads them.
     */
    private void loadParentOrgs(LoadUserContext context) {
        User user = context.getUser();
        if(user == null) {
            return ;
        }
        if(!context.isCaching()) {
            return ;
        }
        // If parent orgs are already on the user, everything below is skipped, including
        // context.setCompanies, so the old resource path then finds no companies on the context.
        if(CollectionUtils.isNotEmpty(user.getParentOrgs())) {
            return ;
        }

        if(!BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.currentOrgs, ExtraInfo.orgs, ExtraInfo.companies,
                        ExtraInfo.resources, ExtraInfo.packages,
                        ExtraInfo.parentOrgs, ExtraInfo.parentCompanies, ExtraInfo.resourceDetail
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension())
        ) {
            return;
        }

        Set<String> orgAttributes = Stream.of(
                "orgId", "companyId", "orgCode", "orgName", "parentId", "parentIds",
                "orgType", "orgBizType", "status", "company", "orgStructType", "relType"
        ).collect(Collectors.toSet());

        // 如果维度中包含了宿主机构组织，则加载宿主机构
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setTenantId(user.getTenantId());
        orgQuery.setUserId(user.getId());
        orgQuery.setStatus(1);
        orgQuery.setWithIsHost(true);
        orgQuery.setModules(user.getModules());
        orgQuery.setAttributes(orgAttributes);
        // Repeats the current-orgs query because loadCurrentOrgs may have run the query without
        // storing it on the user.
        List<OrgStruct> currentOrgs = this.loadOrgService.list(orgQuery, Sort.unsorted());

        if (BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.resources, ExtraInfo.resourceDetail, ExtraInfo.packages,
                        ExtraInfo.currentOrgs, ExtraInfo.orgs
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension())
        ) {
            user.setCurrentOrgs(new HashSet<>(currentOrgs));
        }

        // The set starts with the current orgs themselves, so "parent orgs" also contains the
        // user's own orgs.
        Set<OrgStruct> parentOrgs = new HashSet<>();
        // 如果包含了parentOrgs或resources等则将所有的parentOrg份
        if(BinaryUtils.hasAny(
                Stream.of(
                        ExtraInfo.resources, ExtraInfo.packages,
                        ExtraInfo.parentOrgs, ExtraInfo.parentCompanies,
                        ExtraInfo.companies, ExtraInfo.resourceDetail
                ).collect(Collectors.toList()),
                context.getExtraInfoDimension())
        ) {
            // Gathers ancestor ids from every current org. For example, org 10 with ancestors {1,
            // 5} and org 5 with ancestor {1} give {1, 5}.
            Set<Long> parentOrgIds = new HashSet<>();
            for (OrgStruct currentOrg : currentOrgs) {
                // 添加机构本身
                parentOrgs.add(currentOrg);

                // 解析parentIds
                Set<Long> currentParentOrgIds = OrgUtils.findOrgIdInParentIds(currentOrg.getParentIds());
                parentOrgIds.addAll(currentParentOrgIds);
            }
            // Removes nulls and ids that are themselves current orgs; in the example, 5 is a
            // current org, so only {1} still has to be fetched.
            parentOrgIds = parentOrgIds.stream()
                    .filter(Objects::nonNull)
                    .filter(orgId -> currentOrgs.stream().map(OrgStruct::getOrgId).noneMatch(orgId::equals))
                    .collect(Collectors.toSet());
            if(!parentOrgIds.isEmpty()) {
                Set<Long> orgIds = new HashSet<>();
                // Each missing id is loaded with the org entity graph and also remembered in
                // orgIds, so it is fetched a second time below with the projected attributes; the
                // skip only catches ids already in parentOrgs, which at first holds just the
                // current orgs.
                for (Long parentOrgId : parentOrgIds) {
                    OrgStruct parentOrg = parentOrgs.stream()
                            .filter(o -> o.getOrgId().equals(parentOrgId)).findAny().orElse(null);
                    if(parentOrg != null) {
                        log.debug("this org exist in parentOrgs");
                        continue;
                    }
                    orgIds.add(parentOrgId);
                    Optional<OrgStruct> parentOrgOptional = orgStructDao.findById(parentOrgId, EntityGraphs.named("Org.graph"));
                    parentOrgOptional.ifPresent(parentOrgs::add);
                }
                // 如果上级机构的数量不足，则去数据库中反查
                if(!orgIds.isEmpty()) {
                    // The batch query uses a shorter attribute list than the current-orgs query,
                    // without orgStructType and relType.
                    OrgModel.Request.Query query = new OrgModel.Request.Query();
                    query.setIds(orgIds);
                    orgAttributes = Stream.of(
                            "orgId", "companyId", "orgCode", "orgName",
                            "parentId", "parentIds", "orgType", "orgBizType", "status",
                            "company"
                    ).collect(Collectors.toSet());
                    query.setAttributes(orgAttributes);
                    List<OrgStruct> orgs = this.orgStructDao.findAttributes(query, Sort.unsorted());
                    if(!orgs.isEmpty()) {
                        parentOrgs.addAll(orgs);
                    }
                }
            }

            // Parent orgs are exposed on the user only for these two bits; for resource-only
            // dimensions they are built but not stored.
            if(BinaryUtils.hasAny(
                    Stream.of(
                            ExtraInfo.parentOrgs, ExtraInfo.parentCompanies
                    ).collect(Collectors.toList()),
                    context.getExtraInfoDimension()
            )) {
                user.setParentOrgs(parentOrgs);
            }

            // 从当前机构中取得companyOrgs
            if (!CollectionUtils.isEmpty(currentOrgs)) {
                // A company is a current org whose type matches OrgType.COMPANY; this set is empty
                // when no current org is a company.
                Set<OrgStruct> companies = currentOrgs.stream().
                        filter(org -> OrgType.COMPANY.equalsType(org.getOrgType())).collect(Collectors.toSet());
                // Always set on the context when there are current orgs, whatever the dimension,
                // because loadUserResourcesOld takes its company ids from here.
                context.setCompanies(companies);
                if (BinaryUtils.is(ExtraInfo.companies, context.getExtraInfoDimension())) {
                    user.setCompanies(companies);
                }
            }
        }

        context.setUser(user);
    }

    /**
     * Chooses the resource-loading path from the tenant's "loadUserResourceNew" policy: the first
     * value equal to "1" selects the new path and any other value the old one; with no rows the
     * configured default applies. The policy query runs even when caching is off; both paths then
     * return at once.
     */
    private void loadUserResources(LoadUserContext context) {
        List<String> tenantPolicies = this.tenantPolicyDao.findPoliciesByTenantIdAndName(context.getTenantId(), "loadUserResourceNew");
        boolean useNewLogic;
        if (tenantPolicies.isEmpty()) {
            useNewLogic = this.defaultUseNewLogic;
        } else {
            // Only the first returned value counts; later rows are ignored.
            String policy = tenantPolicies.stream().findFirst().get();
            useNewLogic = Objects.equals("1", policy);
        }
        if (useNewLogic) {
            loadUserResourcesNew(context);
        } else {
            loadUserResourcesOld(context);
        }
    }

    /**
     * 新的加载用户产品&资源集的逻辑
     * @param context 用户请求上下文
     */
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private void loadUserResourcesNew(LoadUserContext context) {
        // Computes packages, resourcesets and resources for a user by combining role grants,
        // tenant packages and company-admin packages. A tenant admin gets every resource of the
        // tenant; others get the resources of their roles and admin packages, and package-bound
        // ones only if they also belong to the tenant. It runs only when caching and when the
        // dimension asks for resources, packages or resourceDetail.
        User user = context.getUser();
        if(user == null) {
            return ;
        }
        if(!context.isCaching()) {
            return ;
        }
        // 验证权限维度信息
        if (!BinaryUtils.hasAny(
                Stream.of(ExtraInfo.resources, ExtraInfo.packages, ExtraInfo.resourceDetail).collect(Collectors.toList()),
                context.getExtraInfoDimension()
        )){
            return ;
        }

        // 判定是否租户级管理员
        boolean isTenantAdmin = false;

        // grab roles
        Set<Role> roles = user.getRoles();
        // With no roles, roleResourcesetIds stays unset on context and user, and the role-based
        // parts below become empty.
        if (CollectionUtils.isNotEmpty(roles)) {
            Set<Long> roleIds = new HashSet<>();
            for (Role role : roles) {
                Long id = role.getId();
                if (id != null) {
                    // A role with id 1 marks a tenant-level admin; the id still joins the role id
                    // set used to look up resourcesets.
                    if (id == 1L) {
                        isTenantAdmin = true;
                    }
                    roleIds.add(id);
                }
            }
            // Resourceset ids granted through all the user's roles; the HashSet removes duplicates
            // shared by several roles.
            List<Long> resourcesetIds = this.resourcesetDao.findResourcesetIdsByRoleIds(roleIds);
            Set<Long> roleResourcesetIds = new HashSet<>(resourcesetIds);
            context.setRoleResourcesetIds(roleResourcesetIds);
            user.setRoleResourcesetIds(roleResourcesetIds);
        }

        // 通过当前用户租户ID获取其可用的全部产品(服务包)
        TenantServiceRelModel.Request.Query tenantServiceRelQuery = TenantServiceRelModel.Request.Query.builder()
                .tenantId(user.getTenantId())
                .attributes(Stream.of("servicePackageId").collect(Collectors.toSet()))
                .build();
        // All packages assigned to the tenant; a null package id would be kept in this set.
        List<TenantServiceRel> tenantServiceRels = this.tenantServiceRelDao.findAttributes(tenantServiceRelQuery, Sort.unsorted());
        Set<Long> tenantPackageIds = tenantServiceRels.stream()
                .map(TenantServiceRel::getServicePackageId)
                .collect(Collectors.toSet());
        context.setTenantPackageIds(tenantPackageIds);

        // 根据机构判定是否公司管理员，同时通过关联的公司ID获取其可用的全部产品(服务包)
        Set<Long> adminPackageIds;
        // A tenant admin administers every tenant package, so the company lookup is skipped.
        if(isTenantAdmin) {
            adminPackageIds = tenantPackageIds;
        } else {
            // For non-admins, each current org with sign 2 is an admin marker: one without a
            // parent makes the user tenant admin, and one of company type adds its company id.
            // Current orgs are only on the user if loadCurrentOrgs stored them.
            Set<Long> adminCompanyIds = new HashSet<>();
            if (CollectionUtils.isNotEmpty(user.getCurrentOrgs())) {
                for (OrgStruct org : user.getCurrentOrgs()) {
                    // 判定是否管理员
                    if (Objects.equals(2, org.getSign())) {
                        // 判定租户级管理员
                        if (org.getParentId() == null || org.getParentId() == 0L) {
                            // Becoming tenant admin here does not change the adminPackageIds
                            // computed in this branch, but it makes the later package union,
                            // resourceset and resource steps take their tenant-admin branches.
                            isTenantAdmin = true;
                        }
                        // 判定公司管理员
                        if (OrgType.COMPANY.equalsType(org.getOrgType())) {
                            // 机构关联的公司ID是否存在
                            Long companyId = org.getCompanyId();
                            if (companyId != null) {
                                adminCompanyIds.add(companyId);
                            }
                        }
                    }
                }
            }
            // No company administered means no admin packages, and the package service is not
            // called.
            if (adminCompanyIds.isEmpty()) {
                adminPackageIds = Collections.emptySet();
            } else {
                // 通过公司ID查询产品ID
                adminPackageIds = this.packageService.listPackageIdsByTenantIdAndCompanyIds(user.getTenantId(), adminCompanyIds);
            }
        }
        context.setAdminPackageIds(adminPackageIds);

        // 获取租户全部可用产品 (如果是租户级管理员则直接获取租户的可用产品，如果非租户级管理员，则取并集)
        final Set<Long> allPackageIds;
        // Tenant admins use the tenant's packages; others use tenant packages plus admin packages.
        // For example, tenant {1, 2} and admin {2, 3} give {1, 2, 3}.
        if(isTenantAdmin) {
            allPackageIds = tenantPackageIds;
        } else if(CollectionUtils.isNotEmpty(adminPackageIds)) {
            allPackageIds = Stream.concat(tenantPackageIds.stream(), adminPackageIds.stream()).collect(Collectors.toSet());
        } else {
            allPackageIds = tenantPackageIds;
        }

        // 根据产品ID列表查询关联的资源集
        final List<ServiceResourcesetRel> serviceResourcesetRels;
        // An empty package set skips the relation query, so no package-linked resourcesets are
        // added below.
        if (CollectionUtils.isEmpty(allPackageIds)) {
            serviceResourcesetRels = Collections.emptyList();
        } else {
            ServiceResourcesetRelModel.Request.Query.QueryBuilder resourcesetQueryBuilder = ServiceResourcesetRelModel.Request.Query.builder()
                    .packageIds(allPackageIds);
            // The servicePackage attribute is fetched only for the packages bit, because only the
            // package sets below read getServicePackage.
            if (BinaryUtils.is(
                    ExtraInfo.packages,
                    context.getExtraInfoDimension())
            ) {
                resourcesetQueryBuilder.attributes(Stream.of(
                        "servicePackageId", "resourcesetId", "servicePackage"
                ).collect(Collectors.toSet()));
            } else {
                resourcesetQueryBuilder.attributes(Stream.of(
                        "servicePackageId", "resourcesetId"
                ).collect(Collectors.toSet()));
            }
            serviceResourcesetRels = this.serviceResourcesetRelDao.findAttributes(resourcesetQueryBuilder.build(), Sort.unsorted());
        }

        // 如果权限维度包含packages 则装配管理员packages
        if (BinaryUtils.is(ExtraInfo.packages, context.getExtraInfoDimension())) {
            // Admin packages are the packages of relations whose package id is in the admin set,
            // and tenant packages those whose id is in the tenant set; a package with no
            // resourceset relation does not appear.
            final Set<ServicePackage> adminPackages = serviceResourcesetRels.stream()
                    .filter(rel -> CollectionUtils.isNotEmpty(adminPackageIds) && context.getAdminPackageIds().contains(rel.getServicePackageId()))
                    .map(ServiceResourcesetRel::getServicePackage)
                    .collect(Collectors.toSet());
            user.setAdminPackages(adminPackages);

            final Set<ServicePackage> tenantPackages = serviceResourcesetRels.stream()
                    .filter(rel -> CollectionUtils.isNotEmpty(tenantPackageIds) && tenantPackageIds.contains(rel.getServicePackageId()))
                    .map(ServiceResourcesetRel::getServicePackage)
                    .collect(Collectors.toSet());
            user.setTenantPackages(tenantPackages);
        }

        // 1. 构建查询资源集ID集合
        Set<Long> roleResourcesetIds = context.getRoleResourcesetIds();
        // The candidate resourceset ids start with the role grants for ordinary users; a tenant
        // admin starts empty because all tenant sets are added later anyway.
        final Set<Long> allResourcesetIds;
        if(isTenantAdmin) {
            allResourcesetIds = new HashSet<>();
        } else if(CollectionUtils.isEmpty(roleResourcesetIds)) {
            allResourcesetIds = new HashSet<>();
        } else {
            allResourcesetIds = new HashSet<>(roleResourcesetIds);
        }

        // 重构产品ID得资源集列表Map
        final Map<Long, Set<Long>> packageIdResourcesetIdsMap = new HashMap<>();

        // 装入所有产品关联的资源集ID
        for (ServiceResourcesetRel serviceResourcesetRel : serviceResourcesetRels) {
            // Each relation adds its resourceset to the candidates and is indexed by package,
            // which later gives the resourcesets of the admin packages; relations missing either
            // id are dropped.
            Long packageId = serviceResourcesetRel.getServicePackageId();
            if(packageId == null) {
                continue;
            }
            Long resourcesetId = serviceResourcesetRel.getResourcesetId();
            if (resourcesetId == null) {
                continue;
            }
            allResourcesetIds.add(resourcesetId);

            // getOrDefault returns a fresh set for a new package; the put stores it, so sets for
            // known packages grow in place.
            Set<Long> packageResourcesetIds = packageIdResourcesetIdsMap.getOrDefault(packageId, new HashSet<>());
            packageResourcesetIds.add(resourcesetId);
            packageIdResourcesetIdsMap.put(packageId, packageResourcesetIds);
        }

        // 获取租户关联资源集列表装入所有资源集ID
        ServiceResourcesetRelModel.Request.Query serviceResourcesetRelQuery = ServiceResourcesetRelModel.Request.Query.builder()
                .tenantId(user.getTenantId())
                .status(1) // 仅查询有效的租户/产品/资源集关联关系
                .build();
        // Active relations (status 1) linked to the tenant make up the tenant's resourcesets; they
        // are added to the candidates so the resource query below covers them.
        List<ServiceResourcesetRel> tenantResourcesetRels = this.serviceResourcesetRelDao.findAll(
                ServiceResourcesetRelQueryHelper.querySpecification(serviceResourcesetRelQuery),
                Sort.unsorted()
        );
        final Set<Long> tenantResourcesetIds;
        if (CollectionUtils.isEmpty(tenantResourcesetRels)) {
            tenantResourcesetIds = Collections.emptySet();
        } else {
            tenantResourcesetIds = tenantResourcesetRels.stream().map(ServiceResourcesetRel::getResourcesetId).filter(Objects::nonNull).collect(Collectors.toSet());
            // 装入所有资源集ID (包含租户资源集)
            allResourcesetIds.addAll(tenantResourcesetIds);
        }
        context.setTenantResourcesetIds(tenantResourcesetIds);

        // 如果是租户级管理员，则直接把全部租户资源集ID列表作为管理员资源集
        if (isTenantAdmin) {
            // A tenant admin is admin over every tenant resourceset; these ids are added to any
            // admin ids already on context and user.
            context.addAdminResourcesetIds(tenantResourcesetIds);
            user.addAdminResourcesetIds(tenantResourcesetIds);
        }

        // 2. 查询ResourceSet和Resource的最小列表，并重组保存到Resource
        List<Resource> allResources;
        // With no candidate resourceset ids, no resources are queried and every resource set below
        // is empty.
        if (CollectionUtils.isEmpty(allResourcesetIds)) {
            allResources = Collections.emptyList();
        } else {
            ResourcesetModel.Request.Query resourcesetQuery = ResourcesetModel.Request.Query.builder()
                    .resourcesetIds(allResourcesetIds)
                    .attributes(RESOURCESET_ATTRIBUTES)
                    .build();
            // Each returned row pairs one resourceset with one resource through the projected
            // attributes, so a resourceset holding three resources gives three rows.
            List<Resourceset> resourcesetsWithResource = this.resourcesetDao.findAttributes(resourcesetQuery, Sort.unsorted());

            // 3. 重构资源列表
            allResources = resourcesetsWithResource.stream()
                    .map(resourceset -> {
                        // Rows with a missing or non-positive resourceset, resource or app id, or
                        // a blank code, are dropped, so every Resource built here has all four
                        // values.
                        if (resourceset.getResourcesetId() == null || resourceset.getResourcesetId() <= 0L) {
                            return null;
                        }
                        if (resourceset.getResourceId() == null || resourceset.getResourceId() <= 0L) {
                            return null;
                        }
                        if (resourceset.getAppId() == null || resourceset.getAppId() <= 0L) {
                            return null;
                        }
                        if (StringUtils.isBlank(resourceset.getResourceCode())) {
                            return null;
                        }
                        Resource resource = new Resource();
                        resource.setResourcesetId(resourceset.getResourcesetId());
                        resource.setResourceId(resourceset.getResourceId());
                        resource.setResourceCode(resourceset.getResourceCode());
                        resource.setAppId(resourceset.getAppId());
                        return resource;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }

        final Set<Resource> tenantResources;
        final Set<Resource> adminResources;
        final Set<Resource> roleResources;
        // For tenant admins every loaded resource counts as a tenant resource, including those
        // reached only through the package relations, and no separate role or admin resources are
        // kept.
        if (isTenantAdmin) {
            tenantResources = new HashSet<>(allResources);
            adminResources = Collections.emptySet();
            roleResources = Collections.emptySet();
        } else {
            // 通过资源集ID关联到资源 ResourceId -> Resourceset
            final Map<Long, Set<Resource>> resourcesetIdResourcesMap = allResources.stream()
                    .collect(Collectors.groupingBy(Resource::getResourcesetId, Collectors.toSet()));
            if (MapUtils.isNotEmpty(resourcesetIdResourcesMap)) {
                // 关联角色资源列表
                if (CollectionUtils.isEmpty(roleResourcesetIds)) {
                    roleResources = Collections.emptySet();
                } else {
                    // Role resources are all resources in the resourcesets granted through the
                    // user's roles.
                    roleResources = resourcesetIdResourcesMap.entrySet().stream()
                            .filter(entry -> roleResourcesetIds.stream().anyMatch(id -> id.equals(entry.getKey())))
                            .map(Map.Entry::getValue)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());
                }

                // 关联管理员资源列表
                if (CollectionUtils.isEmpty(adminPackageIds)) {
                    adminResources = Collections.emptySet();
                } else {
                    // The admin resourcesets are those linked to any admin package in the relation
                    // index; they replace any admin resourceset ids on context and user, and their
                    // resources become the admin resources.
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

                // 设置角色和管理员资源
                if (BinaryUtils.is(ExtraInfo.resourceDetail, context.getExtraInfoDimension())) {
                    user.setRoleResources(roleResources);
                    user.setAdminResources(adminResources);
                }

                // 关联租户资源列表
                if (CollectionUtils.isEmpty(tenantResourcesetIds)) {
                    // Tenant resources are those in the tenant's active resourcesets; they are the
                    // filter that package-bound role and admin resources must pass below.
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

        // 是否需要给前端返回更详细的资源列表
        if (
                BinaryUtils.is(ExtraInfo.resourceDetail, context.getExtraInfoDimension())) {
            // 设置租户资源列表
            user.setTenantResources(tenantResources);
        }

        // 是否需要给前端返回用户资源列表
        if (BinaryUtils.hasAny(
                Stream.of(ExtraInfo.resources, ExtraInfo.resourceDetail).collect(Collectors.toList()),
                context.getExtraInfoDimension())
        ) {
            // 构建资源Code列表，租户管理员获取全部租户资源，其他用户从角色资源和资源管理员中获取资源列表
            Map<Long, Set<String>> totalAppResourceCodes = new HashMap<>();
            // Builds the final resource set and an app id to resource code map. For example,
            // resources (app 7, "a"), (app 7, "b") and (app 9, "a") give {7: {a, b}, 9: {a}}.
            Set<Resource> finalResources = new HashSet<>();
            if (isTenantAdmin) {
                // A tenant admin receives every tenant resource that has a code.
                for (Resource tenantResource : tenantResources) {
                    if (StringUtils.isBlank(tenantResource.getResourceCode())) {
                        continue;
                    }
                    finalResources.add(tenantResource);

                    Set<String> appResourceCodes = totalAppResourceCodes.getOrDefault(tenantResource.getAppId(), new HashSet<>());
                    appResourceCodes.add(tenantResource.getResourceCode());
                    totalAppResourceCodes.put(tenantResource.getAppId(), appResourceCodes);
                }
            } else {
                // An ordinary user's candidates are the union of role and admin resources.
                Set<Resource> ownResources = new HashSet<>();
                if (CollectionUtils.isNotEmpty(roleResources)) {
                    ownResources.addAll(roleResources);
                }
                if (CollectionUtils.isNotEmpty(adminResources)) {
                    ownResources.addAll(adminResources);
                }
                // A resource whose service-package flag is null or true is kept only if
                // tenantResources contains it; one flagged false is kept without that check. Blank
                // codes and missing app ids are then skipped.
                for (Resource ownResource : ownResources) {
                    // 非服务包资源直接保留，服务包资源须属于租户资源
                    if ((ownResource.getIsServicePackage() == null || Boolean.TRUE.equals(ownResource.getIsServicePackage()))
                            && !CollectionUtils.containsAny(tenantResources, ownResource)) {
                        continue;
                    }
                    if(StringUtils.isBlank(ownResource.getResourceCode())) {
                        continue;
                    }
                    if(ownResource.getAppId() == null) {
                        continue;
                    }
                    finalResources.add(ownResource);
                    Set<String> appResourceCodes = totalAppResourceCodes.getOrDefault(ownResource.getAppId(), new HashSet<>());
                    appResourceCodes.add(ownResource.getResourceCode());
                    totalAppResourceCodes.put(ownResource.getAppId(), appResourceCodes);
                }
            }
            // The app map, the final resource set and the flat code set are all derived from the
            // same finalResources, so they stay consistent.
            user.setAppResources(totalAppResourceCodes);
            context.setFinalResources(finalResources);
            user.setFinalResources(finalResources);
            user.setResourceCodes(finalResources.stream().map(Resource::getResourceCode).collect(Collectors.toSet()));
        }

        context.setUser(user);
    }

    /**
     * Older resource path: packages come from the companies placed on the context by
     * loadParentOrgs, not from the tenant's package relations, and there are no admin packages or
     * admin resources. The final resources are role resources, with package-bound ones kept only
     * if they also belong to the tenant's active resourcesets.
     */
    private void loadUserResourcesOld(LoadUserContext context) {
            User user = context.getUser();
            if(user == null) {
                return ;
            }
            if(!context.isCaching()) {
                return ;
            }
            // 验证权限维度信息
            if(!BinaryUtils.hasAny(
                    Stream.of(ExtraInfo.resources, ExtraInfo.packages, ExtraInfo.resourceDetail).collect(Collectors.toList()),
                    context.getExtraInfoDimension())){
                return ;
            }

            // Same role-to-resourceset step as in the new path, without the tenant-admin check on
            // role ids.
            Set<Role> roles = user.getRoles();
            // grab roles
            if (CollectionUtils.isNotEmpty(roles)) {
                Set<Long> roleIds = roles.stream().map(Role::getId).filter(Objects::nonNull).collect(Collectors.toSet());
                List<Long> resourcesetIds = this.resourcesetDao.findResourcesetIdsByRoleIds(roleIds);
                Set<Long> roleResourcesetIds = new HashSet<>(resourcesetIds);
                // 取得的角色资源集放到上下文与用户信息中
                context.setRoleResourcesetIds(roleResourcesetIds);
                user.setRoleResourcesetIds(roleResourcesetIds);
            }

            // 通过机构获取所在公司
            Set<OrgStruct> companies = context.getCompanies();
            // Company ids come from the company orgs on the context; if loadParentOrgs did not set
            // them, this set is empty and no packages are found.
            Set<Long> companyIds;
            if (CollectionUtils.isNotEmpty(companies)) {
                companyIds = companies.stream().map(OrgStruct::getCompanyId).filter(Objects::nonNull).collect(Collectors.toSet());
            } else {
                companyIds = Collections.emptySet();
            }
            // 通过公司ID获取可用的产品(服务包)
            final Set<Long> tenantPackageIds;
            // Although named tenantPackageIds, these are the packages linked to the user's
            // companies within the tenant.
            if (CollectionUtils.isNotEmpty(companyIds)) {
                CompanyServiceRelModel.Request.Query companyServiceRelQuery = CompanyServiceRelModel.Request.Query.builder()
                        .tenantId(user.getTenantId())
                        .companyIds(companyIds)
                        .attributes(Stream.of("servicePackageId").collect(Collectors.toSet()))
                        .build();
                List<CompanyServiceRel> companyServiceRels = this.companyServiceRelDao.findAttributes(companyServiceRelQuery, Sort.unsorted());

                // 取得产品ID
                tenantPackageIds = companyServiceRels.stream().map(CompanyServiceRel::getServicePackageId).collect(Collectors.toSet());
            } else {
                tenantPackageIds = Collections.emptySet();
            }
            // Stored on the context so callers see which packages counted, even when the set is
            // empty.
            context.setTenantPackageIds(tenantPackageIds);

            // 根据产品ID列表查询关联的资源集
            final List<ServiceResourcesetRel> serviceResourcesetRels;
            // As in the new path, servicePackage is fetched only for the packages bit, which the
            // tenant package set below needs.
            if(CollectionUtils.isEmpty(tenantPackageIds)) {
                serviceResourcesetRels = Collections.emptyList();
            } else {
                ServiceResourcesetRelModel.Request.Query.QueryBuilder resourcesetQueryBuilder = ServiceResourcesetRelModel.Request.Query.builder()
                        .packageIds(tenantPackageIds);
                if(BinaryUtils.is(
                        ExtraInfo.packages,
                        context.getExtraInfoDimension()
                ) ) {
                    resourcesetQueryBuilder.attributes(Stream.of(
                            "servicePackageId", "resourcesetId", "servicePackage"
                    ).collect(Collectors.toSet()));
                } else {
                    resourcesetQueryBuilder.attributes(Stream.of(
                            "servicePackageId", "resourcesetId"
                    ).collect(Collectors.toSet()));
                }
                serviceResourcesetRels = this.serviceResourcesetRelDao.findAttributes(resourcesetQueryBuilder.build(), Sort.unsorted());
            }

            // 是否需要给前端返回更详细的产品服务包列表
            if(BinaryUtils.is(ExtraInfo.packages, context.getExtraInfoDimension())) {
                // 设置租户服务包列表
                final Set<ServicePackage> tenantPackages = serviceResourcesetRels.stream()
                        .filter(rel -> CollectionUtils.isNotEmpty(tenantPackageIds) && tenantPackageIds.contains(rel.getServicePackageId()))
                        .map(ServiceResourcesetRel::getServicePackage)
                        .collect(Collectors.toSet());
                user.setTenantPackages(tenantPackages);
            }

            // 1. 构建查询资源集ID集合
            Set<Long> roleResourcesetIds = context.getRoleResourcesetIds();
            // Candidates start from the role grants; the package and tenant resourcesets are added
            // next.
            final Set<Long> allResourcesetIds;
            if (CollectionUtils.isEmpty(roleResourcesetIds)) {
                allResourcesetIds = new HashSet<>();
            } else {
                allResourcesetIds = new HashSet<>(roleResourcesetIds);
            }

            // 重构产品ID得资源集列表Map
            final Map<Long, Set<Long>> packageIdResourcesetIdsMap = new HashMap<>();

            // 装入所有产品关联的资源集ID
            for (ServiceResourcesetRel serviceResourcesetRel : serviceResourcesetRels) {
                // Same indexing as in the new path; here the package map is filled but nothing
                // below reads it.
                Long packageId = serviceResourcesetRel.getServicePackageId();
                if(packageId == null) {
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

            // 获取租户关联资源集列表装入所有资源集ID
            ServiceResourcesetRelModel.Request.Query serviceResourcesetRelQuery = ServiceResourcesetRelModel.Request.Query.builder()
                    .tenantId(user.getTenantId())
                    .status(1) // 仅查询有效的租户/产品/资源集关联关系
                    .build();
            // Active tenant relations (status 1) define the tenant resourcesets, used both as
            // candidates and as the filter for package-bound resources.
            List<ServiceResourcesetRel> tenantResourcesetRels = this.serviceResourcesetRelDao.findAll(
                    ServiceResourcesetRelQueryHelper.querySpecification(serviceResourcesetRelQuery),
                    Sort.unsorted()
            );
            final Set<Long> tenantResourcesetIds;
            if (CollectionUtils.isEmpty(tenantResourcesetRels)) {
                tenantResourcesetIds = Collections.emptySet();
            } else {
                tenantResourcesetIds = tenantResourcesetRels.stream().map(ServiceResourcesetRel::getResourcesetId).filter(Objects::nonNull).collect(Collectors.toSet());
                // 装入所有资源集ID (包含租户资源集)
                allResourcesetIds.addAll(tenantResourcesetIds);
            }
            context.setTenantResourcesetIds(tenantResourcesetIds);

            // 2. 查询ResourceSet和Resource的最小列表，并重组保存到Resource
            List<Resource> allResources;
            // No candidates means no resource query and empty role and tenant resources.
            if (CollectionUtils.isEmpty(allResourcesetIds)) {
                allResources = Collections.emptyList();
            } else {
                ResourcesetModel.Request.Query resourcesetQuery = ResourcesetModel.Request.Query.builder()
                        .resourcesetIds(allResourcesetIds)
                        .attributes(RESOURCESET_ATTRIBUTES)
                        .build();
                List<Resourceset> resourcesetsWithResource = this.resourcesetDao.findAttributes(resourcesetQuery, Sort.unsorted());

                // 3. 重构资源列表
                allResources = resourcesetsWithResource.stream()
                        .map(resourceset -> {
                            if (resourceset.getResourcesetId() == null || resourceset.getResourcesetId() <= 0L) {
                                return null;
                            }
                            if (resourceset.getResourceId() == null || resourceset.getResourceId() <= 0L) {
                                return null;
                            }
                            if (resourceset.getAppId() == null || resourceset.getAppId() <= 0L) {
                                return null;
                            }
                            if (StringUtils.isBlank(resourceset.getResourceCode())) {
                                return null;
                            }
                            Resource resource = new Resource();
                            resource.setResourcesetId(resourceset.getResourcesetId());
                            resource.setResourceId(resourceset.getResourceId());
                            resource.setResourceCode(resourceset.getResourceCode());
                            resource.setAppId(resourceset.getAppId());
                            return resource;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }

            final Set<Resource> tenantResources;
            final Set<Resource> roleResources;
            // 通过资源集ID关联到资源 ResourceId -> Resourceset
            final Map<Long, Set<Resource>> resourcesetIdResourcesMap = allResources.stream().collect(Collectors.groupingBy(Resource::getResourcesetId, Collectors.toSet()));
            // An empty map means no usable resources were found, and both sets become empty.
            if (MapUtils.isNotEmpty(resourcesetIdResourcesMap)) {
                // 关联角色资源列表
                if (CollectionUtils.isEmpty(roleResourcesetIds)) {
                    roleResources = Collections.emptySet();
                } else {
                    roleResources = resourcesetIdResourcesMap.entrySet().stream()
                            .filter(entry -> roleResourcesetIds.stream().anyMatch(id -> id.equals(entry.getKey())))
                            .map(Map.Entry::getValue)
                            .flatMap(Collection::stream)
                            .collect(Collectors.toSet());
                }

                // 设置角色资源
                if (BinaryUtils.is(ExtraInfo.resourceDetail, context.getExtraInfoDimension())) {
                    user.setRoleResources(roleResources);
                }

                // 关联租户资源列表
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
                roleResources = Collections.emptySet();
            }

            // 是否需要给前端返回更详细的资源列表
            if (BinaryUtils.is(ExtraInfo.resourceDetail, context.getExtraInfoDimension())) {
                // 设置租户资源列表
                user.setTenantResources(tenantResources);
            }

            // 是否需要给前端返回用户资源列表
            if (BinaryUtils.hasAny(
                    Stream.of(ExtraInfo.resources, ExtraInfo.resourceDetail).collect(Collectors.toList()),
                    context.getExtraInfoDimension())
            ) {
                // 构建资源Code列表，从角色资源中获取资源列表
                Map<Long, Set<String>> totalAppResourceCodes = new HashMap<>();
                // Same filter and grouping as the new path, applied to role resources only; for
                // example, a role resource flagged true but missing from tenant resources is
                // dropped.
                Set<Resource> finalResources = new HashSet<>();
                Set<Resource> ownResources = new HashSet<>();
                if (CollectionUtils.isNotEmpty(roleResources)) {
                    ownResources.addAll(roleResources);
                }
                for (Resource ownResource : ownResources) {
                    // 非服务包资源直接保留，服务包资源须属于租户资源
                    if ((ownResource.getIsServicePackage() == null || Boolean.TRUE.equals(ownResource.getIsServicePackage()))
                            && !CollectionUtils.containsAny(tenantResources, ownResource)) {
                        continue;
                    }
                    if(StringUtils.isBlank(ownResource.getResourceCode())) {
                        continue;
                    }
                    if(ownResource.getAppId() == null) {
                        continue;
                    }
                    finalResources.add(ownResource);
                    Set<String> appResourceCodes = totalAppResourceCodes.getOrDefault(ownResource.getAppId(), new HashSet<>());
                    appResourceCodes.add(ownResource.getResourceCode());
                    totalAppResourceCodes.put(ownResource.getAppId(), appResourceCodes);
                }
                // Publishes the app map, final resources and code set together, all derived from
                // finalResources.
                user.setAppResources(totalAppResourceCodes);
                context.setFinalResources(finalResources);
                user.setFinalResources(finalResources);
                user.setResourceCodes(finalResources.stream().map(Resource::getResourceCode).collect(Collectors.toSet()));
            }

            context.setUser(user);
        }
}
