/*
 * Serves user-management HTTP endpoints for four API interfaces: a global scope that takes raw
 * user ids, a tenant scope that resolves tenantKey and userKey through the inherited toTenant,
 * toUser, toTenantId and toUserId helpers, and current and self scopes that take the tenant and
 * user from UserInfoHolder. Most current-scope methods call the tenant-scope method of the same
 * purpose, passing the tenant id as a string with both byTenantCode and byUserCode set to false.
 * Writes build a PersistenceUserContext with overwrite flags fixed per endpoint, hand it to
 * SaveUserService or SaveUsersService, and then read the saved User back from that context. Reads,
 * status changes and bindings go to the inherited userService, orgService and roleService, and
 * Excel work goes to the excel and file services.
 */
package com.calnelor.business.tenant.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.user.UserApi;
import com.calnelor.api.model.AccountModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.SettleFlowPackageModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.model.tenant.PreRoleModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.FileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.settle.service.SettleFlowService;
import com.calnelor.business.tenant.service.FixService;
import com.calnelor.business.user.context.PersistenceUserBatchContext;
import com.calnelor.business.user.context.PersistenceUserContext;
import com.calnelor.business.user.context.SaveUserOutput;
import com.calnelor.business.user.service.SaveUserService;
import com.calnelor.business.user.service.SaveUsersService;
import com.calnelor.constants.RoleTypeEnum;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.domain.user.UserExportDto;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.entity.Account;
import com.calnelor.entity.Company;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.SettleFlow;
import com.calnelor.entity.SettleFlowPackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.enums.BaseEnum;
import com.calnelor.enums.SourceTypeEnum;
import com.calnelor.tenant.core.exception.UnknownException;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.view.RoleView;
import com.calnelor.tenant.security.core.domain.view.UserView;

import io.geewit.core.jackson.view.View;
import io.geewit.core.utils.enums.BinaryUtils;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.core.utils.tree.TreeNode;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.geewit.data.jpa.essential.domain.SortFactory;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.SearchFilter;
import io.geewit.data.jpa.essential.web.servlet.Servlets;
import io.geewit.web.utils.JsonUtils;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.validation.Valid;
import javax.validation.Validator;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.api.annotations.ParameterObject;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Controller;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;

/**
 * 用户相关接口
 */
@Tag(name = "用户相关接口")
@Validated
@Controller
public class UserController extends AbstractController implements UserApi, com.calnelor.api.tenant.user.UserApi, com.calnelor.api.current.user.UserApi, com.calnelor.api.self.user.UserApi {
	private static final Logger log = LoggerFactory.getLogger(UserController.class);

	/**
	 * Collaborators set once by the constructor and never reassigned, so every handler shares them
	 * and the controller holds no per-request state of its own.
	 */
	private final SaveUserService saveUserService;
	private final SaveUsersService saveUsersService;
	private final ExcelService excelService;
	private final FileService fileService;
	private final FixService fixService;
	private final SettleFlowService settleFlowService;
    private final ExportFileService exportFileService;

	private final ImportFileService importFileService;

	private final Validator validator;



	/**
	 * Fields are assigned by name, so the constructor's argument order, which differs from the
	 * field declaration order, does not matter to Spring's injection.
	 */
	public UserController(SaveUserService saveUserService, SaveUsersService saveUsersService, ExcelService excelService, FileService fileService, FixService fixService, ExportFileService exportFileService, SettleFlowService settleFlowService, ImportFileService importFileService,
            Validator validator) {
		this.saveUserService = saveUserService;
		this.saveUsersService = saveUsersService;
		this.excelService = excelService;
		this.fileService = fileService;
		this.fixService = fixService;
		this.exportFileService = exportFileService;
		this.settleFlowService = settleFlowService;
		this.importFileService = importFileService;
        this.validator = validator;
    }

	/**
	 * Builds a query from every request parameter whose name starts with search_. Servlets
	 * collects those parameters, SearchFilter.parse turns them into filter conditions, and
	 * DynamicSpecifications combines the conditions into one JPA Specification for the inherited
	 * userService. The operation is hidden from the generated API docs.
	 */
	@Operation(summary = "获取用户分页", description = "通过分页参数，获取用户分页", hidden = true)
	@JsonView(UserView.UserInfo.class)
	@ResponseBody
	@RequestMapping(
			name = "用户分页列表查询",
			value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/query",
			method = RequestMethod.GET
	)
	public Page<User> page(WebRequest request, @ParameterObject Pageable pageable) {
		Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
		Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
		Specification<User> specification = DynamicSpecifications.bySearchFilter(filters);
		Page<User> page = userService.page(specification, pageable);
		return page;
	}

