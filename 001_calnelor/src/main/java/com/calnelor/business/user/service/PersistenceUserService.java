/*
 * Turns a user save request into persisted user, account, organization-relation, role-relation and
 * tag changes, all staged on a shared PersistenceUserContext. preProcess resolves tenant, user and
 * account and collects the role and organization ids to bind or unbind; it flags the context so
 * repeat calls return at once. saveBasicUser (which calls saveAccount), bindOrgs, bindRoles,
 * unbindRoles and saveUserTags fill the context's saving, inserting and deleting sets.
 * finalSaveContext then guards the root organization's sole admin relation and writes those sets
 * through the DAOs. Once the context's returnNow flag is set, saveUserTags, cancelAdmin and
 * finalSaveContext skip their writes.
 */
package com.calnelor.business.user.service;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
import com.calnelor.business.org.utils.OrgStructUtils;
import com.calnelor.business.user.context.AbstractPersistenceUserContext;
import com.calnelor.business.user.context.PersistenceUserContext;
import com.calnelor.context.OrgScopeService;
import com.calnelor.dao.AccountDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.dao.UserTagDao;
import com.calnelor.domain.account.AccountType;
import com.calnelor.entity.Account;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.entity.UserTag;
import com.calnelor.query.AccountQueryHelper;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.query.RoleUserRelQueryHelper;
import com.calnelor.utils.RegExUtil;
import com.calnelor.utils.SetUtils;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.core.utils.tree.NodeSignParameter;
import io.geewit.core.utils.tree.SignedTreeNode;
import io.geewit.core.utils.tree.TreeTraverseContext;
import io.geewit.web.utils.JsonUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
public class PersistenceUserService {
    private static final Logger log = LoggerFactory.getLogger(PersistenceUserService.class);

    /**
     * Properties never copied from the request onto a User in saveBasicUser: the identity, the
     * tenant and relation associations and the audit columns. The ids and relations are set
     * explicitly or written through their own DAOs, so a request cannot overwrite them by carrying
     * same-named fields.
     */
    private static final Set<String> USER_COPY_IGNORE_PROPERTIES = Stream.of("id", "tenant", "orgUserRels",
            "orgVirtualNodeUserRels", "roleUserRels",
            "userTags",
            "createrName", "createTime", "updaterName", "updateTime"
    ).collect(Collectors.toSet());


    /**
     * Collaborators are injected through the constructor and never reassigned; the service keeps
     * no per-request state, and everything request-specific lives on the context passed to each
     * method.
     */
    private final UserDao userDao;
    private final RoleDao roleDao;
    private final OrgStructDao orgStructDao;
    private final OrgUserRelDao orgUserRelDao;
    private final RoleUserRelDao roleUserRelDao;
    private final TenantDao tenantDao;
    private final AccountService accountService;
    private final AccountDao accountDao;
    private final UserTagDao userTagDao;
    private final OrgScopeService orgScopeService;

    public PersistenceUserService(UserDao userDao, RoleDao roleDao, OrgStructDao orgStructDao,
                                  OrgUserRelDao orgUserRelDao,
                                  RoleUserRelDao roleUserRelDao, TenantDao tenantDao, AccountService accountService,
                                  AccountDao accountDao,
                                  UserTagDao userTagDao, OrgScopeService orgScopeService) {
        this.userDao = userDao;
        this.roleDao = roleDao;
        this.orgStructDao = orgStructDao;
        this.orgUserRelDao = orgUserRelDao;
        this.roleUserRelDao = roleUserRelDao;
        this.tenantDao = tenantDao;
        this.accountService = accountService;
        this.accountDao = accountDao;
        this.userTagDao = userTagDao;
        this.orgScopeService = orgScopeService;
    }


    /**
     * Safe to call from every public step because the preProcessed flag makes later calls return
     * at once; a context already marked returnNow is left untouched and is not flagged as
     * preprocessed.
     */
    public <C extends AbstractPersistenceUserContext> void preProcess(C context) {
        if (context.isPreProcessed()) {
            log.debug("context.isPreProcessed, return");
            return;
        }
        if (context.isReturnNow()) {
            return;
        }
        Assert.notNull(context, "context must not be null");
        log.info("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
        // First pass so preProcessContext sees a tenant that the caller supplied only as an id.
        this.loadTenant(context);
        if (context instanceof PersistenceUserContext) {
            preProcessContext((PersistenceUserContext) context);
        }
        // Second pass because preProcessContext may set a tenant id from the request or from the
        // user after the first pass; this loads that Tenant, or fills the id from a tenant taken
        // from the user.
        this.loadTenant(context);
        context.setPreProcessed(Boolean.TRUE);
    }

    /**
     * Fills whichever of tenant and tenantId is missing from the other, treating a null, zero or
     * negative id as absent. An id with no matching row throws IllegalArgumentException. For
     * example, a context with a tenant entity and tenantId 0 gets tenantId copied from the entity,
     * while one with neither is left as it is.
     */
    private <C extends AbstractPersistenceUserContext> void loadTenant(C context) {
        if (context.getTenant() == null) {
            if (context.getTenantId() != null && context.getTenantId() > 0) {
                Tenant tenant = tenantDao.findById(context.getTenantId()).orElseThrow(() -> new IllegalArgumentException(
                        "未找到租户实体(tenantId:" + context.getTenantId() + ")"));
                context.setTenant(tenant);
            }
        } else {
            if (context.getTenantId() == null || context.getTenantId() == 0) {
                context.setTenantId(context.getTenant().getTenantId());
            }
        }
    }

    /**
     * Resolves the user and account, translates role and organization codes into ids, removes ids
     * that are both bound and unbound, and loads the current relations when both ids are known.
     * The checks of the preProcessed and returnNow flags make a direct call behave like one
     * through preProcess.
     */
    private void preProcessContext(PersistenceUserContext context) {
        log.info("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.isPreProcessed()) {
            return;
        }
        if (context.isReturnNow()) {
            return;
        }
        String userCode = null;
        String username = null;
        String email = null;
        String telPhone = null;
        Long tenantId = context.getTenantId();
        UserModel.Request.Save userRequest = context.getUserRequest();
        if (userRequest != null) {
            // Each overwrite and merge flag is copied only when the request sets it, so a null in
            // the request keeps the value the caller put on the context.
            if (userRequest.getIsAppOverwrite() != null) {
                context.setIsAppOverwrite(userRequest.getIsAppOverwrite());
            }
            if (userRequest.getIsRoleOverwrite() != null) {
                context.setIsRoleOverwrite(userRequest.getIsRoleOverwrite());
            }
            if (userRequest.getIsTagOverwrite() != null) {
                context.setIsTagOverwrite(userRequest.getIsTagOverwrite());
            }
            if (userRequest.getIsOrgOverwrite() != null) {
                context.setIsOrgOverwrite(userRequest.getIsOrgOverwrite());
            }
            if (userRequest.getIsOverwrite() != null) {
                context.setIsOverwrite(userRequest.getIsOverwrite());
            }
            if (userRequest.getIsMergeAccount() != null) {
                context.setIsMergeAccount(userRequest.isMergeAccount());
            }
            // Unlike the flags above, strict is always taken from the request; it decides, in this
            // method and the later steps, whether a bad input throws or only sets returnNow.
            context.setStrict(userRequest.isStrict());
            if (userRequest.getUserId() != null && userRequest.getUserId() > 0) {
                context.setUserId(userRequest.getUserId());
            }
            if (userRequest.getTenantId() != null && userRequest.getTenantId() > 0) {
                // A tenant in the request must agree with one already on the context. For example,
                // context tenant 5 and request tenant 7 give the mismatch message; with equal ids,
                // or with no context tenant, the request's id is adopted.
                if (context.getTenantId() != null && !Objects.equals(context.getTenantId(), userRequest.getTenantId())) {
                    // 请求参数和上下文中的租户不一致
                    String message = "用户报文中的租户(" + userRequest.getTenantId() + ")和上下文的租户(" + context.getTenantId() + ")不一致";
                    log.info(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    } else {
                        context.setReturnNow(Boolean.TRUE);
                        return;
                    }
                } else {
                    context.setTenantId(userRequest.getTenantId());
                    tenantId = userRequest.getTenantId();
                }
            }
            if (userRequest.getAccountId() != null && userRequest.getAccountId() > 0) {
                context.setAccountId(userRequest.getAccountId());
            }
            userCode = userRequest.getUserCode();

            final AccountModel.Request.Save accountRequest = userRequest.getAccount();
            if (accountRequest != null) {
                username = accountRequest.getUsername();
                email = accountRequest.getEmail();
                telPhone = accountRequest.getTelPhone();
                // The type is copied in both directions, so whichever of the user and account
                // requests carries it also fills the other.
                if (userRequest.getType() == null) {
                    userRequest.setType(accountRequest.getType());
                }
                if (accountRequest.getType() == null && userRequest.getType() != null) {
                    accountRequest.setType(userRequest.getType());
                }
            }
        }

        Tenant tenant = context.getTenant();

        Long userId = context.getUserId();

        User user = context.getUser();
        if (user != null) {
            if (userId == null) {
                userId = user.getId();
                context.setUserId(userId);
            }
            if (tenantId == null) {
                tenantId = user.getTenantId();
                context.setTenantId(tenantId);
            }
        }

        Long accountId = context.getAccountId();
        Account account = context.getAccount();

        // Any phone, username or email means an account lookup is possible. A user lookup is also
        // possible with a positive tenant and account id pair, a positive userId or a user code;
        // with none of these, no query is made and the user stays unresolved.
        boolean okWithFindAccount = StringUtils.isNotBlank(telPhone) || StringUtils.isNotBlank(username)
                || StringUtils.isNotBlank(email);
        boolean okWithFindUser = okWithFindAccount;
        if (!okWithFindUser) {
            // 查询用户实体: 已经租户id和账号id
            if ((tenantId != null && tenantId > 0 && accountId != null && accountId > 0)
                    || (userId != null && userId > 0)
                    || StringUtils.isNotBlank(userCode)
            ) {
                okWithFindUser = Boolean.TRUE;
            }
        }

        if (user == null) {
            if (okWithFindUser) {
                UserModel.Request.Query.QueryBuilder userQueryBuilder = UserModel.Request.Query.builder();
                if (tenantId != null && tenantId > 0) {
                    userQueryBuilder.tenantId(tenantId);
                }
                // A positive userId alone identifies the user, and user code and account criteria
                // are then left out. Otherwise the code is combined with either the account id or,
                // when no account id exists, the username, email and phone.
                if (userId != null && userId > 0) {
                    userQueryBuilder.userId(userId);
                } else {
                    if (StringUtils.isNotBlank(userCode)) {
                        userQueryBuilder.userCode(userCode);
                    }

                    if (accountId != null && accountId > 0) {
                        userQueryBuilder.accountId(accountId);
                    } else if (okWithFindAccount) {
                        if (StringUtils.isNotBlank(username)) {
                            userQueryBuilder.accountUsername(username);
                        }
                        if (StringUtils.isNotBlank(email)) {
                            userQueryBuilder.accountEmail(email);
                        }
                        if (StringUtils.isNotBlank(telPhone)) {
                            userQueryBuilder.accountTelPhone(telPhone);
                        }
                    }
                }

                // The query always asks for the "root" attribute and also for the tenant and
                // account associations, but each association only when the context lacks it, so
                // entities the caller supplied are not replaced.
                Set<String> attributes = Stream.of("root")
                        .collect(Collectors.toSet());
                if (tenant == null) {
                    attributes.add("tenant");
                }
                if (account == null) {
                    attributes.add("account");
                }

                userQueryBuilder = userQueryBuilder.attributes(attributes);
                final UserModel.Request.Query userQuery = userQueryBuilder.build();

                List<User> users = userDao.listAttributes(userQuery, Sort.unsorted());
                // An empty result is an error only when a positive userId was asked for; otherwise
                // the user stays null, which lets saveBasicUser create a new one later.
                if (users.isEmpty()) {
                    if (userId != null && userId > 0) {
                        String message = "非法的用户(id:" + userId + ")";
                        throw new IllegalArgumentException(message);
                    }
                } else {
                    // Duplicates are only logged, and the first row is used.
                    if (users.size() > 1) {
                        log.error("查询到多个用户实体(userQuery = {})", userQuery);
                    }
                    user = users.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("未找到用户实体(userQuery: " + userQuery + ")"));
                    if (user != null) {
                        context.setUser(user);
                        context.setUserId(user.getId());
                        // The found user's tenant replaces any tenant already on the context; the
                        // account is taken from the user only when the context had none.
                        context.setTenant(user.getTenant());
                        context.setTenantId(user.getTenantId());
                        if (account == null) {
                            context.setAccount(user.getAccount());
                        }
                    }
                }
            }
        } else {
            // For a user supplied by the caller, a missing tenant or account is taken from the
            // user's association, or loaded by id from the context or the user. A loaded entity is
            // also attached to the user, and an id with no row throws.
            if (tenant == null) {
                if (user.getTenant() != null) {
                    tenant = user.getTenant();
                } else {
                    if (tenantId == null) {
                        if (user.getTenantId() != null && user.getTenantId() > 0) {
                            tenantId = user.getTenantId();
                        }
                    }
                    if (tenantId != null && tenantId > 0) {
                        Long finalTenantId = tenantId;
                        tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId: " + finalTenantId + ")"));
                        user.setTenant(tenant);
                    }
                }
                if (tenant != null) {
                    context.setTenant(tenant);
                    context.setTenantId(tenant.getTenantId());
                }
            }
            if (account == null) {
                if (user.getAccount() != null) {
                    account = user.getAccount();
                } else {
                    if (accountId == null) {
                        if (user.getAccountId() != null && user.getAccountId() > 0) {
                            accountId = user.getAccountId();
                        }
                    }
                    if (accountId != null && accountId > 0) {
                        Long finalAccountId = accountId;
                        account = accountDao.findById(accountId).orElseThrow(() -> new IllegalArgumentException(
                                "未找到账户实体(accountId: " + finalAccountId + ")"));
                        user.setAccount(account);
                    }
                }
                if (account != null) {
                    context.setAccount(account);
                    context.setAccountId(account.getAccountId());
                }
            }
        }

