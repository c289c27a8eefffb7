/*
 * Creates or updates a user together with its account, organisation links, role links and tags,
 * driven by one mutable context object that every public method reads and fills. preProcess runs
 * once per context and resolves the tenant, the user, the account and the id sets to bind or
 * unbind. saveAccount and saveBasicUser write the account and user rows. bindOrgs, unbindOrgs,
 * bindRoles, unbindRoles and saveUserTags only collect rows to save or delete in the context, and
 * finalSaveContext writes them in one transaction and clears the context. In strict mode a failed
 * check throws IllegalArgumentException; otherwise it sets returnNow, which makes the later steps
 * return early.
 */
package com.calnelor.business.user.service;

import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.account.service.AccountService;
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
import com.calnelor.query.UserQueryHelper;
import com.calnelor.utils.RegExUtil;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.core.utils.tree.SignContext;
import io.geewit.core.utils.tree.SignKeysMap;
import io.geewit.core.utils.tree.SignParams;
import io.geewit.core.utils.tree.SimpleNodeSign;
import io.geewit.data.jpa.essential.domain.EntityGraph;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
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
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Per-request state lives only in the context passed to each method; the fields hold injected DAOs
 * and services plus the two sign functions used when marking the organisation tree.
 */
@Service
public class PersistenceUserService {
	private static final Logger log = LoggerFactory.getLogger(PersistenceUserService.class);
	/**
	 * Properties that BeanUtils.copyProperties in saveBasicUser never copies from the request onto
	 * the User entity: the id, the tenant association, the relation collections and the audit
	 * columns. saveBasicUser adds the context's updateIgnoreProperties, and tenantId or accountId
	 * when the matching allow-change flag is set.
	 */
	private static final Set<String> USER_COPY_IGNORE_PROPERTIES = Stream.of("id", "tenant",
			"orgUserRels",
			"orgVirtualNodeUserRels",
			"roleUserRels",
			"userApps",
			"userTags",
			"createrName", "createTime", "updaterName", "updateTime")
			.collect(Collectors.toSet());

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

	/**
	 * Constructor injection; every collaborator is final and set once here.
	 */
	public PersistenceUserService(UserDao userDao, RoleDao roleDao,
			OrgStructDao orgStructDao,
			OrgUserRelDao orgUserRelDao,
			RoleUserRelDao roleUserRelDao,
			TenantDao tenantDao,
			AccountService accountService,
			AccountDao accountDao,
			UserTagDao userTagDao,
			OrgScopeService orgScopeService) {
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
	 * Guarded by the preProcessed flag, so the public methods can each call it without repeating
	 * the database lookups. The tenant is loaded before and after preProcessContext because that
	 * method can set a tenant id, taken from the request or from a found user, without loading the
	 * Tenant entity. After that the context's organisation scope is filtered by OrgScopeService,
	 * and the flag is set last.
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
		log.debug("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
		// Loads the tenant from an id that the caller may have put on the context before any
		// request handling.
		loadTenant(context);

		if (context instanceof PersistenceUserContext) {
			preProcessContext((PersistenceUserContext) context);
		}
		// The second call acts only if the tenant entity is still null; an id adopted from the
		// request is loaded here.
		loadTenant(context);
		orgScopeService.filterOrgModules(context);
		context.setPreProcessed(Boolean.TRUE);
	}

	/**
	 * Loads the tenant only when the entity is missing and the id is positive, so a null, zero or
	 * negative id leaves the context unchanged. An id with no matching row throws
	 * IllegalArgumentException instead of leaving the tenant null.
	 */
	private <C extends AbstractPersistenceUserContext> void loadTenant(C context) {
		if (context.getTenant() == null
				&& context.getTenantId() != null
				&& context.getTenantId() > 0) {
			Tenant tenant = tenantDao.findById(context.getTenantId())
					.orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId:" + context.getTenantId() + ")"));
			context.setTenant(tenant);
		}
	}