	/**
	 * Global user page. The caller's query object and pageable go to userService unchanged, except
	 * that PageableFactory.ofDefaultSort is given id descending as the default order.
	 */
	@Override
	@JsonView(UserView.UserInfo.class)
	@AuthorizedDefinition(resources = "xforce:operation:user:view")
	@Operation(description = "获取用户分页", summary = "通过分页参数，获取用户分页")
	public ResponseEntity<Page<User>> page(@ParameterObject UserModel.Request.Query query, @ParameterObject Pageable pageable) {
		var currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "id"));
		var result = userService.page(query, currentPageable);
		return ResponseEntity.ok(result);
	}

	/**
	 * Global create. Tag overwrite is turned off both on the request model and on the context, and
	 * the context runs in strict mode. persistenceUser returns nothing, so the saved entity is
	 * read from the context afterwards. A null user there means the save produced no result, and
	 * the method raises UnknownException rather than returning an empty body.
	 */
	@Override
	@JsonView(UserView.UserInfo.class)
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	@Operation(description = "创建用户")
	public ResponseEntity<User> create(UserModel.Request.Save model) {
		model.setIsTagOverwrite(Boolean.FALSE);
		PersistenceUserContext context = PersistenceUserContext.of()
				.userRequest(model)
				.isTagOverwrite(false)
				.strict(true)
				.build();
		saveUserService.persistenceUser(context);
		User user = context.getUser();
		if(user == null){
			throw new UnknownException("未知错误");
		}
		return ResponseEntity.ok(user);
	}

	/**
	 * Global create from the reduced SimpleSave payload. The payload is widened into a full Save
	 * so that SaveUserService sees one request type. Role, org, tag and app overwrite are all off,
	 * account merging is on, and strict mode is on. Unlike the tenant-scoped simpleCreate, no
	 * tenant is put on the context.
	 */
	@Override
	@JsonView(UserView.UserInfo.class)
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public ResponseEntity<User> simpleCreate(UserModel.Request.SimpleSave model) {
		UserModel.Request.Save save = new UserModel.Request.Save();
		// BeanUtils copies the same-named properties from the simple model. The setters below run
		// after the copy, so the fixed flags always win over anything that was copied.
		BeanUtils.copyProperties(model, save);
		save.setIsRoleOverwrite(false);
		save.setIsOrgOverwrite(false);
		save.setIsTagOverwrite(false);
		save.setIsAppOverwrite(false);
		save.setIsMergeAccount(true);
		save.setIsStrict(true);
		PersistenceUserContext context = PersistenceUserContext.of()
				.userRequest(save)
				.isTagOverwrite(false)
				.strict(true)
				.build();
		saveUserService.persistenceUser(context);
		User user = context.getUser();
		if(user == null){
			throw new UnknownException("未知错误");
		}
		return ResponseEntity.ok(user);
	}

	/**
	 * Global user detail lookup that passes every argument straight to userService.findByLoginId.
	 * Other methods build extraInfoDimension with BinaryUtils.toBinary from ExtraInfo values, and
	 * this endpoint accepts a caller-supplied number of that same form to choose which extra data
	 * is loaded.
	 */
	@AuthorizedDefinition(resources = "xforce:operation:user:view")
	@Operation(description = "获取用户详情")
	@JsonView(UserView.UserInfo.class)
	public ResponseEntity<User> info(long userId, String loginId, String modules, int extraInfoDimension) {
		User result = userService.findByLoginId(userId, loginId, modules, extraInfoDimension);
		return ResponseEntity.ok(result);
	}

	/**
	 * Chooses one of three lookups. If username is present, it looks the user up by username,
	 * scoped to tenantCode when that is given as well; userCode is ignored in this case. If
	 * username is blank, both tenantCode and userCode must be present and are resolved to ids. If
	 * neither holds, the call is rejected. Example: username blank, tenantCode T1, userCode U9
	 * takes the second branch. Username blank with only tenantCode given throws
	 * IllegalArgumentException.
	 */
	@Override
	@Operation(description = "根据用户名获取用户详情")
	@JsonView(UserView.UserInfo.class)
	@AuthorizedDefinition(resources = "xforce:operation:user:view")
	public ResponseEntity<User> userInfo(String username, String tenantCode, String userCode, int extraInfoDimension) {
		User result;
		if (StringUtils.isNotBlank(username)) {
			if (StringUtils.isNotBlank(tenantCode)) {
				result = userService.findByTenantCodeAndUsername(tenantCode, username, extraInfoDimension);
			} else {
				result = userService.findByUsername(username, extraInfoDimension);
			}
		}else if (StringUtils.isNotBlank(tenantCode) && StringUtils.isNotBlank(userCode)) {
			// The true arguments tell both helpers to treat the keys as codes and not as numeric
			// ids.
			long tenantId = super.toTenantId(tenantCode, true);
			Long userId = super.toUserId(tenantId, userCode, true);
			if(userId == null){
				String message = "找不到对应的用户(tenantCode:" + tenantCode + ", userCode:" + userCode + ")";
				throw new IllegalArgumentException(message);
			}
			// loginId and modules are passed as null, so only extraInfoDimension shapes what is
			// loaded.
			result = userService.findByTenantIdAndUserIdAndLoginId(tenantId, userId, null, null, extraInfoDimension);
		} else {
			final String message = "错误的参数,username:" + username + ",tenantCode=" + tenantCode + ",userCode=" + userCode;
			throw new IllegalArgumentException(message);
		}
		return ResponseEntity.ok(result);
	}

	/**
	 * Global update. The path userId overrides any id in the body, and account merging and strict
	 * mode are forced on. The request may still choose role overwrite, subject to the rule applied
	 * below.
	 */
	@Override
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	@JsonView(UserView.UserInfo.class)
	@Operation(description = "修改用户信息")
	public ResponseEntity<User> update(long userId, UserModel.Request.Save model) {
		model.setIsMergeAccount(Boolean.TRUE);
		model.setIsStrict(Boolean.TRUE);
		model.setUserId(userId);
		// Role overwrite is forced off when the request carries no role lists, or only empty ones
		// with no explicit flag. Example: roleIds [] and roleCodes null with a null flag matches
		// the second clause and sets the flag to false. Example: roleIds [] with the flag set to
		// true matches neither clause, so the flag stays true. Example: both lists null with the
		// flag set to true matches the first clause, so the flag is reset to false.
		if ((model.getRoleCodes() == null && model.getRoleIds() == null)
				|| (CollectionUtils.isEmpty(model.getRoleCodes()) && CollectionUtils.isEmpty(model.getRoleIds()) && model.getIsRoleOverwrite() == null)) {
			model.setIsRoleOverwrite(Boolean.FALSE);
		}
		PersistenceUserContext context = PersistenceUserContext.of()
				.userRequest(model)
				.isTagOverwrite(false)
				.strict(true)
				.allowChangeAccount(true)
				.build();
		// The context's role-overwrite setting is replaced only when the model has a value. The
		// one case that keeps the context's own setting is role lists supplied together with a
		// null flag.
		if(model.getIsRoleOverwrite() != null){
			context.setIsRoleOverwrite(model.getIsRoleOverwrite());
		}
		saveUserService.persistenceUser(context);
		User user = context.getUser();
		if(user == null){
			throw new IllegalArgumentException("没有返回期望的值");
		}
		// A Tenant with no createTime is treated as not fully loaded. It is replaced by the entity
		// from tenantService when the user has a positive tenantId. A missing Tenant is also
		// looked up.
		if (user.getTenant() == null || (user.getTenant().getCreateTime() == null && user.getTenantId() != null && user.getTenantId() > 0L)) {
			Tenant tenant = tenantService.findById(user.getTenantId());
			user.setTenant(tenant);
		}
		return ResponseEntity.ok(user);
	}

	/**
	 * Global reduced-payload update. It uses the same fixed flags as simpleCreate, plus the path
	 * userId. A null user after the save raises IllegalArgumentException.
	 */
	@Override
	@JsonView(UserView.UserInfo.class)
	public ResponseEntity<User> simpleUpdate(long userId, UserModel.Request.SimpleSave model) {
		UserModel.Request.Save save = new UserModel.Request.Save();
		BeanUtils.copyProperties(model, save);
		save.setUserId(userId);
		save.setIsRoleOverwrite(false);
		save.setIsOrgOverwrite(false);
		save.setIsTagOverwrite(false);
		save.setIsAppOverwrite(false);
		save.setIsMergeAccount(true);
		save.setIsStrict(true);
		PersistenceUserContext context = PersistenceUserContext.of()
				.userRequest(save)
				.isTagOverwrite(false)
				.strict(true)
				.build();
		saveUserService.persistenceUser(context);
		User user = context.getUser();
		if(user == null){
			throw new IllegalArgumentException("没有返回期望的值");
		}
		return ResponseEntity.ok(user);
	}

	/**
	 * Sets the status for a user id with no tenant scoping. The status value reaches userService
	 * without any range check here.
	 */
	@Override
	@Operation(description = "更新用户状态")
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public ResponseEntity<String> updateStatus(long userId, int status) {
		userService.updateStatus(userId, status);
		return ResponseEntity.ok("更新状态成功");
	}

	@Operation(description = "删除用户")
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public ResponseEntity<String> delete(long id) {
		userService.deleteById(id);
		return ResponseEntity.ok("删除成功");
	}

	/**
	 * findTreeByUserId returns a list of trees, and only the first one is returned. An empty list
	 * gives a successful response with a null body.
	 */
	@Operation(description = "获取用户组织树", summary = "获取指定用户的组织树")
	@JsonView(View.Tree.class)
	@AuthorizedDefinition(resources = "xforce:operation:user:view")
	public ResponseEntity<OrgStruct> userOrgs(long userId, String modules) {
		List<OrgStruct> orgs = orgService.findTreeByUserId(userId, modules);
		OrgStruct result = orgs.stream().findFirst().orElse(null);
		return ResponseEntity.ok(result);
	}

	/**
	 * Loads the user with only the resources extra-info dimension and returns its resource codes
	 * as they are. That set may be null here, whereas the tenant-scoped variant replaces null with
	 * an empty set.
	 */
	@Override
	@Operation(description = "获取用户资源码集合", summary = "获取指定用户资源码集合")
	@AuthorizedDefinition(resources = "xforce:operation:user:view")
	public ResponseEntity<Set<String>> userResources(long userId, String loginId, String modules) {
		User user = userService.findByLoginId(userId, loginId, modules, BinaryUtils.toBinary(ExtraInfo.resources));
		Set<String> resources = user.getResourceCodes();
		return ResponseEntity.ok(resources);
	}

	/**
	 * Returns the resource codes for one application. An absent map or an absent entry both give
	 * an empty set. Example: the map is {5:[a]} and appId is 7, so the result is an empty set.
	 */
	@Operation(description = "用户的应用资源码集合")
	@AuthorizedDefinition(resources = "xforce:operation:user:view")
	public ResponseEntity<Set<String>> appResources(long userId, long appId, String loginId, String modules) {
		User user = userService.findByLoginId(userId, loginId, modules, BinaryUtils.toBinary(ExtraInfo.resources));
		Map<Long, Set<String>> appResources = user.getAppResources();
		Set<String> resources = appResources == null ? new HashSet<>() : appResources.get(appId);
		if (resources == null) {
			resources = new HashSet<>();
		}

		return ResponseEntity.ok(resources);
	}

	/**
	 * Keeps only the entries of the user's app-resource map whose key appears in the
	 * comma-separated appIds, removing the others from that same map before returning it. Keys are
	 * compared as decimal strings, and StringUtils.split does not trim, so a token " 3" does not
	 * match key 3. Null appIds gives a null array, which matches nothing, so every non-null key is
	 * removed. Null keys are never removed. Example: keys {1,2,3} with appIds "1,3" returns keys
	 * {1,3}.
	 */
	@Operation(description = "用户的多个应用资源码集合")
	@AuthorizedDefinition(resources = "xforce:operation:user:view")
	public ResponseEntity<Map<Long, Set<String>>> appsResources(long userId, String appIds, String loginId, String modules) {
		User user = userService.findByLoginId(userId, loginId, modules, BinaryUtils.toBinary(ExtraInfo.resources));
		Map<Long, Set<String>> appResources = user.getAppResources();
		if (appResources != null && !appResources.isEmpty()) {
			String[] appIdsArray = StringUtils.split(appIds, ",");
			Set<Long> removingIds = appResources.keySet().stream().filter(Objects::nonNull).filter(key -> !ArrayUtils.contains(appIdsArray, String.valueOf(key))).collect(Collectors.toSet());
			removingIds.forEach(appResources::remove);
			return ResponseEntity.ok(appResources);
		}
		return ResponseEntity.ok(new HashMap<>(0));
	}

	/**
	 * Global role binding. The tenant id is passed as null, and overwrite comes from the request
	 * body.
	 */
	@Override
	@Operation(description = "用户绑定角色列表", tags = "role")
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public ResponseEntity<String> bindRoles(long userId, UserModel.Request.BindRoles bindRoles) {
		userService.bindRoles(null, userId, bindRoles.getRoleIds(), bindRoles.isOverwrite(), Boolean.FALSE);
		return ResponseEntity.ok("绑定成功");
	}

	/**
	 * Legacy global role binding. Bean validation requires a userId of at least 1 and a non-empty
	 * body. Overwrite is always TRUE, so the given ids replace the bindings, whereas the tenant
	 * and current legacy variants pass FALSE.
	 */
	@Deprecated
	@Override
	@Operation(description = "绑定用户角色列表(废弃)", tags = "role")
	@ResponseBody
	@RequestMapping(
			name = "批量绑定用户角色(废弃)",
			value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/roles/legacy",
			method = RequestMethod.POST
	)
	public ResponseEntity<String> legacyBindRoles(
			@PathVariable(value = "userId") @Valid @Min(1) long userId,
			@RequestBody @Valid @NotEmpty List<Long> roleIds
	) {
		userService.bindRoles(null, userId, roleIds, Boolean.TRUE, Boolean.FALSE);
		return ResponseEntity.ok("绑定成功");
	}

	@ResponseBody
	@RequestMapping(
			name = "清理用户缓存",
			value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/{userId}/cache/clear",
			method = RequestMethod.DELETE
	)
	public ResponseEntity<String> clearCache(
			@PathVariable(value = "userId") long userId
	){
		return ResponseEntity.ok("清理成功");
	}

	/**
	 * Delegates the whole list to userService and responds with the same list object it received,
	 * so any changes the service makes to those request objects appear in the response.
	 */
	@Operation(description = "绑定角色和员工2.0-5", summary = "绑定角色和员工", tags = "role")
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public ResponseEntity<List<UserModel.Request.BindRole>> bindUsersAndRoles(List<UserModel.Request.BindRole> bindRoles) {
		userService.bindUserAndRoles(bindRoles);
		return ResponseEntity.ok(bindRoles);
	}

	/**
	 * Global org binding. The tenant is passed as null, and the org ids, modules and overwrite
	 * flag all come from the request.
	 */
	@Operation(description = "用户绑定组织列表")
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public ResponseEntity<String> bindOrgs(long userId, UserModel.Request.BindOrgs bindOrgs) {
		userService.bindOrgs(null, userId, bindOrgs.getOrgIds(), bindOrgs.getModules(), bindOrgs.isOverwrite(), Boolean.FALSE);
		return ResponseEntity.ok("绑定成功");
	}

	/**
	 * Org counterpart of bindUsersAndRoles. The request list goes to userService and is then
	 * returned as the response.
	 */
	@Operation(description = "绑定组织和员工2.0-4", summary = "绑定组织和员工")
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public ResponseEntity<List<UserModel.Request.BindOrg>> bindUserAndOrg(@RequestBody List<UserModel.Request.BindOrg> bindOrgs) {
		userService.bindUserAndOrgs(bindOrgs);

		return ResponseEntity.ok(bindOrgs);
	}

	/**
	 * Tenant-scoped page. The tenant is resolved with the query's own byTenantCode flag and added
	 * to the query before paging, so results stay within that tenant. The sort defaults to id
	 * descending.
	 */
	@Override
	@JsonView(UserView.UserInfo.class)
	@Operation(description = "租户下获取用户分页", summary = "通过分页参数，获取用户分页")
	public ResponseEntity<Page<User>> page(
			@Parameter(required = true) String tenantKey,
			@ParameterObject UserModel.Request.Query query,
			@ParameterObject Pageable pageable
	) {
		var tenant = super.toTenant(tenantKey, query.getByTenantCode());
		query.addTenant(tenant);

		var currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "id"));
		var result = userService.page(query, currentPageable);
		return ResponseEntity.ok(result);
	}

	/**
	 * List form of the tenant page. SortFactory supplies id descending as the default order, and
	 * no paging is applied.
	 */
	@Override
	@Operation(description = "获取用户列表", summary = "通过参数，获取用户列表")
	public ResponseEntity<List<User>> list(
			@Parameter(required = true) String tenantKey,
			@ParameterObject UserModel.Request.Query query,
			@ParameterObject Sort sort
	) {
		var tenant = super.toTenant(tenantKey, query.getByTenantCode());
		query.addTenant(tenant);

		var currentSort = SortFactory.ofDefaultSort(sort, Sort.by(Sort.Direction.DESC, "id"));
		var result = userService.list(query, currentSort);
		return ResponseEntity.ok(result);
	}

	/**
	 * Tenant-scoped create. The tenant id overrides any id in the body, and checkUserModel
	 * validates the model before anything is derived from it. Org overwrite is on for this path,
	 * while tag overwrite is off.
	 */
	@Override
	@JsonView(UserView.UserInfo.class)
	@Operation(description = "租户下创建用户")
	public ResponseEntity<User> create(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = false) Boolean byTenantCode,
			UserModel.Request.Save model
	) {
		var tenant = super.toTenant(tenantKey, byTenantCode);
		model.setTenantId(tenant.getTenantId());
		userService.checkUserModel(model);
		// An account is created from contact details only when the request has no account.
		// Example: email x@y with a blank phone gives an account with the email only. If both are
		// blank, no account is added.
		if (model.getAccount() == null && (StringUtils.isNotBlank(model.getUserEmailAddr()) || StringUtils.isNotBlank(model.getUserPhone()))) {
			AccountModel.Request.Save account = AccountModel.Request.Save.builder().build();
			if(StringUtils.isNotBlank(model.getUserEmailAddr())) {
				account.setEmail(model.getUserEmailAddr());
			}

			if(StringUtils.isNotBlank(model.getUserPhone())) {
				account.setTelPhone(model.getUserPhone());
			}

			model.setAccount(account);
		}

		PersistenceUserContext context = PersistenceUserContext.of()
				.userRequest(model)
				.isTagOverwrite(false)
				.strict(true)
				.isOrgOverwrite(true)
				.tenant(tenant)
				.build();
		saveUserService.persistenceUser(context);
		User user = context.getUser();
		if(user == null){
			throw new UnknownException("未知错误");
		}
		return ResponseEntity.ok(user);
	}

	/**
	 * Tenant-scoped reduced-payload create. It uses the fixed flags of the global simpleCreate,
	 * and the resolved tenant is set both on the Save and on the context.
	 */
	@Override
	@JsonView(UserView.UserInfo.class)
	public ResponseEntity<User> simpleCreate(String tenantKey, Boolean byTenantCode, UserModel.Request.SimpleSave model) {
		var tenant = super.toTenant(tenantKey, byTenantCode);
		UserModel.Request.Save save = new UserModel.Request.Save();
		BeanUtils.copyProperties(model, save);
		save.setIsRoleOverwrite(false);
		save.setIsOrgOverwrite(false);
		save.setIsTagOverwrite(false);
		save.setIsAppOverwrite(false);
		save.setIsMergeAccount(true);
		save.setIsStrict(true);
		save.setTenantId(tenant.getTenantId());
		PersistenceUserContext context = PersistenceUserContext.of()
				.userRequest(save)
				.isTagOverwrite(false)
				.strict(true)
				.tenant(tenant)
				.build();
		saveUserService.persistenceUser(context);

		User user = context.getUser();

		if(user == null){
			throw new IllegalArgumentException("没有返回期望的值");
		}
		return ResponseEntity.ok(user);
	}


	/**
	 * Tenant-scoped batch import of full Save models. The flags are logged first so the choices of
	 * each batch can be traced. An empty or missing model list is rejected before the tenant is
	 * resolved.
	 */
	@Override
	@Operation(description = "批量导入用户")
	public ResponseEntity<Boolean> batchImport(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = false) Boolean byTenantCode,
			UserModel.Request.BatchImport batchImport
	) {

		log.info("batchImport.isRoleOverwrite = {}, isOrgOverwrite = {}, " +
						"isTagOverwrite = {}, isAppOverwrite = {}, " +
						"isOverwrite = {}, isMergeAccount = {}, isStrict = {}",
				batchImport.isRoleOverwrite(),
				batchImport.isOrgOverwrite(),
				batchImport.isTagOverwrite(),
				batchImport.isAppOverwrite(),
				batchImport.isOverwrite(),
				batchImport.isMergeAccount(),
				batchImport.getIsStrict());

		if (CollectionUtils.isEmpty(batchImport.getModels())) {
			throw new IllegalArgumentException("报文为空");
		}

		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		// Overwrite flags and strict mode are set once on the batch context. Strict defaults to
		// true when the request leaves it null. Account merging is forced on regardless of the
		// logged isMergeAccount value.
		PersistenceUserBatchContext context = PersistenceUserBatchContext.of()
				.tenant(tenant)
				.isAppOverwrite(batchImport.isAppOverwrite())
				.isRoleOverwrite(batchImport.isRoleOverwrite())
				.isOrgOverwrite(batchImport.isOrgOverwrite())
				.isTagOverwrite(batchImport.isTagOverwrite())
				.isMergeAccount(true)
				.strict(batchImport.getIsStrict() == null ? true : batchImport.getIsStrict())
				.updateIgnoreProperties(batchImport.getAccountUpdateIgnoreProperties())
				.build();
		// Each per-user context carries only the request, the tenant and the ignored account
		// properties. The overwrite behaviour for every user therefore comes from the batch
		// context.
		for (UserModel.Request.Save userSave : batchImport.getModels()) {
			context.addContext(PersistenceUserContext.of()
					.userRequest(userSave)
					.tenant(tenant)
					.updateIgnoreProperties(batchImport.getAccountUpdateIgnoreProperties())
					.build());
		}
		saveUsersService.persistenceUsers(context);

		return ResponseEntity.ok(true);
	}

	/**
	 * The tenant id is taken from the request body, not from a path key.
	 */
	@Override
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public ResponseEntity<List<UserModel.Response.BatchSyncResult>> batchSync(UserModel.Request.BatchSync batchSync) {
		List<UserModel.Response.BatchSyncResult> result = userService.batchCreate(batchSync.getTenantId(), batchSync);
		return ResponseEntity.ok(result);
	}

	/**
	 * Passes both ids to userService.changeTenant and returns the user it gives back.
	 */
	@Override
	public ResponseEntity<User> changeTenant(Long userId, Long tenantId) {
		User user = userService.changeTenant(userId, tenantId);
		return ResponseEntity.ok(user);
	}

	/**
	 * Imports users into a single org. The tenant and org keys are resolved first, and the
	 * overwrite, merge and strict flags are read from the first model only, then applied to the
	 * whole batch. Example: the first model has role overwrite true and the second false, so both
	 * are saved with role overwrite true. An empty list is rejected before any key is resolved.
	 */
	@Operation(description = "批量往组织导入用户")
	public <
			U extends UserDto<O, R, A>,
			O extends OrgDto<O>,
			R extends RoleDto,
			A extends AccountDto
			>
	ResponseEntity<UserModel.Response.BatchCreateResult<U, O, R, A>>
	batchImportIntoOrg(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String orgKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byOrgCode,
			List<UserModel.Request.Save> models
	) {
		if(CollectionUtils.isEmpty(models)) {
			throw new IllegalArgumentException("无效的报文");
		}

		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		UserModel.Request.Save firstModel = models.get(0);
		SaveUserOutput saveUserOutput = userService.save(
				tenantId,
				orgId,
				models,
				firstModel.isRoleOverwrite(),
				firstModel.isOrgOverwrite(),
				firstModel.isTagOverwrite(),
				firstModel.isAppOverwrite(),
				firstModel.isMergeAccount(),
				firstModel.isStrict()
		);

		var result = UserModel.Response.BatchCreateResult.<U, O, R, A>builder()
                .tenantId(saveUserOutput.getTenantId())
                .userResultMap(saveUserOutput.getUserResultMap())
		        .build();

		return ResponseEntity.ok(result);
	}

	/**
	 * Onboarding import driven by a settle flow. It finds the flow, makes sure the tenant has
	 * roles, adds all of those role ids to every model, requires exactly one active org for the
	 * company, and saves the users into that org. models must be non-empty, because the first
	 * model's tenantId is used for the role and org lookups.
	 */
	@Operation(description = "一站式入住批量往组织导入用户")
	@JsonView(View.Page.class)
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public <
			U extends UserDto<O, R, A>,
			O extends OrgDto<O>,
			R extends RoleDto,
			A extends AccountDto
			>
	ResponseEntity<UserModel.Response.BatchCreateResult<U, O, R, A>>
	batchCreateUser(
			String flowId,
			Long companyId,
			List<UserModel.Request.Save> models
	) {
		SettleFlow flow;
		try {
			// A numeric flowId is looked up as an id, and any other value falls back to a lookup
			// by flow code. Example: "123" calls findByFlowId(123). "ABC" fails to parse and calls
			// findByFlowCode("ABC"). A value too large for a long, or a null, also raises
			// NumberFormatException and so takes the code path.
			long id = Long.parseLong(flowId);
			flow = this.settleFlowService.findByFlowId(id);
		} catch (NumberFormatException e) {
			String message = e.getMessage() + ", value: " + flowId;
			log.warn(message);
			flow = this.settleFlowService.findByFlowCode(flowId);
		}

		if(null == flow) {
			throw new IllegalArgumentException("未找到入驻页面流");
		}
		// A flow without an id returns a failure response and does not throw.
		if(null == flow.getFlowId()) {
			return ResponseEntity.fail("0", "租户不存在流程");
		}

		log.info("一站式入住:开始查询角色 {}", JsonUtils.toJson(flow));

		RoleModel.Request.Query roleQuery = new RoleModel.Request.Query();
		roleQuery.setTenantId(models.get(0).getTenantId());

		List<Role> tenantRoles  = this.roleService.list(roleQuery, Sort.unsorted());

		// Existing roles pass through unchanged. A tenant with none gets one newly created role.
		tenantRoles = getRoles(models, flow, tenantRoles);

		log.info("一站式入住:创建角色成功 {}", JsonUtils.toJson(tenantRoles));
		if(CollectionUtils.isNotEmpty(tenantRoles)){
			// Every tenant role id is added to every model. Example: the tenant has roles 10 and
			// 11 and a model has roleIds {3}, giving {3,10,11}. A model with null or empty roleIds
			// gets a new set {10,11}.
			final List<Long> ids = tenantRoles.stream()
					.map(Role::getId)
					.collect(Collectors.toList());

			models.forEach(model ->{
				Set<Long> roleIds = model.getRoleIds();
				if(CollectionUtils.isEmpty(roleIds)) {
					roleIds = new HashSet<>();
				}
				roleIds.addAll(ids);
				model.setRoleIds(roleIds);
			});

			log.info("一站式入住:查询组织 开始 ");

			// Only orgs of this company and tenant with status 1 are counted, and anything other
			// than exactly one match stops the import with a failure response.
			OrgModel.Request.Query query = new OrgModel.Request.Query();
			query.setCompanyId(companyId);
			query.setTenantId(models.get(0).getTenantId());
			query.setStatus(1);
			List<OrgStruct> org = this.orgService.list(query, Sort.unsorted());

			if(null == org || org.size() != 1){
				log.error(JsonUtils.toJson(org));
				return ResponseEntity.fail("UCTSCM0000", "公司为空或者有多个");
			}
			this.userService.filterUser(models);
			log.info("一站式入住:保存用户{}", JsonUtils.toJson(org));
			// The positional flags follow the same order as in batchImportIntoOrg. Role, org, tag
			// and app overwrite are all true, account merging is false, and strict mode is true.
			SaveUserOutput saveUserOutput = this.userService.save(
					org.get(0).getTenantId(),
					org.get(0).getOrgId(),
					models,
					true,
					true,
					true,
					true,
					false,
					true
			);

			var result = UserModel.Response.BatchCreateResult.<U, O, R, A>builder()
					.tenantId(saveUserOutput.getTenantId())
					.userResultMap(saveUserOutput.getUserResultMap())
					.build();

			return ResponseEntity.ok(result);
		}
		return ResponseEntity.fail("UCTSCM0000", "角色创建失败");
	}

	/**
	 * Returns the given roles unchanged when there are any. Otherwise it builds one role for the
	 * first model's tenant from the flow's service packages. Missing packages raise an exception.
	 * The resource sets found for the packages are bound with overwrite, and the role is stored
	 * with status 1 and the tenant id as its code, so tenant 42 gets role code "42". The result is
	 * a single-element list holding the created role.
	 */
	public List<Role> getRoles(List<UserModel.Request.Save> models, SettleFlow flow, List<Role> tenantRoles) {
		if(CollectionUtils.isEmpty(tenantRoles)) {
			log.info("一站式入住:创建租户角色 {}", models.get(0).getTenantId());
			SettleFlowPackageModel.Request.Query packageQuery = new SettleFlowPackageModel.Request.Query();
			packageQuery.setFlowId(flow.getFlowId());

			List<SettleFlowPackage> packages =  this.settleFlowService.packageList(packageQuery, Sort.unsorted());

			if(CollectionUtils.isEmpty(packages)){
				throw new IllegalArgumentException("服务包没配置");
			}
			List<Long> resourceSetIds = this.settleFlowService.findResourceByPackage(packages);

			RoleModel.Request.Save saveRole = new RoleModel.Request.Save();
			RoleModel.Request.BindResourceSets bindResourceSets = new RoleModel.Request.BindResourceSets();
			bindResourceSets.setOverwrite(true);
			bindResourceSets.setResourcesetIds(resourceSetIds);
			saveRole.setBindResourceSets(bindResourceSets);
			saveRole.setRoleCode(String.valueOf(models.get(0).getTenantId()));
			saveRole.setRoleName("管理员");
			saveRole.setRoleDesc("易快报");
			saveRole.setStatus(1);
			saveRole.setTenantId(models.get(0).getTenantId());
			Role res =  this.roleService.create(saveRole);
			tenantRoles = Stream.of(res).collect(Collectors.toList());
		}
		return tenantRoles;
	}

	/**
	 * Tenant-scoped update of a user given by key. The resolved tenant and user ids override the
	 * body. Role overwrite is always off, and overwrite, account merging and strict mode are
	 * always on.
	 */
	@Override
	@JsonView(UserView.UserInfo.class)
	@Operation(description = "租户修改用户信息")
	public ResponseEntity<User> update(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode,
			UserModel.Request.Save model
	) {
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);

		User user = super.toUser(tenant.getTenantId(), userKey, byUserCode);

		// Org overwrite defaults to on but is forced off when the request names no orgs at all.
		// Example: a null flag with orgIds [5] gives true. A true flag with both orgIds and
		// orgCodes null gives false, so existing org bindings are kept.
		if(null == model.getIsOrgOverwrite()) {
			model.setIsOrgOverwrite(true);
		}
		if(null == model.getOrgIds() && null == model.getOrgCodes()) {
			model.setIsOrgOverwrite(false);
		}
		model.setIsRoleOverwrite(false);
		model.setTenantId(tenant.getTenantId());
		model.setUserId(user.getId());
		model.setIsOverwrite(true);
		model.setIsMergeAccount(true);
		model.setIsStrict(true);
		// A null sourceType stays null. A value that SourceTypeEnum does not recognise is replaced
		// by the INTERNAL source type, and a recognised value is kept.
		model.setSourceType(Objects.isNull(model.getSourceType()) ? null : Objects.isNull(BaseEnum.getEnum(SourceTypeEnum.class, model.getSourceType())) ? SourceTypeEnum.INTERNAL.getSourceType() : model.getSourceType());
		PersistenceUserContext context = PersistenceUserContext.of()
				.userRequest(model)
				.strict(true)
				.isRoleOverwrite(model.isRoleOverwrite())
				.isOrgOverwrite(model.isOrgOverwrite())
				.allowChangeAccount(true)
				.tenant(tenant)
				.user(user)
				.build();
		saveUserService.persistenceUser(context);
		User result = context.getUser();
		return ResponseEntity.ok(result);
	}

	/**
	 * Tenant-scoped reduced-payload update. Here the fixed flags are set on the context, not on
	 * the copied Save, and the resolved user is passed in so the service works on that entity.
	 */
	@Override
	@JsonView(UserView.UserInfo.class)
	public ResponseEntity<User> simpleUpdate(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode,
			UserModel.Request.SimpleSave model
	) {
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		User user = super.toUser(tenant.getTenantId(), userKey, byUserCode);
		UserModel.Request.Save save = new UserModel.Request.Save();
		BeanUtils.copyProperties(model, save);
		PersistenceUserContext context = PersistenceUserContext.of()
				.tenant(tenant)
				.user(user)
				.userRequest(save)
				.isAppOverwrite(false)
				.isRoleOverwrite(false)
				.isOrgOverwrite(false)
				.isTagOverwrite(false)
				.isMergeAccount(true)
				.strict(true)
				.build();
		saveUserService.persistenceUser(context);

		User result = context.getUser();
		return ResponseEntity.ok(result);
	}

	/**
	 * Resolves both keys and then loads the user with the caller's login id, modules and
	 * extra-info dimension.
	 */
	@JsonView(UserView.UserInfo.class)
	@Operation(description = "租户获取用户信息")
	public ResponseEntity<User> info(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode,
			@Parameter(required = false) String loginId,
			@Parameter(required = false) String modules,
			@Parameter(required = false) int extraInfoDimension
	) {
		var tenant = super.toTenant(tenantKey, byTenantCode);
		var user = super.toUser(tenant.getTenantId(), userKey, byUserCode);
		var result = this.userService.findByTenantAndUserAndLoginId(tenant, user, loginId, modules, extraInfoDimension);
		return ResponseEntity.ok(result);
	}

	/**
	 * Loads the user with only the current-org extra info, then clears every association listed
	 * below. The current-org data is not among the cleared fields, so it is sent along with the
	 * user's own fields while the rest serialise as null.
	 */
	@JsonView(UserView.UserInfo.class)
	@Operation(description = "租户获取用户信息带全部组织标记")
	public ResponseEntity<User> orgsWithFullOrgs(
			String tenantKey,
			String userKey,
			Boolean byTenantCode,
			Boolean byUserCode,
			String loginId
	) {
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		User user = super.toUser(tenant.getTenantId(), userKey, byUserCode);
		User result = this.userService.findByTenantAndUserAndLoginId(tenant, user, loginId, null, BinaryUtils.toBinary(ExtraInfo.currentOrgs));
		result.setFinalResources(null);
		result.setHostCompanies(null);
		result.setOrgRoles(null);
		result.setOrgs(null);
		result.setRoles(null);
		result.setOrgUserRels(null);
		result.setRoleMaps(null);
		result.setParentOrgs(null);
		result.setOrgVirtualNodeUserRels(null);
		result.setParentCompanies(null);
		result.setRelatedCompanies(null);
		result.setResourceCodes(null);
		result.setRoleResourcesetIds(null);
		result.setRoleUserRels(null);
		result.setTenant(null);
		result.setUserTags(null);
		result.setTaxNums(null);
		result.setTenantIds(null);
		result.setTenantPackages(null);
		result.setTenantResources(null);
		return ResponseEntity.ok(result);
	}

	@Deprecated
	@Operation(description = "租户删除用户")
	public ResponseEntity<String> delete(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode
	) {
		var tenantId = super.toTenantId(tenantKey, byTenantCode);
		var userId = super.toUserId(tenantId, userKey, byUserCode);
		userService.deleteByTenantIdAndUserId(tenantId, userId);
		return ResponseEntity.ok("删除成功");
	}


	/**
	 * Tenant-scoped role binding. Overwrite comes from the request, and the final flag is FALSE,
	 * as in the global variant.
	 */
	@Override
	@Operation(description = "租户绑定用户角色列表")
	public ResponseEntity<String> bindRoles(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode,
			UserModel.Request.BindRoles bindRoles
	) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		long userId = super.toUserId(tenantId, userKey, byUserCode);
		userService.bindRoles(tenantId, userId, bindRoles.getRoleIds(), bindRoles.isOverwrite(), Boolean.FALSE);
		return ResponseEntity.ok("绑定成功");
	}

	/**
	 * Legacy tenant-scoped binding from a bare list of role ids. Overwrite is always FALSE, so the
	 * ids are added to the existing bindings.
	 */
	@Deprecated
	@Operation(description = "租户绑定用户角色列表(废弃)", tags = "role")
	@RequestMapping(value = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}${xforce.tenant.service.version:}/users/{userKey}/roles/legacy", method = RequestMethod.POST, name = "租户批量绑定用户角色(废弃)")
	public ResponseEntity<String> legacyBindRoles(@PathVariable("tenantKey") String tenantKey,
                             					  @PathVariable("userKey") String userKey,
                             					  @RequestParam(value = "byTenantCode", required = false)Boolean byTenantCode,
                             					  @RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
                             					  @RequestBody List<Long> roleIds) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		long userId = super.toUserId(tenantId, userKey, byUserCode);
		userService.bindRoles(tenantId, userId, roleIds, Boolean.FALSE, Boolean.FALSE);
		return ResponseEntity.ok("绑定成功");
	}

	/**
	 * Resolves both keys and removes the given role ids from the user within the tenant.
	 */
	@Operation(description = "租户反绑定用户角色列表", tags = "role")
	public ResponseEntity<String> unbindRoles(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode,
			UserModel.Request.UnbindRoles unbindRoles
	) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		long userId = super.toUserId(tenantId, userKey, byUserCode);
		userService.unbindRoles(tenantId, userId, unbindRoles.getRoleIds());
		return ResponseEntity.ok("反绑定成功");
	}

	/**
	 * Tenant-scoped org binding. Overwrite comes from the request, and the final flag is FALSE.
	 */
	@Operation(description = "租户绑定用户组织列表")
	public ResponseEntity<String> bindOrgs(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode,
			UserModel.Request.BindOrgs bindOrgs
	) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		long userId = super.toUserId(tenantId, userKey, byUserCode);
		userService.bindOrgs(tenantId, userId, bindOrgs.getOrgIds(), bindOrgs.getModules(), bindOrgs.isOverwrite(), Boolean.FALSE);
		return ResponseEntity.ok("绑定成功");
	}

	/**
	 * Unbinding goes through SaveUserService with cascade on and overwrite off. The org ids are
	 * copied into a HashSet, which drops duplicates, and they must not be null because the HashSet
	 * copy constructor throws NullPointerException on null.
	 */
	@Operation(description = "租户反绑定用户组织列表")
	public ResponseEntity<String> unbindOrgs(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode,
			UserModel.Request.UnbindOrgs unbindOrgs
	) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		long userId = super.toUserId(tenantId, userKey, byUserCode);
		var context = PersistenceUserContext.of()
				.unbindingOrgIds(new HashSet<>(unbindOrgs.getOrgIds()))
				.modules(unbindOrgs.getModules())
				.tenantId(tenantId)
				.userId(userId)
				.isOrgCascade(true)
				.isOrgOverwrite(false)
				.build();
		saveUserService.unbindOrgs(context);
		return ResponseEntity.ok("反绑定成功");
	}

	/**
	 * Lists the orgs bound to a user in the tenant. The path userId overrides the query, and
	 * status defaults to 1 only when the caller gives none, so other statuses can still be
	 * requested.
	 */
	@Operation(description = "租户下指定用户组织列表")
	public ResponseEntity<List<OrgStruct>> bindedOrgs(
			String tenantKey,
			long userId,
			OrgModel.Request.Query query,
			Sort sort
	) {
		long tenantId = super.toTenantId(tenantKey, query.getByTenantCode());
		query.setTenantId(tenantId);
		query.setUserId(userId);
        if (query.getStatus() == null) {
            query.setStatus(1);
        }

		List<OrgStruct> result = orgService.list(query, sort);
		return ResponseEntity.ok(result);
    }


	/**
	 * Resolves both keys and sets the status within the tenant.
	 */
	@Operation(description = "租户更新用户状态")
	public ResponseEntity<String> updateStatus(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = true) int status,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode
	) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		long userId = super.toUserId(tenantId, userKey, byUserCode);
		userService.updateStatus(tenantId, userId, status);
		return ResponseEntity.ok("更新成功");
	}

	/**
	 * The user is first resolved by key and then reloaded with resources extra info. Null resource
	 * codes are returned as an empty set.
	 */
	@Operation(description = "租户下获取用户资源码集合", summary = "租户下获取用户资源码集合")
	public ResponseEntity<Set<String>> userResources(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode,
			@Parameter(required = false) String loginId,
			@Parameter(required = false) String modules
	) {
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		User user = super.toUser(tenant.getTenantId(), userKey, byUserCode);
		user = userService.findByTenantAndUserAndLoginId(tenant, user, loginId, modules, BinaryUtils.toBinary(ExtraInfo.resources));
		Set<String> resources = user.getResourceCodes();
		if(resources == null){
			resources = new HashSet<>();
		}
		return ResponseEntity.ok(resources);
	}

	/**
	 * Tenant-scoped form of the app filter in the global appsResources. Keys not listed in appIds
	 * are removed from the reloaded user's map. An empty or absent map gives an empty map.
	 */
	public ResponseEntity<Map<Long, Set<String>>> appsResources(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) String userKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = false) Boolean byUserCode,
			@Parameter(required = true) String appIds,
			@Parameter(required = false) String loginId,
			@Parameter(required = false) String modules
	) {
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		var user = super.toUser(tenant.getTenantId(), userKey, byUserCode);
		user = userService.findByTenantAndUserAndLoginId(tenant, user, loginId, modules, BinaryUtils.toBinary(ExtraInfo.resources));
		Map<Long, Set<String>> appResources = user.getAppResources();
		if (appResources != null && !appResources.isEmpty()) {
			String[] appIdsArray = StringUtils.split(appIds, ",");
			Set<Long> removingIds = appResources.keySet().stream().filter(Objects::nonNull).filter(key -> !ArrayUtils.contains(appIdsArray, String.valueOf(key))).collect(Collectors.toSet());
			removingIds.forEach(appResources::remove);
			return ResponseEntity.ok(appResources);
		}
		return ResponseEntity.ok(new HashMap<>(0));
	}

	/**
	 * Returns ExcelService's response unchanged once the tenant id is known.
	 */
	@Operation(description = "批量导入用户Excel.")
	public ResponseEntity<Boolean> batchImportFromExcel(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = false) Boolean byTenantCode,
			MultipartFile file
	) {
		var tenantId = super.toTenantId(tenantKey, byTenantCode);
		return excelService.batchImportUsers(tenantId, file);
	}

	/**
	 * Disabling sets status 0 for the user id within the resolved tenant.
	 */
	public ResponseEntity<String> tenantDisable(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = false) Boolean byTenantCode,
			@Parameter(required = true) long userId
	) {
		var tenantId = super.toTenantId(tenantKey, byTenantCode);
		userService.updateStatus(tenantId, userId, 0);
		return ResponseEntity.ok("禁用成功");
	}

	/**
	 * Current-tenant page. It includes independents and restricts the attributes to a fixed set,
	 * then calls the tenant-scoped page with the tenant id as a string. That call resolves the id
	 * with the query's own byTenantCode flag.
	 */
	@JsonView(View.class)
	@Operation(description = "当前租户下获取用户分页", summary = "通过分页参数，获取用户分页")
	@AuthorizedDefinition(resources = "xforce:ucenter:user:read")
	public ResponseEntity<Page<User>> currentPage(@ParameterObject UserModel.Request.Query query, @ParameterObject Pageable pageable) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		query.setIncludeIndependents(true);
		query.setAttributes(Stream.of("root", "account", "tenant", "roleOrgName").collect(Collectors.toSet()));
		return page(String.valueOf(tenantId), query, pageable);
	}

	/**
	 * A null loginId falls back to the caller's own login id, while modules always come from the
	 * caller. The lookup goes through the tenant-scoped info with both keys treated as ids.
	 */
	@JsonView(UserView.UserInfo.class)
	@Operation(description = "获取当前用户信息")
	public ResponseEntity<User> currentInfo(String loginId, int extraInfoDimension) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		long userId = authorizedUser.getId();
		if(loginId == null) {
			loginId = authorizedUser.getLoginId();
		}
		String modules = authorizedUser.getModules();
		return info(String.valueOf(tenantId), String.valueOf(userId), false, false, loginId, modules, extraInfoDimension);
	}

	/**
	 * Resource codes of the calling user, read through the tenant-scoped userResources, so a null
	 * set becomes empty.
	 */
	public ResponseEntity<Set<String>> currentResources() {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		long userId = authorizedUser.getId();
		String loginId = authorizedUser.getLoginId();
		String modules = authorizedUser.getModules();
		return userResources(String.valueOf(tenantId), String.valueOf(userId), false, false, loginId, modules);
	}

	/**
	 * Looks up any user id within the caller's tenant and drops roles of the ORG type before
	 * responding. Example: roles of types GLOBAL and ORG leave only the GLOBAL role.
	 */
	@JsonView(UserView.UserInfo.class)
	public ResponseEntity<User> currentUserinfo(long userId, int extraInfo) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		String modules = authorizedUser.getModules();
		var user = userService.findByTenantIdAndUserIdAndLoginId(tenantId, userId, null, modules, extraInfo);
		if( Objects.nonNull(user.getRoles()) && CollectionUtils.isNotEmpty(user.getRoles()) ) {
			Set<Role> roles = user.getRoles().stream().filter(r -> !Objects.equals(r.getType(), RoleTypeEnum.ORG.value())).collect(Collectors.toSet());
			user.setRoles(roles);
		}
		return ResponseEntity.ok(user);
	}

	/**
	 * Account merging defaults to off when the request leaves it null, and then the tenant-scoped
	 * create runs for the caller's tenant.
	 */
	@JsonView(UserView.UserInfo.class)
	@AuthorizedDefinition(resources = "xforce:ucenter:user:save")
	public ResponseEntity<User> currentCreate(UserModel.Request.Save model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		if (model.getIsMergeAccount() == null) {
			model.setIsMergeAccount(Boolean.FALSE);
		}
		return create(String.valueOf(tenantId), false, model);
	}

	/**
	 * Current-tenant update. Overwrite, org overwrite and strict mode are on, while account
	 * merging, role overwrite and tenant-admin overwrite are off. The user is resolved within the
	 * caller's tenant before the save.
	 */
	@JsonView(UserView.UserInfo.class)
	@AuthorizedDefinition(resources = "xforce:ucenter:user:save")
	public ResponseEntity<User> currentUpdate(long userId, UserModel.Request.Save model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		if(null == model.getIsOrgOverwrite()) {
			model.setIsOrgOverwrite(true);
		}
		User user = super.toUser(tenantId, userId);
		model.setTenantId(tenantId);
		model.setUserId(userId);
		model.setIsOverwrite(true);
		model.setIsMergeAccount(false);
		model.setIsOrgOverwrite(true);
		model.setIsRoleOverwrite(false);
		model.setIsStrict(true);
		model.setSourceType(Objects.isNull(model.getSourceType()) ? null : Objects.isNull(BaseEnum.getEnum(SourceTypeEnum.class, model.getSourceType())) ? SourceTypeEnum.INTERNAL.getSourceType() : model.getSourceType());
		model.setIsTagOverwrite(model.isTagOverwrite());
		PersistenceUserContext context = PersistenceUserContext.of()
				.userRequest(model)
				.user(user)
				.isTenantAdminOverwrite(false)
				.isTagOverwrite(model.isTagOverwrite())
				.isMergeAccount(false)
				.isRoleOverwrite(false)
				.isOrgOverwrite(true)
				.strict(true)
				.build();
		saveUserService.persistenceUser(context);
		User result = context.getUser();
		return ResponseEntity.ok(result);
	}

    /**
     * Runs the tenant-scoped reduced create for the caller's tenant.
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:user:save")
	public ResponseEntity<User> currentSimpleCreate(UserModel.Request.SimpleSave model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		return simpleCreate(String.valueOf(tenantId), false, model);
	}

	/**
	 * Runs the tenant-scoped reduced update, treating the user key as an id within the caller's
	 * tenant.
	 */
	@Operation(description = "当前租户下更新员工信息")
    @AuthorizedDefinition(resources = "xforce:ucenter:user:save")
	public ResponseEntity<User> currentSimpleUpdate(long userId, UserModel.Request.SimpleSave model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		return simpleUpdate(String.valueOf(tenantId), String.valueOf(userId), false, false, model);
	}

    /**
     * Enabling writes status 1, and currentDisable below writes status 0.
     */
    @AuthorizedDefinition(resources = "xforce:ucenter:user:status:save")
    public ResponseEntity<String> currentEnable(long userId) {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long tenantId = authorizedUser.getTenantId();
        userService.updateStatus(tenantId, userId, 1);
        return ResponseEntity.ok("启用成功");
    }


    @AuthorizedDefinition(resources = "xforce:ucenter:user:status:save")
	public ResponseEntity<String> currentDisable(long userId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		userService.updateStatus(tenantId, userId, 0);
		return ResponseEntity.ok("禁用成功");
	}

	/**
	 * Deletes through the tenant-scoped delete with both keys treated as ids.
	 */
	@AuthorizedDefinition(resources = "xforce:ucenter:user:delete")
	public ResponseEntity<String> currentDeleteUser(Long userId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		return delete(String.valueOf(tenantId), String.valueOf(userId), false, false);
	}

	/**
	 * Pages the roles bound to a user in the caller's tenant. Status defaults to 1, only GLOBAL
	 * and PRE types are included, and the pageable that is used has type then createTime, both
	 * descending, as its default order.
	 */
	@Operation(description = "当前租户下获取用户绑定角色列表", tags = "role")
	@JsonView(RoleView.RoleInfo.class)
	@AuthorizedDefinition(resources = "xforce:ucenter:user:roles:read")
	public ResponseEntity<Page<Role>> currentBindedRoles(
			@Parameter(required = true) Long userId,
			@ParameterObject RoleModel.Request.Query query,
			@ParameterObject Pageable pageable
	) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		AtomicReference<Pageable> currentPageable = new AtomicReference<>(PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "createTime")));
		query.setTenantId(tenantId);
		query.setUserId(userId);
		if (query.getStatus() == null) {
			query.setStatus(1);
		}
		query.setTypes(Stream.of(RoleTypeEnum.GLOBAL.value(), RoleTypeEnum.PRE.value()).collect(Collectors.toSet()));
		currentPageable.set(PageableFactory.ofDefaultSort(pageable,
				Sort.by(Sort.Direction.DESC, "type", "createTime")));
		Page<Role> result = roleService.page(query, currentPageable.get());
		return ResponseEntity.ok(result);
	}

	/**
	 * Role binding for the caller's tenant through the tenant-scoped bindRoles.
	 */
	@Operation(description = "当前租户下用户绑定角色列表", tags = "role")
	@AuthorizedDefinition(resources = "xforce:ucenter:user:roles:save")
	public ResponseEntity<String> currentBindRoles(Long userId, UserModel.Request.BindRoles bindRoles) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		return bindRoles(String.valueOf(tenantId), String.valueOf(userId), false, false, bindRoles);
	}

	/**
	 * Role unbinding for the caller's tenant through the tenant-scoped unbindRoles.
	 */
	@Operation(description = "当前租户下用户反绑定角色列表", tags = "role")
	@AuthorizedDefinition(resources = "xforce:ucenter:user:roles:save")
	public ResponseEntity<String> currentUnbindRoles(Long userId, UserModel.Request.UnbindRoles unbindRoles) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		return unbindRoles(String.valueOf(tenantId), String.valueOf(userId), false, false, unbindRoles);
	}

	/**
	 * Passes the caller's own id along with the target userId, so userService can judge the
	 * binding against the acting user. The org ids are deduplicated first, so [3,3,4] becomes
	 * {3,4}.
	 */
	public ResponseEntity<UserModel.Response.BindOrgsResult> currentBindOrgs(Long userId, UserModel.Request.BindOrgs bindOrgs) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		long currentUserId = authorizedUser.getId();
		Set<Long> orgIds = new HashSet<>(bindOrgs.getOrgIds());
		UserModel.Response.BindOrgsResult result =  userService.currentUserBindOrgs(tenantId, currentUserId, userId, orgIds, bindOrgs.isOverwrite());
		return ResponseEntity.ok(result);
	}

	/**
	 * Builds an unbinding context that carries the authorized user, with cascade on and
	 * tenant-admin and org overwrite off, and hands it to saveUserService.bindOrgs. The org ids
	 * must not be null.
	 */
	public ResponseEntity<String> currentUnbindOrgs(Long userId, UserModel.Request.UnbindOrgs unbindOrgs) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		PersistenceUserContext context = PersistenceUserContext.of()
		        .authorizedUser(authorizedUser)
				.unbindingOrgIds(new HashSet<>(unbindOrgs.getOrgIds()))
				.modules(unbindOrgs.getModules())
				.tenantId(tenantId)
				.userId(userId)
				.isOrgCascade(true)
				.isTenantAdminOverwrite(false)
				.isOrgOverwrite(false)
				.build();
		saveUserService.bindOrgs(context);
		return ResponseEntity.ok("反绑定成功");
	}

	/**
	 * Pages the orgs bound to a user in the caller's tenant. Status defaults to 1, and modules
	 * always come from the caller, replacing any value in the query.
	 */
	public ResponseEntity<Page<OrgStruct>> bindedOrgsPage(
			@Parameter(required = true) Long userId,
			@ParameterObject OrgModel.Request.Query query,
			@ParameterObject Pageable pageable
	) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		query.setTenantId(tenantId);
		query.setUserId(userId);

        if (query.getStatus() == null) {
            query.setStatus(1);
        }
		query.setModules(authorizedUser.getModules());
		Page<OrgStruct> result = orgService.page(query, pageable);
		return ResponseEntity.ok(result);
	}

	/**
	 * List form of bindedOrgsPage with the same tenant, status and module rules.
	 */
	@JsonView(View.List.class)
	public ResponseEntity<List<OrgStruct>> bindedOrgs(
			Long userId,
			@ParameterObject OrgModel.Request.Query query,
			@ParameterObject Sort sort
	) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		query.setTenantId(tenantId);
		query.setUserId(userId);
        if (query.getStatus() == null) {
            query.setStatus(1);
        }
		query.setModules(authorizedUser.getModules());
		List<OrgStruct> result = orgService.list(query, sort);
		return ResponseEntity.ok(result);
	}

	/**
	 * Legacy current-tenant binding. The user key is resolved within the caller's tenant, and
	 * overwrite is FALSE, so the role ids are added.
	 */
	@Deprecated
	@Operation(description = "当前用户绑定用户角色列表(废弃)")
	@ResponseBody
	@RequestMapping(
			name = "当前用户批量绑定用户角色(废弃)",
			value = "${xforce.tenant.service.url.prefix:/api}/current${xforce.tenant.service.version:}/users/{userKey}/roles/legacy",
			method = RequestMethod.POST
	)
	public ResponseEntity<String> currentBindRolesLegacy(
			@PathVariable(value = "userKey") String userKey,
			@RequestParam(value = "byUserCode", required = false) Boolean byUserCode,
			@RequestBody List<Long> roleIds
	){
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		long userId = super.toUserId(tenantId, userKey, byUserCode);
		userService.bindRoles(tenantId, userId, roleIds, Boolean.FALSE, Boolean.FALSE);
		return ResponseEntity.ok("绑定成功");
	}

	/**
	 * Runs fixService's repair over all user org bindings, without tenant scoping, and returns a
	 * fixed message.
	 */
	@ResponseBody
	@Operation(description = "修复用户组织", summary = "修复用户组织")
	@RequestMapping(
			name = "修复用户组织",
			value = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users/orgs/fix",
			method = RequestMethod.POST
	)
	public ResponseEntity<String> fixAllPaths() {
		fixService.fixAllUserOrgs();
		return ResponseEntity.ok("修复成功");
	}

    /**
     * Exports the chosen users to an Excel file and returns the stored file id. Both an empty
     * selection and an empty export data set are rejected.
     */
    @AuthorizedDefinition(resources = "xforce:operation:user:view")
    public ResponseEntity export(@RequestBody UserModel.Export export) {
        if(CollectionUtils.isEmpty(export.getUserIds())){
            throw new IllegalArgumentException("未选择员工");
        }
        List<UserExportDto> users = this.userService.getExportData(export.getUserIds());
        if(CollectionUtils.isEmpty(users)){
            throw new IllegalArgumentException("导出失败，没有获取到员工");
        }
        // LinkedHashMap keeps insertion order, so the columns follow these puts, each mapping a
        // data property name to its header.
        LinkedHashMap<String, String> rules = new LinkedHashMap<>();
        rules.put("userName","姓名");
        rules.put("userCode", "员工代码");
        rules.put("userNumber", "工号");
        rules.put("status", "状态");
        rules.put("email", "邮箱账号");
        rules.put("telPhone", "手机账号");
        rules.put("accountName", "普通账号");
        rules.put("invoices", "发票类型");
        rules.put("ticketOpeningTerminal","开票终端");
        rules.put("printingEquipment","税控设备");
        rules.put("roleNames", "角色名称");
        rules.put("roleCodes", "角色代码");
        rules.put("orgNames","组织名称");
        rules.put("orgCodes","组织代码");
        Long fileId;
        try {
            // WriteMapNullValue keeps null properties in the JSON, so every row carries every key.
            // Any failure while serialising or storing is logged and rethrown as
            // IllegalArgumentException.
            String json = JSON.toJSONString(users, SerializerFeature.WriteMapNullValue);
            fileId = this.fileService.exportDataExcel(json, rules, "员工导出列表");
        } catch (Exception e) {
            log.error("上传文件失败", e);
            throw new IllegalArgumentException("员工导出失败");
        }
        return ResponseEntity.ok(fileId);

    }

	/**
	 * Starts an asynchronous export for the caller's tenant and returns the file-store id and
	 * business name straight away. At least one sheet must be chosen. UserInfoHolder.get() is
	 * checked for null here before the tenant id is read.
	 */
	@AuthorizedDefinition(resources = "xforce:ucenter:user:export")
	@Operation(description = "批量导出用户关联信息toExcel")
	public ResponseEntity batchExport(UserModel.Request.Query query) {
		if (CollectionUtils.isEmpty(query.getSheets())) {
			throw new IllegalArgumentException("请选择SheetName");
		}
		IAuthorizedUser authorizedUser = UserInfoHolder.get();
		if (authorizedUser == null) {
			throw new IllegalArgumentException("没有合法用户上下文");
		}
		Long tenantId = authorizedUser.getTenantId();
		query.setTenantId(tenantId);
		// The query is stored under the P_QUERY key, and the export job reads its filters from
		// there.
		QueryParam queryParam = QueryParam.builder().param("P_QUERY", query).build();
		ExcelConfigBusinessType businessType = ExcelConfigBusinessType.USER_IMPORT;
		ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), businessType);
		ImportFileRespVo respVo = new ImportFileRespVo();
		respVo.setId(excelFileStore.getId());
		respVo.setBusinessType(businessType.getBusinessName());
		return ResponseEntity.ok(respVo);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:user:import")
	@Operation(description = "批量从Excel导入用户关联信息")
	public ResponseEntity<ImportFileRespVo> batchImportData(MultipartFile file) {
		IAuthorizedUser currentUser = UserInfoHolder.currentUser();
		Long tenantId = currentUser.getTenantId();
		Long userId = currentUser.getId();
		ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, ExcelConfigBusinessType.USER_IMPORT.name(), userId, tenantId);
		ImportFileRespVo respVO = new ImportFileRespVo();
		respVO.setBusinessType(ExcelConfigBusinessType.USER_IMPORT.name());
		respVO.setFileId(excelFileStore.getSourceFileId());
		respVO.setId(excelFileStore.getId());
		return ResponseEntity.ok(respVO);
	}

	/**
	 * Runs the tenant-scoped app filter for the calling user with their own login id and modules.
	 */
	public ResponseEntity<Map<Long, Set<String>>> appsResources(String appIds) {
		IAuthorizedUser currentUser = UserInfoHolder.currentUser();
		Long tenantId = currentUser.getTenantId();
		Long userId = currentUser.getId();
		String loginId = currentUser.getLoginId();
		String modules = currentUser.getModules();
		return appsResources(String.valueOf(tenantId), String.valueOf(userId), false, false, appIds, loginId, modules);
	}

	/**
	 * Copies privileges within the tenant taken from UserInfoHolder.get().
	 */
	@Operation(description = "拷贝指定用户权限相关权限")
	@AuthorizedDefinition(resources = "xforce:ucenter:user:privilege:chg")
	public ResponseEntity copyPrivilege(UserModel.Request.CopyPrivilege privilege) {
		Long tenantId = UserInfoHolder.get().getTenantId();
		userService.copyPrivilege(tenantId, privilege);
		return ResponseEntity.ok();
	}

    /**
     * 查询用户税号
     */
    @Operation(description = "查询税号")
    @AuthorizedDefinition(resources = "xforce:operation:user:view")
    public ResponseEntity<Set<String>> taxNums(Long userId, String loginId, String modules) {
        // Collects the tax numbers of the user's companies into a set, which merges duplicates. A
        // missing user or an empty company list gives an immutable empty set.
        User result = this.userService.findByLoginId(userId, loginId, modules, BinaryUtils.toBinary(ExtraInfo.companies));
        Set<String> taxNums;
        if(null != result && CollectionUtils.isNotEmpty(result.getCompanies())) {
            taxNums = result.getCompanies().stream().map(OrgStruct::getTaxNum).collect(Collectors.toSet());
        } else {
            taxNums = Collections.emptySet();
        }
        return ResponseEntity.ok(taxNums);
    }

    /**
     * 查询企业列表
     */
    @AuthorizedDefinition(resources = "xforce:operation:user:view")
    public ResponseEntity<Set<Company>> companies(Long userId, String loginId, String modules) {
        // Same lookup with the companies extra info, keeping only the orgs that carry a Company
        // object.
        User result = this.userService.findByLoginId(userId, loginId, modules,
		        ExtraInfo.companies.value());
        Set<Company> companies;
        if(null != result && CollectionUtils.isNotEmpty(result.getCompanies())) {
            companies = result.getCompanies().stream()
		            .filter(orgStruct -> null != orgStruct.getCompany())
		            .map(OrgStruct::getCompany).collect(Collectors.toSet());
        } else {
            companies = Collections.emptySet();
        }
        return ResponseEntity.ok(companies);
    }

	/**
	 * The user must belong to the given tenant before any equipment is bound. A mismatch raises
	 * IllegalArgumentException.
	 */
	@Operation(description = "新增绑定设备")
	public ResponseEntity<String> bindPrintingEquipment(Long tenantId, Long userId, List<String> equipmentList) {
		User user = this.userService.findById(userId);
		if (!user.getTenantId().equals(tenantId)) {
			throw new IllegalArgumentException("用户信息和租户不匹配！");
		}
		 this.userService.bindPrintingEquipment(user,equipmentList);
		return ResponseEntity.ok("绑定成功");
	}

	/**
	 * Same tenant check before the given equipment is unbound.
	 */
	@Operation(description = "解綁设备")
	public ResponseEntity<String> unbindPrintingEquipment(Long tenantId, Long userId, List<String> equipmentList) {
		User user = this.userService.findById(userId);
		if (!user.getTenantId().equals(tenantId)) {
			throw new IllegalArgumentException("用户信息和租户不匹配！");
		}
		this.userService.unbindPrintingEquipment(user,equipmentList);
		return ResponseEntity.ok("解绑成功");
	}

	/**
	 * Same tenant check before terminals are bound.
	 */
	@Operation(description = "新增绑定终端")
	public ResponseEntity<String> bindTicketTerminal(Long tenantId, Long userId, List<String> terminalList) {
		User user = this.userService.findById(userId);
		if (!user.getTenantId().equals(tenantId)) {
			throw new IllegalArgumentException("用户信息和租户不匹配！");
		}
		userService.bindTicketTerminal(user,terminalList);
		return ResponseEntity.ok("绑定成功");
	}

	/**
	 * Same tenant check, done with Objects.equals, before terminals are unbound.
	 */
	@Operation(description = "解绑终端")
	public ResponseEntity<String> unbindTicketTerminal(Long tenantId, Long userId, List<String> terminalList) {
		User user = this.userService.findById(userId);
		if (!Objects.equals(user.getTenantId(), tenantId)) {
			throw new IllegalArgumentException("用户信息和租户不匹配！");
		}
		userService.unbindTicketTerminal(user,terminalList);
		return ResponseEntity.ok("解绑成功");
	}
	/**
	 * Passes the user id to userService.logoff and returns a fixed message.
	 */
	@Override
	public ResponseEntity<String> logoff(Long userId){
		userService.logoff(userId);
		return ResponseEntity.ok("登出成功");
	}

	/**
	 * Looks up a username in the caller's tenant. An empty Optional is turned into
	 * IllegalArgumentException that names the username.
	 */
	@Override
	@Operation(description = "根据用户名获取用户详情")
	@JsonView(UserView.UserInfo.class)
	public ResponseEntity<User> userInfo(String username){
		Optional<User> result;
		result = userService.findByTenantIdAndUsername(UserInfoHolder.get().getTenantId(), username);
		if(!result.isPresent()){
			throw new IllegalArgumentException("找不到对应的用户(用户名:"+username+")");
		}
		return ResponseEntity.ok(result.get());
	}

	/**
	 * Resolves both keys to a user id and then reads the tag through userTag(userId, tagName).
	 */
	@Override
	public ResponseEntity<String> userTag(@Parameter(required = true) String tenantKey,
										  @Parameter(required = true) String userKey, @Parameter(required = false) Boolean byTenantCode,
										  @Parameter(required = false) Boolean byUserCode, @Parameter(required = true) String tagName) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		var userId = super.toUserId(tenantId, userKey, byUserCode);
		return userTag(userId, tagName);
	}

	/**
	 * Makes a user tenant admin by binding role id 1 and all active root orgs as admin orgs, with
	 * the first root as the context's root org. A tenant with no active root org is left
	 * unchanged, yet the call still reports success.
	 */
	@Override
	public ResponseEntity<String> makeTenantAdmin(@Parameter(required = true) long tenantId, @Parameter(required = true) long userId) {
		var orgQuery = OrgModel.Request.Query.builder().tenantId(tenantId).status(1).build();
		var rootOrgs = orgService.roots(orgQuery);
		if (!rootOrgs.isEmpty()) {
			var rootOrg = rootOrgs.stream().findFirst().get();
			PersistenceUserContext context = PersistenceUserContext.of()
					.tenantId(tenantId)
					.userId(userId)
					.rootOrg(rootOrg)
					.bindingAdminOrgIds(rootOrgs.stream().map(TreeNode::getId).collect(Collectors.toSet()))
					.bindingRoleIds(Stream.of(1L).collect(Collectors.toSet()))
					.isTenantAdminOverwrite(true)
					.build();
			saveUserService.persistenceUser(context);
		}
		return ResponseEntity.ok("成功");
	}

	/**
	 * Resolves the tenant key, then hands the username and optional adminId to
	 * userService.changeTenantManager.
	 */
	@AuthorizedDefinition(resources = "xforce:business:user:tenant:manager")
	public ResponseEntity<String> changeTenantManager(@Parameter(required = true) String tenantKey, @Parameter(required = true) String username, @Parameter(required = false) Long adminId, @Parameter(required = false) Boolean byTenantCode) {
		var tenant = super.toTenant(tenantKey, byTenantCode);
		userService.changeTenantManager(tenant, username, adminId);
		return ResponseEntity.ok("管理员更换成功");
	}

	/**
	 * Returns the tag value that userService gives for the user and tag name.
	 */
	@Override
	@AuthorizedDefinition(resources = "xforce:operation:user:view")
	public ResponseEntity<String> userTag(@Parameter(required = true) Long userId, @Parameter(required = true) String tagName) {
		return ResponseEntity.ok(userService.getUserTag(userId, tagName));
	}

	/**
	 * Batch creation of users and accounts through userService.batchCreateOld. The results come
	 * back in that service's response form.
	 */
	@Override
	@Operation(description = "批量创建用户和账号2.0-1")
	@AuthorizedDefinition(resources = "xforce:operation:user:save")
	public ResponseEntity<List<UserModel.Request.BatchSaveVo>> createBatch(List<UserModel.BatchSave> models) {
		final List<UserModel.Request.BatchSaveVo> result = userService.batchCreateOld(models);
		return ResponseEntity.ok(result);
	}

	/**
	 * Binds preset roles to a user id within the resolved tenant and returns the service's
	 * per-role result.
	 */
	@Operation(description = "tenant用户批量绑定预置角色")
	@AuthorizedDefinition(resources = "xforce:ucenter:user:save")
	public ResponseEntity<PreRoleModel.Response.UserBindRolesResult> bindPreRoles(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) long userId,
			PreRoleModel.Request.UserBindRoles bindRoles,
			@Parameter(required = false) Boolean byTenantCode) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		PreRoleModel.Response.UserBindRolesResult result = userService.bindPreRoles(tenantId, userId, bindRoles.getRoleIds());
		return ResponseEntity.ok(result);
	}

	/**
	 * Unbinds preset roles within the resolved tenant and returns the service's per-role result.
	 */
	@Operation(description = "tenant用户批量解绑预置角色")
	@AuthorizedDefinition(resources = "xforce:ucenter:user:save")
	public ResponseEntity<PreRoleModel.Response.UserUnBindRolesResult> unBindPreRoles(
			@Parameter(required = true) String tenantKey,
			@Parameter(required = true) long userId,
			PreRoleModel.Request.UserUnBindRoles unBindRoles,
			@Parameter(required = false) Boolean byTenantCode) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		PreRoleModel.Response.UserUnBindRolesResult result = userService.unBindPreRoles(tenantId, userId, unBindRoles.getRoleIds());
		return ResponseEntity.ok(result);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:self:user:list")
	public ResponseEntity<List<com.calnelor.api.model.cloudshell.UserModel.Response.SelfUserDTO>> users(String tenantCode, Long lastUserId, Integer size) {
		return null;
	}

	public ResponseEntity<Integer> usersTotal(String tenantCode) {
		return null;
	}
}