        // 获取绑定的角色
        if (userRequest != null) {
            // Role ids are added as given. Codes are resolved within the tenant, and only when a
            // positive tenant id is known; otherwise codes are ignored.
            if (CollectionUtils.isNotEmpty(userRequest.getRoleIds())) {
                context.addBindingRoleIds(userRequest.getRoleIds());
            }

            if (CollectionUtils.isNotEmpty(userRequest.getRoleCodes()) && context.getTenantId() != null && context.getTenantId() > 0) {
                final Set<String> roleAttributes;
                // In strict mode the code is loaded as well, so unknown codes can be reported. For
                // example, codes {A, B} with only A in the database give invalidCodes {B} and an
                // exception. In non-strict mode only ids are loaded and unknown codes drop out
                // silently.
                if (context.getStrict()) {
                    roleAttributes = Stream.of("id", "code").collect(Collectors.toSet());
                } else {
                    roleAttributes = Stream.of("id").collect(Collectors.toSet());
                }
                final RoleModel.Request.Query roleQuery = RoleModel.Request.Query.builder()
                        .tenantId(context.getTenantId())
                        .roleCodes(userRequest.getRoleCodes())
                        .attributes(roleAttributes)
                        .build();
                final List<Role> roles = roleDao.findAttributes(roleQuery, Sort.unsorted());
                if (context.getStrict()) {
                    final Set<String> invalidCodes = userRequest.getRoleCodes().stream().filter(code -> roles.stream().noneMatch(role -> StringUtils.equals(role.getCode(), code)))
                            .collect(Collectors.toSet());
                    if (!invalidCodes.isEmpty()) {
                        final StringBuilder messageBuilder = new StringBuilder("User(");
                        if (StringUtils.isNotBlank(userRequest.getUserCode())) {
                            messageBuilder.append("code:").append(userRequest.getUserCode());
                        } else if (userRequest.getUserId() != null && userRequest.getUserId() > 0) {
                            messageBuilder.append("id:").append(userRequest.getUserId());
                        }
                        messageBuilder.append(")包含有数据库中不存在的角色代码(")
                                .append(String.join(",", invalidCodes))
                                .append(")");
                        final String message = messageBuilder.toString();
                        if (context.getStrict()) {
                            throw new IllegalArgumentException(message);
                        } else {
                            context.setReturnNow(Boolean.TRUE);
                            return;
                        }
                    }
                }
                context.addBindingRoleIds(roles.stream().map(Role::getId).collect(Collectors.toSet()));
            }


            // Organization and admin-organization codes are resolved to orgIds the same way, but
            // with no strict check, so an unknown code is always skipped silently.
            if (CollectionUtils.isNotEmpty(userRequest.getOrgIds())) {
                context.addBindingOrgIds(userRequest.getOrgIds());
            }

            if (CollectionUtils.isNotEmpty(userRequest.getOrgCodes()) && context.getTenantId() != null && context.getTenantId() > 0) {
                final OrgModel.Request.Query orgQuery = OrgModel.Request.Query.builder()
                        .tenantId(context.getTenantId())
                        .orgCodes(userRequest.getOrgCodes())
                        .attributes(Stream.of("orgId").collect(Collectors.toSet()))
                        .build();
                final List<OrgStruct> orgs = orgStructDao.listAttributes(orgQuery, Sort.unsorted());
                context.addBindingOrgIds(orgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet()));
            }

            if (CollectionUtils.isNotEmpty(userRequest.getAdminOrgIds())) {
                context.addBindingAdminOrgIds(userRequest.getAdminOrgIds());
            }