	/**
	 * Copies the request's flags and ids into the context. It then finds the user by the strongest
	 * identifier present, fills in the missing tenant and account, and turns role and organisation
	 * codes into ids within the tenant. Ids being unbound are removed from the binding sets, and
	 * the user's existing role and organisation rows are loaded once both user and tenant ids are
	 * known.
	 */
	private void preProcessContext(PersistenceUserContext context) {
		log.debug("preProcessContext.class = {}, context = {}", context.getClass().getSimpleName(), context);
		if (context.isPreProcessed()) {
			return;
		}
		if (context.isReturnNow()) {
			return;
		}
		String userCode = null;
		String username = null;
		String email = null;
		String telPhone =  null;
		// Local copies track the identifiers used to look up the user; tenantId can be replaced
		// below by the request's or the found user's tenant.
		Long tenantId = context.getTenantId();

		UserModel.Request.Save userRequest = context.getUserRequest();
		if (userRequest != null) {
			// The overwrite and merge flags are copied only when the request sets them, so a null
			// in the request keeps the context's value.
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
			// Unlike the flags above, strict is always taken from the request.
			context.setStrict(userRequest.isStrict());
			if (userRequest.getUserId() != null && userRequest.getUserId() > 0) {
				context.setUserId(userRequest.getUserId());
			}

			// A request tenant that differs from the context's is refused. For example, context
			// tenant 10 and request tenant 20 throws in strict mode or sets returnNow otherwise.
			// When the context has no tenant yet, the request's tenant is adopted.
			if (userRequest.getTenantId() != null && userRequest.getTenantId() > 0) {
				if (context.getTenantId() != null && (!Objects.equals(context.getTenantId(), userRequest.getTenantId()))) {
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
			AccountModel.Request.Save accountRequest = userRequest.getAccount();
			if (accountRequest != null) {
				username = accountRequest.getUsername();
				email = accountRequest.getEmail();
				telPhone = accountRequest.getTelPhone();
				// The user type and the account type fill each other. Whichever side is set is
				// copied to the side that is null; when both are null, both stay null.
				if (userRequest.getType() == null) {
					userRequest.setType(accountRequest.getType());
				}
				if (accountRequest.getType() == null
						&& userRequest.getType() != null) {
					accountRequest.setType(userRequest.getType());
				}
			}
		}
		Tenant tenant = context.getTenant();
		Long userId = context.getUserId();
		User user = context.getUser();
		// A user already placed on the context supplies the user id and tenant id only where these
		// are still missing.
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

		// An account can be searched for only with a non-blank phone, username or email.
		boolean okWithFindAccount = StringUtils.isNotBlank(telPhone) || StringUtils.isNotBlank(username) || StringUtils.isNotBlank(email);

		boolean okWithFindUser = okWithFindAccount;

		// A user can also be searched for with a positive tenant id plus account id, or with a
		// user id or a non-blank user code. For example, a request that carries only user code U1
		// still triggers a lookup.
		if (!okWithFindUser
				&& (tenantId != null && tenantId > 0 && accountId != null && accountId > 0)) {
			okWithFindUser = true;
		}
		if (!okWithFindUser
				&& (userId != null && userId > 0 || StringUtils.isNotBlank(userCode))) {
			okWithFindUser = true;
		}
		if (user == null) {
			if (okWithFindUser) {
				UserModel.Request.Query.QueryBuilder userQueryBuilder = UserModel.Request.Query.builder();
				// The filters follow a fixed priority. A positive userId replaces every other
				// identifier; otherwise userCode is combined with accountId, and accountId in turn
				// replaces username, email and phone. For example, userId 5 plus username alice
				// queries by tenant and id 5 only.
				if (tenantId != null && tenantId > 0) {
					userQueryBuilder.tenantId(tenantId);
				}

				if (userId != null && userId > 0) {
					userQueryBuilder.userId(userId);
				} else {
					if (StringUtils.isNotBlank(userCode)) {
						userQueryBuilder.userCode(userCode);
					}
					if (accountId != null && accountId > 0) {
						userQueryBuilder.accountId(accountId);
					} else {
						if (okWithFindAccount) {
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
				}

				UserModel.Request.Query userQuery = userQueryBuilder.build();

				// Picks a fetch graph that also loads whichever of tenant and account the context
				// still lacks. When both are already present, the plain findAll without a graph is
				// used.
				EntityGraph userEntityGraph = null;
				if (tenant == null || account == null) {
					if (tenant != null) {
						userEntityGraph = EntityGraphs.named("User.graph.account");
					} else if (account != null) {
						userEntityGraph = EntityGraphs.named("User.graph.tenant");
					} else {
						userEntityGraph = EntityGraphs.named("User.graph");
					}
				}
				List<User> users;
				if (userEntityGraph == null) {
					users = userDao.findAll(UserQueryHelper.querySpecification(userQuery));
				} else {
					users = userDao.findAll(UserQueryHelper.querySpecification(userQuery), userEntityGraph);
				}
				// Several matches are logged as an error and the first is used; no match leaves
				// user null, and saveBasicUser later finds or creates one.
				if (!users.isEmpty()) {
					if (users.size() > 1) {
						log.error("查询到多个用户实体(userQuery = {})", userQuery);
					}
					user = users.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("未找到用户实体(userQuery: " + userQuery + ")"));
					if (user != null) {
						context.setUser(user);
						context.setUserId(user.getId());
						// The found user's tenant replaces the context tenant, even one set
						// earlier from the request.
						context.setTenant(user.getTenant());
						context.setTenantId(user.getTenantId());
						// The account is taken from the user only when the context has none, so an
						// account supplied by the caller is kept.
						if (account == null) {
							context.setAccount(user.getAccount());
						}
					}
				}
			}
		} else {
			// The caller supplied the user: the missing tenant comes from the user's association,
			// or else is loaded by id and attached to the user. An id with no matching row throws.
			if (tenant == null) {
				if (user.getTenant() != null) {
					tenant = user.getTenant();
				} else {
					if (tenantId == null && user.getTenantId() != null && user.getTenantId() > 0) {
						tenantId = user.getTenantId();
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

			// The same fill-in as for the tenant, applied to the account: use the association, or
			// load the account by id and attach it, and throw if that id has no row.
			if (account == null) {
				if (user.getAccount() != null) {
					account = user.getAccount();
				} else {
					if (accountId == null && user.getAccountId() != null && user.getAccountId() > 0) {
						accountId = user.getAccountId();
					}
					if (accountId != null && accountId > 0) {
						Long finalAccountId = accountId;
						account = accountDao.findById(accountId).orElseThrow(() -> new IllegalArgumentException("未找到账户实体(accountId: " + finalAccountId + ")"));
						user.setAccount(account);
					}
				}
				if (account != null) {
					context.setAccount(account);
					context.setAccountId(account.getAccountId());
				}
			}
		}
		// Ids given directly are added as they are; whether those roles exist is checked later in
		// bindRoles.
		if (userRequest != null) {
			if (CollectionUtils.isNotEmpty(userRequest.getRoleIds())) {
				context.addBindingRoleIds(userRequest.getRoleIds());
			}

			// Role codes are resolved only with a positive tenant id; without one, the codes are
			// ignored without an error.
			if (CollectionUtils.isNotEmpty(userRequest.getRoleCodes())
					&& context.getTenantId() != null
					&& context.getTenantId() > 0) {
				Set<String> roleAttributes;
				// In strict mode the code column is fetched as well, so that unknown codes can be
				// detected; otherwise only ids are needed.
				if (context.getStrict()) {
					roleAttributes = Stream.of("id", "code").collect(Collectors.toSet());
				} else {
					roleAttributes = Stream.of("id").collect(Collectors.toSet());
				}

				RoleModel.Request.Query roleQuery = RoleModel.Request.Query.builder()
						.tenantId(context.getTenantId())
						.roleCodes(userRequest.getRoleCodes())
						.attributes(roleAttributes)
						.build();

				List<Role> roles = roleDao.findAttributes(roleQuery, Sort.unsorted());
				if (context.getStrict()) {
					// Collects the requested codes that no fetched role carries. For example,
					// requested {A, B} with only role A found gives {B}.
					Set<String> invalidCodes = userRequest.getRoleCodes().stream()
							.filter(code -> roles.stream().noneMatch(role -> StringUtils.equals(role.getCode(), code)))
							.collect(Collectors.toSet());

					if (!invalidCodes.isEmpty()) {

						StringBuilder messageBuilder = new StringBuilder("User(");
						if (StringUtils.isNotBlank(userRequest.getUserCode())) {
							messageBuilder
									.append("code:").append(userRequest.getUserCode());
						} else if (userRequest.getUserId() != null && userRequest.getUserId() > 0) {
							messageBuilder
									.append("id:").append(userRequest.getUserId());
						}
						messageBuilder
								.append(")包含有数据库中不存在的角色代码(")
								.append(String.join(",", invalidCodes))
								.append(")");
						String message = messageBuilder.toString();
						if (context.getStrict()) {
							throw new IllegalArgumentException(message);
						} else {
							context.setReturnNow(Boolean.TRUE);
							return;
						}
					}
				}
				// Without strict mode, the ids of the found roles are bound and unknown codes are
				// dropped.
				context.addBindingRoleIds(roles.stream().map(Role::getId).collect(Collectors.toSet()));
			}

			if (CollectionUtils.isNotEmpty(userRequest.getOrgIds())) {
				context.addBindingOrgIds(userRequest.getOrgIds());
			}

			// Organisation codes map to orgIds within the tenant. Unknown codes are dropped in
			// both modes, because no strict check runs here.
			if (CollectionUtils.isNotEmpty(userRequest.getOrgCodes())
					&& context.getTenantId() != null
					&& context.getTenantId() > 0) {

				OrgModel.Request.Query orgQuery = OrgModel.Request.Query.builder()
						.tenantId(context.getTenantId())
						.orgCodes(userRequest.getOrgCodes())
						.attributes(Stream.of("orgId").collect(Collectors.toSet()))
						.build();

				List<OrgStruct> orgs = orgStructDao.findAttributes(orgQuery, Sort.unsorted());
				context.addBindingOrgIds(orgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet()));
			}

			if (CollectionUtils.isNotEmpty(userRequest.getAdminOrgIds())) {
				context.addBindingAdminOrgIds(userRequest.getAdminOrgIds());
			}

			if (CollectionUtils.isNotEmpty(userRequest.getAdminOrgCodes())
					&& context.getTenantId() != null
					&& context.getTenantId() > 0) {

				OrgModel.Request.Query orgQuery = OrgModel.Request.Query.builder()
						.tenantId(context.getTenantId())
						.orgCodes(userRequest.getAdminOrgCodes())
						.attributes(Stream.of("orgId").collect(Collectors.toSet()))
						.build();

				List<OrgStruct> orgs = orgStructDao.findAttributes(orgQuery, Sort.unsorted());
				context.addBindingAdminOrgIds(orgs.stream().map(OrgStruct::getOrgId).collect(Collectors.toSet()));
			}
		}

		// Unbinding wins over binding, and null ids are dropped. For example, binding {1, 2, 3}
		// with unbinding {2} becomes {1, 3}. The admin and role sets below follow the same rule.
		Set<Long> bindingOrgIds = context.getBindingOrgIds();
		Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
		if (CollectionUtils.isNotEmpty(bindingOrgIds) && CollectionUtils.isNotEmpty(unbindingOrgIds)) {
			bindingOrgIds = bindingOrgIds.stream()
					.filter(Objects::nonNull)
					.filter(id -> !unbindingOrgIds.contains(id))
					.collect(Collectors.toSet());
			context.setBindingOrgIds(bindingOrgIds);
		}

		Set<Long> bindingAdminOrgIds = context.getBindingAdminOrgIds();
		Set<Long> unbindingAdminOrgIds = context.getUnbindingAdminOrgIds();
		if (CollectionUtils.isNotEmpty(bindingAdminOrgIds) && CollectionUtils.isNotEmpty(unbindingAdminOrgIds)) {
			bindingAdminOrgIds = bindingAdminOrgIds.stream()
					.filter(Objects::nonNull)
					.filter(id -> !unbindingAdminOrgIds.contains(id))
					.collect(Collectors.toSet());
			context.setBindingAdminOrgIds(bindingAdminOrgIds);
		}


		Set<Long> bindingRoleIds = context.getBindingRoleIds();
		Set<Long> unbindingRoleIds = context.getUnbindingRoleIds();
		if (CollectionUtils.isNotEmpty(bindingRoleIds) && CollectionUtils.isNotEmpty(unbindingRoleIds)) {
			bindingRoleIds = bindingRoleIds.stream()
					.filter(Objects::nonNull)
					.filter(id -> !unbindingRoleIds.contains(id))
					.collect(Collectors.toSet());
			context.setBindingRoleIds(bindingRoleIds);
		}

		// Existing rows are preloaded only when both ids are positive; the bind and unbind methods
		// call the prepare methods again after the user is saved.
		if (userId != null && userId > 0
				&& tenantId != null && tenantId > 0) {
			prepareExistRoleRels(context);
			prepareExistOrgRels(context);
		}
	}

	/**
	 * A non-null existRoleRels, even an empty one, means the rows are already loaded, so the query
	 * runs at most once per context. It also skips the query when nothing is being bound or
	 * unbound and the role overwrite is off. The query filters only by user id, unlike the
	 * organisation lookup, which also filters by tenant id.
	 */
	private void prepareExistRoleRels(PersistenceUserContext context) {
		if (context.getExistRoleRels() != null) {
			return;
		}
		Long tenantId = context.getTenantId();
		Long userId = context.getUserId();

		if (tenantId == null || userId == null) {
			return;
		}
		Set<Long> bindingRoleIds = context.getBindingRoleIds();
		Set<Long> unbindingRoleIds = context.getUnbindingRoleIds();

		if (!context.getIsRoleOverwrite()
				&& CollectionUtils.isEmpty(bindingRoleIds) && CollectionUtils.isEmpty(unbindingRoleIds)
		) {
			return;
		}
		RoleUserRelModel.Request.Query roleUserRelQuery = RoleUserRelModel.Request.Query.builder()
				.userId(userId)
				.build();

		List<RoleUserRel> existRoleRels = roleUserRelDao.findAll(RoleUserRelQueryHelper.querySpecification(roleUserRelQuery), Sort.unsorted());
		if (log.isDebugEnabled()) {
			log.debug("exist role-user-rels.size = " + existRoleRels.size());
		}

		context.setExistRoleRels(existRoleRels);
	}

	/**
	 * Loads this user's organisation rows within the tenant, at most once per context. The query
	 * is skipped when there is no overwrite and all four binding and unbinding sets are empty.
	 */
	private void prepareExistOrgRels(PersistenceUserContext context) {
		if (context.getExistOrgRels() != null) {
			return;
		}
		Long tenantId = context.getTenantId();
		Long userId = context.getUserId();

		if (tenantId == null || userId == null) {
			return;
		}
		Set<Long> bindingOrgIds = context.getBindingOrgIds();
		Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
		Set<Long> bindingAdminOrgIds = context.getBindingAdminOrgIds();
		Set<Long> unbindingAdminOrgIds = context.getUnbindingAdminOrgIds();

		if ((context.getIsOrgOverwrite() == null || !context.getIsOrgOverwrite())
				&& CollectionUtils.isEmpty(bindingOrgIds) && CollectionUtils.isEmpty(unbindingOrgIds)
				&& CollectionUtils.isEmpty(bindingAdminOrgIds) && CollectionUtils.isEmpty(unbindingAdminOrgIds)
		) {
			return;
		}

		OrgUserRelModel.Request.Query orgUserRelQuery = OrgUserRelModel.Request.Query.builder()
				.tenantId(tenantId)
				.userId(userId)
				.build();

		List<OrgUserRel> existOrgRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserRelQuery), Sort.unsorted());
		// bindOrgs compares rel.getUserId() with the context's user id to decide whether a row can
		// be reused unchanged. Stamping both ids here means that comparison, and the tenant-admin
		// checks in finalSaveContext, see the ids of the current request.
		existOrgRels.forEach(rel -> {
			rel.setUserId(userId);
			rel.setTenantId(tenantId);
		});
		if (log.isDebugEnabled()) {
			log.debug("exist org-user-rels.size = " + existOrgRels.size());
		}

		context.setExistOrgRels(existOrgRels);
	}

	// sign values: 0 unbound, 1 member, 2 admin
	private BiFunction<Integer, Integer, Integer> signFunction = (existSign, sign) -> {
		// Merges an existing sign with a requested one. A null request keeps the existing sign,
		// defaulting to 0. A request of 1 never lowers an existing 2, and a request of 2 always
		// wins. Any other value gives 0. For example, (2, 1) gives 2, (null, null) gives 0 and (1,
		// 0) gives 0.
		if (sign == null) {
			return ObjectUtils.defaultIfNull(existSign, 0);
		}
		if (sign == 1) {
			if (existSign != null && existSign == 2) {
				return 2;
			}
			return 1;
		}

		if (sign == 2) {
			return 2;
		}

		return 0;
	};
	/**
	 * Children inherit from their parent: a node with no sign or sign 0 becomes 1 when the parent
	 * has 1 or 2, so an admin parent makes its children members only. Explicit signs 1 and 2 are
	 * kept, and the existing sign is not used.
	 */
	BiFunction<Integer, SignParams, Integer> signDependParentFunction = (existSign, signParams) -> {
		if (signParams.getSign() == null || signParams.getSign() == 0) {
			if (signParams.getParentSign() != null
					&& (signParams.getParentSign() == 1
					|| signParams.getParentSign() == 2)) {
				return 1;
			}
			return 0;
		} else if (signParams.getSign() == 1) {
			return 1;
		} else if (signParams.getSign() == 2) {
			return 2;
		}
		return 0;
	};

	/**
	 * Computes the final set of organisation ids with their relation type, at most once per
	 * context. An empty scope gives an empty set. In cascade mode the marks spread through the
	 * scope tree; otherwise each organisation in scope is checked against the binding sets
	 * directly.
	 */
	private void loadFinalOrgIdAndRelTypes(PersistenceUserContext context) {
		if (context.getFinalBoundOrgIdAndRelTypes() != null) {
			return;
		}
		List<OrgStruct> orgScope = context.getOrgScope();

		Set<Long> bindingOrgIds = context.getBindingOrgIds();
		Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();

		// defaultIfNull returns the context's own set when there is one, so the root admin ids
		// added below also change context.getBindingAdminOrgIds().
		Set<Long> bindingAdminOrgIds = ObjectUtils.defaultIfNull(context.getBindingAdminOrgIds(), new HashSet<>());
		Set<Long> unbindingAdminOrgIds = context.getUnbindingAdminOrgIds();

		List<OrgUserRel> existOrgRels = context.getExistOrgRels();

		Set<SimpleNodeSign<Long>> finalOrgIdAndRelTypes;

		if (CollectionUtils.isEmpty(orgScope)) {
			finalOrgIdAndRelTypes = Collections.emptySet();
		} else if (context.getIsOrgCascade()) {

			SignKeysMap<Long> signKeysMap = new SignKeysMap<>();
			if (CollectionUtils.isNotEmpty(existOrgRels)) {
				// If the user is already admin of the tenant root organisation, the root is bound
				// as admin again, so the cascade does not demote the user there.
				loadRootOrg(context);
				if (context.getRootOrg() != null) {
					Set<Long> adminedRootOrgIds = existOrgRels.stream()
							.filter(rel -> Objects.equals(2, rel.getRelType()) && Objects.equals(context.getRootOrg().getOrgId(), rel.getOrgStructId()))
							.map(OrgUserRel::getOrgStructId).collect(Collectors.toSet());
					if (CollectionUtils.isNotEmpty(adminedRootOrgIds)) {
						CollectionUtils.addAll(bindingAdminOrgIds, adminedRootOrgIds);
					}
				}
			}
			// Keys are sign values. Each set's ids are marked with that sign before the tree
			// functions spread the marks to child organisations.
			if (CollectionUtils.isNotEmpty(bindingOrgIds)) {
				signKeysMap.put(1, bindingOrgIds);
			}

			if (CollectionUtils.isNotEmpty(bindingAdminOrgIds)) {
				signKeysMap.put(2, bindingAdminOrgIds);
			}

			if (CollectionUtils.isNotEmpty(unbindingAdminOrgIds)) {
				signKeysMap.put(0, unbindingAdminOrgIds);
			}

			if (CollectionUtils.isNotEmpty(unbindingOrgIds)) {
				signKeysMap.put(0, unbindingOrgIds);
			}

			// 根据树根据规则进行标签
			SignContext<OrgStruct, Long> signContext = SignContext.<OrgStruct, Long>builder()
					.nodes(orgScope)
					.build();

			// Only the node signs are used; the roots returned on the left of the pair are
			// ignored.
			Pair<List<OrgStruct>, Set<SimpleNodeSign<Long>>> treeAllOrgIdsPair =
					signContext.getPairOfRootsAndNodeSigns(
							signKeysMap,
							signFunction,
							signDependParentFunction
					);

			Set<SimpleNodeSign<Long>> simpleNodeSigns = treeAllOrgIdsPair.getRight();

			// Nodes with a null sign are dropped; sign 0 nodes stay in the set and are skipped by
			// the > 0 checks in bindOrgs.
			if (CollectionUtils.isNotEmpty(simpleNodeSigns)) {
				finalOrgIdAndRelTypes = simpleNodeSigns.stream()
						.filter(node -> node.getSign() != null)
						.collect(Collectors.toSet());
			} else {
				finalOrgIdAndRelTypes = Collections.emptySet();
			}

		} else {
			// Without cascade, admin wins over member, and ids outside the scope are never
			// included. For example, org 7 in both the admin and member sets gets sign 2.
			if (CollectionUtils.isNotEmpty(orgScope)) {
				finalOrgIdAndRelTypes = orgScope.stream()
						.map(org -> {
							int sign = 0;
							Long orgId = org.getId();
							if (bindingAdminOrgIds != null && bindingAdminOrgIds.contains(orgId)) {
								sign = 2;
							} else if (bindingOrgIds != null && bindingOrgIds.contains(orgId)) {
								sign = 1;
							}
							if (sign > 0) {
								return SimpleNodeSign.<Long>builder().id(orgId).sign(sign).build();
							}
							return null;
						})
						.filter(Objects::nonNull)
						.filter(node -> node.getSign() != null && node.getSign() > 0)
						.collect(Collectors.toSet());
			} else {
				finalOrgIdAndRelTypes = Collections.emptySet();
			}
		}

		context.setFinalBoundOrgIdAndRelTypes(finalOrgIdAndRelTypes);
	}

	/**
	 * Turns the final organisation marks into rows to save, and under overwrite into rows to
	 * delete; nothing is written here. It returns early when there is nothing to bind and no
	 * overwrite, or when the user has no id yet, so saveBasicUser must run first for a new user.
	 */
	public void bindOrgs(PersistenceUserContext context) {
		Assert.notNull(context, "context must not be null");
		log.debug("bindOrgs.context = {}", context);
		preProcess(context);
		prepareExistOrgRels(context);
		Set<Long> bindingOrgIds = context.getBindingOrgIds();
		Set<Long> bindingAdminOrgIds = context.getBindingAdminOrgIds();
		if (CollectionUtils.isEmpty(bindingOrgIds)
				&& CollectionUtils.isEmpty(bindingAdminOrgIds)
				&& (context.getIsOrgOverwrite() == null || !context.getIsOrgOverwrite())) {
			log.debug("bindOrgs, no org to bind, return");
			return;
		}

		if (context.getUserId() == null) {
			return;
		}
		loadFinalOrgIdAndRelTypes(context);
		Set<SimpleNodeSign<Long>> finalOrgIdAndRelTypes = context.getFinalBoundOrgIdAndRelTypes();

		if ((context.getIsOrgOverwrite() != null && context.getIsOrgOverwrite())
				|| !CollectionUtils.isEmpty(finalOrgIdAndRelTypes)) {
			List<OrgUserRel> existOrgRels = context.getExistOrgRels();

			Set<OrgUserRel> savingOrgRels = new HashSet<>();

			// 绑定用户所有状态不为 0 的最终的组织结构
			if (CollectionUtils.isNotEmpty(finalOrgIdAndRelTypes)) {
				for (SimpleNodeSign<Long> orgIdAndRelType : finalOrgIdAndRelTypes) {
					Optional<OrgUserRel> existOrgRelOptional = Optional.empty();
					if (CollectionUtils.isNotEmpty(existOrgRels)) {
						existOrgRelOptional = existOrgRels.stream()
								.filter(rel -> Objects.equals(rel.getOrgStructId(), orgIdAndRelType.getId()))
								.findFirst();
						// An existing row whose user and type already match is saved as it is. A
						// row with the same organisation but a different type is rebuilt with the
						// new type. For example, an existing row for org 3 with type 1 and a final
						// sign of 2 keeps its id, tenant and creation audit, and gets type 2 and a
						// new update time.
						if (existOrgRelOptional.isPresent() && orgIdAndRelType.getSign() != null && orgIdAndRelType.getSign() > 0) {
							OrgUserRel existOrgRel = existOrgRelOptional.get();
							if (Objects.equals(existOrgRel.getUserId(), context.getUserId())
									&& Objects.equals(existOrgRel.getRelType(), orgIdAndRelType.getSign())) {
								savingOrgRels.add(existOrgRel);
							} else {
								// Building a separate object leaves the loaded entity in
								// existOrgRels with its old relType, which finalSaveContext reads
								// to find the current tenant-admin rows.
								OrgUserRel savingOrgRel = new OrgUserRel();
								savingOrgRel.setId(existOrgRel.getId());
								savingOrgRel.setTenantId(existOrgRel.getTenantId());
								savingOrgRel.setOrgStructId(existOrgRel.getOrgStructId());

								savingOrgRel.setUserId(context.getUserId());
								savingOrgRel.setRelType(orgIdAndRelType.getSign());
								savingOrgRel.setCreaterId(existOrgRel.getCreaterId());
								savingOrgRel.setCreaterName(existOrgRel.getCreaterName());
								savingOrgRel.setCreateTime(existOrgRel.getCreateTime());
								Date now = Calendar.getInstance().getTime();
								savingOrgRel.setUpdateTime(now);
								savingOrgRels.add(savingOrgRel);
							}
						}
					}
					// An organisation with no existing row gets a new relation without an id, so
					// it is inserted.
					if (!existOrgRelOptional.isPresent() && orgIdAndRelType.getSign() != null && orgIdAndRelType.getSign() > 0) {
						OrgUserRel newOrgUserRel = new OrgUserRel();
						newOrgUserRel.setOrgStructId(orgIdAndRelType.getId());
						newOrgUserRel.setUserId(context.getUserId());
						newOrgUserRel.setTenantId(context.getTenantId());
						newOrgUserRel.setRelType(orgIdAndRelType.getSign());
						savingOrgRels.add(newOrgUserRel);
					}
				}
			}

			// 保存当前状态的对应集合
			context.setSavingOrgRels(savingOrgRels);

			// 查找出覆盖导致需要删除的结果
			if (context.getIsOrgOverwrite() != null && context.getIsOrgOverwrite()
					&& CollectionUtils.isNotEmpty(existOrgRels)
			) {
				// Under overwrite, every existing row without a positive final sign is deleted,
				// and an empty final set deletes them all. For example, existing orgs {1, 2} with
				// final {1 → 1} deletes the row for org 2.
				Set<OrgUserRel> existOrgRelsToDelete = existOrgRels.stream()
						.filter(rel -> CollectionUtils.isEmpty(finalOrgIdAndRelTypes) ? Boolean.TRUE
								: finalOrgIdAndRelTypes.stream().noneMatch(orgIdAndRelType -> Objects.equals(orgIdAndRelType.getId(), rel.getOrgStructId()) && orgIdAndRelType.getSign() != null && orgIdAndRelType.getSign() > 0))
						.peek(rel -> rel.setUserId(context.getUserId()))
						.collect(Collectors.toSet());
				context.addDeletingOrgRels(existOrgRelsToDelete);
			}
		}
	}

	/**
	 * When overwrite is on and both id sets are empty, all the user's organisation rows are queued
	 * for deletion without running preProcess. Otherwise the existing rows with no positive final
	 * sign are queued for deletion. An empty final set returns without deleting anything.
	 */
	public void unbindOrgs(PersistenceUserContext context) {
		log.debug("unbindOrgs.context = {}", context);

		Set<Long> unbindingOrgIds = context.getUnbindingOrgIds();
		Set<Long> bindingOrgIds = context.getBindingOrgIds();
		if (context.isReturnNow()) {
			return;
		}
		if (context.getIsOrgOverwrite() != null && context.getIsOrgOverwrite()
				&& CollectionUtils.isEmpty(bindingOrgIds)
				&& CollectionUtils.isEmpty(unbindingOrgIds)
		) {
			Set<OrgUserRel> deletingOrgRels = orgUserRelDao.findOrgsByUserId(context.getUserId());
			context.addDeletingOrgRels(deletingOrgRels);
			return;
		}

		preProcess(context);
		prepareExistOrgRels(context);

		loadFinalOrgIdAndRelTypes(context);
		Set<SimpleNodeSign<Long>> finalBoundOrgIdAndRelTypes = context.getFinalBoundOrgIdAndRelTypes();
		if (CollectionUtils.isEmpty(finalBoundOrgIdAndRelTypes)) {
			return;
		}
		List<OrgUserRel> existOrgRels = context.getExistOrgRels();
		if (CollectionUtils.isNotEmpty(existOrgRels)) {
			Set<OrgUserRel> deletingOrgRels = existOrgRels.stream()
					.filter(rel -> finalBoundOrgIdAndRelTypes.stream().noneMatch(orgIdAndType -> Objects.equals(orgIdAndType.getId(), rel.getOrgStructId()) && orgIdAndType.getSign() > 0))
					.collect(Collectors.toSet());

			context.addDeletingOrgRels(deletingOrgRels);
		}
	}

	/**
	 * Null ids are removed from the context's binding set in place. Each requested role must exist
	 * in the role table; unknown ids are dropped, and the context's set is replaced with the
	 * filtered one. Only roles the user does not have yet become insert rows.
	 */
	public void bindRoles(PersistenceUserContext context) {
		log.debug("bindRoles.context = {}", context);

		Set<Long> bindingRoleIds = context.getBindingRoleIds();
		if (null != bindingRoleIds) {
			bindingRoleIds.removeIf(Objects::isNull);
		}
		if (CollectionUtils.isEmpty(bindingRoleIds)
				&& (context.getIsRoleOverwrite() == null || !context.getIsRoleOverwrite())
		) {
			log.debug("bindRoles.context.bindingRoleIds = {}, return", bindingRoleIds);
			return;
		}
		preProcess(context);
		prepareExistRoleRels(context);
		Long userId = context.getUserId();
		Long tenantId = context.getTenantId();

		List<RoleUserRel> existRoleRels = context.getExistRoleRels();
		if (CollectionUtils.isNotEmpty(bindingRoleIds)) {

			Set<Long> bindingRoleIdSet = bindingRoleIds;
			if (CollectionUtils.isNotEmpty(bindingRoleIds)) {
				List<Role> existRoles = roleDao.findAllById(bindingRoleIds);

				// If none of the ids exist, the filtered set is empty and nothing is inserted.
				bindingRoleIdSet = bindingRoleIds
						.stream()
						.filter(id -> CollectionUtils.isEmpty(existRoles) ? Boolean.FALSE : existRoles.stream().anyMatch(existRole -> Objects.equals(existRole.getId(), id)))
						.collect(Collectors.toSet());
				context.setBindingRoleIds(bindingRoleIdSet);
			}

			if (CollectionUtils.isNotEmpty(bindingRoleIdSet)) {

				// setInsertingRoleRels replaces any earlier insert set rather than adding to it.
				Set<RoleUserRel> insertingRoleRels = bindingRoleIdSet
						.stream()
						.filter(id ->
								CollectionUtils.isEmpty(existRoleRels)
										? Boolean.TRUE
										: existRoleRels
										.stream()
										.map(RoleUserRel::getRoleId)
										.noneMatch(roleId -> Objects.equals(id, roleId)))
						.map(roleId -> {
							RoleUserRel roleUserRel = new RoleUserRel();
							roleUserRel.setUserId(userId);
							roleUserRel.setRoleId(roleId);
							roleUserRel.setTenantId(tenantId);
							return roleUserRel;
						})
						.collect(Collectors.toSet())
						;

				context.setInsertingRoleRels(insertingRoleRels);
			}
		}

		// 开启覆盖
		if (context.getIsRoleOverwrite() != null
				&& context.getIsRoleOverwrite()
				&& CollectionUtils.isNotEmpty(existRoleRels)) {

			// The deletion check uses the requested ids from before the existence filter. For
			// example, existing roles {1, 2} with binding {2, 3} inserts 3 if it exists and
			// deletes the row for role 1.
			Set<RoleUserRel> deletingRoleRels = existRoleRels.stream()
					.filter(rel -> CollectionUtils.isEmpty(bindingRoleIds) ? Boolean.TRUE
							: bindingRoleIds.stream().noneMatch(id -> Objects.equals(id, rel.getRoleId())))
					.collect(Collectors.toSet());

			context.addDeletingRoleRels(deletingRoleRels);
		}
	}

	/**
	 * Queues the existing rows whose role id is being unbound. addDeletingRoleRels adds to what
	 * bindRoles queued under overwrite instead of replacing it.
	 */
	public void unbindRoles(PersistenceUserContext context) {
		log.debug("unbindRoles.context = {}", context);
		Set<Long> unbindingRoleIds = context.getUnbindingRoleIds();
		if (CollectionUtils.isEmpty(unbindingRoleIds)) {
			log.debug("unbindRoles.context.unbindingRoleIds = {}, return", unbindingRoleIds);
			return;
		}

		preProcess(context);
		prepareExistRoleRels(context);

		List<RoleUserRel> existRoleRels = context.getExistRoleRels();
		if (CollectionUtils.isNotEmpty(existRoleRels)) {
			Set<RoleUserRel> deletingRoleRels = existRoleRels.stream()
					.filter(rel -> unbindingRoleIds.stream().anyMatch(roleId -> Objects.equals(roleId, rel.getRoleId())))
					.collect(Collectors.toSet());

			context.addDeletingRoleRels(deletingRoleRels);
		}
	}

	/**
	 * Resolves the user's account, creating it or merging it when needed. Any accountId must match
	 * the user's current account unless allowChangeAccount is set, and must exist. Without an
	 * account on the context, accounts are looked up by phone, email and username: none creates
	 * one through AccountService, two or more fail, and exactly one is used, with fields merged
	 * when isMergeAccount is set. The final account then goes onto the context and onto a user
	 * without one.
	 */
	public void saveAccount(PersistenceUserContext context) {
		log.debug("createAccount.context = {}", context);

		preProcess(context);

		// A known user's account id is used when the caller gave none, so the same-account check
		// below applies to existing users.
		if (context.getUser() != null && context.getAccountId() == null) {
			context.setAccountId(context.getUser().getAccountId());
		}

		if (context.getAccountId() != null && context.getAccountId() > 0) {
			if (context.getUser() != null) {
				Long existAccountId = context.getUser().getAccountId();
				if ((context.getAllowChangeAccount() == null || !context.getAllowChangeAccount()) && !Objects.equals(existAccountId, context.getAccountId())) {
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

		UserModel.Request.Save userRequest = context.getUserRequest();
		AccountModel.Request.Save accountRequest = userRequest.getAccount();

		if (accountRequest == null) {
			String message = "account报文为空, return";
			log.info(message);
			return;
		}
		String password = accountRequest.getPassword();
		String telphone = accountRequest.getTelPhone();
		String email = accountRequest.getEmail();
		String username = accountRequest.getUsername();
		log.info("telphone = {}, email = {}, username = {}", telphone, email, username);

		// A missing login identifier records an exception and sets returnNow even in strict mode;
		// nothing is thrown.
		if (StringUtils.isBlank(telphone)
				&& StringUtils.isBlank(email)
				&& StringUtils.isBlank(username)) {
			String message = "报文缺少必填字段";
			log.info(message);
			context.addException(message);
			context.setReturnNow(Boolean.TRUE);
			return;
		}

		AccountType accountType = accountRequest.getType();

		Integer status = userRequest.getStatus();
		Boolean isMergeAccount = context.getIsMergeAccount();
		Boolean isEnableSendMsg = context.getEnableSendMsg();
		Boolean changePasswordFlag = accountRequest.getChangePasswordFlag();
		Boolean isRandomPassword = context.getIsRandomPassword();
		Boolean usernameNoTenantCodeFlag = accountRequest.isUsernameNoTenantCodeFlag();
		log.info("status = {}, isMergeAccount = {}, isEnableSendMsg = {}, changePasswordFlag = {}, isRandomPassword = {}, usernameNoTenantCodeFlag = {}", status, isMergeAccount, isEnableSendMsg, changePasswordFlag, isRandomPassword, usernameNoTenantCodeFlag);

		Set<String> updateIgnoreProperties = context.getUpdateIgnoreProperties();
		Account account;

		boolean attempChangeAccountId = Boolean.FALSE;
		if (context.getAccount() == null) {
			AccountModel.Request.Login query = new AccountModel.Request.Login();
			if (StringUtils.isNotBlank(telphone)) {
				query.setTelPhone(telphone);
			}
			if (StringUtils.isNotBlank(email)) {
				query.setEmail(email);
			}

			Tenant tenant = context.getTenant();
			if (StringUtils.isNotBlank(username)) {
				query.setUsername(username);
				// The username is searched with the tenant code in front. This is skipped for one
				// specific tenant code, compared ignoring case, and when the name already starts
				// with the code, looks like an email or mobile number, or the flag is set. For
				// example, tenant code T01 and username alice searches for T01alice.
				if (tenant != null
						&& !"wilmar".equalsIgnoreCase(tenant.getTenantCode())
						&& !username.startsWith(tenant.getTenantCode())
						&& !RegExUtil.checkEmail(username)
						&& !RegExUtil.checkMobile(username)
						&& !usernameNoTenantCodeFlag
				) {
					query.setUsername(StringUtils.prependIfMissing(username, tenant.getTenantCode()));
				}

			}
			Specification<Account> specification = AccountQueryHelper.queryOneSpecification(query);
			List<Account> accounts = accountDao.findAll(specification);
			if (CollectionUtils.isEmpty(accounts)) {
				AccountModel.Request.CustomizedNoticeInfo customizedNoticeInfo =
						accountRequest.getCustomizedNoticeInfo();
				// When the request has no notice info, one is built from the context's email and
				// SMS templates and parameters.
				if (customizedNoticeInfo == null) {
					customizedNoticeInfo = new AccountModel.Request.CustomizedNoticeInfo();
					customizedNoticeInfo.setEmailTemplate(context.getEmailTemplate());
					customizedNoticeInfo.setSmsTemplate(context.getSmsTemplate());
					customizedNoticeInfo.setParams(context.getNoticeParams());
				}
				// The new account gets the username as sent; the tenant and the no-tenant-code
				// flag are passed to AccountService.save separately.
				AccountModel.Request.Save newAccount = new AccountModel.Request.Save();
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

				account = accountService.save(
						tenant,
						newAccount,
						isEnableSendMsg,
						isRandomPassword,
						isMergeAccount,
						updateIgnoreProperties,
						usernameNoTenantCodeFlag
				);
			} else {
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
				// Merging only replaces an email or phone that the stored account already has with
				// a different non-blank value; blank stored values stay blank.
				if (isMergeAccount != null && isMergeAccount) {
					if (StringUtils.isNotBlank(email)
							&& StringUtils.isNotBlank(account.getEmail())
							&& !StringUtils.equals(account.getEmail(), email)
					) {
						account.setEmail(email);
					}
					if (StringUtils.isNotBlank(telphone)
							&& StringUtils.isNotBlank(account.getTelPhone())
							&& !StringUtils.equals(account.getTelPhone(), telphone)
					) {
						account.setTelPhone(telphone);
					}

					String tenantCode = null;
					if (context.getTenant() != null) {
						tenantCode = context.getTenant().getTenantCode();
					}
					// The username is replaced only when the stored name equals the
					// tenant-prefixed form of the request's name. For example, stored T01alice,
					// request alice and tenant T01 rewrites it as T01alice, or as alice when
					// usernameNoTenantCodeFlag is set.
					if (StringUtils.isNotBlank(username)
							&& StringUtils.isNotBlank(account.getUsername())
							&& !StringUtils.equals(account.getUsername(), username)
							&& StringUtils.isNotBlank(tenantCode)
							&& StringUtils.equals(account.getUsername(), StringUtils.prependIfMissing(username, tenantCode))
					) {
						if (!usernameNoTenantCodeFlag) {
							account.setUsername(StringUtils.prependIfMissing(username, tenantCode));
						} else {
							account.setUsername(username);
						}
					}
					// accountDao.save runs only on the merge path; an account that is found but
					// not merged is used without writing it.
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

		// A change is detected when the context's account id or the user's account id differs from
		// the resolved account's id. A user whose accountId is null also counts as a change here,
		// so it fails unless allowChangeAccount is set.
		Long existAccountId = context.getAccountId();
		if (existAccountId != null && !Objects.equals(existAccountId, account.getAccountId())) {
			attempChangeAccountId = Boolean.TRUE;
		}
		if (context.getUser() != null) {
			existAccountId = context.getUser().getAccountId();
			if (!Objects.equals(existAccountId, account.getAccountId())) {
				attempChangeAccountId = Boolean.TRUE;
			}
		}
		if (attempChangeAccountId) {
			if (context.getAllowChangeAccount() == null || !context.getAllowChangeAccount()) {
				String message = "不能修改原来绑定的账号, 如非要修改请通过专门接口操作";
				log.info(message);
				if (context.getStrict()) {
					throw new IllegalArgumentException(message);
				} else {
					context.setReturnNow(Boolean.TRUE);
					return;
				}
			}
		}
		// Context fields are filled only where they are still empty, and the user gets the account
		// id only if it had none.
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
	 * Needs a user request. It finds the user from the context or by the request's userId; a user
	 * on the context with a different id throws. It runs saveAccount, copies the request onto the
	 * entity, sets the resolved tenant and account ids, and writes the row unless returnNow is
	 * set.
	 */
	public void saveBasicUser(PersistenceUserContext context) {
		log.debug("saveBasicUser.context = {}", context);
		UserModel.Request.Save userRequest = context.getUserRequest();
		if (userRequest == null) {
			return;
		}
		preProcess(context);

		User user = context.getUser();
		if (userRequest.getUserId() != null) {
			if (user == null) {
				// An unknown userId leaves user null, so an account-based lookup or a new User
				// follows.
				user = userDao.findById(userRequest.getUserId()).orElse(null);
			} else {
				if (!Objects.equals(user.getId(), userRequest.getUserId())) {
					throw new IllegalArgumentException("不匹配的userId(id1:" + user.getId() + ", id2:" + userRequest.getUserId() + ")");
				}
			}
		}

		saveAccount(context);
		Long tenantId = context.getTenantId();
		if (tenantId == null && context.getTenant() != null) {
			tenantId = context.getTenant().getTenantId();
		}
		// An existing user's tenant id replaces the one from the context.
		if (user != null ) {
			tenantId = user.getTenantId();
			context.setTenantId(tenantId);
		}
		Account account = context.getAccount();
		Long accountId = context.getAccountId();
		if (account != null) {
			accountId = account.getAccountId();
			// Sets the tenant on the account object only if it had none.
			if (account.getTenantId() == null && tenantId != null) {
				account.setTenantId(tenantId);
			}
		}

		// With only an account known, the user is looked up by tenant and account, and a new one
		// is created when none is found. Blank email and phone fields are then filled from the
		// account.
		if (user == null && account != null) {
			if (tenantId != null && tenantId > 0) {
				List<User> users = userDao.findByTenantIdAndAccountId(tenantId, account.getAccountId());
				user = users.stream().findFirst().orElse(null);
			}
			if (user == null) {
				user = new User();
				user.setAccountId(account.getAccountId());
			}
			if (StringUtils.isBlank(user.getUserEmailAddr()) && StringUtils.isNotBlank(account.getEmail())) {
				user.setUserEmailAddr(account.getEmail());
			}
			if (StringUtils.isBlank(user.getUserPhone()) && StringUtils.isNotBlank(account.getTelPhone())) {
				user.setUserPhone(account.getTelPhone());
			}

			context.setAccount(account);
		}

		Set<String> ignoreProperties = new HashSet<>(USER_COPY_IGNORE_PROPERTIES);
		if (context.getUpdateIgnoreProperties() != null) {
			ignoreProperties.addAll(context.getUpdateIgnoreProperties());
		}

		if (user == null) {
			user = new User();
		} else {
			// With an allow-change flag set, the request's tenantId or accountId is not copied;
			// the ids resolved above are applied below instead.
			if (context.getAllowChangeTenant() != null
					&& context.getAllowChangeTenant()) {
				ignoreProperties.add("tenantId");
			}
			if (context.getAllowChangeAccount() != null
					&& context.getAllowChangeAccount()) {
				ignoreProperties.add("accountId");
			}
		}

		BeanUtils.copyProperties(userRequest, user, ignoreProperties.toArray(new String[0]));

		if (tenantId != null) {
			// Either branch stores the resolved tenant id on the user; only the second also writes
			// it back to the context. The account block below works the same way.
			if (context.getAllowChangeTenant() != null
					&& context.getAllowChangeTenant()
					&& user.getTenantId() != null
					&& (!Objects.equals(tenantId, user.getTenantId()))
			) {
				user.setTenantId(tenantId);
			} else {
				user.setTenantId(tenantId);
				context.setTenantId(tenantId);
			}
		}

		if (accountId != null) {
			if (context.getAllowChangeAccount() != null
					&& context.getAllowChangeAccount()
					&& user.getAccountId() != null
					&& (!Objects.equals(accountId, user.getAccountId()))
			) {
				user.setAccountId(accountId);
			} else {
				user.setAccountId(accountId);
				context.setAccountId(accountId);
			}
		}

		// Checked after saveAccount, so an account failure in non-strict mode stops the user row
		// from being written.
		if (context.isReturnNow()) {
			return;
		}
		user = userDao.saveAndFlush(user);
		// The account entity is attached after the save, so later steps reading the context user
		// see it.
		user.setAccount(account);
		context.setUser(user);
		context.setUserId(user.getId());

	}

	/**
	 * Collects tag rows on the context; nothing is written here. It needs a user id, so it must
	 * run after saveBasicUser, and it returns when returnNow is set. Four named tags reuse their
	 * existing rows or get new ones; the request's free-form tags always become new rows.
	 */
	public void saveUserTags(PersistenceUserContext context) {
		Long userId = context.getUserId();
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

		// 设备属性的具体设置
		String ticketOpeningTerminal = userRequest.getTicketOpeningTerminal();
		// A tag-specific overwrite flag takes precedence over the general one.
		boolean isOverwrite = (boolean) ObjectUtils.defaultIfNull(userRequest.isTagOverwrite(), userRequest.isOverwrite());
		// 开票终端属性
		UserTag userTagTicketOpeningTerminal = null;
		// 打印设备属性
		UserTag userTagPrintingEquipment = null;
		// 发票类型属性
		UserTag userTagInvoiceType = null;
		// 业务扩展信息属性
		UserTag userTagBusinessExtensionAttribute = null;

		for (UserTag userTag : existUserTags) {
			// Each loaded tag has its user association cleared before it may be queued for saving.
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
				// Entries with a blank key or value are skipped, and the rest are new objects
				// without ids that are not matched against the existing tags.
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

		// An empty or placeholder value clears the stored tag to an empty string only under
		// overwrite; otherwise the tag is left untouched. For this tag the quoted empty string is
		// stored as sent, unlike the three tags below.
		if (StringUtils.isBlank(ticketOpeningTerminal)
				|| "null".equals(ticketOpeningTerminal)
				|| "[]".equals(ticketOpeningTerminal)
				|| "{}".equals(ticketOpeningTerminal)) {
			// 明确向清空是否设置tagValue属性为空字符串
			if (isOverwrite) {
				userTagTicketOpeningTerminal.setTagValue("");
				context.addUserTag(userTagTicketOpeningTerminal);
			}
		} else {
			userTagTicketOpeningTerminal.setTagValue(ticketOpeningTerminal);
			context.addUserTag(userTagTicketOpeningTerminal);
		}

		// 打印设备属性
		String printingEquipment = userRequest.getPrintingEquipment();

		if (StringUtils.isBlank(printingEquipment)
				|| "null".equals(printingEquipment)
				|| "[]".equals(printingEquipment)
				|| "{}".equals(printingEquipment)
				|| "\"\"".equals(printingEquipment)) {
			// 明确向清空是否设置tagValue属性为空字符串
			if (isOverwrite) {
				userTagPrintingEquipment.setTagValue("");
				context.addUserTag(userTagPrintingEquipment);
			}
		} else {
			userTagPrintingEquipment.setTagValue(printingEquipment);
			context.addUserTag(userTagPrintingEquipment);
		}

		// 发票类型属性
		String invoiceType = userRequest.getInvoiceType();

		if (StringUtils.isBlank(invoiceType)
				|| "null".equals(invoiceType)
				|| "[]".equals(invoiceType)
				|| "{}".equals(invoiceType)
				|| "\"\"".equals(invoiceType)) {
			// 明确向清空是否设置tagValue属性为空字符串
			if (isOverwrite) {
				userTagInvoiceType.setTagValue("");
				context.addUserTag(userTagInvoiceType);
			}
		} else {
			userTagInvoiceType.setTagValue(invoiceType);
			context.addUserTag(userTagInvoiceType);
		}

		// 业务扩展信息属性
		Object businessExtensionAttribute = userRequest.getBusinessExtensionAttribute();
		try {
			// The placeholder checks apply to the serialized JSON text; for example, an empty map
			// serializes to {} and counts as empty.
			String businessExtensionAttributeJson = JsonUtils.toJson(businessExtensionAttribute);
			if (StringUtils.isBlank(businessExtensionAttributeJson)
					|| "null".equals(businessExtensionAttributeJson)
					|| "[]".equals(businessExtensionAttributeJson)
					|| "{}".equals(businessExtensionAttributeJson)
					|| "\"\"".equals(businessExtensionAttributeJson)) {
				// 明确向清空是否设置tagValue属性为空字符串
				if (isOverwrite) {
					userTagBusinessExtensionAttribute.setTagValue("");
					context.addUserTag(userTagBusinessExtensionAttribute);
				}
			} else {
				userTagBusinessExtensionAttribute.setTagValue(businessExtensionAttributeJson);
				context.addUserTag(userTagBusinessExtensionAttribute);
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			if (isOverwrite) {
				userTagBusinessExtensionAttribute.setTagValue("");
				context.addUserTag(userTagBusinessExtensionAttribute);
			}
		}

	}

	/**
	 * In one transaction that rolls back on any exception, sets each listed row to type 1 and
	 * removes the user's link to role id 1. It does nothing for an empty list or when returnNow is
	 * set.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void cancelAdmin(PersistenceUserContext context){
		if (CollectionUtils.isEmpty(context.getCancelAdminList())) {
			return;
		}
		if (context.isReturnNow()) {
			return;
		}

		List<OrgUserRel> orgUserRels = context.getCancelAdminList();
		orgUserRels.forEach(orgRel -> {
			orgRel.setRelType(1);
		});
		orgUserRelDao.saveAllAndFlush(orgUserRels);
		roleUserRelDao.deleteByUserIdAndRoleId(context.getUserId(), 1L);

	}

	/**
	 * Writes everything the earlier steps collected in one transaction. Unless
	 * isTenantAdminOverwrite is set, the saved and deleted rows are first filtered to guard the
	 * root-organisation admin rows. The order is: save organisation rows, delete organisation
	 * rows, insert role rows, delete role rows, save tags.
	 */
	@Transactional(rollbackFor = Exception.class)
	public void finalSaveContext(PersistenceUserContext context) {
		if (context.isReturnNow()) {
			return;
		}
		log.debug("processContext.context = {}", context);

		if (context.getIsTenantAdminOverwrite() == null || !context.getIsTenantAdminOverwrite()) {
			loadRootOrg(context);
			Optional<OrgStruct> rootOrgOptional = Optional.ofNullable(context.getRootOrg());
			if (rootOrgOptional.isPresent()) {
				OrgStruct rootOrg = rootOrgOptional.get();
				context.setRootOrg(rootOrg);
				Set<OrgUserRel> existTenantAdminRels = null;
				Optional<Long> onlyTenantAdminIdOptional = Optional.empty();

				if (CollectionUtils.isNotEmpty(context.getSavingOrgRels())) {
					if (CollectionUtils.isNotEmpty(context.getExistOrgRels())) {
						// existOrgRels holds only this user's rows, so this set contains the
						// user's own admin rows on the root organisation.
						existTenantAdminRels = context.getExistOrgRels().stream()
								.filter(rel -> Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
										&& Objects.equals(rel.getRelType(), 2)
								)
								.collect(Collectors.toSet());
						if (CollectionUtils.isNotEmpty(existTenantAdminRels)) {
							// 查找出需要修改的租户管理员
							if (existTenantAdminRels.size() == 1) {
								onlyTenantAdminIdOptional = existTenantAdminRels
										.stream()
										.map(OrgUserRel::getUserId)
										.findFirst()
								;
								long onlyTenantAdminId = onlyTenantAdminIdOptional.get();

								// Checks whether a saved row would change that admin row to
								// another type. Without strict mode the message is only logged,
								// and processing continues.
								if (context.getSavingOrgRels().stream()
										.anyMatch(rel -> (
												Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
														&& Objects.equals(onlyTenantAdminId, rel.getUserId())
														&& !Objects.equals(rel.getRelType(), 2)
										))
								) {
									String message = "不能修改唯一的租户管理员的根组织关系";
									log.info(message);
									if (context.getStrict() != null && context.getStrict()) {
										throw new IllegalArgumentException(message);
									}
								}
							}
							// 删除配置保存的根组织上的租户绑定关系
							Set<OrgUserRel> savingOrgRels = context.getSavingOrgRels().stream()
									.filter(rel -> !Objects.equals(rel.getOrgStructId(), rootOrg.getId()))
									.collect(Collectors.toSet());
							context.setSavingOrgRels(savingOrgRels);
						}
					}
					// 删除配置保存的根组织上的租户绑定关系
					if (CollectionUtils.isEmpty(existTenantAdminRels)) {
						Set<OrgUserRel> savingOrgRels = context.getSavingOrgRels().stream()
								.filter(rel -> (!Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
										|| !Objects.equals(rel.getRelType(), 2)
								))
								.collect(Collectors.toSet());
						context.setSavingOrgRels(savingOrgRels);
					}
				}

				// existTenantAdminRels is computed only when there were both saved and existing
				// rows, so this delete guard applies only in that case.
				if (CollectionUtils.isNotEmpty(context.getDeletingOrgRels()) && CollectionUtils.isNotEmpty(existTenantAdminRels) && existTenantAdminRels.size() == 1) {
					if (!onlyTenantAdminIdOptional.isPresent()) {
						onlyTenantAdminIdOptional = existTenantAdminRels
								.stream()
								.map(OrgUserRel::getUserId)
								.findFirst()
						;
					}

					// Without strict mode, a matching deletion is only logged and is still carried
					// out below.
					long onlyTenantAdminId = onlyTenantAdminIdOptional.get();

					if (context.getDeletingOrgRels().stream()
							.anyMatch(rel ->
									Objects.equals(rel.getOrgStructId(), rootOrg.getOrgId())
											&& Objects.equals(onlyTenantAdminId, rel.getUserId())
											&& Objects.equals(rel.getRelType(), 2)
							)) {
						String message = "不能删除唯一的租户管理员的根组织关系";
						log.info(message);
						if (context.getStrict() != null && context.getStrict()) {
							throw new IllegalArgumentException(message);
						}
					}
				}
			}

			context.filterTenantAdmin();
		}

		Set<OrgUserRel> savingOrgRels = context.getSavingOrgRels();
		if (CollectionUtils.isNotEmpty(savingOrgRels)) {
			orgUserRelDao.saveAllAndFlush(savingOrgRels);
		}

		Set<OrgUserRel> deletingOrgRels = context.getDeletingOrgRels();
		if (CollectionUtils.isNotEmpty(deletingOrgRels)) {
			orgUserRelDao.deleteAll(deletingOrgRels);
		}

		Set<RoleUserRel> insertingRoleRels = context.getInsertingRoleRels();
		if (CollectionUtils.isNotEmpty(insertingRoleRels)) {

			roleUserRelDao.saveAllAndFlush(insertingRoleRels);
		}

		Set<RoleUserRel> deletingRoleRels = context.getDeletingRoleRels();
		if (CollectionUtils.isNotEmpty(deletingRoleRels)) {
			roleUserRelDao.deleteAll(deletingRoleRels);
		}

		Set<UserTag> savingUserTags = context.getSavingUserTags();
		if (CollectionUtils.isNotEmpty(savingUserTags)) {
			userTagDao.saveAllAndFlush(savingUserTags);
		}

		// Reached only after every write has succeeded; an exception skips it while the
		// transaction rolls back.
		context.clear();
	}

	/**
	 * Loads the tenant's root organisation at most once per context. It is skipped when returnNow
	 * is set or there is no positive tenant id, and the first row is used when several roots come
	 * back.
	 */
	private void loadRootOrg(PersistenceUserContext context) {
		if (context.isReturnNow()) {
			return;
		}
		if (context.getRootOrg() != null) {
			return;
		}
		if (context.getTenantId() != null && context.getTenantId() > 0) {
			List<OrgStruct> rootOrgs = orgStructDao.findRootsByTenantId(context.getTenantId());
			if (CollectionUtils.isNotEmpty(rootOrgs)) {
				Optional<OrgStruct> rootOrgOptional = rootOrgs.stream().findFirst();
				rootOrgOptional.ifPresent(context::setRootOrg);
			}
		} else {
			return;
		}
	}

}
