/*
 * Tenant administration service covering reads, tenant creation and update, company binding and
 * the tenant–service-package relations. Reads build JPA specifications through TenantQueryHelper
 * and then decorate the returned entities in place with tags, admin users, company counts or
 * extensions, using batched lookups where possible. Creation and update hand the request to
 * SaveTenantService through a PersistenceTenantContext, read what it persisted back out of that
 * context, then save extensions and bind tags. Service-package operations resolve the tenant first
 * through getTenantId or findById, then create, revive, soft-delete or re-status relation rows.
 * Every write method is transactional and rolls back on any exception.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.RoleModel;
import com.calnelor.api.model.TagModel;
import com.calnelor.api.model.TenantExtensionModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.api.model.TenantServiceRelModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.business.company.service.CompanyService;
import com.calnelor.business.resource.service.ResourceService;
import com.calnelor.business.tag.service.TagService;
import com.calnelor.business.tenant.context.PersistenceTenantContext;
import com.calnelor.business.tenant.dto.TenantExportDTO;
import com.calnelor.business.user.context.SaveUserContext;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.ServiceResourcesetRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantSecretDao;
import com.calnelor.dao.TenantServiceRelDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.tenant.TenantExtensionDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.entity.Account;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Resource;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tag;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantExtension;
import com.calnelor.entity.TenantSecret;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.entity.User;
import com.calnelor.enums.TagEntityTypeEnum;
import com.calnelor.query.TenantQueryHelper;
import com.calnelor.query.TenantServiceRelQueryHelper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.envers.domain.ComparedRevision;
import io.geewit.utils.uuid.UUID;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.history.RevisionSort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TenantService {

    private static final Logger log = LoggerFactory.getLogger(TenantService.class);

    // 最大扩展个数
    private static final int MAX_EXTNESION_COUNT = 10;
    // 扩展字段长度最大值
    private static final int MAX_EXTNESION_LENGTH = 64;

    private final TenantDao tenantDao;

    //用户dao层
    private final UserDao userDao;

    private final TenantSecretDao tenantSecretDao;

    private final UserService userService;

    private final OrgService orgService;

    //公司service接口
    private final CompanyService companyService;

    private final CompanyServiceRelDao companyServiceRelDao;

    //产品服务包dao层
    private final ServicePackageDao servicePackageDao;

    //角色dao层
    private final RoleDao roleDao;

    //角色server层
    private final RoleService roleService;

    //产品服务包和资源的关系dao层
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;

    //公司dao层
    private final CompanyDao companyDao;

    //组织结构dao层
    private final OrgStructDao orgStructDao;

    private final SaveTenantService saveTenantService;

    private final TenantExtensionService tenantExtensionService;

    private final TenantServiceRelDao tenantServiceRelDao;

    private final TagService tagService;

    private final ResourceService resourceService;

    /**
     * 构造函数
     *
     * @param tenantDao
     * @param userDao
     * @param tenantSecretDao
     * @param userService
     * @param orgService
     * @param companyService
     * @param companyServiceRelDao
     * @param servicePackageDao
     * @param roleDao
     * @param roleService
     * @param serviceResourcesetRelDao
     * @param companyDao
     * @param orgStructDao
     * @param saveTenantService
     */
    public TenantService(
            TenantDao tenantDao,
            UserDao userDao,
            TenantSecretDao tenantSecretDao,
            UserService userService,
            OrgService orgService,
            CompanyService companyService,
            CompanyServiceRelDao companyServiceRelDao,
            ServicePackageDao servicePackageDao,
            RoleDao roleDao,
            RoleService roleService,
            ServiceResourcesetRelDao serviceResourcesetRelDao,
            CompanyDao companyDao,
            OrgStructDao orgStructDao,
            SaveTenantService saveTenantService,
            TenantExtensionService tenantExtensionService,
            TenantServiceRelDao tenantServiceRelDao,
            TagService tagService,
            ResourceService resourceService) {
        // All eighteen collaborators arrive through the constructor and are stored in final
        // fields, so the service holds no state of its own between calls.
        this.tenantDao = tenantDao;
        this.userDao = userDao;
        this.tenantSecretDao = tenantSecretDao;
        this.userService = userService;
        this.orgService = orgService;
        this.companyService = companyService;
        this.companyServiceRelDao = companyServiceRelDao;
        this.servicePackageDao = servicePackageDao;
        this.roleDao = roleDao;
        this.roleService = roleService;
        this.serviceResourcesetRelDao = serviceResourcesetRelDao;
        this.companyDao = companyDao;
        this.orgStructDao = orgStructDao;
        this.saveTenantService = saveTenantService;
        this.tenantExtensionService = tenantExtensionService;
        this.tenantServiceRelDao = tenantServiceRelDao;
        this.tagService = tagService;
        this.resourceService = resourceService;
    }

    /**
     * 分页查询
     *
     * @param query
     * @param pageable
     * @return
     */
    public Page<Tenant> page(TenantModel.Request.Query query, Pageable pageable) {

        // The query carries both the filter criteria and the optional withExtendParams switch that
        // controls which extra data is loaded for each tenant below.
        Specification<Tenant> specification = TenantQueryHelper.querySpecification(query);
        Page<Tenant> page = tenantDao.findAll(specification, pageable);
        // 填充标签信息
        this.fillTagInfo(page);
        // 查询用户信息
        final List<User> admins = this.findAdminsByTenantIds(page.stream().map(Tenant::getTenantId).collect(Collectors.toSet()));
        // Admins for the whole page are fetched in one query and grouped by tenantId, which is why
        // findAdminsByTenantIds must keep tenantId among its loaded attributes; groupingBy throws
        // on a null key, so every returned admin needs a tenant id.
        final Map<Long, List<User>> managerMap = admins.stream().collect(Collectors.groupingBy(User::getTenantId));

        // Both extras are off by default because each one costs an additional query per tenant on
        // the page.
        boolean enableCompanyCount = false;
        boolean enableExtensions = false;

        // withExtendParams is a comma-separated list matched case-insensitively; for example
        // "companyCount,Extensions" turns on both flags, "companyCount" alone turns on only the
        // count, and unknown tokens are ignored. Commons split merges adjacent commas, so
        // "companyCount,,extensions" still yields two tokens.
        if (StringUtils.isNotBlank(query.getWithExtendParams())) {
            final String[] withExtendParams = StringUtils.split(query.getWithExtendParams(), ",");
            for (String withExtendParam : withExtendParams) {
                // Once a flag is already set, a repeated token falls through to the else-if, where
                // it does not match the other keyword, so duplicates change nothing.
                if (!enableCompanyCount && "companyCount".equalsIgnoreCase(withExtendParam)) {
                    enableCompanyCount = true;
                } else if (!enableExtensions && "extensions".equalsIgnoreCase(withExtendParam)) {
                    enableExtensions = true;
                }
            }
        }

        // Tenants are mutated in place while iterating the page, so the caller receives the same
        // Page object with decorated content.
        for (Tenant tenant : page) {
            // 填充用户信息
            if (MapUtils.isNotEmpty(managerMap)) {
                final List<User> managerList = managerMap.get(tenant.getTenantId());
                if (CollectionUtils.isNotEmpty(managerList)) {
                    // A tenant with no admin in the map keeps whatever admins value the entity
                    // already had, rather than being reset to an empty list.
                    tenant.setAdmins(this.convertAdmins(managerList));
                }
            }

            if (enableCompanyCount || enableExtensions) {

                if (enableCompanyCount) {
                    // One count query per tenant; with companyCount enabled, a page of 20 tenants
                    // adds 20 queries.
                    long companyCount = orgStructDao.countCompaniesByTenantId(tenant.getTenantId());
                    tenant.setCompanyCount(companyCount);
                }

                // 拉取租户的扩展信息
                if (enableExtensions) {
                    // Extensions are loaded per tenant as well; when both extras are enabled, each
                    // tenant costs two extra queries.
                    final List<TenantExtension> extensions = tenantExtensionService.getListByTenantId(tenant.getTenantId());
                    if (CollectionUtils.isNotEmpty(extensions)) {
                        // Null entries are dropped before assignment; the entity list is
                        // assignable to a TenantExtensionDto list, so no field mapping takes place
                        // here.
                        final List<TenantExtensionDto> extensionDtos = extensions.stream()
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList());
                        tenant.setExtensions(extensionDtos);
                    }
                }
            }
        }

        // The page returned is the same page that came from the DAO; only its entities have been
        // filled.
        return page;
    }

    /**
     * Builds one export row per tenant in three passes: copy fields and count companies, then try
     * to replace the admin with the contact details of a role-bound user, then replace nulls with
     * defaults. Tags are filled first so that tag codes can be joined into the row.
     */
    public List<TenantExportDTO> convert2ExportDto(List<Tenant> tenantList) {

        // 填充标签信息
        this.fillTagInfo(tenantList);
        // 租户
        List<TenantExportDTO> exportVOList = tenantList.stream()
                .map(t -> {
                    // The company count is a separate query for each exported tenant, so export
                    // cost grows linearly with the size of the list.
                    long companyCount = orgStructDao.countCompaniesByTenantId(t.getTenantId());
                    TenantExportDTO dto = new TenantExportDTO();
                    // Matching properties are copied first; the fields set afterwards overwrite
                    // anything the copy produced under the same name.
                    BeanUtils.copyProperties(t, dto);
                    if(t.getTenantManager() != null){
                        // This admin value, the manager's identifier, is only a fallback and may
                        // be replaced in the next pass by an email address or phone number.
                        dto.setAdmin(t.getTenantManager().getIdentifier());
                    }
                    dto.setCompanyCount(companyCount);
                    // The DTO stores the id as text; the next pass parses it back to a long to
                    // query role-user relations.
                    dto.setTenantId(t.getTenantId().toString());
                    if (CollectionUtils.isNotEmpty(t.getTags())) {
                        // Tag codes are joined with commas; for example, tags with codes A and B
                        // export as "A,B", and a tenant with no tags leaves the field unset.
                        dto.setTags(t.getTags().stream().map(Tag::getTagCode).collect(Collectors.joining(",")));
                    }
                    return dto;
                })
                .peek(t -> {
                    UserModel.Request.Query userQuery = new UserModel.Request.Query();
                    try {
                        // The string was produced from a Long just above, so the
                        // NumberFormatException branch is reached only if the DTO's id text is not
                        // numeric.
                        long tenantId = Long.parseLong(t.getTenantId());
                        userQuery.setTenantId(tenantId);
                        // Relations are listed for this tenant with the fixed argument 1L and a
                        // null third argument; when the list is empty the admin from the previous
                        // pass stays unchanged.
                        List<RoleUserRel> userRelList = roleService.listRoleUserRel(tenantId, 1L, null);
                        if (userRelList != null && userRelList.size() > 0) {
                            // The last relation in the returned list decides which user is used;
                            // any exception thrown while loading that user or its account is
                            // caught by the generic handler below.
                            User user = userService.findById(userRelList.get(userRelList.size() - 1).getUserId());
                            Account account = user.getAccount();
                            // Contact details are applied only when the account exists and has a
                            // createTime; otherwise the earlier admin value is kept.
                            if (account != null && account.getCreateTime() != null) {
                                // Email is preferred; when it is empty the phone number is used
                                // instead, so an account with neither still ends up with an empty
                                // admin after this step.
                                t.setAdmin(account.getEmail());
                                if (StringUtils.isEmpty(t.getAdmin())) {
                                    t.setAdmin(account.getTelPhone());
                                }
                            }
                        }
                    } catch (NumberFormatException e) {
                        // A parse failure only logs a warning and keeps the current admin value,
                        // whereas any other failure also clears it to an empty string.
                        log.warn(e.getMessage());
                    } catch (Exception e) {
                        log.error("notfound account", e);
                        t.setAdmin("");
                    }
                })
                .peek(t -> {
                    // Null or empty admins become "" so the exported column is never null.
                    if (StringUtils.isEmpty(t.getAdmin())) {
                        t.setAdmin("");
                    }
                    // Company count falls back to 0 when unset, so each exported row has a numeric
                    // count.
                    if (t.getCompanyCount() == null) {
                        t.setCompanyCount(0L);
                    }
                })
                .collect(Collectors.toList());
        return exportVOList;
    }

    /**
     * @param specification
     * @param pageable
     * @return
     */
    public Page<Tenant> page(Specification<Tenant> specification, Pageable pageable) {
        // Unlike the query-based overload, this one returns raw entities with no tags, admins,
        // counts or extensions filled in.
        return this.tenantDao.findAll(specification, pageable);
    }

    /**
     * 排序查询
     *
     * @param query
     * @param sort
     * @return
     */
    public List<Tenant> list(TenantModel.Request.Query query, Sort sort) {
        // Plain sorted list: no tag or admin filling is applied, unlike page and findAllById.
        Specification<Tenant> specification = TenantQueryHelper.querySpecification(query);
        List<Tenant> list = tenantDao.findAll(specification, sort);
        return list;
    }

    /**
     * 填充标签信息
     *
     * @param tenants
     */
    private void fillTagInfo(Iterable<Tenant> tenants) {
        // A null iterable is ignored. All tag lookups go through one batched call keyed by tenant
        // id.
        if (tenants == null) {
            return;
        }
        // The iterable is walked twice, once here for ids and once below to assign tags, so it
        // must be re-iterable, which holds for the lists and pages passed in by this class.
        Set<Long> tenantIds = StreamSupport.stream(tenants.spliterator(), false).map(Tenant::getTenantId).collect(Collectors.toSet());
        Map<Long, List<Tag>> map = tagService.queryTagsByEntity(tenantIds, TagEntityTypeEnum.TENANT);
        // When no tenant has any tag, nothing is assigned and each tenant keeps its existing tags
        // value, which may be null rather than empty.
        if (map == null || map.isEmpty()) {
            return;
        }
        // Once at least one tenant has tags, every tenant gets a non-null list; for tenants 1 and
        // 2 with map {1:[t]}, tenant 1 gets [t] and tenant 2 gets an empty list.
        tenants.forEach(tenant -> tenant.setTags(map.getOrDefault(tenant.getTenantId(), Collections.emptyList())));
    }

    /**
     * 排序查询 by specification
     *
     * @param specification
     * @param sort
     * @return
     */
    public List<Tenant> list(Specification<Tenant> specification, Sort sort) {
        // Thin pass-through that runs the caller's specification with no post-processing.
        return tenantDao.findAll(specification, sort);
    }

    /**
     * 视图的详情查询
     *
     * @param query
     * @return
     */
    public Optional<Tenant> findOne(TenantModel.Request.Query query) {
        // Uses the single-result specification; Spring Data's findOne throws when more than one
        // row matches instead of returning the first one.
        Specification<Tenant> specification = TenantQueryHelper.queryOneSpecification(query);
        return tenantDao.findOne(specification);
    }

    /**
     * 创建租户
     *
     * @param model
     * @param <T>
     * @param <O>
     * @param <C>
     * @param <U>
     * @param <R>
     * @param <A>
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public <T extends TenantDto, O extends OrgDto<O>, C extends CompanyDto<O>, U extends UserDto<O, R, A>, R extends RoleDto, A extends AccountDto>
    TenantModel.Response.CreateResult<T, O, C, U, R, A> create(
            TenantModel.Request.Save model) {
        // Extensions are validated before anything is persisted, so an invalid extension list
        // fails the call without creating a tenant.
        checkExtensions(model.getExtensions());
        TenantModel.Response.CreateResult<T, O, C, U, R, A> createResult = new TenantModel.Response.CreateResult<>();
        // Creation never overwrites existing extensions; the same flag is read back when
        // extensions are saved below.
        model.setOverwrite(false);
        // save fills createResult with the tenant, first admin, account, orgs and company taken
        // from the persistence context.
        final Tenant tenant = save(
                model,
                createResult
        );

        // Extensions and tags are saved only when persistence produced a tenant; otherwise
        // createResult is returned without them.
        if (createResult.getTenant() != null) {
            final Set<TenantExtension> extensions = tenantExtensionService
                    .batchSave(createResult.getTenant().getTenantId(), model.getExtensions(), model.isOverwrite());

            // getExtensions returns null when batchSave returns nothing, so the result's
            // extensions field is null rather than empty.
            final List<TenantExtensionModel.Response> responses = getExtensions(extensions);
            createResult.setExtensions(responses);
            // 绑定租户标签
            bindTenantTag(tenant.getTenantId(), model.getTagIds());
        }
        return createResult;
    }

    /**
     * @param tenantId
     * @param tags
     */
    public void bindTenantTag(Long tenantId, List<Long> tags) {
        // A null or zero tenant id skips tag binding entirely; the tag list itself is passed
        // through unchanged, including null or empty.
        if (tenantId == null || tenantId == 0L) {
            return;
        }
        TagModel.Request.Bind bind = new TagModel.Request.Bind();
        bind.setId(tenantId);
        bind.setTagIds(tags);
        bind.setType(TagEntityTypeEnum.TENANT.getType());
        tagService.bindTagRel(bind);
    }

    /**
     * Validates at most 10 extensions, each with a non-blank key and value of at most 64
     * characters; a null or empty list passes.
     */
    private void checkExtensions(List<TenantModel.Request.Extension> extensions) {
        if (CollectionUtils.isEmpty(extensions)) {
            return;
        }
        // 扩展标签的数量不能超过MAX_EXTNESION_COUNT
        if (extensions.size() > MAX_EXTNESION_COUNT) {
            // For example, 11 extensions fail here before any key or value is examined.
            throw new IllegalArgumentException("扩展标签个数不能超过【" + MAX_EXTNESION_COUNT + "】");
        }
        // 扩展的标签不能为空
        boolean checkResult = extensions.stream().anyMatch(p -> StringUtils.isBlank(p.getExtensionKey()) || StringUtils.isBlank(p.getExtensionValue()));
        // The blank check must run before the length check, because the length check calls
        // length() directly and would otherwise throw on a null key or value.
        if (checkResult) {
            throw new IllegalArgumentException("扩展标签字段不能为空");
        }
        // 扩展标签长度
        checkResult = extensions.stream().anyMatch(p -> p.getExtensionKey().length() > MAX_EXTNESION_LENGTH || p.getExtensionValue().length() > MAX_EXTNESION_LENGTH);
        // Length is counted in Java chars, so a 65-character key fails even when its value is
        // short.
        if (checkResult) {
            throw new IllegalArgumentException("扩展标签最大长度不能超过【" + MAX_EXTNESION_LENGTH + "】");
        }
    }

    /**
     * 更新租户
     *
     * @param tenantId
     * @param model
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Tenant update(long tenantId, TenantModel.Request.Save model) {
        // The path id is written into the model so that save updates this tenant, whatever id the
        // request body carried.
        this.checkExtensions(model.getExtensions());
        model.setTenantId(tenantId);
        // Passing null for createResult makes save skip all result filling and just return the
        // persisted tenant.
        final Tenant result = save(model, null);
        // Unlike create, update saves extensions with overwrite set to true.
        Set<TenantExtension> extensions = tenantExtensionService.batchSave(tenantId, model.getExtensions(), true);
        // When batchSave returns nothing, the tenant's extensions are left as loaded instead of
        // being cleared.
        if (CollectionUtils.isNotEmpty(extensions)) {
            result.setExtensions(new ArrayList<>(extensions));
        }
        // 绑定租户标签
        bindTenantTag(result.getTenantId(), model.getTagIds());
        return result;
    }

    /**
     * Maps saved extensions to response objects with key, value and tenant id; null or empty input
     * returns null.
     */
    private List<TenantExtensionModel.Response> getExtensions(Collection<TenantExtension> extensions) {
        if (CollectionUtils.isEmpty(extensions)) {
            return null;
        }

        final List<TenantExtensionModel.Response> responses = extensions.stream()
                .map(p -> {
                    TenantExtensionModel.Response response = new TenantExtensionModel.Response();
                    response.setExtensionKey(p.getExtensionKey());
                    response.setExtensionValue(p.getExtensionValue());
                    response.setTenantId(p.getTenantId());
                    return response;
                }).collect(Collectors.toList());
        return responses;
    }

    /**
     * 保存租户信息
     *
     * @param model
     * @param createResult
     * @param <T>
     * @param <O>
     * @param <C>
     * @param <U>
     * @param <R>
     * @param <A>
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public <T extends TenantDto, O extends OrgDto<O>, C extends CompanyDto<O>, U extends UserDto<O, R, A>, R extends RoleDto, A extends AccountDto>
    Tenant
    save(
            TenantModel.Request.Save model,
            TenantModel.Response.CreateResult<T, O, C, U, R, A> createResult
    ) {
        // The context carries the request in and the persisted tenant, admins, root org, company
        // and company org out; company merging is switched off.
        final PersistenceTenantContext tenantContext = PersistenceTenantContext
                .of()
                .tenantRequest(model)
                .isMergeCompany(Boolean.FALSE)
                .build();

        // Every value read from tenantContext below is available only after this call has filled
        // it, so this call must come first.
        saveTenantService.persistenceTenant(tenantContext);

        final Tenant tenant = tenantContext.getTenant();

        // The update path passes null here, so everything in this block applies only to creation.
        if (createResult != null) {
            if (tenant != null) {
                createResult.setTenant(tenant);
            }

            if (CollectionUtils.isNotEmpty(tenantContext.getAdmins())) {
                // Only the first admin in the context's collection is reported, together with its
                // account.
                final User admin = tenantContext.getAdmins().stream().findFirst().orElse(null);
                if (admin != null) {
                    createResult.setUser(admin);
                    createResult.setAccount(admin.getAccount());
                }
            }

            if (tenantContext.getRootOrg() != null) {
                final OrgStruct rootOrg = tenantContext.getRootOrg();
                if (rootOrg != null) {
                    // The root org is given the tenant's code and name before being returned in
                    // the result.
                    rootOrg.setTenantCode(tenant.getTenantCode());
                    rootOrg.setTenantName(tenant.getTenantName());

                    // setOrgs replaces the org set with the root org alone; it must run before
                    // addOrg below, or the company org would be dropped.
                    createResult.setOrgs(Stream.of(rootOrg).collect(Collectors.toSet()));
                }
            }

            final Company company = tenantContext.getCompany();
            if (company != null) {
                createResult.setCompany(company);
            }
            final OrgStruct companyOrg = tenantContext.getCompanyOrg();
            if (companyOrg != null) {
                // The company org is appended to the set started above, so a create response can
                // hold both the root and the company org.
                createResult.addOrg(companyOrg);
            }

        }

        return tenant;
    }

    /**
     * 通过ID查找
     *
     * @param tenantId
     * @return
     */
    public Tenant findById(Long tenantId) {
        // Loads the tenant, failing when it is missing, and then fills its tags; the tenant passed
        // to fillTagInfo is never null because find throws first.
        Tenant tenant = this.find(tenantId);
        // 填充标签信息
        this.fillTagInfo(Collections.singletonList(tenant));
        return tenant;
    }

    /**
     * Missing ids end in IllegalArgumentException, not an empty result; many methods here call
     * findById only for this existence check.
     */
    public Tenant find(Long tenantId) {
        Tenant tenant = tenantDao.findById(tenantId)
                .orElseThrow(() -> new IllegalArgumentException("未找到租户(id:" + tenantId + ")"));
        return tenant;
    }

    /**
     * 绑定产品服务包，同时为产品服务包新建同名角色，并绑定资源集合
     *
     * @param tenantId
     * @param companyId
     * @param packageIds
     * @param isDefaultRole
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindServicePackages(long tenantId, long companyId, Collection<Long> packageIds, boolean isDefaultRole, SaveUserContext saveUserContext) {
        // For each package that exists, creates an active company–package relation; with
        // isDefaultRole it also creates a role named after the package and binds that package's
        // resource sets to it. Ids that match no package are skipped without error, and an empty
        // id collection does nothing.
        log.info("tenantId = {}, companyId = {}, isDefaultRole = {}", tenantId, companyId, isDefaultRole);
        if (CollectionUtils.isNotEmpty(packageIds)) {
            Iterable<ServicePackage> packages = servicePackageDao.findAllById(packageIds);
            if (packages.iterator().hasNext()) {
                log.info("packages is not empty");

                List<CompanyServiceRel> companyPackages = new ArrayList<>();
                List<Long> roleIds = new ArrayList<>();
                for (ServicePackage servicePackage : packages) {
                    CompanyServiceRel companyServiceRel = new CompanyServiceRel();
                    companyServiceRel.setTenantId(tenantId);
                    companyServiceRel.setCompanyId(companyId);
                    companyServiceRel.setServicePackageId(servicePackage.getServicePackageId());
                    companyServiceRel.setStatus(1);
                    companyServiceRel.setOperateReason("一站式入驻");
                    companyServiceRel.setRemarks("一站式入驻");
                    companyPackages.add(companyServiceRel);

                    if (isDefaultRole) {
                        Role role = new Role();
                        role.setCode(UUID.randomUUID().toString());
                        role.setName(servicePackage.getServicePackageName());
                        role.setRoleDesc(servicePackage.getServicePackageDesc());
                        role.setStatus(1);
                        role.setTenantId(tenantId);
                        // saveAndFlush makes the generated role id available for roleIds and for
                        // the resource-set binding that follows.
                        role = roleDao.saveAndFlush(role);
                        roleIds.add(role.getId());

                        // Resource sets are looked up one package at a time so that each role
                        // receives only its own package's sets.
                        List<Long> resourcesetIds = serviceResourcesetRelDao.findResourcesetIdsByServicePackageIds(Stream.of(servicePackage.getServicePackageId()).collect(Collectors.toList()));
                        // reflect bindings
                        RoleModel.Request.BindResourceSets bindResourceSets = new RoleModel.Request.BindResourceSets();
                        // Overwrite is off, so the binding adds resource sets to the new role
                        // rather than replacing any.
                        bindResourceSets.setOverwrite(false);
                        bindResourceSets.setResourcesetIds(resourcesetIds);
                        roleService.bindResourceSets(role, bindResourceSets);
                    }
                }
                if (saveUserContext != null && CollectionUtils.isNotEmpty(roleIds)) {
                    // Created role ids are handed to the user-save context so the caller can
                    // assign them to a user later.
                    saveUserContext.addRoleIds(roleIds);
                }
                // All company–package relations are written in one batch after the loop, following
                // the role saves made inside it.
                companyServiceRelDao.saveAllAndFlush(companyPackages);
            }
        }

    }

    /**
     * 绑定公司到租户下
     *
     * @param tenantId
     * @param companyIds
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean bindCompanies(long tenantId, List<Long> companyIds) {
        // Validates the input, then binds each company; bindCompany is called on this instance, so
        // Spring's proxy does not start a separate transaction for it and one failing company
        // rolls back the whole batch.
        log.info("tenantId = {}, companyIds = {}", tenantId, companyIds);
        if (CollectionUtils.isEmpty(companyIds)) {
            throw new IllegalArgumentException("公司id集合不能为空");
        }
        if (!tenantDao.existsById(tenantId)) {
            throw new IllegalArgumentException("不合法的租户id");
        }
        for (Long companyId : companyIds) {
            this.bindCompany(tenantId, companyId);
        }
        return true;
    }

    /**
     * 绑定公司到租户下
     *
     * @param tenantId
     * @param companyId
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean bindCompany(long tenantId, long companyId) {
        // Ensures the tenant has a company-type org for this company and then records the
        // tenant–company link; an existing org for the pair is left unchanged.
        log.info("tenantId = {}, companyId = {}", tenantId, companyId);
        Optional<Company> companyOptional = companyDao.findById(companyId);
        if (!companyOptional.isPresent()) {
            throw new IllegalArgumentException("未找到对应的公司, companyId = " + companyId);
        }
        Company company = companyOptional.get();
        // Any existing org for this tenant and company skips org creation, which makes repeated
        // binds idempotent on the org side.
        List<OrgStruct> companyOrgs = orgService.findByTenantIdAndCompanyId(tenantId, companyId);
        if (companyOrgs.isEmpty()) {
            OrgStruct orgStruct = new OrgStruct();
            orgStruct.setTenantId(tenantId);
            orgStruct.setCompanyId(companyId);
            orgStruct.setOrgName(company.getCompanyName());
            orgStruct.setOrgDesc(company.getCompanyName());
            orgStruct.setOrgCode(company.getCompanyCode());
            orgStruct.setOrgType(OrgType.COMPANY.getValueStr()); // 公司

            // The new company org needs a parent, so a tenant without a root org causes an
            // exception before anything is saved.
            List<OrgStruct> roots = orgService.findAllRoots(tenantId, Sort.unsorted());
            if (roots == null || roots.isEmpty()) {
                throw new IllegalArgumentException("未找到对应租户下的根组织, tenantId = " + tenantId);
            }
            // The parent is the first root whose org id is non-null; when every root has a null
            // id, parentId stays null.
            Long parentId = roots.stream().map(OrgStruct::getOrgId)
                    .filter(Objects::nonNull).findFirst().orElse(null);
            log.info("新绑定的租户在parentId:{}下", parentId);
            orgStruct.setParentId(parentId);

            orgStruct.setStatus(1);
            orgService.saveOrgStructEntity(orgStruct);
        }
        Optional<Tenant> tenantOptional = tenantDao.findById(tenantId);
        // A missing tenant returns false rather than throwing, so the rollbackFor rule does not
        // undo any org saved above.
        if (!tenantOptional.isPresent()) {
            return false;
        }
        Tenant tenant = tenantOptional.get();
        companyService.saveTenantCompany(tenant, company);

        return true;
    }

    /**
     * Re-links every company found through the tenant's org structure; it returns quietly when
     * there are no companies or no tenant.
     */
    @Deprecated
    public void fxCompanies(long tenantId) {
        List<Company> companies = orgStructDao.findCompaniesByTenantId(tenantId);
        if (companies.isEmpty()) {
            return;
        }
        Optional<Tenant> tenantOptional = tenantDao.findById(tenantId);
        if (!tenantOptional.isPresent()) {
            return;
        }
        Tenant tenant = tenantOptional.get();
        for (Company company : companies) {
            companyService.saveTenantCompany(tenant, company);
        }
    }

    /**
     * 根据租户code查询id
     *
     * @param tenantCode
     * @return
     */
    public Long findTenantByCode(String tenantCode) {
        // Returns the DAO's result unchanged; getTenantId treats a null result as an unknown code.
        Long tenantId = tenantDao.findTenantIdByTenantCode(tenantCode);
        return tenantId;
    }

    /**
     * 验签接口
     *
     * @param tenantId
     * @return
     */
    public String findSecretByTenantId(long tenantId) {
        // Looks up the tenant's secret directly by tenant id, with no existence check on the
        // tenant.
        return tenantSecretDao.findSecretByTenantId(tenantId);
    }

    /**
     * 基于tenant code 查询租户
     *
     * @param tenantCode
     * @return
     */
    public Tenant findByCode(String tenantCode) {
        TenantModel.Request.Query query = new TenantModel.Request.Query();
        query.setTenantCode(tenantCode);
        Specification<Tenant> specification = TenantQueryHelper.querySpecification(query);
        // Uses the general query specification with only the code set; no match raises
        // IllegalArgumentException.
        final Optional<Tenant> optionalTenant = tenantDao.findOne(specification);
        return optionalTenant.orElseThrow(() -> new IllegalArgumentException("不合法的租户code"));
    }

    public List<Tenant> currentTenants() {
        // The tenants listed are those linked to the logged-in user's account id, taken from the
        // security context holder.
        final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        final long accountId = authorizedUser.getAccountId();

        return tenantDao.listTenantByAccountId(accountId);
    }

    /**
     * 当前登录用户所在租户的信息
     *
     * @return
     */
    public Tenant currentTenantInfo() {
        // Builds a new, unsaved Tenant from the authorized user's id, code and name instead of
        // loading it; only admins are fetched from the database.
        final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Tenant tenant = new Tenant();
        tenant.setTenantId(authorizedUser.getTenantId());
        tenant.setTenantCode(authorizedUser.getTenantCode());
        tenant.setTenantName(authorizedUser.getTenantName());
        // 查询用户信息
        final List<User> admins = this.findAdminsByTenantIds(Stream.of(authorizedUser.getTenantId()).collect(Collectors.toSet()));
        if (CollectionUtils.isNotEmpty(admins)) {
            tenant.setAdmins(this.convertAdmins(admins));
        }
        return tenant;
    }

    /**
     * 通过租户code或租户name进行查询
     *
     * @param tenantCode
     * @param tenantName
     * @return
     */
    public Tenant findByTenantCodeOrTenantName(String tenantCode, String tenantName) {
        // Requires exactly one match: zero matches log and throw with both criteria in the
        // message, and two or more throw as well.
        List<Tenant> tenants = this.findAllByTenantCodeOrTenantName(tenantCode, tenantName);
        if (CollectionUtils.isEmpty(tenants)) {
            String message = new StringBuilder().append("查询租户(tenantCode:").append(tenantCode).append(",tenantName:").append(tenantName).append(")不存在").toString();
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        if (tenants.size() > 1) {
            throw new IllegalArgumentException("查询到多个租户！");
        }
        return tenants.get(0);
    }

    /**
     * 根据租户code或租户name进行查询
     *
     * @param tenantCode
     * @param tenantName
     * @return
     */
    private List<Tenant> findAllByTenantCodeOrTenantName(String tenantCode, String tenantName) {
        // Only non-empty arguments become criteria; findAll is used so that several matches can be
        // counted instead of failing inside findOne.
        TenantModel.Request.Query query = new TenantModel.Request.Query();
        if (StringUtils.isNotEmpty(tenantCode)) {
            query.setTenantCode(tenantCode);
        }

        if (StringUtils.isNotEmpty(tenantName)) {
            query.setTenantName(tenantName);
        }

        Specification<Tenant> specification = TenantQueryHelper.queryOneSpecification(query);
        return tenantDao.findAll(specification, Sort.unsorted());
    }


    /**
     * 通过id批量查找
     *
     * @param ids
     * @return
     */
    public List<Tenant> findAllById(List<Long> ids) {
        // Batch load followed by tag and admin filling; an empty result skips filling.
        final List<Tenant> tenants = tenantDao.findAllById(ids);
        if (CollectionUtils.isNotEmpty(tenants)) {
            this.fillTenant(tenants);
        }
        return tenants;
    }

    private void fillTenant(Iterable<Tenant> tenants) {
        // 填充标签信息
        this.fillTagInfo(tenants);

        // 查询用户信息
        final List<User> admins = this.findAdminsByTenantIds(StreamSupport.stream(tenants.spliterator(), false).map(Tenant::getTenantId).collect(Collectors.toSet()));
        // Same grouping as in page: one admin query for all ids, grouped by tenant id.
        final Map<Long, List<User>> managerMap = admins.stream().collect(Collectors.groupingBy(User::getTenantId));

        for (Tenant tenant : tenants) {
            // 填充用户信息
            if (MapUtils.isNotEmpty(managerMap)) {
                final List<User> managerList = managerMap.get(tenant.getTenantId());
                if (CollectionUtils.isNotEmpty(managerList)) {
                    tenant.setAdmins(this.convertAdmins(managerList));
                }
            }
        }
    }

    /**
     * Builds a tenant id to secret map sized to the row count; when two rows share a tenant id,
     * the later one in list order wins.
     */
    public Map<Long, String> allTenantSecrets() {
        final List<TenantSecret> tenantSecrets = tenantSecretDao.findAll();
        final Map<Long, String> result = tenantSecrets.stream()
                .collect(Collectors.toMap(
                        TenantSecret::getTenantId,
                        TenantSecret::getSecret,
                        (a, b) -> b,
                        () -> new HashMap<>(tenantSecrets.size())
                )
                );
        return result;
    }

    public Page<ComparedRevision<Tenant, String>> findTenantHistories(long tenantId, Pageable pageable) {

        // The caller's sort orders come first and descending revision order is appended, so
        // revisions are newest first among rows the caller's sort leaves tied, or outright when
        // the caller gave no sort.
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), pageable.getSort().and(RevisionSort.desc()));
        return tenantDao.findComparedRevisions(tenantId, pageable);
    }

    /**
     * 查询租户产品服务包列表
     *
     * @param query
     * @param pageable
     * @return
     */
    public Page<TenantServiceRel> tenantServicePackageList(TenantServiceRelModel.Request.Query query, Pageable pageable) {
        // These attributes are always loaded; when the caller already selected attributes they are
        // added into the caller's own set, so that set is modified and must accept additions.
        Set<String> attributes = Stream.of(
                "id",
                "tenantId",
                "status",
                "servicePackageId",
                "updateTime",
                "updaterName",
                "deleted"
        ).collect(Collectors.toSet());
        if (query.getAttributes() != null && !query.getAttributes().isEmpty()) {
            query.getAttributes().addAll(attributes);
        } else {
            query.setAttributes(attributes);
        }
        Page<TenantServiceRel> page = this.tenantServiceRelDao.findAttributes(query, pageable);
        return page;
    }


    /**
     * 产品服务包详情查询
     *
     * @param id
     * @return
     */
    public TenantServiceRel getTenantServicePackageInfo(Long id) {
        // Returns whatever searchById returns for the id, with no existence check.
        TenantServiceRel tenantServiceRel = tenantServiceRelDao.searchById(id);
        return tenantServiceRel;
    }

    /**
     * 租户绑定服务包
     *
     * @param tenantId
     * @param request
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindTenantServicePackage(long tenantId, TenantModel.Request.TenantBindPackages request) {
        // This resolves the id through findById, which throws for an unknown tenant; the relations
        // below are still keyed by the tenantId argument.
        Long tenantIdInDb = getTenantId(String.valueOf(tenantId), false);
        // 取出服务包idList和productCodeList，合并，查询DB 获取所有服务包列表
        List<Long> packageIds = request.getPackageIds();
        // Package codes are consulted only when no ids were given; with ids null and codes [c1],
        // the ids become those resolved from c1.
        if (CollectionUtils.isEmpty(packageIds)) {
            List<Long> servicePackageIds = servicePackageDao.findServicePackageIdsByServicePackageCodes(request.getPackageCodes());
            if (packageIds != null) {
                packageIds = Stream.concat(packageIds.stream(), servicePackageIds.stream()).collect(Collectors.toList());
            } else {
                packageIds = servicePackageIds;
            }
        }

        // Neither ids nor resolvable codes were given, so there is nothing to bind.
        if (CollectionUtils.isEmpty(packageIds)) {
            throw new InvalidDataException("产品服务包ID或者产品服务包code不能同时为空");
        }

        // 去重：同时传递服务包ID和编码时，可能会有重复
        packageIds = packageIds.stream().distinct().collect(Collectors.toList());

        // 查询DB 获取所有服务包列表
        List<ServicePackage> servicePackages = servicePackageDao.findAllById(packageIds);

        // When none of the ids exists, all of them are listed in one message, e.g. "产品服务包5,6不存在".
        if (CollectionUtils.isEmpty(servicePackages)) {
            StringJoiner stringJoiner = new StringJoiner(",");
            packageIds.forEach(id -> stringJoiner.add(String.valueOf(id)));
            String message = new StringBuilder().append("产品服务包").append(stringJoiner).append("不存在").toString();
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        // 校验产品服务包ID或者编码是否合法
        if (packageIds.size() != servicePackages.size()) {
            // Runs only on a count mismatch and matches by id because findAllById may return rows
            // in any order; with ids [5,6] and only 5 present, the exception names 6.
            packageIds.forEach(id -> {
                ServicePackage sp = servicePackages
                        .stream()
                        .filter(item -> item.getServicePackageId().equals(id))
                        .findAny()
                        .orElseThrow(() -> new IllegalArgumentException("产品服务包ID" + id + "不存在"));
            });
        }

        // Idempotent per package: a missing relation is created with only tenant and package set,
        // and an existing one is revived only when it was disabled or deleted.
        packageIds.forEach(id -> {
            Specification<TenantServiceRel> specification = TenantServiceRelQueryHelper.queryOneSpecification(tenantId, id);
            // 查询一条租户和服务包的绑定关系
            Optional<TenantServiceRel> optionalTenantServiceRel = tenantServiceRelDao.findOne(specification);
            if (!optionalTenantServiceRel.isPresent()) {
                // 不存在则创建关系
                TenantServiceRel tenantServiceRel = new TenantServiceRel();
                tenantServiceRel.setTenantId(tenantId);
                tenantServiceRel.setServicePackageId(id);
                tenantServiceRelDao.saveAndFlush(tenantServiceRel);
            } else {
                // 存在租户和服务包的关系，将状态status改为1-正常，deleted改为0-未删除
                TenantServiceRel tenantServiceRel = optionalTenantServiceRel.get();
                // An active, undeleted relation is left untouched, so binding the same package
                // twice causes no write.
                if (tenantServiceRel.getStatus() == 0 || tenantServiceRel.getDeleted() == 1) {
                    tenantServiceRel.setStatus(1);
                    tenantServiceRel.setDeleted(0);
                    tenantServiceRelDao.saveAndFlush(tenantServiceRel);
                }
            }
        });
    }

    /**
     * 租户解绑服务包，修改状态，软删除 deleted=1
     *
     * @param tenantId
     * @param byTenantCode
     * @param request
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindTenantServicePackages(String tenantId, Boolean byTenantCode, TenantModel.Request.ServicePackageList request) {
        // Accepts either a numeric id or, when byTenantCode is true, a tenant code; unknown
        // tenants throw before any relation is read.
        Long tenantIdInDb = getTenantId(tenantId, byTenantCode);

        // 获取产品服务包列表
        List<Long> packageIds = request.getPackageIds();

        // 查询一个租户和多个服务包的绑定关系
        List<TenantServiceRel> list = getTenantServiceRelList(tenantIdInDb, packageIds);

        // 校验产品服务包ID是否合法
        if (packageIds.size() != list.size()) {
            packageIds.forEach(packageId -> {
                TenantServiceRel sp = list
                        .stream()
                        .filter(item -> item.getServicePackageId().equals(packageId))
                        .findAny()
                        .orElseThrow(() -> new IllegalArgumentException("租户" + tenantId + "未绑定服务包" + packageId));
            });
        }

        // 标记删除，status置0
        list.forEach(item -> {
            // Unbinding both soft-deletes and disables the relation; deleteTenantServicePackages
            // sets only the deleted flag.
            item.setDeleted(1);
            item.setStatus(0);
        });
        tenantServiceRelDao.saveAllAndFlush(list);
    }

    /**
     * 租户和服务包关系软删除，修改已删除为true，支持重新绑定，恢复删除
     *
     * @param tenantId
     * @param byTenantCode
     * @param request
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteTenantServicePackages(String tenantId, Boolean byTenantCode, TenantModel.Request.ServicePackageList request) {
        // Resolves the tenant the same way as unbind, but here no matching relation at all is a
        // silent no-op rather than an error.
        Long tenantIdInDb = getTenantId(tenantId, byTenantCode);

        // 获取产品服务包列表
        List<Long> packageIds = request.getPackageIds();

        // 查询一个租户和多个服务包的绑定关系
        List<TenantServiceRel> list = getTenantServiceRelList(tenantIdInDb, packageIds);

        if (CollectionUtils.isNotEmpty(list)) {
            // 校验产品服务包ID是否合法
            if (packageIds.size() != list.size()) {
                packageIds.forEach(packageId -> {
                    TenantServiceRel sp = list
                            .stream()
                            .filter(item -> item.getServicePackageId().equals(packageId))
                            .findAny()
                            .orElseThrow(() -> new IllegalArgumentException("租户" + tenantId + "未绑定服务包" + packageId));
                });
            }
            // Only the deleted flag changes; status keeps its value, and bindTenantServicePackage
            // can later revive the row.
            list.forEach(item -> item.setDeleted(1));
            tenantServiceRelDao.saveAllAndFlush(list);
        }
    }

    /**
     * 租户退订所有服务包，解除关系
     *
     * @param tenantId
     */
    @Transactional(rollbackFor = Exception.class)
    public void unsubscribeTenantServicePackage(Long tenantId) {
        // 校验租户id是否合法
        findById(tenantId);

        // findById above throws for an unknown tenant; afterwards every relation of the tenant is
        // soft-deleted without changing its status.
        List<TenantServiceRel> list = tenantServiceRelDao.findAllByTenantId(tenantId);

        // 删除所有租户相关服务包
        if (CollectionUtils.isNotEmpty(list)) {
            list.forEach(item -> item.setDeleted(1));
            tenantServiceRelDao.saveAllAndFlush(list);
        }
    }

    /**
     * 产品服务包启用/退订    status置为1/0
     *
     * @param tenantId
     * @param byTenantCode
     * @param request
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeTenantServicePackageStatus(long tenantId, Boolean byTenantCode, TenantModel.Request.ChangePackageStatus request) {
        // The tenant id is used directly without an existence check; an unknown tenant has no
        // relations and fails the per-id check below.
        List<Long> packageIds = request.getPackageIds();
        // 先对packageId去重
        packageIds = packageIds.stream().distinct().collect(Collectors.toList());
        // 查询一个租户和多个服务包的绑定关系
        List<TenantServiceRel> list = tenantServiceRelDao.findAllByTenantIdAndServicePackageId(tenantId, packageIds);

        // 校验产品服务包ID是否合法
        if (packageIds.size() != list.size()) {
            // After deduplication a count mismatch means some id is not bound; the first such id
            // in request order is reported.
            packageIds.forEach(packageId -> {
                TenantServiceRel rel = list
                        .stream()
                        .filter(item -> item.getServicePackageId().equals(packageId))
                        .findAny()
                        .orElseThrow(() -> new IllegalArgumentException("租户" + tenantId + "未绑定服务包" + packageId));
            });
        }

        if (CollectionUtils.isNotEmpty(list)) {
            list.forEach(item -> {
                // Status and comments are copied from the request to every matched relation
                // without further validation of the status value.
                item.setStatus(request.getStatus());
                item.setComments(request.getComments());
            });
            tenantServiceRelDao.saveAllAndFlush(list);
        }
    }

    /**
     * @param tenantId
     * @param query
     * @param pageable
     * @return
     */
    public Page<TenantServiceRel> getTenantServiceByTenantId(long tenantId, TenantServiceRelModel.Request.Query query, Pageable pageable) {
        // The caller's query is overwritten with this tenant id and a fixed attribute set;
        // repeated names such as createrId collapse in the set, and tenantServicePackageList then
        // adds its own base attributes.
        query.setTenantId(tenantId);
        query.setAttributes(Stream.of(
                "appName",
                "servicePackage",
                "createrId",
                "createrName",
                "tenantId",
                "deleted",
                "status",
                "id",
                "createrId",
                "updateTime",
                "updaterId",
                "updaterName",
                "tenant",
                "createTime"
        ).collect(Collectors.toSet()));

        return tenantServicePackageList(query, pageable);
    }

    private Long getTenantIdByTenantCode(String tenantCode) {
        // Thin wrapper used by getTenantId for lookups by code.
        return tenantDao.findTenantIdByTenantCode(tenantCode);
    }

    /**
     * Deduplicates in place through a HashSet, so the list must be mutable and ends up in hash
     * order; for example, [3,1,3] becomes 1 and 3 in unspecified order.
     */
    private void removeDuplicates(List<Long> list) {
        Set<Long> set = new HashSet<>(list);
        list.clear();
        list.addAll(set);
    }

    /**
     * Resolves a tenant key to a database id: by code when byTenantCode is true, otherwise by
     * parsing the key and loading the tenant. A null byTenantCode counts as false.
     */
    private Long getTenantId(String tenantKey, Boolean byTenantCode) {

        Long tenantIdInDb;

        if (byTenantCode != null && byTenantCode) {
            tenantIdInDb = getTenantIdByTenantCode(tenantKey);
        } else {
            try {
                // A non-numeric key such as "abc" becomes IllegalArgumentException here; a numeric
                // but unknown id fails inside findById with its own message.
                long tenantId = Long.parseLong(tenantKey);
                tenantIdInDb = findById(tenantId).getTenantId();
            } catch (NumberFormatException e) {
                log.warn("tenantId:{}, e:{}", tenantKey, e.toString());
                String message = "错误的tenantId:" + tenantKey;
                throw new IllegalArgumentException(message);
            }
        }
        // Null can come only from the code lookup, since the id branch either returns a loaded
        // tenant's id or throws.
        if (tenantIdInDb == null) {
            throw new InvalidDataException(MessageFormat.format("未找到租户实体({0})", tenantKey));
        }
        return tenantIdInDb;
    }

    /**
     * @param tenantId
     * @param packageIdList
     * @return
     */
    private List<TenantServiceRel> getTenantServiceRelList(Long tenantId, List<Long> packageIdList) {
        // 对packageId去重
        packageIdList = packageIdList.stream().distinct().collect(Collectors.toList());
        // 查询一个租户和多个服务包的绑定关系
        return tenantServiceRelDao.findAllByTenantIdAndServicePackageId(tenantId, packageIdList);
    }

    /**
     * 根据租户id获取到所属的资源集
     *
     * @param tenantId
     * @return
     */
    public List<Resource> findTenantResourceSet(Long tenantId) {
        // 检测租户id
        this.findById(tenantId);

        // Only the resource-set id attribute is requested, filtered by tenant id alone.
        TenantServiceRelModel.Request.Query tenantServiceRelQuery = TenantServiceRelModel.Request.Query.builder()
                .tenantId(tenantId).attributes(Stream.of("resourcesetId").collect(Collectors.toSet()))
                .build();
        List<TenantServiceRel> tenantServiceRels = tenantServiceRelDao.findAttributes(tenantServiceRelQuery, Sort.unsorted());
        if (CollectionUtils.isEmpty(tenantServiceRels)) {
            return Collections.emptyList();
        }

        // Ids are passed on as collected, without removing duplicates.
        List<Long> resourceSetIds = tenantServiceRels.stream().map(TenantServiceRel::getResourcesetId).collect(Collectors.toList());
        return this.resourceService.listByResourcesetIds(resourceSetIds);
    }

    /**
     * 查询多个租户的管理员信息
     *
     * @param tenantIds
     * @return
     */
    public List<User> findAdminsByTenantIds(Set<Long> tenantIds) {

        // An empty or null set returns an empty list without querying, which also keeps an empty
        // IN clause out of the query.
        if (CollectionUtils.isEmpty(tenantIds)) {
            return Collections.emptyList();
        }

        // Only tenant-admin users are selected, with a reduced set of attributes; tenantId must
        // stay in the list because page and fillTenant group admins by it.
        final UserModel.Request.Query query = UserModel.Request.Query.builder()
                .tenantIds(tenantIds)
                .isTenantAdmin(Boolean.TRUE)
                .attributes(Stream.of("id", "tenantId", "userName", "accountId", "account", "roleOrgName").collect(Collectors.toSet()))
                .build();

        final List<User> admins = userDao.findAttributes(query, Sort.unsorted());

        return admins;
    }

    /**
     * 转换用户
     *
     * @param users
     * @return
     */
    public List<UserDto> convertAdmins(List<User> users) {
        // Shallow property copy into a raw UserDto, one per user and in input order; an empty
        // input returns an empty list.
        List<UserDto> userDtos = new ArrayList<>();

        for (User user : users) {
            UserDto userDto = new UserDto();
            BeanUtils.copyProperties(user, userDto);
            userDtos.add(userDto);
        }
        return userDtos;
    }
}
