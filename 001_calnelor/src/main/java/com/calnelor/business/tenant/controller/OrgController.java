/*
 * Serves organization endpoints at three scopes: global operation calls that take raw ids,
 * tenant-scoped calls that take a tenantKey and orgKey, and "current" calls that take the tenant
 * and user from UserInfoHolder. Current-scope methods mostly fill in the tenant id from the
 * signed-in user and then call the tenant-scope methods with the id turned into a string. Those
 * methods resolve keys with toTenant, toTenantId and toOrgId, and then hand off to orgService,
 * userService, roleService or roleOrgService. Saves go through PersistenceOrgContext or
 * PersistenceUserContext builders, and the saved entity is read back from the context afterwards.
 * The class keeps no state between requests apart from its injected services and the configured
 * key limit.
 */
package com.calnelor.business.tenant.controller;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.annotation.OrgAdmin;
import com.calnelor.api.common.response.ResponseBoolenEntity;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.global.org.OrgApi;
import com.calnelor.api.model.OrgExtensionModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.RoleOrgModel;
import com.calnelor.api.model.TreeModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.business.common.controller.AbstractController;
import com.calnelor.business.company.service.CompanyApplyService;
import com.calnelor.business.excel.ExcelService;
import com.calnelor.business.excel.ExcelSheet;
import com.calnelor.business.excel.QueryParam;
import com.calnelor.business.excel.writer.ExcelConfigBusinessType;
import com.calnelor.business.file.controller.vo.ImportFileRespVo;
import com.calnelor.business.file.service.ExportFileService;
import com.calnelor.business.file.service.ImportFileService;
import com.calnelor.business.org.context.PersistenceOrgBatchContext;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.org.service.SaveOrgsService;
import com.calnelor.business.org.utils.OrgStructUtils;
import com.calnelor.business.tenant.excel.OrgExportExcel;
import com.calnelor.business.tenant.service.OrgExtensionService;
import com.calnelor.business.tenant.service.OrgParentIdsService;
import com.calnelor.business.user.context.PersistenceUserContext;
import com.calnelor.business.user.service.SaveUserService;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.org.OrgExtensionDto;
import com.calnelor.domain.user.view.ExtraInfo;
import com.calnelor.domain.validation.ValidationGroup;
import com.calnelor.dto.org.OrgCompanyDTO;
import com.calnelor.entity.Company;
import com.calnelor.entity.ExcelFileStore;
import com.calnelor.entity.OrgExtension;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Role;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.User;
import com.calnelor.enums.CmsAppEnum;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;
import com.calnelor.tenant.security.core.domain.view.OrgView;
import com.calnelor.tenant.security.core.domain.view.UserView;

import io.geewit.core.jackson.view.View;
import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.core.utils.tree.TreeUtils;
import io.geewit.data.jpa.essential.domain.PageableFactory;
import io.geewit.data.jpa.essential.domain.SortFactory;
import io.geewit.data.jpa.essential.search.DynamicSpecifications;
import io.geewit.data.jpa.essential.search.SearchFilter;
import io.geewit.data.jpa.essential.web.servlet.Servlets;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springdoc.api.annotations.ParameterObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.MediaType;
import org.springframework.util.Assert;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.WebRequest;
import org.springframework.web.multipart.MultipartFile;

@Tag(name = "组织相关接口", description = "组织相关接口")
@Validated
@RestController
public class OrgController extends AbstractController implements OrgApi, com.calnelor.api.tenant.org.OrgApi, com.calnelor.api.current.org.OrgApi {

	private static final Logger log = LoggerFactory.getLogger(OrgController.class);

	private final OrgParentIdsService orgParentIdsService;

	private final ExcelService excelService;

	private final ImportFileService importFileService;

	private final SaveOrgService saveOrgService;

	private final SaveOrgsService saveOrgsService;

	private final SaveUserService saveUserService;
	private final ExportFileService exportFileService;

	private final OrgExtensionService orgExtensionService;

	private final CompanyApplyService companyApplyService;

	/**
	 * Upper bound on how many comma-separated keys listByOrgKeys accepts in one call. It reads
	 * params.max-size.orgIds and falls back to 100 when that property is absent.
	 */
	@Value("${params.max-size.orgIds:100}")
	private int maxSizeOrgIds;

	/**
	 * All collaborators arrive through the constructor and are stored in final fields. orgService,
	 * userService, roleService and roleOrgService are not assigned here, yet every scope relies on
	 * them.
	 */
	public OrgController(OrgParentIdsService orgParentIdsService, ExcelService excelService, ImportFileService importFileService, SaveOrgService saveOrgService, SaveOrgsService saveOrgsService, SaveUserService saveUserService, ExportFileService exportFileService, OrgExtensionService orgExtensionService, CompanyApplyService companyApplyService) {
		this.orgParentIdsService = orgParentIdsService;
		this.excelService = excelService;
		this.importFileService = importFileService;
		this.saveOrgService = saveOrgService;
		this.saveOrgsService = saveOrgsService;
		this.saveUserService = saveUserService;
		this.exportFileService = exportFileService;
		this.orgExtensionService = orgExtensionService;
		this.companyApplyService = companyApplyService;
	}

	@Operation(summary = "获取组织分页", description = "通过分页参数，获取组织分页", hidden = true)
	@JsonView(View.List.class)
	@ResponseBody
	@RequestMapping(name = "组织分页列表查询", value = "${xforce.tenant.service.url.prefix:/api}/global"
			+ "${xforce.tenant.service.version:}/orgs/query", method = RequestMethod.GET)
	public Page<OrgStruct> page(WebRequest request, @ParameterObject Pageable pageable) {
		// Only request parameters starting with "search_" become filters. SearchFilter parses them
		// into a collection, and DynamicSpecifications turns that into a JPA Specification, so
		// callers filter by naming fields in the parameter keys.
		Map<String, Object> searchParams = Servlets.getParametersStartingWith(request, "search_");
		Collection<SearchFilter> filters = SearchFilter.parse(searchParams);
		Specification<OrgStruct> specification = DynamicSpecifications.bySearchFilter(filters);
		Page<OrgStruct> page = this.orgService.page(specification, pageable);
		return page;
	}