            if (CollectionUtils.isNotEmpty(userRequest.getAdminOrgCodes()) && context.getTenantId() != null && context.getTenantId() > 0) {
                final OrgModel.Request.Query orgQuery = OrgModel.Request.Query.builder()
                        .tenantId(context.getTenantId())
                        .orgCodes(userRequest.getAdminOrgCodes())
                        .attributes(Stream.of("orgId").collect(Collectors.toSet()))
                        .build();
                final List<OrgStruct> orgs = orgStructDao.listAttributes(orgQuery, Sort.unsorted());
                context.addBindingAdminOrgIds(orgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet()));
            }
        }

        // 去掉空的/已经绑定的组织id(包含管理员/直接属于)
        // 绑定的组织/绑定的管理员
        Set<Long> bindingOrgIds = context.getBindingOrgIds();
        final Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
        if (CollectionUtils.isNotEmpty(bindingOrgIds)) {
            final Set<Long> adminOrgIds;
            // For a known user, binding ids that the user already administers (relation type 2)
            // move to the admin bindings and leave the plain bindings, so a plain bind does not
            // demote an existing admin. For example, a user who admins org 10 and binds {10, 11}
            // ends with admin {10} plus any requested admin orgs, and bindings {11}.
            if (userId != null && userId > 0) {
                // 已经绑定的组织/作为管理员的组织
                final Set<OrgUserRel> boundOrgs = orgUserRelDao.findOrgsByUserId(userId);
                final Set<Long> boundAdminOrgIds = boundOrgs.stream().filter(orgUserRel -> orgUserRel.getRelType() == 2)
                        .map(OrgUserRel::getOrgStructId).collect(Collectors.toSet());
                adminOrgIds = SetUtils.intersectionSet(bindingOrgIds, boundAdminOrgIds);

                if (CollectionUtils.isNotEmpty(context.getBindingAdminOrgIds())) {
                    adminOrgIds.addAll(context.getBindingAdminOrgIds());
                }

                // The context's own set is changed in place, so the local reference is read again
                // afterwards.
                context.getBindingOrgIds().removeAll(boundAdminOrgIds);
                bindingOrgIds = context.getBindingOrgIds();
            } else {
                // For a user not yet known by id, the admin set is only the requested admin
                // bindings, added back unchanged.
                adminOrgIds = context.getBindingAdminOrgIds();
            }
            context.addBindingAdminOrgIds(adminOrgIds);
        }

        // An id that is both bound and unbound is removed from the bindings, so unbinding wins.
        // For example, binding {1, 2} with unbinding {2} leaves {1}. Nulls are dropped only when
        // both sets are non-empty.
        if (CollectionUtils.isNotEmpty(bindingOrgIds) && CollectionUtils.isNotEmpty(unbindingOrgIds)) {
            // 删除重复绑定了
            bindingOrgIds = bindingOrgIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> !unbindingOrgIds.contains(id))
                    .collect(Collectors.toSet());
            context.setBindingOrgIds(bindingOrgIds);
        }

        Set<Long> bindingAdminOrgIds = context.getBindingAdminOrgIds();
        final Set<Long> unbindingAdminOrgIds = context.getUnbindingAdminOrgIds();
        if (CollectionUtils.isNotEmpty(bindingAdminOrgIds) && CollectionUtils.isNotEmpty(unbindingAdminOrgIds)) {
            // 删除重复绑定了
            bindingAdminOrgIds = bindingAdminOrgIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> !unbindingAdminOrgIds.contains(id))
                    .collect(Collectors.toSet());
            context.setBindingAdminOrgIds(bindingAdminOrgIds);
        }


        // 已经绑定的角色
        Set<Long> bindingRoleIds = context.getBindingRoleIds();
        final Set<Long> unbindingRoleIds = context.getUnbindingRoleIds();
        if (CollectionUtils.isNotEmpty(bindingRoleIds) && CollectionUtils.isNotEmpty(unbindingRoleIds)) {
            // 删除重复绑定了
            bindingRoleIds = bindingRoleIds.stream()
                    .filter(Objects::nonNull)
                    .filter(id -> !unbindingRoleIds.contains(id))
                    .collect(Collectors.toSet());
            context.setBindingRoleIds(bindingRoleIds);
        }


        // Uses the ids as they stood before the user query. For a user found only by code or
        // account, the existing relations are loaded later, when bindOrgs or bindRoles call the
        // prepare methods directly.
        if (userId != null && userId > 0 && tenantId != null && tenantId > 0) {
            // 用户实体/租户id已知且有效
            // 加载已经绑定的角色/组织关系
            prepareExistRoleRels(context);
            // 已经绑定的组织/管理员组织
            prepareExistOrgRels(context);
        }
    }

    /**
     * A non-null existRoleRels means they are already loaded, which makes repeat calls cheap.
     * Loading is skipped when the ids are missing or when role overwrite is off and there is
     * nothing to bind or unbind, leaving existRoleRels null, which bindRoles and unbindRoles treat
     * as having no current roles.
     */
    private void prepareExistRoleRels(PersistenceUserContext context) {
        log.info("prepareExistRoleRels.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.getExistRoleRels() != null) {
            return;
        }
        final Long tenantId = context.getTenantId();
        final Long userId = context.getUserId();
        if (tenantId == null || tenantId == 0 || userId == null || userId == 0) {
            return;
        }

        Set<Long> bindingRoleIds = context.getBindingRoleIds();
        Set<Long> unbindingRoleIds = context.getUnbindingRoleIds();
        if (context.getIsRoleOverwrite() == false && CollectionUtils.isEmpty(bindingRoleIds) && CollectionUtils.isEmpty(unbindingRoleIds)) {
            return;
        }

        // Relations are queried by user id alone, without a tenant filter.
        final RoleUserRelModel.Request.Query roleUserRelQuery = RoleUserRelModel.Request.Query.builder().userId(userId).build();
        // 获取已经绑定的角色
        final List<RoleUserRel> existRoleRels = roleUserRelDao.findAll(
                RoleUserRelQueryHelper.querySpecification(roleUserRelQuery), Sort.unsorted());
        if (log.isDebugEnabled()) {
            log.debug("exist role-user-rels.size = " + existRoleRels.size());
        }
        context.setExistRoleRels(existRoleRels);
    }

    /*
     * 加载已经绑定的组织(关系)
     */
    private void prepareExistOrgRels(PersistenceUserContext context) {
        // Loads the user's current organization relations once and caches them on the context. The
        // query runs only for positive tenant and user ids and when org overwrite is on or some
        // bind or unbind set is non-empty; otherwise existOrgRels stays null, and bindOrgs then
        // plans no deletions.
        log.info("prepareExistOrgRels.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.getExistOrgRels() != null) {
            return;
        }
        Long tenantId = context.getTenantId();
        Long userId = context.getUserId();
        if (tenantId == null || tenantId == 0 || userId == null || userId == 0) {
            return;
        }

        Set<Long> bindingOrgIds = context.getBindingOrgIds();
        Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
        Set<Long> bindingAdminOrgIds = context.getBindingAdminOrgIds();
        Set<Long> unbindingAdminOrgIds = context.getUnbindingAdminOrgIds();
        if ((context.getIsOrgOverwrite() != null && context.getIsOrgOverwrite())
                || !CollectionUtils.isEmpty(bindingOrgIds) || !CollectionUtils.isEmpty(unbindingOrgIds)
                || !CollectionUtils.isEmpty(bindingAdminOrgIds) || !CollectionUtils.isEmpty(unbindingAdminOrgIds)) {
            // 加载绑定的组织关系
            final OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
                    .tenantId(tenantId)
                    .userId(userId)
                    .build();

            List<OrgUserRel> existOrgRels = orgUserRelDao.findAll(
                    OrgUserRelQueryHelper.querySpecification(orgUserRelQuery), Sort.unsorted());
            // Both ids are stamped on each loaded relation, so the user-id comparison in bindOrgs
            // matches and relations queued for deletion carry both ids.
            existOrgRels.forEach(rel -> {
                rel.setUserId(userId);
                rel.setTenantId(tenantId);
            });
            if (log.isDebugEnabled()) {
                log.debug("exist org-user-rels.size = " + existOrgRels.size());
            }
            context.setExistOrgRels(existOrgRels);
        }
    }

    /**
     * Computes the final map from orgId to relation type (1 for plain, 2 for admin) that the user
     * should hold within the org scope, and caches it on the context. The scope is read from the
     * context after orgScopeService.filterOrgScope runs on it; bindOrgs turns the map into saves
     * and deletions.
     */
    private void loadFinalOrgIdAndRelTypes(PersistenceUserContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("loadFinalOrgIdAndRelTypes.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.getFinalBoundOrgIdAndRelTypes() != null) {
            return;
        }

        this.orgScopeService.filterOrgScope(context);
        final List<OrgStruct> orgScope = context.getOrgScope();

        // When the context has no set, a fresh local set is used, so root-admin ids added below
        // then stay local and are not written back to the context.
        Set<Long> bindingOrgIds = ObjectUtils.defaultIfNull(context.getBindingOrgIds(), new HashSet<>());
        Set<Long> unbindingOrgIds = ObjectUtils.defaultIfNull(context.getUnbindingOrgIds(), new HashSet<>());
        Set<Long> bindingAdminOrgIds = ObjectUtils.defaultIfNull(context.getBindingAdminOrgIds(), new HashSet<>());
        Set<Long> unbindingAdminOrgIds = ObjectUtils.defaultIfNull(context.getUnbindingAdminOrgIds(), new HashSet<>());
        List<OrgUserRel> existOrgRels = context.getExistOrgRels();

        final Map<Long, Integer> finalOrgIdAndRelTypes;

        // An empty scope yields an empty map, and bindOrgs then queues every existing relation of
        // the user for deletion.
        if (CollectionUtils.isEmpty(orgScope)) {
            finalOrgIdAndRelTypes = Collections.emptyMap();
        } else {
            if (CollectionUtils.isNotEmpty(existOrgRels)) {
                // 调整rootOrg的账号角色
                this.loadRootOrg(context);
                // An existing admin relation on the tenant's root org is kept by adding it to the
                // admin bindings unless the root is explicitly in the admin unbindings. For
                // example, root 100 with a current relation (100, type 2) stays admin under an
                // overwrite with no bindings, but is dropped when unbindingAdminOrgIds contains
                // 100.
                if (context.getRootOrg() != null) {
                    // 租户管理员账号，若已存在管理员权限不可取消
                    Set<Long> adminedRootOrgIds = existOrgRels.stream()
                            .filter(rel -> Objects.equals(2, rel.getRelType())
                                    && Objects.equals(context.getRootOrg().getOrgId(), rel.getOrgStructId()))
                            .map(OrgUserRel::getOrgStructId)
                            .collect(Collectors.toSet());

                    if (CollectionUtils.isNotEmpty(adminedRootOrgIds)) {
                        if (CollectionUtils.isNotEmpty(unbindingAdminOrgIds)) {
                            adminedRootOrgIds = adminedRootOrgIds.stream().filter(boundAdminOrgId -> unbindingAdminOrgIds.stream().noneMatch(unbindingAdminOrgId -> Objects.equals(boundAdminOrgId, unbindingAdminOrgId)))
                                    .collect(Collectors.toSet());
                        }
                        if (CollectionUtils.isNotEmpty(adminedRootOrgIds)) {
                            CollectionUtils.addAll(bindingAdminOrgIds, adminedRootOrgIds);
                        }
                    }
                }

                // 已保存的orgScope修正关系
                orgScope.forEach(org -> {
                    Integer sign = existOrgRels.stream()
                            .filter(rel -> Objects.equals(org.getOrgId(), rel.getOrgStructId()))
                            .map(OrgUserRel::getRelType)
                            .findFirst().orElse(0);
                    org.setSign(sign);
                });
            }

            // Requested changes become sign parameters: plain bind gives 1, admin bind 2, admin
            // unbind 1 (down to a plain member), and unbind 0. Bindings whose id is also being
            // unbound are skipped, and the two unbind kinds carry the cascade flag.
            final Set<NodeSignParameter<Long>> nodeSignParameters = new HashSet<>();

            if (CollectionUtils.isNotEmpty(bindingOrgIds)) {
                Set<NodeSignParameter<Long>> bindingOrgParams = bindingOrgIds.stream()
                        .filter(orgId -> CollectionUtils.isEmpty(unbindingOrgIds) ? Boolean.TRUE :
                                unbindingOrgIds.stream().noneMatch(unbindingOrgId -> Objects.equals(unbindingOrgId, orgId))
                        )
                        .map(orgId -> NodeSignParameter.<Long>builder()
                                .id(orgId)
                                .sign(1)
                                .build()
                        ).collect(Collectors.toSet());
                nodeSignParameters.addAll(bindingOrgParams);
            }

            if (CollectionUtils.isNotEmpty(bindingAdminOrgIds)) {
                Set<NodeSignParameter<Long>> bindingAdminOrgParams = bindingAdminOrgIds.stream()
                        .filter(orgId -> CollectionUtils.isEmpty(unbindingAdminOrgIds) ? Boolean.TRUE :
                                unbindingAdminOrgIds.stream().noneMatch(unbindingAdminOrgId -> Objects.equals(unbindingAdminOrgId, orgId))
                        )
                        .map(orgId -> NodeSignParameter.<Long>builder()
                                .id(orgId)
                                .sign(2)
                                .build()
                        ).collect(Collectors.toSet());
                nodeSignParameters.addAll(bindingAdminOrgParams);
            }

            if (CollectionUtils.isNotEmpty(unbindingAdminOrgIds)) {
                Set<NodeSignParameter<Long>> unbindingAdminOrgParams = unbindingAdminOrgIds.stream()
                        .map(orgId -> NodeSignParameter.<Long>builder()
                                .id(orgId)
                                .sign(1)
                                .transmission(context.getIsOrgCascade())
                                .build()
                        ).collect(Collectors.toSet());
                nodeSignParameters.addAll(unbindingAdminOrgParams);
            }

            if (CollectionUtils.isNotEmpty(unbindingOrgIds)) {
                Set<NodeSignParameter<Long>> unbindingOrgParams = unbindingOrgIds.stream()
                        .map(orgId -> NodeSignParameter.<Long>builder()
                                .id(orgId)
                                .sign(0)
                                .transmission(context.getIsOrgCascade())
                                .build()
                        ).collect(Collectors.toSet());
                nodeSignParameters.addAll(unbindingOrgParams);
            }

            // cascadeSign applies the parameters across the scope tree using the OrgStructUtils
            // consumers, with the context's overwrite and cascade flags.
            final TreeTraverseContext<OrgStruct, Long> orgTreeTraverseContext = TreeTraverseContext.<OrgStruct, Long>builder()
                    .nodes(orgScope)
                    .signParameters(nodeSignParameters)
                    .overwrite(context.getIsOrgOverwrite())
                    .transmission(context.getIsOrgCascade())
                    .signChildConsumer(OrgStructUtils.signChildConsumer)
                    .signParentConsumer(OrgStructUtils.signParentConsumer)
                    .compressChildConsumer(OrgStructUtils.compressChildConsumer)
                    .transmissionChildConsumer(OrgStructUtils.transmissionChildConsumer)
                    .rootPredicate(OrgStructUtils.rootPredicate)
                    .build();
            orgTreeTraverseContext.cascadeSign();

            // Only nodes with a positive sign survive, and on a duplicate orgId the first one
            // wins. For example, nodes 10 with sign 2, 11 with sign 0 and 12 with sign 1 give {10:
            // 2, 12: 1}.
            finalOrgIdAndRelTypes = orgScope.stream()
                    .filter(o -> o.getSign() != null && o.getSign() > 0)
                    .collect(Collectors.toMap(OrgStruct::getOrgId, SignedTreeNode::getSign, (oldKey, newKey) -> oldKey));
        }

        context.setFinalBoundOrgIdAndRelTypes(finalOrgIdAndRelTypes);
    }

    /**
     * Turns the final org map into savingOrgRels (new, retyped or unchanged relations) and
     * deletingOrgRels (current relations no longer wanted) on the context; nothing is written
     * here.
     */
    public void bindOrgs(PersistenceUserContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("bindOrgs.class = {}, context = {}", context.getClass().getSimpleName(), context);
        this.preProcess(context);
        this.prepareExistOrgRels(context);

        final Set<Long> bindingOrgIds = context.getBindingOrgIds();
        final Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
        final Set<Long> bindingAdminOrgIds = context.getBindingAdminOrgIds();
        final Set<Long> unbindingAdminOrgIds = context.getUnbindingAdminOrgIds();

        // Without any bind or unbind input and without org overwrite there is nothing to plan, so
        // the context keeps no saving set.
        if (CollectionUtils.isEmpty(bindingOrgIds) && CollectionUtils.isEmpty(unbindingOrgIds)
                && CollectionUtils.isEmpty(bindingAdminOrgIds) && CollectionUtils.isEmpty(unbindingAdminOrgIds)
                && (context.getIsOrgOverwrite() == null || !context.getIsOrgOverwrite())) {
            log.debug("bindOrgs, no org to bind, return");
            return;
        }

        // Relations need a user id, so this step must run after saveBasicUser has stored the user.
        if (context.getUserId() == null) {
            return;
        }

        // 去掉未知的/子机构/重复的(绑定的|解绑的)组织id/管理的组织id
        this.loadFinalOrgIdAndRelTypes(context);
        final Map<Long, Integer> finalOrgIdAndRelTypes = context.getFinalBoundOrgIdAndRelTypes();

        final List<OrgUserRel> existOrgRels = context.getExistOrgRels();
        final Set<OrgUserRel> savingOrgRels = new HashSet<>();
        if (MapUtils.isNotEmpty(finalOrgIdAndRelTypes)) {
            for (Map.Entry<Long, Integer> orgIdAndRelType : finalOrgIdAndRelTypes.entrySet()) {
                Optional<OrgUserRel> existOrgRelOptional = Optional.empty();
                if (CollectionUtils.isNotEmpty(existOrgRels)) {
                    // An existing relation for the same org is reused. A different type yields a
                    // copy keeping the row id and creation audit fields with the new type and
                    // update time; the same type re-queues the existing relation unchanged. For
                    // example, current (org 10, type 1) with final {10: 2} saves the same row id
                    // with type 2.
                    existOrgRelOptional = existOrgRels.stream()
                            .filter(rel -> Objects.equals(rel.getOrgStructId(), orgIdAndRelType.getKey()))
                            .findFirst();

                    // 替换为新的关系类型
                    if (existOrgRelOptional.isPresent() && orgIdAndRelType.getValue() != null && orgIdAndRelType.getValue() > 0) {
                        OrgUserRel existOrgRel = existOrgRelOptional.get();
                        if (Objects.equals(existOrgRel.getUserId(), context.getUserId())
                                && !Objects.equals(existOrgRel.getRelType(), orgIdAndRelType.getValue())) {
                            // 保留id不变, 修改关联类型/
                            OrgUserRel savingOrgRel = new OrgUserRel();
                            savingOrgRel.setId(existOrgRel.getId());
                            savingOrgRel.setTenantId(existOrgRel.getTenantId());
                            savingOrgRel.setOrgStructId(existOrgRel.getOrgStructId());
                            savingOrgRel.setUserId(context.getUserId());
                            savingOrgRel.setRelType(orgIdAndRelType.getValue());
                            savingOrgRel.setCreaterId(existOrgRel.getCreaterId());
                            savingOrgRel.setCreaterName(existOrgRel.getCreaterName());
                            savingOrgRel.setCreateTime(existOrgRel.getCreateTime());

                            final Date now = Calendar.getInstance().getTime();
                            savingOrgRel.setUpdateTime(now);
                            savingOrgRels.add(savingOrgRel);
                        } else {
                            savingOrgRels.add(existOrgRel);
                        }
                    }
                }
                // An org with no current relation gets a new relation without an id, carrying the
                // context's user and tenant.
                if (!existOrgRelOptional.isPresent() && (orgIdAndRelType.getValue() != null && orgIdAndRelType.getValue() > 0)) {
                    OrgUserRel newOrgUserRel = new OrgUserRel();
                    newOrgUserRel.setOrgStructId(orgIdAndRelType.getKey());
                    newOrgUserRel.setUserId(context.getUserId());
                    newOrgUserRel.setTenantId(context.getTenantId());
                    newOrgUserRel.setRelType(orgIdAndRelType.getValue());
                    savingOrgRels.add(newOrgUserRel);
                }
            }
        }
        context.setSavingOrgRels(savingOrgRels);

        // 删除原用户不在最终关系集中中的关系
        if (CollectionUtils.isNotEmpty(existOrgRels)) {
            // Current relations whose org is missing from the final map are deleted. For example,
            // current orgs {10, 11} with final {10: 2} delete the relation to 11; an empty map
            // deletes them all.
            Set<OrgUserRel> existOrgRelsToDelete = existOrgRels.stream()
                    .filter(rel -> MapUtils.isEmpty(finalOrgIdAndRelTypes) ? Boolean.TRUE : finalOrgIdAndRelTypes.entrySet().stream()
                            .noneMatch(orgIdAndRelType -> Objects.equals(orgIdAndRelType.getKey(), rel.getOrgStructId())
                                    && (orgIdAndRelType.getValue() != null && orgIdAndRelType.getValue() > 0)))
                    .peek(rel -> rel.setUserId(context.getUserId()))
                    .collect(Collectors.toSet());
            context.addDeletingOrgRels(existOrgRelsToDelete);
        }
    }

    /**
     * Plans role relations to insert and, under role overwrite, current relations to delete;
     * nothing is written here. Nulls are removed from the context's binding set in place, and with
     * nothing to bind and no overwrite the method returns before preProcess.
     */
    public void bindRoles(PersistenceUserContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("bindRoles.class = {}, context = {}", context.getClass().getSimpleName(), context);
        final Set<Long> bindingRoleIds = context.getBindingRoleIds();
        if (null != bindingRoleIds) {
            bindingRoleIds.removeIf(Objects::isNull);
        }
        if (CollectionUtils.isEmpty(bindingRoleIds) && (context.getIsRoleOverwrite() == null || !context.getIsRoleOverwrite())) {
            log.debug("bindRoles.context.bindingRoleIds = {}, return", bindingRoleIds);
            return;
        }

        this.preProcess(context);
        this.prepareExistRoleRels(context);
        Long userId = context.getUserId();
        Long tenantId = context.getTenantId();

        final List<RoleUserRel> existRoleRels = context.getExistRoleRels();

        if (CollectionUtils.isNotEmpty(bindingRoleIds)) {
            Set<Long> bindingRoleIdSet = bindingRoleIds;

            if (CollectionUtils.isNotEmpty(bindingRoleIds)) {
                // Ids with no Role row are dropped, and the filtered set replaces the context's,
                // so the overwrite step below compares against roles that exist.
                final List<Role> existRoles = roleDao.findAllById(bindingRoleIds);
                bindingRoleIdSet = bindingRoleIds.stream().filter(id -> CollectionUtils.isEmpty(existRoles) ? Boolean.FALSE
                        : existRoles.stream().anyMatch(existRole -> Objects.equals(existRole.getId(), id))
                ).collect(Collectors.toSet());

                context.setBindingRoleIds(bindingRoleIdSet);
            }

            if (CollectionUtils.isNotEmpty(bindingRoleIdSet)) {
                // Only roles the user does not already hold become new relations, and this set
                // replaces any earlier inserting set. For example, current roles {1, 2} with
                // binding {2, 3} insert only role 3.
                Set<RoleUserRel> insertingRoleRels = bindingRoleIdSet.stream().filter(id -> CollectionUtils.isEmpty(existRoleRels) ? Boolean.TRUE
                        : existRoleRels.stream().map(RoleUserRel::getRoleId)
                        .noneMatch(relRoleId -> Objects.equals(id, relRoleId))
                ).map(roleId -> {
                    final RoleUserRel roleUserRel = new RoleUserRel();
                    roleUserRel.setUserId(userId);
                    roleUserRel.setRoleId(roleId);
                    roleUserRel.setTenantId(tenantId);
                    return roleUserRel;
                }).collect(Collectors.toSet());
                context.setInsertingRoleRels(insertingRoleRels);
            }
        }

        // 设置删除的关系
        if (context.getIsRoleOverwrite() != null && context.getIsRoleOverwrite() && CollectionUtils.isNotEmpty(existRoleRels)) {
            Set<RoleUserRel> deletingRoleRels = existRoleRels.stream()
                    .filter(rel -> CollectionUtils.isEmpty(context.getBindingRoleIds()) ? Boolean.TRUE
                            : context.getBindingRoleIds().stream()
                            .noneMatch(id -> Objects.equals(id, rel.getRoleId())))
                    .collect(Collectors.toSet());
            context.addDeletingRoleRels(deletingRoleRels);
        }
    }

    /**
     * Queues current role relations whose role is in the unbinding set for deletion, adding to any
     * deletions bindRoles queued. Unbinding ids the user does not hold are ignored.
     */
    public void unbindRoles(PersistenceUserContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("unbindRoles.class = {}, context = {}", context.getClass().getSimpleName(), context);
        final Set<Long> unbindingRoleIds = context.getUnbindingRoleIds();
        if (null != unbindingRoleIds) {
            unbindingRoleIds.removeIf(Objects::isNull);
        }
        if (CollectionUtils.isEmpty(unbindingRoleIds)) {
            log.debug("unbindRoles.context.unbindingRoleIds = {}, return", unbindingRoleIds);
            return;
        }

        this.preProcess(context);
        this.prepareExistRoleRels(context);

        final List<RoleUserRel> existRoleRels = context.getExistRoleRels();

        if (CollectionUtils.isNotEmpty(existRoleRels)) {
            Set<RoleUserRel> deletingRoleRels = existRoleRels.stream()
                    .filter(rel -> unbindingRoleIds.stream().anyMatch(roleId -> Objects.equals(roleId, rel.getRoleId())))
                    .collect(Collectors.toSet());
            context.addDeletingRoleRels(deletingRoleRels);
        }
    }

    /**
     * Resolves the account the user should own: an explicit account id is checked, otherwise the
     * account is looked up by phone, email or username, then created through AccountService or
     * merged. A resolved account differing from the one already bound is rejected unless
     * allowChangeAccount is set, and at the end the context and user get any missing account or
     * account id.
     */
    public void saveAccount(PersistenceUserContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("saveAccount.class = {}, context = {}", context.getClass().getSimpleName(), context);
        this.preProcess(context);

        // The user's current account id becomes the default, so the checks below compare against
        // what is already bound.
        if (context.getUser() != null && context.getAccountId() == null) {
            context.setAccountId(context.getUser().getAccountId());
        }

        if (context.getAccountId() != null && context.getAccountId() > 0) {
            if (context.getUser() != null) {
                final Long existAccountId = context.getUser().getAccountId();
                // An explicit id that differs from the user's bound account is refused unless
                // account changes are allowed. For example, a user on account 5 with context
                // accountId 6 gets the message, thrown in strict mode or ending with returnNow
                // otherwise.
                if ((context.getAllowChangeAccount() == null || context.getAllowChangeAccount() == false)
                        && !Objects.equals(existAccountId, context.getAccountId())) {
                    // 不允许更新账号
                    String message = "不允许更新账户";
                    log.info(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    } else {
                        context.setReturnNow(Boolean.TRUE);
                        return;
                    }
                }
            }
            Optional<Account> accountOptional = accountDao.findById(context.getAccountId());
            if (!accountOptional.isPresent()) {
                String message = "非法的账户id(" + context.getAccountId() + ")";
                log.info(message);
                if (context.getStrict()) {
                    throw new IllegalArgumentException(message);
                } else {
                    context.setReturnNow(Boolean.TRUE);
                    return;
                }
            }
            Account account = accountOptional.get();
            context.setAccount(account);
        }

        // Expects a user request; saveBasicUser checks for one before calling this.
        final UserModel.Request.Save userRequest = context.getUserRequest();
        final AccountModel.Request.Save accountRequest = userRequest.getAccount();

        // Without an account payload the account resolved during preprocessing, if any, stays as
        // it is.
        if (accountRequest == null) {
            String message = "account报文为空, return";
            log.info(message);
            return;
        }
        final String password = accountRequest.getPassword();

        String telphone = accountRequest.getTelPhone();
        String email = accountRequest.getEmail();
        String username = accountRequest.getUsername();
        log.info("telphone = {}, email = {}, username = {}", telphone, email, username);

        // At least one of phone, email and username is required; without them an exception message
        // is recorded and returnNow is set, in strict mode too.
        if (StringUtils.isBlank(telphone) && StringUtils.isBlank(email) && StringUtils.isBlank(username)) {
            String message = "报文缺少必填字段";
            log.info(message);
            context.addException(message);
            context.setReturnNow(Boolean.TRUE);
            return;
        }

        final AccountType accountType = accountRequest.getType();
        final Integer status = userRequest.getStatus();
        final Boolean isMergeAccount = context.getIsMergeAccount();
        final Boolean isEnableSendMsg = context.getEnableSendMsg();
        final Boolean changePasswordFlag = accountRequest.getChangePasswordFlag();
        final Boolean isRandomPassword = context.getIsRandomPassword();
        final Boolean usernameNoTenantCodeFlag = accountRequest.isUsernameNoTenantCodeFlag();

        log.info("status = {}, isMergeAccount = {}, isEnableSendMsg = {}, changePasswordFlag = {}, isRandomPassword = {}, usernameNoTenantCodeFlag = {}", status, isMergeAccount, isEnableSendMsg, changePasswordFlag, isRandomPassword, usernameNoTenantCodeFlag);

        final Set<String> updateIgnoreProperties = context.getUpdateIgnoreProperties();

        Account account;
        boolean attempChangeAccountId = Boolean.FALSE;
        if (context.getAccount() == null) {
            final AccountModel.Request.Login query = new AccountModel.Request.Login();
            if (StringUtils.isNotBlank(telphone)) {
                query.setTelPhone(telphone);
            }
            if (StringUtils.isNotBlank(email)) {
                query.setEmail(email);
            }
            Tenant tenant = context.getTenant();
            // The lookup username gets the tenant code prefixed unless the tenant code equals one
            // hard-coded code (compared without case), the username already starts with the code,
            // looks like an email or mobile number, or the no-tenant-code flag is set. For
            // example, tenant code T01 and username alice are looked up as T01alice.
            if (StringUtils.isNotBlank(username)) {
                query.setUsername(username);
                // 非特定租户,需要判断是否需要添加租户代码
                if (tenant != null && !"wilmar".equalsIgnoreCase(tenant.getTenantCode()) && !username.startsWith(tenant.getTenantCode()) && !RegExUtil.checkEmail(username) && !RegExUtil.checkMobile(username) && !usernameNoTenantCodeFlag) {
                    query.setUsername(StringUtils.prependIfMissing(username, tenant.getTenantCode()));
                }
            }
            Specification<Account> specification = AccountQueryHelper.queryOneSpecification(query);
            final List<Account> accounts = accountDao.findAll(specification);
            // No match creates the account through AccountService; when the request has no notice
            // info, one is built from the context's email and SMS templates and parameters.
            if (CollectionUtils.isEmpty(accounts)) {
                AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo = accountRequest.getCustomizedNoticeInfo();
                if (customizedNoticeInfo == null) {
                    customizedNoticeInfo = new AccountModel.Request.CustomizedNoticeInfo();
                    customizedNoticeInfo.setEmailTemplate(context.getEmailTemplate());
                    customizedNoticeInfo.setSmsTemplate(context.getSmsTemplate());
                    customizedNoticeInfo.setParams(context.getNoticeParams());
                }
                final AccountModel.Request.Save newAccount = new AccountModel.Request.Save();
                newAccount.setTelPhone(telphone);
                newAccount.setEmail(email);
                newAccount.setUsername(username);
                newAccount.setPassword(password);
                newAccount.setStatus(status);
                newAccount.setType(accountType);
                newAccount.setEnableSendMsg(isEnableSendMsg);
                newAccount.setChangePasswordFlag(changePasswordFlag);
                newAccount.setCustomizedNoticeInfo(customizedNoticeInfo);
                newAccount.setUsernameNoTenantCodeFlag(usernameNoTenantCodeFlag);
                account = accountService.save(tenant, newAccount, isEnableSendMsg, isRandomPassword, isMergeAccount, updateIgnoreProperties, usernameNoTenantCodeFlag);
            } else {
                // More than one match is an error, thrown in strict mode; with exactly one, that
                // account is used.
                if (accounts.size() > 1) {
                    String message = "账号已经存在, 并存在" + accounts.size() + "个";
                    log.info(message);
                    if (context.getStrict()) {
                        throw new IllegalArgumentException(message);
                    } else {
                        context.setReturnNow(Boolean.TRUE);
                        return;
                    }
                }
                account = accounts.stream().findAny().orElseThrow(() -> new IllegalArgumentException("不可能发生的异常发生了"));
                // With merge on, email and phone are replaced only when both the stored and the
                // requested values are non-blank and differ, so blank stored values are never
                // filled. Without merge, the found account is used unchanged and not saved.
                if (isMergeAccount != null && isMergeAccount) {
                    if (StringUtils.isNotBlank(email) && StringUtils.isNotBlank(account.getEmail())
                            && !StringUtils.equals(account.getEmail(), email)) {
                        account.setEmail(email);
                    }
                    if (StringUtils.isNotBlank(telphone) && StringUtils.isNotBlank(account.getTelPhone())
                            && !StringUtils.equals(account.getTelPhone(), telphone)) {
                        account.setTelPhone(telphone);
                    }

                    String tenantCode = null;
                    if (context.getTenant() != null) {
                        tenantCode = context.getTenant().getTenantCode();
                    }
                    // The username is rewritten only when the stored one equals the tenant code
                    // plus the requested name. For example, stored T01alice with request alice
                    // becomes alice if the no-tenant-code flag is set and stays T01alice
                    // otherwise.
                    if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(account.getUsername())
                            && !StringUtils.equals(account.getUsername(), username) && StringUtils.isNotBlank(tenantCode) && StringUtils.equals(account.getUsername(), StringUtils.prependIfMissing(username, tenantCode))) {
                        if (!usernameNoTenantCodeFlag) {
                            account.setUsername(StringUtils.prependIfMissing(username, tenantCode));
                        } else {
                            account.setUsername(username);
                        }
                    }

                    // 更新账号状态
                    if (accountRequest.getStatus() != null) {
                        account.setStatus(accountRequest.getStatus());
                    }
                    account = accountDao.save(account);
                }
            }
        } else {
            account = context.getAccount();
        }

        if (account == null) {
            String message = "创建或获取账号实体失败";
            log.warn(message);
            if (context.getStrict() != null && context.getStrict()) {
                throw new IllegalArgumentException(message);
            } else {
                context.setReturnNow(Boolean.TRUE);
                return;
            }
        }

        // A change attempt is either an account id on the context that differs from the resolved
        // one, or a user bound to another account. A user with a null account id also counts,
        // since null never equals the resolved id.
        final Long existAccountId = context.getAccountId();
        if (existAccountId != null && !Objects.equals(existAccountId, account.getAccountId())) {
            attempChangeAccountId = Boolean.TRUE;
        }

        if (context.getUser() != null) {
            final Long userAccountId = context.getUser().getAccountId();
            if (!Objects.equals(userAccountId, account.getAccountId())) {
                attempChangeAccountId = Boolean.TRUE;
            }
        }

        // For example, a user on account 5 whose email now matches account 9 is rejected unless
        // allowChangeAccount is true, thrown in strict mode or returnNow otherwise.
        if (attempChangeAccountId && (context.getAllowChangeAccount() == null || !context.getAllowChangeAccount())) {
            String message = "不能修改原来绑定的账号, 如非要修改请通过专门接口操作";
            log.info(message);
            if (context.getStrict()) {
                throw new IllegalArgumentException(message);
            } else {
                context.setReturnNow(Boolean.TRUE);
                return;
            }
        }

        // Context and user values are filled only when missing, so an existing binding is never
        // replaced here.
        if (context.getAccount() == null) {
            context.setAccount(account);
        }
        if (context.getAccountId() == null) {
            context.setAccountId(account.getAccountId());
        }
        if (context.getUser() != null && context.getUser().getAccountId() == null) {
            context.getUser().setAccountId(account.getAccountId());
        }
    }

    /**
     * 保存用户基础信息, 并初始化用户关联的租户和账号
     */
    public void saveBasicUser(PersistenceUserContext context) {
        // Runs preProcess, checks the request's user id, resolves the account through saveAccount,
        // finds or creates the User, copies the request onto it and saves it. The saved user and
        // its id go onto the context for the relation and tag steps that follow.
        Assert.notNull(context, "context must not be null");
        log.info("saveBasicUser.class = {}, context = {}", context.getClass().getSimpleName(), context);
        final UserModel.Request.Save userRequest = context.getUserRequest();
        if (userRequest == null) {
            return;
        }

        this.preProcess(context);


        User user = context.getUser();
        // A request user id must name an existing user and must match any user already on the
        // context; either failure throws, in non-strict mode too.
        if (userRequest.getUserId() != null) {
            if (user == null) {
                user = userDao.findById(userRequest.getUserId()).orElseThrow(() -> new IllegalArgumentException(
                        "非法的用户(id:" + userRequest.getUserId() + ")"));
            } else {
                if (!Objects.equals(user.getId(), userRequest.getUserId())) {
                    throw new IllegalArgumentException("不匹配的userId(id1:" + user.getId() + ", id2:" + userRequest.getUserId() + ")");
                }
            }
        }

        // saveAccount may set returnNow; the user is still prepared, but the save below is then
        // skipped.
        this.saveAccount(context);

        Long tenantId = context.getTenantId();
        if (tenantId == null && context.getTenant() != null) {
            tenantId = context.getTenant().getTenantId();
        }
        if (user != null) {
            // For an existing user, its stored tenant id replaces any tenant id from the context.
            tenantId = user.getTenantId();
            context.setTenantId(tenantId);
        }

        Account account = context.getAccount();
        Long accountId = context.getAccountId();
        if (account != null) {
            accountId = account.getAccountId();
            // An account without a tenant gets this tenant id on the entity; nothing here saves
            // the account.
            if (account.getTenantId() == null && tenantId != null) {
                account.setTenantId(tenantId);
            }

        }

        // Without a user, one is looked up by tenant and account (the first match wins), or a new
        // one is made for the account. Blank email and phone are then filled from the account.
        if (user == null) {
            if (account != null) {
                // 获取已经存在na用户或创建用户
                if (tenantId != null && tenantId > 0) {
                    final List<User> users = userDao.findByTenantIdAndAccountId(tenantId, account.getAccountId());
                    user = users.stream().findFirst().orElse(null);
                }

                if (user == null) {
                    user = new User();
                    user.setAccountId(account.getAccountId());
                    if (tenantId != null && tenantId > 0) {
                        user.setTenantId(tenantId);
                    }
                }
                if (StringUtils.isBlank(user.getUserEmailAddr()) && StringUtils.isNotBlank(account.getEmail())) {
                    user.setUserEmailAddr(account.getEmail());
                }
                if (StringUtils.isBlank(user.getUserPhone()) && StringUtils.isNotBlank(account.getTelPhone())) {
                    user.setUserPhone(account.getTelPhone());
                }
                context.setAccount(account);
            }
        }

        Set<String> ignoreProperties = new HashSet<>(USER_COPY_IGNORE_PROPERTIES);
        if (context.getUpdateIgnoreProperties() != null) {
            ignoreProperties.addAll(context.getUpdateIgnoreProperties());
        }
        if (user == null) {
            user = new User();
            if (tenantId != null && tenantId > 0) {
                user.setTenantId(tenantId);
            }
        } else {
            // For an existing user, tenantId and accountId are kept out of the copy when their
            // change is allowed; they are set from the resolved ids just below.
            if (context.getAllowChangeTenant() != null && context.getAllowChangeTenant()) {
                ignoreProperties.add("tenantId");
            }
            if (context.getAllowChangeAccount() != null && context.getAllowChangeAccount()) {
                ignoreProperties.add("accountId");
            }
        }

        // Copies the request's same-named properties onto the user, except those in the ignore
        // set.
        BeanUtils.copyProperties(userRequest, user, ignoreProperties.toArray(new String[0]));

        // Either branch sets the user's tenant id; the context also takes it except when an
        // allowed change moves an existing user to a different tenant. Account ids follow the same
        // rule below.
        if (tenantId != null) {
            if (context.getAllowChangeTenant() != null && context.getAllowChangeTenant() && user.getTenantId() != null && !Objects.equals(tenantId, user.getTenantId())) {
                user.setTenantId(tenantId);
            } else {
                user.setTenantId(tenantId);
                context.setTenantId(tenantId);
            }
        }

        if (accountId != null) {
            if (context.getAllowChangeAccount() != null && context.getAllowChangeAccount() && user.getAccountId() != null && !Objects.equals(accountId, user.getAccountId())) {
                user.setAccountId(accountId);
            } else {
                user.setAccountId(accountId);
                context.setAccountId(accountId);
            }
        }

        // A failure recorded during account resolution stops here, before anything is written for
        // the user.
        if (context.isReturnNow()) {
            return;
        }
        // The account is attached to the saved user in memory, and the saved id goes onto the
        // context for bindOrgs, bindRoles and saveUserTags.
        user = userDao.save(user);
        user.setAccount(account);
        context.setUser(user);
        context.setUserId(user.getId());
    }

    /**
     * Stages the user's tags on the context for finalSaveContext. The four fixed tag names reuse
     * their stored rows so they are updated rather than duplicated, and free-form request tags are
     * always added as new rows.
     */
    public void saveUserTags(PersistenceUserContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("saveUserTags.class = {}, context = {}", context.getClass().getSimpleName(), context);
        Long userId = context.getUserId();
        // Needs the user id set by saveBasicUser; without a request or with returnNow set nothing
        // is staged.
        if (userId == null) {
            return;
        }
        UserModel.Request.Save userRequest = context.getUserRequest();
        if (userRequest == null) {
            return;
        }

        if (context.isReturnNow()) {
            return;
        }

        List<UserTag> existUserTags = userTagDao.findByUserId(userId);

        // The tag-specific overwrite flag takes precedence and the general overwrite flag is the
        // fallback.
        boolean isOverwrite = ObjectUtils.defaultIfNull(userRequest.isTagOverwrite(), userRequest.isOverwrite());

        UserTag userTagTicketOpeningTerminal = null;
        UserTag userTagPrintingEquipment = null;
        UserTag userTagInvoiceType = null;
        UserTag userTagBusinessExtensionAttribute = null;
        for (UserTag userTag : existUserTags) {
            // Each loaded tag has its user reference cleared; the reused ones are staged carrying
            // only userId.
            userTag.setUser(null);
            if ("ticketOpeningTerminal".equals(userTag.getTagName())) {
                userTagTicketOpeningTerminal = userTag;
            } else if ("printingEquipment".equals(userTag.getTagName())) {
                userTagPrintingEquipment = userTag;
            } else if ("invoiceType".equals(userTag.getTagName())) {
                userTagInvoiceType = userTag;
            } else if ("businessExtensionAttribute".equals(userTag.getTagName())) {
                userTagBusinessExtensionAttribute = userTag;
            }
        }
        if (userTagTicketOpeningTerminal == null) {
            userTagTicketOpeningTerminal = new UserTag();
            userTagTicketOpeningTerminal.setUserId(userId);
            userTagTicketOpeningTerminal.setTagName("ticketOpeningTerminal");
        }
        if (userTagPrintingEquipment == null) {
            userTagPrintingEquipment = new UserTag();
            userTagPrintingEquipment.setUserId(userId);
            userTagPrintingEquipment.setTagName("printingEquipment");
        }
        if (userTagInvoiceType == null) {
            userTagInvoiceType = new UserTag();
            userTagInvoiceType.setUserId(userId);
            userTagInvoiceType.setTagName("invoiceType");
        }
        if (userTagBusinessExtensionAttribute == null) {
            userTagBusinessExtensionAttribute = new UserTag();
            userTagBusinessExtensionAttribute.setUserId(userId);
            userTagBusinessExtensionAttribute.setTagName("businessExtensionAttribute");
        }
        if (userRequest.getTags() != null && !userRequest.getTags().isEmpty()) {
            for (Map.Entry<String, String> entry : userRequest.getTags().entrySet()) {
                // A request tag with a blank name or value is skipped.
                if (StringUtils.isBlank(entry.getKey()) || StringUtils.isBlank(entry.getValue())) {
                    continue;
                }
                UserTag userTag = new UserTag();
                userTag.setUserId(userId);
                userTag.setTagName(entry.getKey());
                userTag.setTagValue(entry.getValue());
                context.addUserTag(userTag);
            }
        }

        String ticketOpeningTerminal = userRequest.getTicketOpeningTerminal();
        // A fixed tag counts as empty when blank or the literal text null, [] or {}; the next
        // three fields also treat a quoted empty string as empty. An empty value is skipped, or
        // under overwrite stored as an empty string.
        if (!StringUtils.isBlank(ticketOpeningTerminal) && !"null".equals(ticketOpeningTerminal) && !"[]".equals(ticketOpeningTerminal) && !"{}".equals(ticketOpeningTerminal)) {
            userTagTicketOpeningTerminal.setTagValue(ticketOpeningTerminal);
            context.addUserTag(userTagTicketOpeningTerminal);
        } else if (isOverwrite) {
            userTagTicketOpeningTerminal.setTagValue("");
            context.addUserTag(userTagTicketOpeningTerminal);
        }
        String printingEquipment = userRequest.getPrintingEquipment();
        if (!StringUtils.isBlank(printingEquipment) && !"null".equals(printingEquipment) && !"[]".equals(printingEquipment) && !"{}".equals(printingEquipment) && !"\"\"".equals(printingEquipment)) {
            userTagPrintingEquipment.setTagValue(printingEquipment);
            context.addUserTag(userTagPrintingEquipment);
        } else if (isOverwrite) {
            userTagPrintingEquipment.setTagValue("");
            context.addUserTag(userTagPrintingEquipment);
        }
        String invoiceType = userRequest.getInvoiceType();
        if (!StringUtils.isBlank(invoiceType) && !"null".equals(invoiceType) && !"[]".equals(invoiceType) && !"{}".equals(invoiceType) && !"\"\"".equals(invoiceType)) {
            userTagInvoiceType.setTagValue(invoiceType);
            context.addUserTag(userTagInvoiceType);
        } else if (isOverwrite) {
            userTagInvoiceType.setTagValue("");
            context.addUserTag(userTagInvoiceType);
        }

        // The extension attribute is stored as its JSON text, with the same emptiness rules. A
        // serialization error is only logged, so the tag is then not staged.
        Object businessExtensionAttribute = userRequest.getBusinessExtensionAttribute();
        try {
            String businessExtensionAttributeJson = JsonUtils.toJson(businessExtensionAttribute);

            if (!StringUtils.isBlank(businessExtensionAttributeJson) && !"null".equals(businessExtensionAttributeJson) && !"[]".equals(businessExtensionAttributeJson) && !"{}".equals(businessExtensionAttributeJson) && !"\"\"".equals(businessExtensionAttributeJson)) {
                userTagBusinessExtensionAttribute.setTagValue(businessExtensionAttributeJson);
                context.addUserTag(userTagBusinessExtensionAttribute);
            } else if (isOverwrite) {
                userTagBusinessExtensionAttribute.setTagValue("");
                context.addUserTag(userTagBusinessExtensionAttribute);
            }
        } catch (Exception e) {
            log.warn(e.getMessage(), e);
        }
    }

    /**
     * Demotes each relation in the cancel list to type 1, saves them, and removes the user's
     * relation to role id 1. Both writes share one transaction and roll back together on any
     * exception.
     */
    @Transactional(rollbackFor = Exception.class)
    public void cancelAdmin(PersistenceUserContext context) {
        if (null == context.getUserId()) {
            return;
        }
        if (CollectionUtils.isEmpty(context.getCancelAdminList())) {
            return;
        }

        if (context.isReturnNow()) {
            return;
        }

        List<OrgUserRel> orgUserRels = context.getCancelAdminList();
        orgUserRels.forEach(orgRel -> orgRel.setRelType(1));

        orgUserRelDao.saveAll(orgUserRels);
        roleUserRelDao.deleteByUserIdAndRoleId(context.getUserId(), 1L);
    }

    /**
     * Writes everything the earlier steps staged, unless returnNow is set. Org relation saves and
     * deletes run first, then role inserts and deletes, then tag saves, and the context is cleared
     * last.
     */
    public void finalSaveContext(PersistenceUserContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("finalSaveContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.isReturnNow()) {
            return;
        }

        // Without tenant-admin overwrite, the root org's sole admin is protected. For example, if
        // user 7 holds the only type-2 relation on root org 100, staging (100, user 7, type 1) or
        // deleting that admin relation throws in strict mode, and otherwise the staged set is
        // filtered before continuing.
        if (context.getIsTenantAdminOverwrite() == null || !context.getIsTenantAdminOverwrite()) {
            this.loadRootOrg(context);
            Optional<OrgStruct> rootOrgOptional = Optional.ofNullable(context.getRootOrg());
            if (rootOrgOptional.isPresent()) {
                final OrgStruct rootOrg = rootOrgOptional.get();
                context.setRootOrg(rootOrg);

                if (CollectionUtils.isNotEmpty(context.getSavingOrgRels())
                        || CollectionUtils.isNotEmpty(context.getDeletingOrgRels())
                ) {
                    final List<OrgUserRel> existTenantAdminRels = orgUserRelDao.findAttributes(
                            OrgUserRelModel.Request.Query.builder()
                                    .orgId(rootOrg.getOrgId())
                                    .relType(2)
                                    .attributes(OrgUserRel.SIMPLE_ATTRIBUTES)
                                    .build(),
                            Sort.unsorted());
                    Optional<Long> onlyTenantAdminIdOptional = Optional.empty();
                    // Protection applies only when exactly one admin relation exists on the root
                    // org; with none or several, changes go through.
                    if (CollectionUtils.isNotEmpty(existTenantAdminRels) && existTenantAdminRels.size() == 1) {
                        onlyTenantAdminIdOptional = existTenantAdminRels.stream()
                                .map(OrgUserRel::getUserId).findFirst();
                    }

                    if (CollectionUtils.isNotEmpty(context.getSavingOrgRels()) && onlyTenantAdminIdOptional.isPresent()) {
                        final long onlyTenantAdminId = onlyTenantAdminIdOptional.get();
                        if (context.getSavingOrgRels().stream().anyMatch(rel -> Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
                                && Objects.equals(onlyTenantAdminId, rel.getUserId())
                                && !Objects.equals(rel.getRelType(), 2)
                        )) {
                            String message = "不能修改唯一的租户管理员的根组织关系";
                            log.info(message);
                            if (context.getStrict() != null && context.getStrict()) {
                                throw new IllegalArgumentException(message);
                            } else {
                                Set<OrgUserRel> savingOrgRels = context.getSavingOrgRels().stream()
                                        .filter(rel -> !Objects.equals(rel.getOrgStructId(), rootOrg.getId()))
                                        .collect(Collectors.toSet());
                                context.setSavingOrgRels(savingOrgRels);
                            }
                        }
                    }

                    if (CollectionUtils.isNotEmpty(context.getDeletingOrgRels()) && onlyTenantAdminIdOptional.isPresent()) {
                        final long onlyTenantAdminId = onlyTenantAdminIdOptional.get();
                        if (context.getDeletingOrgRels().stream().anyMatch(rel -> Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
                                && Objects.equals(onlyTenantAdminId, rel.getUserId())
                                && Objects.equals(rel.getRelType(), 2)
                        )) {
                            String message = "不能删除唯一的租户管理员的根组织关系";
                            log.info(message);
                            if (context.getStrict() != null && context.getStrict()) {
                                throw new IllegalArgumentException(message);
                            } else {
                                Set<OrgUserRel> deletingOrgRels = context.getDeletingOrgRels().stream()
                                        .filter(rel -> !Objects.equals(rel.getOrgStructId(), rootOrg.getId()) || !Objects.equals(rel.getRelType(), 2))
                                        .collect(Collectors.toSet());
                                context.setDeletingOrgRels(deletingOrgRels);
                            }
                        }
                    }
                }
            }


            // Applied whenever tenant-admin overwrite is off, whether or not a root org was found.
            context.filterTenantAdmin();
        }


        final Set<OrgUserRel> savingOrgRels = context.getSavingOrgRels();
        if (CollectionUtils.isNotEmpty(savingOrgRels)) {
            orgUserRelDao.saveAll(savingOrgRels);
        }
        Set<OrgUserRel> deletingOrgRels = context.getDeletingOrgRels();
        if (CollectionUtils.isNotEmpty(deletingOrgRels)) {
            orgUserRelDao.deleteAll(deletingOrgRels);
        }
        Set<RoleUserRel> insertingRoleRels = context.getInsertingRoleRels();
        if (CollectionUtils.isNotEmpty(insertingRoleRels)) {
            roleUserRelDao.saveAll(insertingRoleRels);
        }
        Set<RoleUserRel> deletingRoleRels = context.getDeletingRoleRels();
        if (CollectionUtils.isNotEmpty(deletingRoleRels)) {
            roleUserRelDao.deleteAll(deletingRoleRels);
        }
        Set<UserTag> savingUserTags = context.getSavingUserTags();
        if (CollectionUtils.isNotEmpty(savingUserTags)) {
            userTagDao.saveAll(savingUserTags);
        }

        context.clear();
    }

    /**
     * Loads the tenant's first root org onto the context once, for the root-admin rules in
     * loadFinalOrgIdAndRelTypes and finalSaveContext. With returnNow set, a non-positive tenant id
     * or no root rows, rootOrg stays null and those rules are skipped.
     */
    private void loadRootOrg(PersistenceUserContext context) {
        Assert.notNull(context, "context must not be null");
        log.info("loadRootOrg.class = {}, context = {}", context.getClass().getSimpleName(), context);
        if (context.isReturnNow()) {
            return;
        }
        if (context.getRootOrg() != null) {
            return;
        }

        if (context.getTenantId() != null && context.getTenantId() > 0) {
            final List<OrgStruct> rootOrgs = orgStructDao.findRootsByTenantId(context.getTenantId());
            if (CollectionUtils.isNotEmpty(rootOrgs)) {
                Optional<OrgStruct> rootOrgOptional = rootOrgs.stream().findFirst();
                rootOrgOptional.ifPresent(context::setRootOrg);
            }
        }
    }

}