	@Operation(description = "获取组织分页", summary = "通过分页参数，获取组织分页")
	@JsonView(View.List.class)
	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	public ResponseEntity<Page<OrgStruct>> page(@ParameterObject OrgModel.Request.Query query, @ParameterObject Pageable pageable) {
		// Passes DESC orgId to PageableFactory as the default ordering for this global page query.
		Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "orgId"));
		// Starts from a set that always holds "companyNos". Caller-supplied names are then merged
		// in, and the set removes duplicates: "companyNos,userCount" gives two entries, not three.
		Set<String> withExtendParams = Stream.of("companyNos")
				.collect(Collectors.toSet());
		if (StringUtils.isNotBlank(query.getWithExtendParams())) {
			// StringUtils.split treats runs of commas as one separator and drops empty tokens, so
			// "a,,b" yields just a and b. Tokens are not trimmed.
			withExtendParams.addAll(Arrays.stream(StringUtils.split(query.getWithExtendParams(), ",")).collect(Collectors.toSet()));
		}
		// Writes the merged set back as one comma-joined string. Set iteration order is not fixed,
		// so the order of names in the rebuilt string may differ from what the caller sent.
		query.setWithExtendParams(withExtendParams.stream().collect(Collectors.joining(",")));
		Page<OrgStruct> result = this.orgService.page(query, currentPageable);
		return ResponseEntity.ok(result);
	}

	@Operation(summary = "新增组织")
	@JsonView(OrgView.OrgInfo.class)
	@AuthorizedDefinition(resources = "xforce:operation:org:save")
	public ResponseEntity<OrgStruct> create( OrgModel.Request.Save model) {
		// Clears any caller-supplied orgId so that this call always persists a new organization
		// rather than updating one.
		model.setOrgId(null);
		// Spring's Assert throws IllegalArgumentException with this message when tenantId is
		// missing. The check runs before validBeforeSave, which receives that id.
		Assert.notNull(model.getTenantId(), "tenantId不能为空");
		orgService.validBeforeSave(model.getTenantId(), model);
		// A missing withApplication becomes FALSE here. By contrast, the tenant-scope create and
		// currentCreate both force TRUE.
		if (model.getWithApplication() == null) {
			model.setWithApplication(Boolean.FALSE);
		}
		PersistenceOrgContext context = PersistenceOrgContext.of()
				.orgRequest(model)
				.tenantId(model.getTenantId())
				.build();
		// persistenceOrg works on the context in place. The saved org, and the tenant and company
		// it resolved, are read back from the same context object.
		saveOrgService.persistenceOrg(context);
		OrgStruct org = context.getOrg();
		Tenant tenant = context.getTenant();
		// Copies the tenant and company that the save resolved onto the returned org, when
		// present, so the OrgInfo JSON view can include them.
		if (tenant != null) {
			org.setTenant(tenant);
		}
		Company company = context.getCompany();
		if (company != null) {
			org.setCompany(company);
		}
		// postLoad runs only after tenant and company are attached, so anything it derives can see
		// them.
		org.postLoad();
		return ResponseEntity.ok(org);
	}

	@Operation(description = "查询租户公司列表")
	@ResponseBody
	@RequestMapping(name = "查询租户公司列表", value = "${xforce.tenant.service.url.prefix:/api}/global"
			+ "${xforce.tenant.service.version:}/orgs/companies", method = RequestMethod.GET)
	public ResponseEntity<List<OrgModel.Response.CmsTenantCompany>> companies(@ParameterObject OrgModel.Request.QueryForCms query) {
		// StringUtils.isEmpty counts both null and "" as empty, so the call fails only when
		// neither tenantId nor taxNum has content. A whitespace-only value passes this check.
		if (StringUtils.isEmpty(query.getTenantId()) && StringUtils.isEmpty(query.getTaxNum())) {
			throw new IllegalArgumentException("tenantId or taxNum 不能都为空");
		}
		List<OrgModel.Response.CmsTenantCompany> companyList = this.orgService.listFromCms(query.getTenantId(), query.getTaxNum());
		// Matches the query's source against each CmsAppEnum key with equals. A null or unknown
		// source matches nothing and takes the "unknown" branch below.
		Optional<CmsAppEnum> optional = Stream.of(CmsAppEnum.values()).filter(x -> x.getKey().equals(query.getSource())).findAny();
		if (optional.isPresent()) {
			CmsAppEnum app = optional.get();
			// Every company in the list gets the matched app's description as both source and
			// industry. Four specific apps also set a fixed client category label.
			companyList.forEach(c -> {
				c.setSource(app.getDesc());
				c.setIndustry(app.getDesc());
				if (app.equals(CmsAppEnum.P40)
						|| app.equals(CmsAppEnum.P40_CRC)
						|| app.equals(CmsAppEnum.P40_YANGO)
						|| app.equals(CmsAppEnum.UC_PORTAL)) {
					c.setClientCategory("中心用户");
				}
			});
		} else {
			// With no matching app, source and industry become the literal "unknown" and the
			// client category is left untouched.
			companyList.forEach(c -> {
				c.setSource("unknown");
				c.setIndustry("unknown");
			});
		}
		return ResponseEntity.ok(companyList);
	}

	/**
	 * 税号查询
	 */
	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	public ResponseEntity<List<OrgStruct>> byTaxNum(@Parameter(required = true) String taxNum
			, @Parameter Long companyId
			, @Parameter Long tenantId
			, @Parameter Long orgId
			, @Parameter String tenantCode
			, @Parameter(description = "withHost, default=true") boolean withHost
			, @Parameter(description = "hostTenantOnly, default=null") Boolean hostTenantOnly
			, @Parameter(description = "status, default=null") Integer status) {
		// The service does the lookup by tax number, optional company, tenant, org and tenant
		// code, and applies the withHost and status flags.
		List<OrgStruct> orgs = orgService.findByTaxNumAndCompanyIdAndTenantId(taxNum, companyId, tenantId, orgId, tenantCode, withHost, hostTenantOnly, status);
		// When hostTenantOnly is TRUE, the list is narrowed here to company-type orgs that have a
		// companyId and whose thisIsHost flag is TRUE. A null or FALSE value returns the service
		// result unchanged.
		if (hostTenantOnly != null && hostTenantOnly) {
			orgs = orgs.stream()
					.filter(item -> item.getCompanyId() != null
							&& OrgType.COMPANY.equalsType(item.getOrgType())
							&& item.getThisIsHost() != null && item.getThisIsHost())
					.collect(Collectors.toList());
		}
		return ResponseEntity.ok(orgs);
	}

	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	public ResponseEntity<Page<OrgExtension>> extensionsPage(@ParameterObject OrgExtensionModel.Request.Query query, @ParameterObject Pageable pageable) {
		Page<OrgExtension> page = this.orgExtensionService.page(query, pageable);
		return ResponseEntity.ok(page);
	}
	@AuthorizedDefinition(resources = "xforce:operation:org:save")
	public ResponseEntity<OrgExtension> createExtension(long orgId, OrgExtensionModel.Request.Create mode) {
		// The org id from the path overwrites any org id in the request body, so the extension is
		// always attached to the addressed org.
		mode.setOrgId(orgId);
		OrgExtension entity = this.orgExtensionService.create(mode);
		return ResponseEntity.ok(entity);
	}

	@AuthorizedDefinition(resources = "xforce:operation:org:save")
	public ResponseEntity<OrgExtensionDto> updateExtension(long extensionId, OrgExtensionModel.Request.Update model) {
		// The path's extensionId replaces any id in the body before the update, so the body cannot
		// redirect the update to another extension.
		model.setExtensionId(extensionId);
		OrgExtension entity = this.orgExtensionService.update(model);
		return ResponseEntity.ok(entity);
	}
	@AuthorizedDefinition(resources = "xforce:operation:org:save")
	public ResponseEntity<String> deleteExtension(long extensionId) {
		this.orgExtensionService.deleteById(extensionId);
		return ResponseEntity.ok("删除成功");
	}

	@AuthorizedDefinition(resources = "xforce:operation:org:save")
	public ResponseEntity<String> deleteOrgExtensions(long orgId) {
		// Removes every extension of the org in one call, unlike deleteExtension, which removes a
		// single one by its own id.
		this.orgExtensionService.deleteByOrgId(orgId);
		return ResponseEntity.ok("删除成功");
	}

	@Operation(description = "更新组织")
	@JsonView(OrgView.OrgInfo.class)
	@AuthorizedDefinition(resources = "xforce:operation:org:save")
	public ResponseEntity<OrgStruct> update(@Parameter(required = true) long orgId, OrgModel.Request.Save model) {
		// The global update takes the org id alone, with no tenant, unlike the tenant-scope update
		// that first resolves tenant and org keys.
		OrgStruct result = this.orgService.update(orgId, model);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "获取组织分页", summary = "通过分页参数，获取组织分页")
	@JsonView(View.List.class)
	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	@ResponseBody
	@RequestMapping(name = "组织分页查询-post", value = "${xforce.tenant.service.url.prefix:/api}/global"
			+ "${xforce.tenant.service.version:}/orgs/orgs/postquery", method = RequestMethod.POST)
	public ResponseEntity<Page<OrgStruct>> globalPagePost(@RequestBody OrgModel.Request.Query query, @ParameterObject Pageable pageable) {
		// POST variant that takes the query as a JSON body and then follows exactly the same path
		// as the GET page, including the default sort and the companyNos extension.
		return page(query, pageable);
	}

	@Operation(description = "修改组织状态")
	@AuthorizedDefinition(resources = "xforce:operation:org:save")
	public ResponseEntity<String> updateStatus(long orgId, int status) {
		this.orgService.updateStatus(orgId, status);
		return ResponseEntity.ok("修改成功");
	}

	@Operation(description = "获取组织详情")
	@JsonView(OrgView.OrgInfo.class)
	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	public ResponseEntity<OrgStruct> info(@Parameter(required = true) long orgId, int extraInfo) {
		// extraInfo is passed to findById unchanged; how its value widens the loaded details is
		// decided by the service.
		OrgStruct result = this.orgService.findById(orgId, extraInfo);
		return ResponseEntity.ok(result);
	}

	@JsonView(View.List.class)
	@Operation(description = "组织用户列表")
	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	public ResponseEntity<Page<User>> users(@Parameter(required = true) long orgId, @ParameterObject Pageable pageable) {
		// Builds a fresh user query holding only the org id, so no other filters from the request
		// reach userService.page.
		UserModel.Request.Query query = new UserModel.Request.Query();
		query.setOrgId(orgId);
		Page<User> result = this.userService.page(query, pageable);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "获取组织子节点")
	@JsonView(View.Tree.class)
	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	public ResponseEntity<List<OrgStruct>> children(@Parameter(required = true) long orgId, @Parameter(required = false) Long userId, @Parameter(required = false) Boolean withUserBoundFlag) {
		// Asks for the org's direct children with status 1 only and the childrenCount extension,
		// unsorted. The optional userId and withUserBoundFlag go to the service unchanged,
		// including null.
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setParentId(orgId);
		query.setWithExtendParams("childrenCount");
		query.setStatus(1);
		query.setWithUserBoundFlag(withUserBoundFlag);
		query.setUserId(userId);
		List<OrgStruct> children = this.orgService.list(query, Sort.unsorted());
		return ResponseEntity.ok(children);
	}

	@Operation(description = "获取组织子孙列表", summary = "通过id，获取组织子孙列表")
	@JsonView(View.List.class)
	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	public ResponseEntity<List<OrgStruct>> descendants(@Parameter(required = true) long orgId) {
		// A null tenant is passed, so the descendant lookup here is keyed by org id alone.
		List<OrgStruct> result = this.orgService.findDescendantsById(orgId, null);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "获取组织树", summary = "通过tenantid，获取组织树")
	@JsonView(View.Tree.class)
	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	public ResponseEntity<OrgStruct> globalTree(OrgModel.Request.TreeQuery query) {
		// Replaces any caller attributes with a fixed set of seven fields, so the tree nodes carry
		// only ids, names, code, type, status and parent links.
		query.setAttributes(Stream.of("orgId", "orgName", "orgCode", "parentId", "orgType", "status", "parentIds").collect(Collectors.toSet()));
		List<OrgStruct> result = this.orgService.findTreeByTenantId(query);
		// The service returns a list, and only its first element is used as the tree root. An
		// empty result gives a null body.
		return ResponseEntity.ok(result.stream().findFirst().orElse(null));
	}

	@Operation(description = "获取组织子孙列表", summary = "通过id，获取组织子孙列表")
	@JsonView(View.List.class)
	public ResponseEntity<Page<OrgStruct>> page(@Parameter(required = true) String tenantKey, @ParameterObject OrgModel.Request.Query query, @ParameterObject Pageable pageable) {
		// Resolves the tenant from the key, using the query's byTenantCode flag to decide whether
		// the key is an id or a code. The tenant is then attached to the query both as an object
		// and as an id.
		Tenant tenant = super.toTenant(tenantKey, query.getByTenantCode());
		query.addTenant(tenant);
		query.setTenantId(tenant.getTenantId());
		Pageable currentPageable;
		// Requests for one org (orgId > 0) or for root orgs keep the caller's pageable as is.
		// Other requests get a default sort: ASC orgCode for one particular tenant code, matched
		// case-insensitively, and DESC orgId for everyone else.
		if ((query.getOrgId() != null && query.getOrgId() > 0) || (query.getRootOrg() != null && query.getRootOrg())) {
			currentPageable = pageable;
		} else {
			if (StringUtils.equalsIgnoreCase(tenant.getTenantCode(), "wilmar")) {
				currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.ASC, "orgCode"));
			} else {
				currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "orgId"));
			}
		}

		// Same merge as the global page, but the defaults here are userCount, parentName and
		// companyNos, so the set always holds at least these three.
		Set<String> withExtendParams = Stream.of("userCount", "parentName", "companyNos")
				.collect(Collectors.toSet());
		if (StringUtils.isNotBlank(query.getWithExtendParams())) {
			withExtendParams.addAll(Arrays.stream(StringUtils.split(query.getWithExtendParams(), ",")).collect(Collectors.toSet()));
		}
		query.setWithExtendParams(withExtendParams.stream().collect(Collectors.joining(",")));
		// Naming isOrgAdmin in the extend params also adds it as an attribute, so the flag is
		// loaded together with the org fields.
		if (CollectionUtils.isNotEmpty(withExtendParams) && CollectionUtils.containsAny(withExtendParams, "isOrgAdmin")) {
			query.addAttribute("isOrgAdmin");
		}
		// Copies OrgStruct.ATTRIBUTES into a new set before adding the caller's attributes, so the
		// additions go into the copy and not into that shared set.
		Set<String> attributes = new HashSet<>(OrgStruct.ATTRIBUTES);
		if (CollectionUtils.isNotEmpty(query.getAttributes())) {
			attributes.addAll(query.getAttributes());
		}
		query.setAttributes(attributes);
		Page<OrgStruct> result = this.orgService.page(query, currentPageable);
		return ResponseEntity.ok(result);
	}


	@Operation(summary = "获取组织列表", description = "通过id，获取组织列表", hidden = true)
	@JsonView(View.List.class)
	public ResponseEntity<List<OrgStruct>> list(@Parameter(required = true) String tenantKey, @ParameterObject OrgModel.Request.Query query, @ParameterObject Sort sort) {
		Tenant tenant = super.toTenant(tenantKey, query.getByTenantCode());
		// Hands the tenant already resolved here to the service under the key "tenant", alongside
		// its id.
		Map<String, Object> loadedEntityMap = new HashMap<>();
		loadedEntityMap.put("tenant", tenant);
		query.setLoadedEntityMap(loadedEntityMap);
		query.setTenantId(tenant.getTenantId());
		// SortFactory receives DESC orgId as the default ordering for the list.
		Sort currentSort = SortFactory.ofDefaultSort(sort, Sort.by(Sort.Direction.DESC, "orgId"));
		List<OrgStruct> result = this.orgService.list(query, currentSort);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "创建组织", summary = "创建组织")
	@JsonView(OrgView.OrgInfo.class)
	public ResponseEntity<OrgStruct> create(@Parameter(required = true) String tenantKey, @Parameter(required = false) Boolean byTenantCode, OrgModel.Request.Save model) {
		// Tenant-scope create resolves the tenant first and forces withApplication to TRUE on both
		// the model and the context.
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		model.setWithApplication(Boolean.TRUE);
		Long tenantId = tenant.getTenantId();
		orgService.validBeforeSave(tenantId, model);
		// Unlike the global create, this context carries the resolved tenant object and strict
		// TRUE. The org id in the model is not cleared here.
		PersistenceOrgContext context = PersistenceOrgContext.of()
				.orgRequest(model)
				.tenant(tenant)
				.tenantId(tenantId)
				.withApplication(Boolean.TRUE)
				.strict(Boolean.TRUE)
				.build();
		saveOrgService.persistenceOrg(context);
		return ResponseEntity.ok(context.getOrg());
	}

	@JsonView(View.List.class)
	@AuthorizedDefinition(resources = "xforce:operation:org:view")
	@ResponseBody
	@RequestMapping(name = "组织分页查询-post", value = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}"
			+ "${xforce.tenant.service.version:}/orgs/orgs/postquery", method = RequestMethod.POST)
	public ResponseEntity<Page<OrgStruct>> tenantPagePost(@Parameter(required = true) @PathVariable("tenantKey") String tenantKey, @RequestBody OrgModel.Request.Query query, @ParameterObject Pageable pageable) {
		// POST form of the tenant page: the tenant key comes from the path and the query from the
		// body, and both go to the same page method.
		return page(tenantKey, query, pageable);
	}

	@Operation(description = "向指定父组织批量导入组织", summary = "向指定父组织批量导入组织")
	public ResponseEntity<Boolean> batchImportChildrenIntoParent(@Parameter(description = "租户id", required = true) String tenantKey
			, @Parameter(description = "上级组织id", required = true) String parentKey
			, @Parameter(description = "byTenantCode", required = false) Boolean byTenantCode
			, @Parameter(description = "byOrgCode", required = false) Boolean byOrgCode
			, @Parameter(description = "组织集合", required = true) List<OrgModel.Request.Save> models) {
		// The parent key is resolved once, within the resolved tenant, and byOrgCode decides
		// whether it is read as an id or a code.
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		Long tenantId = tenant.getTenantId();
		long parentId = super.toOrgId(tenantId, parentKey, byOrgCode);
		// A null or empty model list skips persistence entirely, yet the endpoint still answers
		// TRUE.
		if (CollectionUtils.isNotEmpty(models)) {
			List<PersistenceOrgContext> contexts = new ArrayList<>();
			models.forEach(model -> {
				// Each per-org context carries only its request. The tenant, parent id and strict
				// FALSE are set once on the batch context and apply to all of them.
				PersistenceOrgContext context = PersistenceOrgContext.of()
						.orgRequest(model)
						.build();
				contexts.add(context);
			});
			PersistenceOrgBatchContext batchContext = PersistenceOrgBatchContext.of()
					.tenant(tenant)
					.tenantId(tenantId)
					.parentId(parentId)
					.contexts(contexts)
					.strict(Boolean.FALSE)
					.build();
			saveOrgsService.persistenceOrgs(batchContext);
		}
		return ResponseEntity.ok(Boolean.TRUE);
	}

	@Operation(description = "批量导入组织", summary = "批量导入组织")
	public ResponseEntity<Boolean> batchImport(@Parameter(description = "租户id", required = true) String tenantKey
			, @Parameter(description = "byTenantCode", required = false) Boolean byTenantCode
			, @Parameter(description = "组织集合", required = true) List<OrgModel.Request.Save> models) {
		// Only the tenant id is resolved here. No tenant object is placed on the batch context,
		// unlike the parent-targeted import above.
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		if (CollectionUtils.isNotEmpty(models)) {
			List<PersistenceOrgContext> contexts = new ArrayList<>();
			models.forEach(model -> {
				// A row typed as company but with no company data is saved as a normal org. For
				// example, orgType COMPANY with company null becomes OrgType.NORMAL's string
				// value.
				if (null == model.getCompany() && OrgType.COMPANY.equalsType(model.getOrgType())) {
					model.setOrgType(OrgType.NORMAL.getValueStr());
				}
				// Each context is non-strict and without applications, and the batch context
				// repeats both settings.
				PersistenceOrgContext context = PersistenceOrgContext.of()
						.orgRequest(model)
						.strict(Boolean.FALSE)
						.withApplication(Boolean.FALSE)
						.build();
				contexts.add(context);
			});
			PersistenceOrgBatchContext batchContext = PersistenceOrgBatchContext.of()
					.tenantId(tenantId)
					.contexts(contexts)
					.strict(Boolean.FALSE)
					.withApplication(Boolean.FALSE)
					.build();
			saveOrgsService.persistenceOrgs(batchContext);
		}
		return ResponseEntity.ok(Boolean.TRUE);
	}

	@Operation(description = "更新组织", summary = "通过id，更新组织")
	@JsonView(OrgView.OrgInfo.class)
	public ResponseEntity<OrgStruct> update(@Parameter(required = true) String tenantKey
			, @Parameter(required = true) String orgKey
			, @Parameter(required = false) Boolean byTenantCode
			, @Parameter(required = false) Boolean byOrgCode
			, OrgModel.Request.Save model) {
		// Both keys are resolved in order: the org is looked up inside the tenant that was just
		// resolved, and byOrgCode chooses id or code matching.
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		long orgId = super.toOrgId(tenant.getTenantId(), orgKey, byOrgCode);
		OrgStruct result = this.orgService.updateByTenantId(tenant, orgId, model);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "租户更新组织状态")
	public ResponseEntity<String> updateStatus(@Parameter(required = true) String tenantKey
			, @Parameter(required = true) String orgKey
			, @Parameter(required = true) int status
			, @Parameter(required = false) Boolean byTenantCode
			, @Parameter(required = false) Boolean byOrgCode) {
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		long orgId = super.toOrgId(tenant.getTenantId(), orgKey, byOrgCode);
		// This overload passes the tenant object together with the org id, whereas the global
		// updateStatus passes only the id.
		this.orgService.updateStatus(tenant, orgId, status);
		return ResponseEntity.ok("修改成功");
	}

	@Operation(description = "删除租户组织")
	public ResponseEntity<String> delete(@Parameter(required = true) String tenantKey
			, @Parameter(required = true) String orgKey
			, @Parameter(required = false) Boolean byTenantCode
			, @Parameter(required = false) Boolean byOrgCode) {
		// Resolves both keys before deleting, and deleteByTenantIdAndId receives the tenant id
		// with the org id.
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);

		this.orgService.deleteByTenantIdAndId(tenantId, orgId);
		return ResponseEntity.ok("删除组织成功");
	}

	@Operation(description = "租户组织下的用户分页列表")
	@JsonView(View.List.class)
	public ResponseEntity<Page<User>> users(@Parameter(required = true) String tenantKey, @Parameter(required = true) String orgKey, @ParameterObject UserModel.Request.Query query, @ParameterObject Pageable pageable) {
		// The byTenantCode and byOrgCode flags are read from the user query itself. The resolved
		// ids then overwrite any tenantId and orgId the caller put in that query.
		long tenantId = super.toTenantId(tenantKey, query.getByTenantCode());
		long orgId = super.toOrgId(tenantId, orgKey, query.getByOrgCode());
		query.setTenantId(tenantId);
		query.setOrgId(orgId);

		Page<User> page = this.userService.page(query, pageable);
		return ResponseEntity.ok(page);
	}

	@Operation(description = "租户根组织列表")
	@JsonView(View.Tree.class)
	public ResponseEntity<List<OrgStruct>> roots(@Parameter(required = true) String tenantKey, @Parameter(required = false) Boolean byTenantCode, @Parameter(required = false) Long userId, @Parameter(required = false) Boolean withUserBoundFlag) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		// Builds a root-org query limited to status 1 with childrenCount. withUserBoundFlag
		// defaults to true here, while children passes a null flag through unchanged.
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setRootOrg(true);
		query.setWithExtendParams("childrenCount");
		query.setStatus(1);
		query.setUserId(userId);
		if (withUserBoundFlag != null) {
			query.setWithUserBoundFlag(withUserBoundFlag);
		} else {
			query.setWithUserBoundFlag(true);
		}
		// Passes the numeric tenant id back in as a string key. The fresh query sets no
		// byTenantCode flag, and list reads that flag from the query when resolving the key.
		return this.list(String.valueOf(tenantId), query, Sort.unsorted());

	}

	@Operation(description = "租户组织子节点")
	@JsonView(View.Tree.class)
	public ResponseEntity<List<OrgStruct>> children(@Parameter(required = true) String tenantKey
			, @Parameter(required = true) String orgKey
			, @Parameter(required = false) Boolean byTenantCode
			, @Parameter(required = false) Boolean byOrgCode, @Parameter(required = true) Long userId, @Parameter(required = false) Boolean withUserBoundFlag) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		// Resolves the org inside the tenant and then reuses the global children lookup, which
		// takes only the org id.
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		return this.children(orgId, userId, withUserBoundFlag);
	}

	@Operation(description = "租户通过id获取组织")
	@JsonView(OrgView.OrgInfo.class)
	public ResponseEntity<OrgStruct> info(@Parameter(required = true) String tenantKey, @Parameter(required = true) String orgKey, @Parameter(required = false) Boolean byTenantCode, @Parameter(required = false) Boolean byOrgCode) {
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		long orgId = super.toOrgId(tenant.getTenantId(), orgKey, byOrgCode);
		// Both the tenant object and the org id are given to orgService.info.
		OrgStruct result = this.orgService.info(tenant, orgId);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "组织树")
	@JsonView(View.Tree.class)
	public ResponseEntity<OrgStruct> tree(@Parameter(required = true) String tenantKey
			, @ParameterObject OrgModel.Request.TreeQuery treeQuery) {
		long tenantId = super.toTenantId(tenantKey, treeQuery.getByTenantCode());
		treeQuery.setTenantId(tenantId);
		// A five-field attribute set replaces any caller attributes, so orgCode and status are not
		// among the loaded fields.
		treeQuery.setAttributes(Stream.of("orgId", "orgName", "parentId", "orgType", "parentIds").collect(Collectors.toSet()));
		List<OrgStruct> result = this.orgService.findTreeByTenantId(treeQuery);
		// As in globalTree, only the first root of the returned list is sent, and an empty list
		// yields a null body.
		return ResponseEntity.ok(result.stream().findFirst().orElse(null));
	}

	@Operation(description = "获取组织分页列表", summary = "通过参数，获取组织分页列表")
	@JsonView(View.List.class)
	public ResponseEntity<List<OrgStruct>> descendants(@Parameter(required = true) String tenantKey, @Parameter(required = true) String orgKey, @Parameter(required = false) Boolean byTenantCode, @Parameter(required = false) Boolean byOrgCode) {
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		long orgId = super.toOrgId(tenant.getTenantId(), orgKey, byOrgCode);
		// Unlike the global descendants call, this one passes the resolved tenant along with the
		// org id.
		List<OrgStruct> result = this.orgService.findDescendantsById(orgId, tenant);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "当前租户下组织分页查询")
	@JsonView(View.List.class)
	@AuthorizedDefinition(resources = "xforce:ucenter:org:read")
	public ResponseEntity<Page<OrgStruct>> currentPage(@ParameterObject OrgModel.Request.Query query, @ParameterObject Pageable pageable) {
		// Takes the tenant from the signed-in user, so a caller cannot choose another tenant
		// through the query's tenant fields.
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// When withSpecificUserAdmin is TRUE and no userId was given, the current user's id fills
		// it in.
		if (query.getWithSpecificUserAdmin() != null && query.getWithSpecificUserAdmin() && query.getUserId() == null) {
			query.setUserId(authorizedUser.getId());
		}
		Set<String> withExtendParams = Stream.of("userCount", "parentName", "companyNos")
				.collect(Collectors.toSet());
		if (StringUtils.isNotBlank(query.getWithExtendParams())) {
			withExtendParams.addAll(Arrays.stream(StringUtils.split(query.getWithExtendParams(), ",")).collect(Collectors.toSet()));
		}
		query.setWithExtendParams(withExtendParams.stream().collect(Collectors.joining(",")));
		// With isOrgAdmin requested, authorizedUserId falls back to the current user unless the
		// caller already set it.
		if (CollectionUtils.isNotEmpty(withExtendParams) && CollectionUtils.containsAny(withExtendParams, "isOrgAdmin")) {
			query.addAttribute("isOrgAdmin");
			if (query.getAuthorizedUserId() == null) {
				query.setAuthorizedUserId(authorizedUser.getId());
			}
		}
		// Resets attributes to OrgStruct.ATTRIBUTES. The page method then copies that set, merges
		// the query's attributes, and adds isOrgAdmin again from the extend-param string.
		query.setAttributes(OrgStruct.ATTRIBUTES);
		String modules = authorizedUser.getModules();
		query.setModules(modules);
		// Delegates to the tenant page with the tenant id as a string key, so the sort rules and
		// default extensions there apply here too.
		ResponseEntity<Page<OrgStruct>> page = this.page(String.valueOf(tenantId), query, pageable);
		// Runs after the page is built and adds user–org relations onto the returned content for
		// query.getUserId(), which may still be null when no user was named.
		this.orgService.addUserOrgRel(page.getResult().getContent(), tenantId, query.getUserId());
		return page;
	}

	@Operation(description = "当前租户下组织分页查询")
	@JsonView(View.List.class)
	@ResponseBody
	@RequestMapping(name = "组织分页查询-post", value = "${xforce.tenant.service.url.prefix:/api}/current"
			+ "${xforce.tenant.service.version:}/orgs/postquery", method = RequestMethod.POST)
	public ResponseEntity<Page<OrgStruct>> currentPagePost(@RequestBody OrgModel.Request.Query query, @ParameterObject Pageable pageable) {
		// POST body form of currentPage with identical processing.
		return currentPage(query, pageable);
	}

	@Operation(description = "当前租户下新建组织")
	@JsonView(OrgView.OrgInfo.class)
	@AuthorizedDefinition(resources = "xforce:ucenter:org:save")
	public ResponseEntity<OrgStruct> currentCreate(OrgModel.Request.Save model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Validation runs against the current user's tenant before any save. The context carries
		// only the tenant id, no tenant object, and strict is not set.
		this.orgService.validBeforeSave(tenantId, model);
		model.setWithApplication(Boolean.TRUE);
		PersistenceOrgContext context = PersistenceOrgContext.of()
				.orgRequest(model)
				.tenantId(tenantId)
				.withApplication(Boolean.TRUE)
				.build();
		this.saveOrgService.persistenceOrg(context);
		return ResponseEntity.ok(context.getOrg());
	}

	@Operation(description = "当前租户下组织详情")
	@JsonView(OrgView.OrgInfo.class)
	public ResponseEntity<OrgStruct> currentInfo(Long orgId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Calls the tenant-scope info with both flags false, so the tenant id and orgId strings
		// are read as numeric ids, not codes.
		return this.info(String.valueOf(tenantId), String.valueOf(orgId), false, false);
	}

	@Operation(description = "当前租户下更新组织详情")
	@JsonView(OrgView.OrgInfo.class)
	@AuthorizedDefinition(resources = "xforce:ucenter:org:save")
	public ResponseEntity<OrgStruct> currentUpdate(Long orgId, @Validated(ValidationGroup.OnUpdate.class) OrgModel.Request.Save model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Forces the model's tenantId to the current user's tenant before the update. The model is
		// validated with the OnUpdate group.
		model.setTenantId(tenantId);
		OrgStruct result = this.orgService.updateByTenantId(tenantId, orgId, model);
		return ResponseEntity.ok(result);
	}

	@Operation(summary = "获取当前租户组织列表", description = "通过id，获取组织列表", hidden = true)
	@JsonView(View.List.class)
	@AuthorizedDefinition(resources = "xforce:ucenter:org:read")
	public ResponseEntity<List<OrgStruct>> currentList(@ParameterObject OrgModel.Request.Query query, @ParameterObject Sort sort) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		return this.list(String.valueOf(tenantId), query, sort);
	}

	@OrgAdmin
	@Operation(description = "当前租户下删除组织")
	public ResponseEntity<String> currentDelete(Long orgId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Routes through the tenant-scope delete with both keys read as ids. The @OrgAdmin
		// annotation is on this method only.
		return this.delete(String.valueOf(tenantId), String.valueOf(orgId), false, false);
	}

	@Operation(description = "当前租户下组织启用")
	@AuthorizedDefinition(resources = "xforce:ucenter:org:status:save")
	public ResponseEntity<String> currentEnable(Long orgId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Enabling is updateStatus with the fixed value 1.
		return this.updateStatus(String.valueOf(tenantId), String.valueOf(orgId), 1, false, false);
	}

	@Operation(description = "当前租户下组织禁用")
	@AuthorizedDefinition(resources = "xforce:ucenter:org:status:save")
	public ResponseEntity<String> currentDisable(Long orgId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Disabling is updateStatus with the fixed value 0, through the same tenant-scope path as
		// enabling.
		return this.updateStatus(String.valueOf(tenantId), String.valueOf(orgId), 0, false, false);
	}

	@Operation(description = "当前租户下检查组织名称")
	public ResponseEntity<Boolean> currentCheckName(String orgName) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Checks the name only within the current user's tenant; what the boolean means is decided
		// by orgService.checkName.
		boolean result = this.orgService.checkName(tenantId, orgName);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "当前租户下指定组织的用户分页列表")
	@JsonView(UserView.UserInfo.class)
	public ResponseEntity<Page<User>> currentOrgUsers(@Parameter(required = true) String orgKey, @ParameterObject UserModel.Request.Query query, @ParameterObject Pageable pageable) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// The tenant id is written into the query before the org key is resolved. The query's own
		// byOrgCode flag decides whether orgKey is an id or a code.
		query.setTenantId(tenantId);
		long orgId = super.toOrgId(tenantId, orgKey, query.getByOrgCode());
		query.setOrgId(orgId);
		// Forces detail loading, excludes independent users and requests the org-admin marker, so
		// callers cannot switch these off through the query.
		query.setDetail(Boolean.TRUE);
		query.setIncludeIndependents(Boolean.FALSE);
		query.setWithSpecificOrgAdmin(Boolean.TRUE);
		// root, account and roleOrgName are always loaded. Caller attributes can only be added to
		// these three.
		Set<String> attributes = Stream.of("root", "account", "roleOrgName")
				.collect(Collectors.toSet());
		if (CollectionUtils.isNotEmpty(query.getAttributes())) {
			attributes.addAll(query.getAttributes());
		}
		query.setAttributes(attributes);
		// PageableFactory receives DESC id as the default ordering for the user page.
		Pageable currentPageable = PageableFactory.ofDefaultSort(pageable, Sort.by(Sort.Direction.DESC, "id"));
		Page<User> result = this.userService.page(query, currentPageable);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "当前租户下的指定组织下创建用户")
	public ResponseEntity<User> currentCreateOrgUser(String orgKey, Boolean byOrgCode, UserModel.Request.SimpleSave model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		UserModel.Request.Save save = new UserModel.Request.Save();
		// Copies the simple save model into a full Save request so it can go through the normal
		// user persistence path.
		BeanUtils.copyProperties(model, save);
		// Binds the new user only to the resolved org. App, role, org and tag overwrites are all
		// off, account merging is on, and strict mode is on.
		PersistenceUserContext context = PersistenceUserContext.of()
				.authorizedUser(authorizedUser)
				.tenantId(tenantId)
				.userRequest(save)
				.bindingOrgIds(Stream.of(orgId).collect(Collectors.toSet()))
				.isAppOverwrite(Boolean.FALSE)
				.isRoleOverwrite(Boolean.FALSE)
				.isOrgOverwrite(Boolean.FALSE)
				.isTagOverwrite(Boolean.FALSE)
				.isMergeAccount(Boolean.TRUE)
				.strict(Boolean.TRUE)
				.build();
		this.saveUserService.persistenceUser(context);
		User user = context.getUser();
		return ResponseEntity.ok(user);
	}

	@Operation(description = "当前租户下的指定组织下更新用户")
	public ResponseEntity<User> currentUpdateOrgUser(@Parameter(required = true) String orgKey, @Parameter(required = true) long userId, @Parameter(required = false) Boolean byOrgCode, UserModel.Request.SimpleSave model) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		UserModel.Request.Save save = new UserModel.Request.Save();
		BeanUtils.copyProperties(model, save);
		// userId is set after the property copy, so the path id always wins over anything copied
		// from the model.
		save.setUserId(userId);
		PersistenceUserContext context = PersistenceUserContext.of()
				.authorizedUser(authorizedUser)
				.tenantId(tenantId)
				.userRequest(save)
				.bindingOrgIds(Stream.of(orgId).collect(Collectors.toSet()))
				.isAppOverwrite(Boolean.FALSE)
				.isRoleOverwrite(Boolean.FALSE)
				.isOrgOverwrite(Boolean.FALSE)
				.isTagOverwrite(Boolean.FALSE)
				.isMergeAccount(Boolean.TRUE)
				.strict(Boolean.TRUE)
				.build();
		this.saveUserService.persistenceUser(context);
		User user = context.getUser();
		return ResponseEntity.ok(user);
	}

	@Operation(description = "删除当前租户下的指定组织下指定用户")
	public ResponseEntity<String> currentDeleteOrgUser(String orgKey, long userId, Boolean byOrgCode) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		// Deletion is scoped by both the org id and the user id.
		this.userService.deleteByOrgIdAndId(orgId, userId);
		return ResponseEntity.ok("删除成功");
	}

	@Operation(description = "当前租户下绑定指定组织和用户列表")
	public ResponseEntity<String> currentOrgBindUsers(String orgKey, Boolean byOrgCode, OrgModel.Request.BindUsers bindUsers) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// Rejects the call with InvalidDataException when no user context is bound.
		if (authorizedUser == null) {
			throw new InvalidDataException("没有合法用户上下文");
		}
		Long tenantId = authorizedUser.getTenantId();
		// The org is resolved and saved only when user ids were supplied. An empty or null list
		// still answers "绑定成功" without any change.
		if (CollectionUtils.isNotEmpty(bindUsers.getUserIds())) {
			OrgStruct org = super.toOrg(tenantId, orgKey, byOrgCode);
			// Uses the resolved org entity rather than its id. The overwrite flag comes from the
			// request, and org cascade is on.
			PersistenceOrgContext context = PersistenceOrgContext.of()
					.tenantId(tenantId)
					.org(org)
					.bindingUserIds(bindUsers.getUserIds())
					.isUserOverwrite(bindUsers.isOverwrite())
					.isOrgCascade(Boolean.TRUE)
					.build();
			this.saveOrgService.bindUsers(context);
		}
		return ResponseEntity.ok("绑定成功");
	}

	@Operation(description = "当前租户下反绑定指定组织和用户列表")
	public ResponseEntity<String> currentOrgUnbindUsers(String orgKey, Boolean byOrgCode, OrgModel.Request.UnbindUsers unbindUsers) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		if (authorizedUser == null) {
			throw new InvalidDataException("没有合法用户上下文");
		}
		Long tenantId = authorizedUser.getTenantId();
		Set<Long> userIds = unbindUsers.getUserIds();
		// Same guard as binding: no ids means no org lookup and no change, yet the success message
		// is still returned.
		if (CollectionUtils.isNotEmpty(userIds)) {
			OrgStruct org = super.toOrg(tenantId, orgKey, byOrgCode);
			PersistenceOrgContext context = PersistenceOrgContext.of()
					.tenantId(tenantId)
					.org(org)
					.unbindingUserIds(userIds)
					.isOrgCascade(Boolean.TRUE)
					.build();
			this.saveOrgService.unbindUsers(context);
		}
		return ResponseEntity.ok("反绑定成功");
	}

	@Operation(description = "当前租户下的指定组织的组织角色分页列表")
	public ResponseEntity<Page<Role>> currentOrgRoles(@Parameter(required = true) String orgKey, @ParameterObject RoleModel.Request.Query query, @ParameterObject Pageable pageable) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, query.getByOrgCode());
		query.setTenantId(tenantId);
		// A null status defaults to 1, while an explicit value from the caller is kept.
		if (query.getStatus() == null) {
			query.setStatus(1);
		}
		// Base role attributes are always loaded; caller attributes are added to them.
		Set<String> attributes = Stream.of("id", "tenantId", "name", "code", "status")
				.collect(Collectors.toSet());
		if (CollectionUtils.isNotEmpty(query.getAttributes())) {
			attributes.addAll(query.getAttributes());
		}
		query.setAttributes(attributes);
		// Role type is fixed to 2 and the org is fixed to the resolved one, overriding whatever
		// the query carried.
		query.setType(2);
		query.setOrgId(orgId);
		Page<Role> result = this.roleService.page(query, pageable);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "当前租户下获取用户绑定组织角色列表")
	public ResponseEntity<Page<Role>> currentBindedOrgRoles(String orgKey, long userId, @ParameterObject RoleModel.Request.Query query, @ParameterObject Pageable pageable) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, query.getByOrgCode());
		query.setTenantId(tenantId);
		// The user comes from the path and overrides any user in the query. As in currentOrgRoles,
		// status defaults to 1 and type is fixed to 2, but no attribute defaults are added here.
		query.setUserId(userId);
		if (query.getStatus() == null) {
			query.setStatus(1);
		}
		query.setType(2);
		query.setOrgId(orgId);
		Page<Role> result = this.roleService.page(query, pageable);
		return ResponseEntity.ok(result);
	}

	@Operation(description = "当前租户下绑定指定用户和组织角色列表")
	public ResponseEntity<String> currentBindRoles(String orgKey, long userId, Boolean byOrgCode, UserModel.Request.BindRoles bindRoles) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		// 当前用户对指定组织下操作权限判定
		this.orgService.checkCurrentOperationPermission(orgId, tenantId);
		// Runs only after checkCurrentOperationPermission, so the permission check always precedes
		// the role change. Overwrite comes from the request and the final argument is FALSE.
		this.userService.bindRoles(tenantId, userId, bindRoles.getRoleIds(), bindRoles.isOverwrite(), Boolean.FALSE);
		return ResponseEntity.ok("绑定成功");
	}

	@Operation(description = "当前用户下完整组织树")
	@JsonView(View.Tree.class)
	public ResponseEntity<OrgStruct> currentUserOrgTree(@ParameterObject OrgModel.Request.TreeQuery treeQuery) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Tenant, user and status 1 always come from the server side and override whatever the
		// caller put in the tree query.
		treeQuery.setTenantId(tenantId);
		Long userId = authorizedUser.getId();
		treeQuery.setUserId(userId);
		treeQuery.setStatus(1);

		List<OrgStruct> list = this.orgService.findTreeByTenantId(treeQuery);
		return ResponseEntity.ok(list.stream().findFirst().orElse(null));
	}

	@Operation(description = "根据userId获取用户的组织树")
	@JsonView(View.Tree.class)
	public ResponseEntity<OrgStruct> currentOrgTreeByUserId(Long userId, String orgName) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		OrgModel.Request.TreeQuery treeQuery = new OrgModel.Request.TreeQuery();
		treeQuery.setTenantId(tenantId);
		// Unlike currentUserOrgTree, the tree is built for the userId parameter, not for the
		// signed-in user, with an optional name filter and status 1.
		treeQuery.setUserId(userId);
		treeQuery.setStatus(1);
		treeQuery.setOrgName(orgName);
		OrgStruct orgStruct = this.orgService.findTreeByUserId(treeQuery);
		return ResponseEntity.ok(orgStruct);
	}

	@Operation(description = "当前用户下的根组织集合")
	@JsonView(View.Tree.class)
	public ResponseEntity<List<OrgStruct>> currentUserOrgRoots() {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setTenantId(tenantId);
		// The query carries only the tenant id, and the service decides the roots for the current
		// user.
		List<OrgStruct> roots = this.orgService.lazyLoadCurrentUserOrgRoots(query);
		return ResponseEntity.ok(roots);
	}

	@Operation(description = "当前用户下的组织子节点")
	@JsonView(View.Tree.class)
	public ResponseEntity<List<OrgStruct>> currentUserOrgChildren(String orgKey, Boolean byOrgCode) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		Long userId = authorizedUser.getId();
		long parentId = super.toOrgId(tenantId, orgKey, byOrgCode);
		OrgModel.Request.Query query = new OrgModel.Request.Query();
		query.setUserId(userId);
		query.setTenantId(tenantId);
		query.setParentId(parentId);
		// Requests the next level under the resolved parent for the current user, with child
		// counts included.
		query.setWithChildrenCount(true);

		List<OrgStruct> children = this.orgService.findNextOrgsByParentId(query);
		return ResponseEntity.ok(children);
	}

	@Operation(description = "当前用户下的组织子树节点")
	@JsonView(View.Tree.class)
	public ResponseEntity<OrgStruct> currentUserOrgChildrenTree(@Parameter(required = true) String orgKey, @Parameter(required = false) Boolean byOrgCode, @ParameterObject OrgModel.Request.TreeQuery treeQuery) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		treeQuery.setTenantId(tenantId);
		treeQuery.setRootId(orgId);
		// A null status becomes 1, and an explicit status from the caller is kept.
		int status = treeQuery.getStatus() == null ? 1 : treeQuery.getStatus();
		treeQuery.setStatus(status);
		List<OrgStruct> roots = this.orgService.lazyLoadCurrentUserOrgDescendants(treeQuery);

		// Rebuilds a tree from the flat descendant list rooted at orgId and then picks the node
		// whose id equals orgId. Objects.equals compares the boxed long, and no match gives a null
		// body.
		roots = TreeUtils.buildTree(roots, OrgStructUtils.rootPredicate, orgId);
		OrgStruct root = roots.stream().filter(o -> Objects.equals(o.getOrgId(), orgId)).findFirst().orElse(null);

		return ResponseEntity.ok(root);
	}

	@Operation(description = "当前组织的parentTree")
	@JsonView(View.Tree.class)
	public ResponseEntity<OrgStruct> currentOrgParentTree(@Parameter(required = true) String orgKey, @Parameter(required = false) Boolean byOrgCode, @ParameterObject TreeModel.Request.Query treeQuery) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		treeQuery.setTenantId(tenantId);
		List<OrgStruct> roots = this.orgService.currentOrgParent(treeQuery, orgId);

		// Builds the parent chain into a tree and returns its first root; unlike the children
		// tree, this does not select by orgId.
		roots = TreeUtils.buildTree(roots, OrgStructUtils.rootPredicate, orgId);
		OrgStruct orgStruct = roots.stream().findFirst().orElse(null);

		return ResponseEntity.ok(orgStruct);
	}

	@Operation(description = "当前组织的parentList")
	@JsonView(View.List.class)
	public ResponseEntity<List<OrgStruct>> currentOrgParentList(@Parameter(required = true) String orgKey, @Parameter(required = false) Boolean byOrgCode, @ParameterObject TreeModel.Request.Query treeQuery) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		treeQuery.setTenantId(tenantId);
		// Same parent lookup as currentOrgParentTree, but the flat list is returned without
		// building a tree.
		List<OrgStruct> orgStructs = this.orgService.currentOrgParent(treeQuery, orgId);
		return ResponseEntity.ok(orgStructs);
	}

	@Operation(description = "当前用户是否是当前组织及其父级组织管理员")
	public ResponseEntity<Boolean> checkPermission(Long orgId) {
		IAuthorizedUser user = UserInfoHolder.currentUser();
		if (user == null) {
			throw new InvalidDataException("没有合法用户上下文");
		}
		// Reloads the current user with only the parentOrgs extra info, so the check rests on
		// those relations.
		User currentUser = this.userService.findByTenantIdAndUserIdAndLoginId(user.getTenantId(), user.getId(), user.getLoginId(), user.getModules(), ExtraInfo.parentOrgs.value());
		boolean hasPermission = Boolean.FALSE;
		// The result is true only when some parent-org relation has this orgId and userOrgType 2.
		// An empty relation list leaves it false.
		if (CollectionUtils.isNotEmpty(currentUser.getParentOrgs())) {
			hasPermission = currentUser.getParentOrgs().stream().anyMatch(o -> Objects.equals(o.getOrgId(), orgId) && Objects.equals(o.getUserOrgType(), 2));
		}
		return ResponseEntity.ok(hasPermission);
	}

	@Operation(description = "当前租户下设置组织管理员")
	public ResponseEntity<String> currentOrgSetAdmin(Long orgId, UserModel.Request.SetOrgAdmin request) {
		// Copies the id list into a HashSet, so duplicate ids collapse. isOrgAdminOverwrite FALSE
		// adds admins without replacing existing ones.
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// 当前用户去设置某用户成为该orgId对应组织的管理员，不管他之前是否已经管理其他组织，只要在该业务处理中设置成功即可
		PersistenceOrgContext context = PersistenceOrgContext.of()
				.authorizedUser(authorizedUser)
				.tenantId(authorizedUser.getTenantId())
				.orgId(orgId)
				.bindingAdminIds(new HashSet<>(request.getUserIdList()))
				.isOrgAdminOverwrite(Boolean.FALSE)
				.build();
		this.saveOrgService.bindUsers(context);
		return ResponseEntity.ok();
	}

	@Operation(description = "当前租户下取消组织管理员")
	public ResponseEntity<String> currentOrgCancelAdmin(@Parameter(required = true) Long orgId, UserModel.Request.CancelOrgAdmin request) {
		// Every check and change is left to orgService, which receives the org id and request
		// unchanged.
		this.orgService.currentCancelOrgAdmin(orgId, request);
		return ResponseEntity.ok();
	}

	@Operation(description = "当前租户下的根组织集合")
	@JsonView(View.Tree.class)
	public ResponseEntity<List<OrgStruct>> currentRoots(@Parameter(required = false) Long userId, @Parameter(required = false) Boolean withUserBoundFlag) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Delegates to the tenant roots with byTenantCode false, so the tenant id string is read
		// as an id.
		return this.roots(String.valueOf(tenantId), false, userId, withUserBoundFlag);
	}

	@Operation(description = "当前租户组织子节点")
	@JsonView(View.Tree.class)
	public ResponseEntity<List<OrgStruct>> currentChildren(@Parameter(required = true) String orgKey, @Parameter(required = false) Boolean byOrgCode, @Parameter(required = false) Long userId, @Parameter(required = false) Boolean withUserBoundFlag) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		// Resolves the org within the current tenant and then uses the global children lookup.
		return this.children(orgId, userId, withUserBoundFlag);
	}

	@Operation(description = "当前租户下的指定组织的子孙组织")
	public ResponseEntity<List<OrgStruct>> currentDescendants(@Parameter(required = true) String orgKey, @Parameter(required = false) Boolean byOrgCode) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		long orgId = super.toOrgId(tenantId, orgKey, byOrgCode);
		// Passes the resolved ids back as strings with both flags false, so the tenant descendants
		// lookup reads them as ids.
		return this.descendants(String.valueOf(tenantId), String.valueOf(orgId), false, false);
	}

	@Operation(description = "当前租户下的组织树")
	@JsonView(View.Tree.class)
	public ResponseEntity<OrgStruct> currentTree(@ParameterObject OrgModel.Request.TreeQuery treeQuery) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// Status defaults to 1, and the user's modules and withUserBound true are always set.
		int status = treeQuery.getStatus() == null ? 1 : treeQuery.getStatus();
		String modules = authorizedUser.getModules();
		treeQuery.setStatus(status);
		treeQuery.setModules(modules);
		treeQuery.setWithUserBound(true);
		// A missing or non-positive userId, for example 0, is replaced by the current user's id.
		if (treeQuery.getUserId() == null || treeQuery.getUserId() <= 0) {
			treeQuery.setUserId(authorizedUser.getId());
		}
		// tree then resets the attributes to its fixed five-field set, so caller attributes are
		// not used.
		return this.tree(String.valueOf(tenantId), treeQuery);
	}

	@ResponseBody
	@Operation(description = "重建组织paths", summary = "重建组织paths")
	@RequestMapping(name = "重建组织paths", value = "${xforce.tenant.service.url.prefix:/api}/global"
			+ "${xforce.tenant.service.version:}/orgs/paths/rebuild", method = RequestMethod.POST)
	public ResponseEntity<String> rebuildAllPaths() {
		// Rebuilds parent ids for every tenant; the overload below limits the rebuild to one
		// resolved tenant.
		orgParentIdsService.rebuildAllParentIds();
		return ResponseEntity.ok("重建成功");
	}

	@ResponseBody
	@Operation(description = "重建组织paths", summary = "重建组织paths")
	@RequestMapping(name = "重建组织paths", value = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}"
			+ "${xforce.tenant.service.version:}/orgs/paths/rebuild", method = RequestMethod.POST)
	public ResponseEntity<String> rebuildAllPaths(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		orgParentIdsService.rebuildParentIds(tenantId);
		return ResponseEntity.ok("重建成功");
	}

	@Operation(description = "组织导入excel")
	@ResponseBody
	@RequestMapping(name = "批量导入组织excel", value = "${xforce.tenant.service.url.prefix:/api}/{tenantKey}"
			+ "${xforce.tenant.service.version:}/orgs/excel", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
	public ResponseEntity batchImport(@PathVariable("tenantKey") String tenantKey, @RequestParam(value = "byTenantCode", required = false) Boolean byTenantCode, @RequestPart("file") MultipartFile file) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		// Passes the tenant id and the uploaded file to excelService.processExcel and returns its
		// result as the response.
		return excelService.processExcel(tenantId, file);
	}

	@AuthorizedDefinition(resources = "xforce:ucenter:org:export")
	@ResponseBody
	@Operation(description = "批量当前租户组织导出excel", summary = "批量当前租户组织导出excel")
	@RequestMapping(name = "批量当前租户组织导出excel", value = "${xforce.tenant.service.url.prefix:/api}/current" + "${xforce.tenant.service.version:}/orgs/export", method = RequestMethod.POST)
	public ResponseEntity<ImportFileRespVo> currentExportExcel(@RequestBody OrgModel.Request.Query query) {
		// With no sheets named, every sheet name from OrgExportExcel is exported.
		if (CollectionUtils.isEmpty(query.getSheets())) {
			query.setSheets(OrgExportExcel.getSheets().stream().map(ExcelSheet::getSheetName).collect(Collectors.toList()));
		}
		// Uses UserInfoHolder.get() and throws IllegalArgumentException itself when no user is
		// bound.
		IAuthorizedUser authorizedUser = UserInfoHolder.get();
		if (authorizedUser == null) {
			throw new IllegalArgumentException("没有合法用户上下文");
		}
		query.setTenantId(authorizedUser.getTenantId());
		// Forces the current tenant and a default status of 1, then lets buildCurrentQuery adjust
		// the query for this user.
		query.setStatus(query.getStatus() == null ? 1 : query.getStatus());
		orgService.buildCurrentQuery(query, authorizedUser);
		// The query travels to the async export under the key "P_QUERY", and the business type
		// ORG_IMPORT picks the export configuration.
		QueryParam queryParam = QueryParam.builder()
				.param("P_QUERY", query)
				.build();
		ExcelConfigBusinessType businessType = ExcelConfigBusinessType.ORG_IMPORT;
		ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), businessType);
		// Returns only the file store id and the business name; the export runs outside this
		// request.
		ImportFileRespVo respVo = new ImportFileRespVo();
		respVo.setId(excelFileStore.getId());
		respVo.setBusinessType(businessType.getBusinessName());
		return ResponseEntity.ok(respVo);
	}

	@ResponseBody
	@Operation(description = "批量当前租户组织导入excel", summary = "批量当前租户组织导入excel")
	@RequestMapping(name = "批量当前租户组织导入excel", value = "${xforce.tenant.service.url.prefix:/api}/current" + "${xforce.tenant.service.version:}/orgs/import"
			, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
	@AuthorizedDefinition(resources = "xforce:ucenter:org:import")
	public ResponseEntity<ImportFileRespVo> currentImportExcel(@RequestPart("file") MultipartFile file) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		Long userId = authorizedUser.getId();
		//将excel保存
		String businessType = ExcelConfigBusinessType.ORG_IMPORT.name();
		// Only stores the upload, tagged with business type and uploader, and returns the stored
		// record and source file ids. This method does not parse rows.
		ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, businessType, userId, tenantId);
		ImportFileRespVo respVo = new ImportFileRespVo();
		respVo.setBusinessType(businessType);
		respVo.setFileId(excelFileStore.getSourceFileId());
		respVo.setId(excelFileStore.getId());
		return ResponseEntity.ok(respVo);
	}

	@Operation(description = "组织扩展字段 excel 批量导入")
	@ResponseBody
	@RequestMapping(name = "组织扩展字段 excel 批量导入", value = "${xforce.tenant.service.url.prefix:/api}/current" + "${xforce.tenant.service.version:}/orgs/extensions/import"
			, consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
	public ResponseEntity<ImportFileRespVo> batchImportOrgExtensions(@RequestPart("file") MultipartFile file) {
		// When no user is bound, tenantId and userId both stay 0 when the file is stored.
		Long tenantId = 0L;
		Long userId = 0L;
		IAuthorizedUser authorizedUser = UserInfoHolder.get();
		if (null != authorizedUser) {
			tenantId = authorizedUser.getTenantId();
			userId = authorizedUser.getId();
		}
		//将excel保存
		String businessType = ExcelConfigBusinessType.ORG_EXTENSION_IMPORT.name();
		ExcelFileStore excelFileStore = importFileService.createAndSaveFile(file, businessType, userId, tenantId);
		ImportFileRespVo respVo = new ImportFileRespVo();
		respVo.setBusinessType(businessType);
		respVo.setFileId(excelFileStore.getSourceFileId());
		respVo.setId(excelFileStore.getId());
		return ResponseEntity.ok(respVo);
	}

	@Override
	public ResponseEntity<List<OrgCompanyNoModel.Response>> orgCompaniesByTaxNum(@ParameterObject OrgCompanyNoModel.Request.Query query) {
		List<OrgCompanyDTO> companyDTOList = this.orgService.findOrgCompanyByTaxNum(query);
		// Copies each DTO field by field into a response model. An empty DTO list gives an empty
		// response list.
		List<OrgCompanyNoModel.Response> resps = companyDTOList.stream().map(e -> {
			OrgCompanyNoModel.Response resp = new OrgCompanyNoModel.Response();
			resp.setCompanyId(e.getCompanyId());
			resp.setCompanyCode(e.getCompanyCode());
			resp.setCompanyName(e.getCompanyName());
			resp.setOrgId(e.getOrgId());
			resp.setOrgName(e.getOrgName());
			resp.setOrgCode(e.getOrgCode());
			resp.setTenantId(e.getTenantId());
			resp.setCompanyNos(e.getCompanyNos());
			return resp;
		}).collect(Collectors.toList());
		return ResponseEntity.ok(resps);
	}

	@AuthorizedDefinition(resources = "xforce:operation:org:save")
	@Override
	public ResponseEntity<String> delete(long orgId) {
		// Global delete by org id alone, with no tenant resolution.
		this.orgService.deleteById(orgId);
		return ResponseEntity.ok("删除组织成功");
	}

	@JsonView(View.List.class)
	public ResponseEntity<List<OrgStruct>> listByOrgKeys(@Parameter(required = true) String tenantKey,
													   @Parameter(required = false) Boolean byTenantCode,
													   TreeModel.OrgScope scope,
													   boolean byId,
													   String orgKeys) {
		// The count check runs before duplicates are removed, so "5,5" counts as two keys. With
		// the default limit, 101 keys throw, while 100 pass.
		String[] keyArr = orgKeys.split(",");
		if (keyArr.length > maxSizeOrgIds) {
			throw new IllegalArgumentException("orgIds条数限制为" + maxSizeOrgIds);
		}
		// Keys go into a set without trimming, so "1, 2" yields "1" and " 2".
		Set<String> keySet = Arrays.stream(keyArr).collect(Collectors.toSet());
		Tenant tenant = super.toTenant(tenantKey, byTenantCode);
		// scope and byId are passed to the service unchanged, together with the resolved tenant.
		List<OrgStruct> list = this.orgService.listByOrgKeys(tenant, scope, byId, keySet);
		return ResponseEntity.ok(list);
	}

	@AuthorizedDefinition(resources = "xforce:business:user:read")
	@Operation(description = "当前租户下导出指定组织下用户列表Excel")
	@ResponseBody
	@RequestMapping(name = "当前租户下导出指定组织下用户列表Excel", value = "${xforce.tenant.service.url.prefix:/api}/current" + "${xforce.tenant.service.version:}/orgs/{orgKey}/users/excel/export", method = RequestMethod.GET)
	public ResponseEntity currentUsersExport(@PathVariable("orgKey") String orgKey, @ParameterObject @SpringQueryMap UserModel.Request.Query query) {
		// At least one sheet name must be given; unlike the org export, there is no default here.
		if (CollectionUtils.isEmpty(query.getSheets())) {
			throw new IllegalArgumentException("请选择SheetName");
		}
		IAuthorizedUser authorizedUser = UserInfoHolder.get();
		Long tenantId = authorizedUser.getTenantId();
		// The org key is resolved in the current tenant using the query's byOrgCode flag. The
		// resolved ids then override the query's tenant and org.
		long orgId = super.toOrgId(tenantId, orgKey, query.getByOrgCode());
		query.setTenantId(tenantId);
		query.setOrgId(orgId);
		QueryParam queryParam = QueryParam.builder()
				.param("P_QUERY", query)
				.build();
		// Uses the USER_IMPORT export configuration, with the query passed under "P_QUERY" as in
		// the org export.
		ExcelConfigBusinessType businessType = ExcelConfigBusinessType.USER_IMPORT;
		ExcelFileStore excelFileStore = exportFileService.asyncExcelExport(queryParam.params(), businessType);
		ImportFileRespVo respVo = new ImportFileRespVo();
		respVo.setId(excelFileStore.getId());
		respVo.setBusinessType(businessType.getBusinessName());
		return ResponseEntity.ok(respVo);
	}

	@Operation(description = "设置默认组织角色")
	public ResponseEntity<String> currentOrgRoleDefaultEnable(Long orgId, Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// 当前用户对指定组织下操作权限判定
		this.orgService.checkCurrentOperationPermission(orgId, tenantId);
		this.roleOrgService.setOrgRoleDefault(tenantId, orgId, roleId, true);
		return ResponseEntity.ok();
	}

	@Operation(description = "取消默认组织角色")
	public ResponseEntity<String> currentOrgRoleDefaultDisable(Long orgId, Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// 当前用户对指定组织下操作权限判定
		this.orgService.checkCurrentOperationPermission(orgId, tenantId);
		// Same path as enabling, with the default flag set to false.
		this.roleOrgService.setOrgRoleDefault(tenantId, orgId, roleId, false);
		return ResponseEntity.ok();
	}

	@Operation(description = "删除组织角色")
	public ResponseEntity<String> currentOrgRoleDelete(Long orgId, Long roleId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		Long tenantId = authorizedUser.getTenantId();
		// 当前用户对指定组织下操作权限判定
		this.orgService.checkCurrentOperationPermission(orgId, tenantId);
		// Deletes the org role only after the same permission check.
		this.roleOrgService.orgRoleDelete(tenantId, orgId, roleId);
		return ResponseEntity.ok();
	}

	@Operation(description = "组织角色绑定用户列表")
	public ResponseEntity<String> currentOrgRoleBindUsers(Long orgId, Long roleId, RoleOrgModel.Request.BindUsers bindUsers) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		// The tenant id is unboxed to long here, unlike the Long used in the enable and disable
		// methods.
		long tenantId = authorizedUser.getTenantId();
		// 当前用户对指定组织下操作权限判定
		this.orgService.checkCurrentOperationPermission(orgId, tenantId);
		this.roleOrgService.bindUsers(tenantId, orgId, roleId, bindUsers);
		return ResponseEntity.ok();
	}

	@Operation(description = "组织角色解除用户列表")
	public ResponseEntity<String> currentOrgRoleUnBindUsers(Long orgId, Long roleId, RoleOrgModel.Request.UnBindUsers bindUsers) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();
		// 当前用户对指定组织下操作权限判定
		this.orgService.checkCurrentOperationPermission(orgId, tenantId);
		// Unbinding users from an org role follows the same order as binding: permission check
		// first, then roleOrgService.
		this.roleOrgService.unBindUsers(tenantId, orgId, roleId, bindUsers);
		return ResponseEntity.ok();
	}

	@Operation(description = "批量创建公司和组织2.0-3",summary = "并且绑定公司租户和组织租户关系2.0")
	public <O extends OrgDto<O>> ResponseBoolenEntity<Boolean, O> batchImportWithResult(String tenantKey
		,@Parameter(description = "byTenantCode", required = false) Boolean byTenantCode
		, List<OrgModel.Request.Save> models) {
		long tenantId = super.toTenantId(tenantKey, byTenantCode);
		// The double cast through List<?> is unchecked. Because of erasure, the element type O is
		// not verified at runtime, and the body always reports true.
		List<O> orgStructs = (List<O>) (List<?>) orgService.saveWithResult(tenantId, models);
		return ResponseBoolenEntity.ok(true, orgStructs);
	}

	@OrgAdmin
	@Operation(description = "当前组织下单独解绑用户")
	public ResponseEntity<String> currentUnbindUser(Long orgId, Long userId) {
		IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
		long tenantId = authorizedUser.getTenantId();

		// Unbinding is done through bindOrgs with the org given as unbindingOrgIds. Org cascade is
		// on, and tenant-admin, org and role overwrites are off.
		PersistenceUserContext context = PersistenceUserContext.of()
				.authorizedUser(authorizedUser)
				.unbindingOrgIds(Stream.of(orgId).collect(Collectors.toSet()))
				.tenantId(tenantId)
				.userId(userId)
				.isOrgCascade(Boolean.TRUE)
				.isTenantAdminOverwrite(Boolean.FALSE)
				.isOrgOverwrite(Boolean.FALSE)
				.isRoleOverwrite(Boolean.FALSE)
				.build();
		this.saveUserService.bindOrgs(context);
		return ResponseEntity.ok();
	}

}
