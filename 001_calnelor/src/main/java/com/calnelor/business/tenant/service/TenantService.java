/*
 * Spring service that manages tenants and the relations that hang off them. Read paths load
 * tenants through `TenantDao` specifications and then enrich them in place with tags, admin users,
 * company counts and extensions. `create` and `update` validate extensions first, hand persistence
 * to `SaveTenantService`, and only then save extensions and bind tags. Other methods link
 * companies, roles and service packages to a tenant, either as tenant-level `TenantServiceRel`
 * rows or as per-company `CompanyServiceRel` rows. The class keeps no mutable state of its own;
 * every method works through the injected DAOs and services.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.OrgModel;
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

/**
 * Writing methods run in Spring transactions with `rollbackFor = Exception.class`, so checked
 * exceptions roll back too. When one of these methods calls another on `this`, the call does not
 * pass through the proxy and runs inside the caller's transaction.
 */
@Service
public class TenantService {

    private static final Logger log = LoggerFactory.getLogger(TenantService.class);
    /**
     * Limits enforced by `checkExtensions`: at most 10 extensions per request, and at most 64
     * characters for each key and each value.
     */
    private static final int MAX_EXTNESION_COUNT = 10;
    private static final int MAX_EXTNESION_LENGTH = 64;

    private final TenantDao tenantDao;
    private final UserDao userDao;
    private final TenantSecretDao tenantSecretDao;
    private final UserService userService;
    private final OrgService orgService;
    private final CompanyService companyService;
    private final CompanyServiceRelDao companyServiceRelDao;
    private final ServicePackageDao servicePackageDao;
    private final RoleDao roleDao;
    private final RoleService roleService;
    private final ServiceResourcesetRelDao serviceResourcesetRelDao;
    private final CompanyDao companyDao;
    private final OrgStructDao orgStructDao;
    private final SaveTenantService saveTenantService;
    private final TenantExtensionService tenantExtensionService;
    private final TenantServiceRelDao tenantServiceRelDao;
    private final TagService tagService;
    private final ResourceService resourceService;

    public TenantService(TenantDao tenantDao,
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
                         OrgStructDao orgStructDao, SaveTenantService saveTenantService,
                         TenantExtensionService tenantExtensionService,
                         TenantServiceRelDao tenantServiceRelDao,
                         TagService tagService, ResourceService resourceService
    ) {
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
     * Pages tenants matching the query, then decorates each tenant on the page in place. Tags and
     * admins are always added. Company counts and extensions are added only when
     * `withExtendParams` asks for them. An empty page returns at once, so no tag or admin queries
     * run.
     */
    public Page<Tenant> page(TenantModel.Request.Query query, Pageable pageable) {
        Specification<Tenant> specification = TenantQueryHelper.querySpecification(query);
        Page<Tenant> page = tenantDao.findAll(specification, pageable);
        if (page.isEmpty()) {
            return page;
        }
        fillTagInfo(page);

        // One batched admin query for the whole page, grouped by tenant id, avoids a query per
        // tenant.
        List<User> admins = this.findAdminsByTenantIds(page.stream().map(Tenant::getTenantId).collect(Collectors.toSet()));
        Map<Long, List<User>> managerMap = admins.stream().collect(Collectors.groupingBy(User::getTenantId));
        boolean enableCompanyCount = false;
        boolean enableExtensions = false;
        // `withExtendParams` is a comma-separated list matched case-insensitively. For example,
        // "companyCount,EXTENSIONS" turns on both flags. Unknown tokens are ignored, and a token
        // that repeats is matched only once because of the `!enable...` guards.
        if(StringUtils.isNotBlank(query.getWithExtendParams())) {
            String[] withExtendParams = StringUtils.split(query.getWithExtendParams(), ",");
            for (String withExtendParam : withExtendParams) {
                if (!enableCompanyCount && "companyCount".equalsIgnoreCase(withExtendParam)) {
                    enableCompanyCount = true;
                } else if (!enableExtensions && "extensions".equalsIgnoreCase(withExtendParam)) {
                    enableExtensions = true;
                }
            }
        }
        // `countMap` stays null unless company counts were requested. The per-tenant lookup below
        // checks `MapUtils.isEmpty` before reading it.
        Map<Long, Long> countMap = null;
        if (enableCompanyCount) {
            Set<Long> tenantIds = page.getContent().stream().map(Tenant::getTenantId).collect(Collectors.toSet());
            // A single grouped count for all tenant ids on the page. A tenant missing from the
            // returned map gets a count of 0.
            countMap = orgStructDao.countCompaniesByTenantIds(tenantIds);
        }
        for (Tenant tenant : page) {
            if (MapUtils.isNotEmpty(managerMap)) {
                List<User> managerList = managerMap.get(tenant.getTenantId());
                if (CollectionUtils.isNotEmpty(managerList)) {
                    tenant.setAdmins(convertAdmins(managerList));
                }
            }
            // Admins are filled before this check, so tenants still get admins when neither extra
            // is requested; only the remaining per-tenant work is skipped.
            if(!enableCompanyCount && !enableExtensions) {
                continue;
            }

            if (enableCompanyCount) {
                long companyCount;
                if (MapUtils.isEmpty(countMap)) {
                    companyCount = 0L;
                } else {
                    companyCount = countMap.getOrDefault(tenant.getTenantId(), 0L);
                }
                tenant.setCompanyCount(companyCount);
            }

            if (enableExtensions) {
                // Extensions are loaded one tenant at a time, one service call per tenant on the
                // page.
                List<TenantExtension> extensions = tenantExtensionService.getListByTenantId(tenant.getTenantId());
                if (CollectionUtils.isNotEmpty(extensions)) {
                    List<TenantExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toList());
                    tenant.setExtensions(extensionDtos);
                }
            }
        }
        return page;

    }

    /**
     * Builds export rows: each tenant is mapped to a DTO, then its admin account is looked up,
     * then defaults are applied. Because the stream is lazy, the three stages run element by
     * element during `collect`. Tags are filled on the input tenants first, so the join below can
     * see them.
     */
    public List<TenantExportDTO> convert2ExportDto(List<Tenant> tenantList) {
        fillTagInfo(tenantList);
        List<TenantExportDTO> exportVOList = tenantList.stream().map(t -> {
            // 补充公司数量
            long companyCount = orgStructDao.countCompaniesByTenantId(t.getTenantId());
            TenantExportDTO dto = new TenantExportDTO();
            BeanUtils.copyProperties(t, dto);
            if (t.getTenantManager() != null) {
                // Initial admin value is the identifier of the tenant manager. The role-based
                // lookup in the next stage replaces it when an account with a creation time is
                // found.
                dto.setAdmin(t.getTenantManager().getIdentifier());
            }
            dto.setCompanyCount(companyCount);
            // The export DTO holds the tenant id as a string, which is why the next stage parses
            // it back with `Long.parseLong`.
            dto.setTenantId(t.getTenantId().toString());
            if(CollectionUtils.isNotEmpty(t.getTags())){
                // Tag codes are joined with commas. For example, tags A and B become "A,B".
                // Tenants without tags leave the field as `BeanUtils` copied it.
                dto.setTags(t.getTags().stream().map(Tag::getTagCode).collect(Collectors.joining(",")));
            }
            return dto;
        } ).peek(t -> {
            // 补充管理员账号
            // 搜索租户管理员
            UserModel.Request.Query userQuery = new UserModel.Request.Query();
            try {

                // A `NumberFormatException` here is only logged as a warning, and the admin keeps
                // the value set by the mapping stage.
                long tenantId = Long.parseLong(t.getTenantId());
                userQuery.setTenantId(tenantId);
                // Role-user relations are fetched with the arguments `1L` and `null`. When there
                // are several, the user of the last relation in the returned list is taken.
                List<RoleUserRel> userRelList = roleService.listRoleUserRel(tenantId,1L,null);
                if(userRelList!=null && userRelList.size()>0) {
                    User user = userService.findById(userRelList.get(userRelList.size()-1).getUserId());
                    Account account = user.getAccount();
                    if (account != null && account.getCreateTime() != null) {
                        // The email is preferred; the phone number is used only when the email is
                        // empty. An account without a creation time leaves the admin unchanged.
                        t.setAdmin(account.getEmail());
                        if (StringUtils.isEmpty(t.getAdmin())) {
                            t.setAdmin(account.getTelPhone());
                        }
                    }
                }
            } catch (NumberFormatException e) {
                log.warn(e.getMessage());
            } catch(Exception e) {
                // Any other failure, such as no user found for the relation's id, is logged and
                // blanks the admin instead of aborting the export.
                log.error("notfound account",e);

                t.setAdmin("");
            }
        }).peek(t -> {
            // 兜底，避免都没有数据的情况
            if(StringUtils.isEmpty(t.getAdmin())) {
                // The last stage guarantees that no export row has a null or empty admin (it
                // becomes "") and no row has a null company count (it becomes 0).
                t.setAdmin("");
            }
            if(t.getCompanyCount() == null) {
                t.setCompanyCount(0l);
            }
        }).collect(Collectors.toList());
        return exportVOList;
    }

    /**
     * Raw paging by a caller-built specification, with none of the tag or admin enrichment that
     * the query-based `page` performs.
     */
    public Page<Tenant> page(Specification<Tenant> specification, Pageable pageable) {
        return tenantDao.findAll(specification, pageable);
    }

    public List<Tenant> list(TenantModel.Request.Query query, Sort sort) {
        Specification<Tenant> specification = TenantQueryHelper.querySpecification(query);
        List<Tenant> list = tenantDao.findAll(specification, sort);
        return list;
    }

    /**
     * Sets tags on each tenant from one batched lookup keyed by tenant id. A tenant with no tags
     * gets an empty list. If the lookup returns null or an empty map, no tenant's tags are touched
     * at all.
     */
    private void fillTagInfo(Iterable<Tenant> tenants) {
        if (tenants == null) {
            return;
        }
        Set<Long> tenantIds = StreamSupport.stream(tenants.spliterator(), false).map(Tenant::getTenantId).collect(Collectors.toSet());
        Map<Long, List<Tag>> map = tagService.queryTagsByEntity(tenantIds, TagEntityTypeEnum.TENANT);
        if(map == null || map.isEmpty()){
            return;
        }
        tenants.forEach(tenant -> tenant.setTags(map.getOrDefault(tenant.getTenantId(), Collections.emptyList())));
    }


    public List<Tenant> list(Specification<Tenant> specification, Sort sort) {
        return tenantDao.findAll(specification, sort);
    }

    /**
     * Uses `queryOneSpecification` instead of `querySpecification`, so the predicates may differ
     * from the `list` and `page` variants.
     */
    public Optional<Tenant> findOne(TenantModel.Request.Query query) {
        Specification<Tenant> specification = TenantQueryHelper.queryOneSpecification(query);
        return tenantDao.findOne(specification);
    }

    /**
     * Creates a tenant and returns everything the persistence step produced: the tenant, the first
     * admin, the account, the orgs, the company and the extensions. Extensions are validated
     * before anything is written, so an invalid list fails the call before any tenant is
     * persisted.
     */
    @Transactional(rollbackFor = Exception.class)
    public <T extends TenantDto, O extends OrgDto<O>, C extends CompanyDto<O>, U extends UserDto<O, R, A>, R extends RoleDto, A extends AccountDto> TenantModel.Response.CreateResult<T, O, C, U, R, A> create(TenantModel.Request.Save model) {
        // 不覆盖相同key
        checkExtensions(model.getExtensions());
        TenantModel.Response.CreateResult<T, O, C, U, R, A> createResult = new TenantModel.Response.CreateResult<>();
        // Forced to false before saving, so the `batchSave` call below always runs with overwrite
        // false on create, whatever the request carried.
        model.setOverwrite(false);
        Tenant tenant = save(model, createResult);
        // Extensions and tags are saved only if persistence produced a tenant. In that case
        // `tenant` and `createResult.getTenant()` are the same object, because `save` copies it
        // across.
        if (createResult.getTenant() != null) {
            Set<TenantExtension> extensions = tenantExtensionService.batchSave(createResult.getTenant().getTenantId(), model.getExtensions(), model.isOverwrite());
            List<TenantExtensionModel.Response> responses = this.getExtensions(extensions);
            createResult.setExtensions(responses);
            this.bindTenantTag(tenant.getTenantId(),model.getTagIds());
        }
        return createResult;
    }

    /**
     * Binds the given tag ids to the tenant as a TENANT-type entity. A null or zero tenant id
     * makes this a no-op, so callers may pass an unsaved id without effect.
     */
    public void bindTenantTag(Long tenantId, List<Long> tags) {
        if(tenantId == null || tenantId == 0){
            return;
        }
        TagModel.Request.Bind bind = new TagModel.Request.Bind();
        bind.setId(tenantId);
        bind.setTagIds(tags);
        bind.setType(TagEntityTypeEnum.TENANT.getType());
        tagService.bindTagRel(bind);
    }

    /**
     * An empty or null list passes. The blank check runs before the length check, so
     * `getExtensionKey().length()` is only reached when both key and value are non-blank. For
     * example, 11 entries fail the count rule, and a 65-character key fails the length rule.
     */
    private void checkExtensions(List<TenantModel.Request.Extension> extensions) {

        if (CollectionUtils.isEmpty(extensions)) {
            return;
        }
        if (extensions.size() > MAX_EXTNESION_COUNT) {
            throw new IllegalArgumentException("扩展标签个数不能超过【" + MAX_EXTNESION_COUNT + "】");
        }
        boolean checkResult = extensions.stream().anyMatch(p -> StringUtils.isBlank(p.getExtensionKey()) || StringUtils.isBlank(p.getExtensionValue()));
        if (checkResult) {
            throw new IllegalArgumentException("扩展标签字段不能为空");
        }
        checkResult = extensions.stream().anyMatch(p -> p.getExtensionKey().length() > MAX_EXTNESION_LENGTH || p.getExtensionValue().length() > MAX_EXTNESION_LENGTH);
        if (checkResult) {
            throw new IllegalArgumentException("扩展标签最大长度不能超过【" + MAX_EXTNESION_LENGTH + "】");
        }
    }

    /**
     * Updates the tenant with the given id. The path variable overrides any id in the body. Unlike
     * `create`, extensions are saved with overwrite true.
     */
    @Transactional(rollbackFor = Exception.class)
    public Tenant update(final long tenantId, TenantModel.Request.Save model) {
        checkExtensions(model.getExtensions());
        model.setTenantId(tenantId);
        // A null `createResult` makes `save` skip all result population and just return the
        // persisted tenant.
        Tenant result = save(model, null);
        // 直接替换
        Set<TenantExtension> extensions = tenantExtensionService.batchSave(tenantId, model.getExtensions(), true);
        // When `batchSave` returns nothing, `result.extensions` is left as persistence set it
        // rather than cleared.
        if (CollectionUtils.isNotEmpty(extensions)) {
            result.setExtensions(new ArrayList<>(extensions));
        }
        // Tags are bound on every update; the tag ids from the request are passed to
        // `bindTenantTag` whether or not the list is empty.
        this.bindTenantTag(result.getTenantId(),model.getTagIds());
        return result;
    }

    /**
     * Maps saved extensions to response objects. An empty or null input returns null rather than
     * an empty list, so the create response has a null `extensions` field when none were saved.
     */
    private List<TenantExtensionModel.Response> getExtensions(Collection<TenantExtension> extensions) {
        if (CollectionUtils.isEmpty(extensions)) {
            return null;
        }
        List<TenantExtensionModel.Response> responses = extensions.stream().map(p -> {
            TenantExtensionModel.Response response = new TenantExtensionModel.Response();
            response.setExtensionKey(p.getExtensionKey());
            response.setExtensionValue(p.getExtensionValue());
            response.setTenantId(p.getTenantId());
            return response;
        }).collect(Collectors.toList());
        return responses;
    }

    /**
     * Delegates persistence to `SaveTenantService` through a `PersistenceTenantContext` with
     * company merging turned off. It then reads back what the context collected. With a non-null
     * `createResult`, it copies the tenant, the first admin and its account, the root org (stamped
     * with the tenant code and name), the company and the company org into the result.
     */
    @Transactional(rollbackFor = Exception.class)
    public <T extends TenantDto, O extends OrgDto<O>, C extends CompanyDto<O>, U extends UserDto<O, R, A>, R extends RoleDto, A extends AccountDto> Tenant save(TenantModel.Request.Save model, TenantModel.Response.CreateResult<T, O, C, U, R, A> createResult) {
        PersistenceTenantContext tenantContext = PersistenceTenantContext.of()
                .tenantRequest(model)
                .isMergeCompany(Boolean.FALSE)
                .build();
        saveTenantService.persistenceTenant(tenantContext);
        Tenant tenant = tenantContext.getTenant();
        if (createResult != null) {
            if (tenant != null) {
                createResult.setTenant(tenant);
            }
            if (CollectionUtils.isNotEmpty(tenantContext.getAdmins())) {
                // Only the first admin from the context is reported, even if several were created.
                User admin = tenantContext.getAdmins().stream().findFirst().orElse(null);
                if (admin != null) {
                    // The generic casts are unchecked; they work only when the caller's type
                    // parameters match the persisted entity classes.
                    createResult.setUser((U) admin);
                    createResult.setAccount((A) admin.getAccount());
                }
            }
            if (tenantContext.getRootOrg() != null) {
                OrgStruct rootOrg = tenantContext.getRootOrg();
                rootOrg.setTenantCode(tenant.getTenantCode());
                rootOrg.setTenantName(tenant.getTenantName());
                // `setOrgs` installs a set holding the root org before `addOrg` below appends the
                // company org, so both end up in the result when both exist.
                createResult.setOrgs(Stream.of((O) rootOrg).collect(Collectors.toSet()));
            }
            if (tenantContext.getCompany() != null) {
                Company company = tenantContext.getCompany();
                createResult.setCompany((C) company);
            }
            OrgStruct companyOrg = tenantContext.getCompanyOrg();
            if (companyOrg != null) {
                createResult.addOrg((O) companyOrg);
            }
        }
        return tenant;
    }


    /**
     * Loads the tenant or throws `IllegalArgumentException` through `find`, then fills its tags.
     * Many methods here call it purely as an existence check.
     */
    public Tenant findById(Long tenantId) {
        Tenant tenant = this.find(tenantId);
        fillTagInfo(Collections.singletonList(tenant));
        return tenant;
    }

    public Tenant find(Long tenantId) {
        return tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("未找到租户(id:" + tenantId + ")"));
    }

    /**
     * Links a company to each requested service package that exists. Ids with no matching package
     * are skipped without error, and an empty or null id collection does nothing. With
     * `isDefaultRole`, it also creates one enabled role per package and binds that package's
     * resource sets to the role. The new role ids are added to `saveUserContext` when one is
     * given.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindServicePackages(long tenantId, long companyId, Collection<Long> packageIds, boolean isDefaultRole, SaveUserContext saveUserContext) {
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
                        // Role codes are random UUIDs, so calling this twice creates a second set
                        // of roles for the same packages.
                        role.setCode(UUID.randomUUID().toString());
                        role.setName(servicePackage.getServicePackageName());
                        role.setRoleDesc(servicePackage.getServicePackageDesc());
                        role.setStatus(1);
                        role.setTenantId(tenantId);
                        // `saveAndFlush` is used so the generated role id is available for
                        // `roleIds` and `bindResourceSets` in the same iteration.
                        role = roleDao.saveAndFlush(role);
                        roleIds.add(role.getId());
                        List<Long> resourcesetIds = serviceResourcesetRelDao.findResourcesetIdsByServicePackageIds(Stream.of(servicePackage.getServicePackageId()).collect(Collectors.toList()));
                        RoleModel.Request.BindResourceSets bindResourceSets = new RoleModel.Request.BindResourceSets();
                        // With overwrite false, `bindResourceSets` is told not to overwrite the
                        // role's existing resource sets.
                        bindResourceSets.setOverwrite(false);
                        bindResourceSets.setResourcesetIds(resourcesetIds);
                        roleService.bindResourceSets(role, bindResourceSets);
                    }
                }
                if (saveUserContext != null && CollectionUtils.isNotEmpty(roleIds)) {
                    saveUserContext.addRoleIds(roleIds);
                }
                // The company-package relations are saved together only after every role has been
                // created.
                companyServiceRelDao.saveAll(companyPackages);
            }
        }
    }

    /**
     * Validates the input once, then binds each company in order. Any failure, such as an unknown
     * company id, throws and rolls back the whole transaction. Earlier companies in the list are
     * therefore not bound either. On success it always returns true.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean bindCompanies(long tenantId, List<Long> companyIds) {
        log.info("tenantId = {}, companyIds = {}", tenantId, companyIds);
        if (CollectionUtils.isEmpty(companyIds)) {
            throw new IllegalArgumentException("公司id集合不能为空");
        }
        if (!tenantDao.existsById(tenantId)) {
            throw new IllegalArgumentException("不合法的租户id");
        }
        for (Long companyId : companyIds) {
            bindCompany(tenantId, companyId);
        }
        return true;
    }

    /**
     * Ensures the company exists, has a company-type org under the tenant, and is registered as a
     * tenant company. The org is created only when none exists for this tenant-company pair, so
     * repeating the call does not duplicate it.
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean bindCompany(long tenantId, long companyId) {
        log.info("tenantId = {}, companyId = {}", tenantId, companyId);
        Optional<Company> companyOptional = companyDao.findById(companyId);
        if (!companyOptional.isPresent()) {
            throw new IllegalArgumentException("未找到对应的公司, companyId = " + companyId);
        }
        Company company = companyOptional.get();
        List<OrgStruct> companyOrgs = orgService.findByTenantIdAndCompanyId(tenantId, companyId);
        if (companyOrgs.isEmpty()) {
            OrgStruct orgStruct = new OrgStruct();
            orgStruct.setTenantId(tenantId);
            orgStruct.setCompanyId(companyId);
            orgStruct.setOrgName(company.getCompanyName());
            orgStruct.setOrgDesc(company.getCompanyName());
            orgStruct.setOrgCode(company.getCompanyCode());
            orgStruct.setOrgType(OrgType.COMPANY.getValueStr());
            // The new company org is attached under the first root org that has a non-null id. A
            // tenant with no root orgs cannot bind companies and gets an
            // `IllegalArgumentException`.
            List<OrgStruct> roots = orgService.findAllRoots(tenantId, Sort.unsorted());
            if (roots == null || roots.isEmpty()) {
                throw new IllegalArgumentException("未找到对应租户下的根组织, tenantId = " + tenantId);
            }
            Long parentId = roots.stream().map(OrgStruct::getOrgId).filter(Objects::nonNull).findFirst().orElse(null);
            log.info("新绑定的租户在parentId:{}下", parentId);
            orgStruct.setParentId(parentId);
            orgStruct.setStatus(1);
            orgService.saveOrgStructEntity(orgStruct);
        }

        Optional<Tenant> tenantOptional = tenantDao.findById(tenantId);
        // An unknown tenant returns false here. This check runs after the org-creation step above.
        if (!tenantOptional.isPresent()) {
            return false;
        }
        Tenant tenant = tenantOptional.get();

        companyService.saveTenantCompany(tenant, company);
        return true;
    }

    /**
     * Re-runs `saveTenantCompany` for each company that has an org under the tenant. It returns
     * quietly when the tenant has no companies or does not exist.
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
     * Returns only the tenant id, or whatever the DAO yields when no tenant has that code;
     * `getTenantId` treats a null result as not found.
     */
    public Long findTenantByCode(String tenantCode) {
        return tenantDao.findTenantIdByTenantCode(tenantCode);
    }

    public Long findTenantByName(String tenantName) {
        return tenantDao.findTenantIdByTenantName(tenantName);
    }

    public String findSecretByTenantId(long tenantId) {
        return tenantSecretDao.findSecretByTenantId(tenantId);
    }

    /**
     * Unlike `findTenantByCode`, this loads the whole entity and throws `IllegalArgumentException`
     * when no tenant matches the code.
     */
    public Tenant findByCode(String tenantCode) {
        TenantModel.Request.Query query = new TenantModel.Request.Query();
        query.setTenantCode(tenantCode);
        Specification<Tenant> specification = TenantQueryHelper.querySpecification(query);
        Optional<Tenant> optionalTenant = this.tenantDao.findOne(specification);
        return optionalTenant.orElseThrow(() -> new IllegalArgumentException("不合法的租户code"));
    }

    /**
     * Lists the tenants linked to the account of the user in `UserInfoHolder` for the current
     * request.
     */
    public List<Tenant> currentTenants() {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        long accountId = authorizedUser.getAccountId();
        return tenantDao.listTenantByAccountId(accountId);
    }

    /**
     * Builds a transient `Tenant` from the current user's claims instead of loading it from the
     * database. Only id, code, name and admins are set.
     */
    public Tenant currentTenantInfo() {
        IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        Tenant tenant = new Tenant();
        tenant.setTenantId(authorizedUser.getTenantId());
        tenant.setTenantCode(authorizedUser.getTenantCode());
        tenant.setTenantName(authorizedUser.getTenantName());
        List<User> admins = this.findAdminsByTenantIds(Stream.of(authorizedUser.getTenantId()).collect(Collectors.toSet()));
        if (CollectionUtils.isNotEmpty(admins)) {
            tenant.setAdmins(convertAdmins(admins));
        }
        return tenant;
    }


    /**
     * Expects exactly one tenant. Zero matches is logged and throws; more than one also throws.
     * Either argument may be empty, in which case that criterion is left unset.
     */
    public Tenant findByTenantCodeOrTenantName(String tenantCode, String tenantName) {
        List<Tenant> tenants = this.findAllByTenantCodeOrTenantName(tenantCode, tenantName);
        if (CollectionUtils.isEmpty(tenants)) {
            String message = "查询租户(tenantCode:" + tenantCode + ",tenantName:" + tenantName + ")不存在";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (tenants.size() > 1) {
            throw new IllegalArgumentException("查询到多个租户！");
        }
        return tenants.get(0);
    }

    private List<Tenant> findAllByTenantCodeOrTenantName(String tenantCode, String tenantName) {
        TenantModel.Request.Query query = new TenantModel.Request.Query();
        if (StringUtils.isNotEmpty(tenantCode)) {
            query.setTenantCode(tenantCode);
        }
        if (StringUtils.isNotEmpty(tenantName)) {
            // The name goes into `tenantNameEqual` rather than `tenantName`, and both are combined
            // through `queryOneSpecification`.
            query.setTenantNameEqual(tenantName);
        }
        Specification<Tenant> specification = TenantQueryHelper.queryOneSpecification(query);
        return this.tenantDao.findAll(specification, Sort.unsorted());
    }

    /**
     * Returns the tenants found for the ids with tags and admins filled. Ids with no tenant are
     * simply absent from the result.
     */
    public List<Tenant> findAllById(List<Long> ids) {
        List<Tenant> tenants = this.tenantDao.findAllById(ids);
        if (CollectionUtils.isNotEmpty(tenants)) {
            fillTenant(tenants);
        }
        return tenants;
    }

    /**
     * Same enrichment as the loop in `page`, without company counts or extensions. It iterates
     * `tenants` twice, so the argument must be re-iterable.
     */
    private void fillTenant(Iterable<Tenant> tenants) {
        fillTagInfo(tenants);
        List<User> admins = this.findAdminsByTenantIds(StreamSupport.stream(tenants.spliterator(), Boolean.FALSE).map(Tenant::getTenantId).collect(Collectors.toSet()));
        Map<Long, List<User>> managerMap = admins.stream().collect(Collectors.groupingBy(User::getTenantId));
        for (Tenant tenant : tenants) {
            if (MapUtils.isNotEmpty(managerMap)) {
                List<User> managerList = managerMap.get(tenant.getTenantId());
                if (CollectionUtils.isNotEmpty(managerList)) {
                    tenant.setAdmins(convertAdmins(managerList));
                }
            }
        }
    }

    public Map<Long, String> allTenantSecrets() {
        List<TenantSecret> tenantSecrets = tenantSecretDao.findAll();
        // Maps tenant id to secret in a `HashMap` pre-sized to the row count. If two rows share a
        // tenant id, the later one in the DAO's order wins. For example, rows (1,"a") and (1,"b")
        // give {1="b"}.
        Map<Long, String> result = tenantSecrets.stream().collect(Collectors.toMap(TenantSecret::getTenantId, TenantSecret::getSecret, (oldKey, newKey) -> newKey, () -> new HashMap<>(tenantSecrets.size())));
        return result;
    }

    public Page<ComparedRevision<Tenant, String>> findTenantHistories(long tenantId, Pageable pageable) {
        // Appends descending revision order after the caller's sort, so revisions are newest first
        // within equal values of the caller's sort keys.
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), pageable.getSort().and(RevisionSort.desc()));
        return tenantDao.findComparedRevisions(tenantId, pageable);
    }

    /**
     * Pages tenant-package relations, loading only the listed attributes. The base attributes are
     * always requested. When the caller supplied attributes, the base ones are added into that
     * same set, which changes the caller's query object.
     */
    public Page<TenantServiceRel> tenantServicePackageList(TenantServiceRelModel.Request.Query query, Pageable pageable) {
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
     * Returns the DAO's result for the id directly; no not-found check is made here.
     */
    public TenantServiceRel getTenantServicePackageInfo(Long id) {
        TenantServiceRel tenantServiceRel = this.tenantServiceRelDao.searchById(id);
        return tenantServiceRel;
    }

    /**
     * Grants service packages to a tenant. Package ids come from the request, or from package
     * codes when no ids are given. Every id must match an existing package. Each package then ends
     * up with an active, undeleted relation, created or revived as needed.
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindTenantServicePackage(long tenantId, TenantModel.Request.TenantBindPackages request) {
        // Called only for its validation: a missing tenant makes `findById` throw before any
        // relation is touched.
        this.getTenantId(String.valueOf(tenantId), false);
        List<Long> packageIds = request.getPackageIds();
        if (CollectionUtils.isEmpty(packageIds)) {
            // Codes are resolved only when the id list is null or empty. Because of that, in
            // practice the result of the code lookup becomes the whole id list.
            List<Long> servicePackageIds = this.servicePackageDao.findServicePackageIdsByServicePackageCodes(request.getPackageCodes());
            if (packageIds != null) {
                packageIds =
                        Stream.concat(packageIds.stream(), servicePackageIds.stream()).collect(Collectors.toList());
            } else {
                packageIds = servicePackageIds;
            }
        }
        if (CollectionUtils.isEmpty(packageIds)) {
            throw new InvalidDataException("产品服务包ID或者产品服务包code不能同时为空");
        }
        // De-duplication keeps the size comparison below meaningful. For example, [5,5,7] becomes
        // [5,7], which is then compared against two loaded packages.
        packageIds = packageIds.stream().distinct().collect(Collectors.toList());
        List<ServicePackage> servicePackages = servicePackageDao.findAllById(packageIds);
        if (CollectionUtils.isEmpty(servicePackages)) {
            StringJoiner stringJoiner = new StringJoiner(",");
            packageIds.forEach(id -> stringJoiner.add(String.valueOf(id)));
            String message = "产品服务包" + stringJoiner + "不存在";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        if (packageIds.size() != servicePackages.size()) {
            // Runs only when some ids did not load, and throws for the first id without a matching
            // package.
            packageIds.forEach(id -> servicePackages.stream().filter(item -> item.getServicePackageId().equals(id)).findAny().orElseThrow(() -> new IllegalArgumentException("产品服务包ID" + id + "不存在")));
        }
        packageIds.forEach(id -> {
            Specification<TenantServiceRel> specification =
                    TenantServiceRelQueryHelper.queryOneSpecification(tenantId, id);
            Optional<TenantServiceRel> optionalTenantServiceRel = this.tenantServiceRelDao.findOne(specification);
            if (!optionalTenantServiceRel.isPresent()) {
                TenantServiceRel tenantServiceRel = new TenantServiceRel();
                tenantServiceRel.setTenantId(tenantId);
                tenantServiceRel.setServicePackageId(id);
                this.tenantServiceRelDao.saveAndFlush(tenantServiceRel);
            } else {
                TenantServiceRel tenantServiceRel = optionalTenantServiceRel.get();
                // An existing relation is revived only if it is disabled or soft-deleted. An
                // already active relation is left untouched, so granting twice is harmless.
                if (tenantServiceRel.getStatus() == 0 || tenantServiceRel.getDeleted() == 1) {
                    tenantServiceRel.setStatus(1);
                    tenantServiceRel.setDeleted(0);
                    this.tenantServiceRelDao.saveAndFlush(tenantServiceRel);
                }
            }
        });
    }

    /**
     * Soft-deletes the tenant's relations to the given packages: deleted = 1, status = 0. If some
     * requested id has no relation, it throws, and nothing is saved. The tenant key is resolved by
     * code or by numeric id through `getTenantId`.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindTenantServicePackages(String tenantId, Boolean byTenantCode, TenantModel.Request.ServicePackageList request) {
        Long tenantIdInDb = this.getTenantId(tenantId, byTenantCode);
        List<Long> packageIds = request.getPackageIds();
        List<TenantServiceRel> list = this.getTenantServiceRelList(tenantIdInDb, packageIds);
        // The relation lookup uses de-duplicated ids while this compares against the raw request
        // list. With [3,3], both bound to one relation, the sizes differ but the per-id check
        // passes for each id, so nothing throws.
        if (packageIds.size() != list.size()) {
            packageIds.forEach(packageId -> list.stream().filter(item -> item.getServicePackageId().equals(packageId)).findAny().orElseThrow(() -> new IllegalArgumentException("租户" + tenantId + "未绑定服务包" + packageId)));
        }
        list.forEach(item -> {
            item.setDeleted(1);
            item.setStatus(0);
        });
        this.tenantServiceRelDao.saveAll(list);
    }

    /**
     * Same soft delete as `unbindTenantServicePackages`, except that a tenant with none of the
     * packages bound is a silent no-op instead of an error.
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteTenantServicePackages(String tenantId, Boolean byTenantCode, TenantModel.Request.ServicePackageList request) {
        Long tenantIdInDb = this.getTenantId(tenantId, byTenantCode);
        List<Long> packageIds = request.getPackageIds();
        List<TenantServiceRel> list = this.getTenantServiceRelList(tenantIdInDb, packageIds);
        if (CollectionUtils.isNotEmpty(list)) {
            if (packageIds.size() != list.size()) {
                packageIds.forEach(packageId -> list.stream().filter(item -> item.getServicePackageId().equals(packageId)).findAny().orElseThrow(() -> new IllegalArgumentException("租户" + tenantId + "未绑定服务包" + packageId)));
            }
            list.forEach(item -> {
                item.setStatus(0);
                item.setDeleted(1);
            });
            this.tenantServiceRelDao.saveAll(list);
        }
    }

    /**
     * Soft-deletes every package relation the tenant has. An unknown tenant throws through
     * `findById`.
     */
    @Transactional(rollbackFor = Exception.class)
    public void unsubscribeTenantServicePackage(Long tenantId) {
        this.findById(tenantId);
        List<TenantServiceRel> list = this.tenantServiceRelDao.findAllByTenantId(tenantId);
        if (CollectionUtils.isNotEmpty(list)) {
            list.forEach(item -> {
                item.setStatus(0);
                item.setDeleted(1);
            });
            this.tenantServiceRelDao.saveAll(list);
        }
    }

    /**
     * Sets the status and comments on the tenant's relations for the given packages. Unbound ids
     * throw before anything is saved. Relations are looked up by tenant and package only, so
     * soft-deleted ones can be updated too.
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeTenantServicePackageStatus(long tenantId, TenantModel.Request.ChangePackageStatus request) {
        List<Long> packageIds = request.getPackageIds();
        packageIds = packageIds.stream().distinct().collect(Collectors.toList());
        List<TenantServiceRel> list = this.tenantServiceRelDao.findAllByTenantIdAndServicePackageId(tenantId, packageIds);
        if (packageIds.size() != list.size()) {
            packageIds.forEach(packageId -> list.stream().filter(item -> item.getServicePackageId().equals(packageId)).findAny().orElseThrow(() -> new IllegalArgumentException("租户" + tenantId + "未绑定服务包" + packageId)));
        }
        if (CollectionUtils.isNotEmpty(list)) {
            list.forEach(item -> {
                item.setStatus(request.getStatus());
                item.setComments(request.getComments());
            });
            this.tenantServiceRelDao.saveAll(list);
        }

    }

    /**
     * Pages a tenant's package relations, including the linked app, package and tenant. The tenant
     * id and attribute set on the query are overwritten, and `tenantServicePackageList` then adds
     * the base attributes. The repeated "createrId" collapses in the set.
     */
    public Page<TenantServiceRel> getTenantServiceByTenantId(long tenantId, TenantServiceRelModel.Request.Query query, Pageable pageable) {
        query.setTenantId(tenantId);
        query.setAttributes(
                Stream.of(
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
                ).collect(Collectors.toSet())
        );
        return this.tenantServicePackageList(query, pageable);
    }

    private Long getTenantIdByTenantCode(String tenantCode) {
        return this.tenantDao.findTenantIdByTenantCode(tenantCode);
    }

    /**
     * 去重
     *
     * @param list list
     */
    private void removeDuplicates(List<Long> list) {
        Set<Long> set = new HashSet<>(list);
        list.clear();
        list.addAll(set);
    }

    /**
     * Resolves a tenant key to a stored id. With `byTenantCode` true, the key is looked up as a
     * code, and a null result throws `InvalidDataException`. Otherwise, including when the flag is
     * null, the key must parse as a long: "abc" throws `IllegalArgumentException`, and "42" with
     * no tenant 42 throws the `IllegalArgumentException` from `find`.
     */
    public Long getTenantId(String tenantKey, Boolean byTenantCode) {
        Long tenantIdInDb;
        if (byTenantCode != null && byTenantCode) {
            tenantIdInDb = getTenantIdByTenantCode(tenantKey);
        } else {
            try {
                long tenantId = Long.parseLong(tenantKey);
                tenantIdInDb = findById(tenantId).getTenantId();
            } catch (NumberFormatException e) {
                log.warn("tenantId:{}, e:{}", tenantKey, e.toString());
                String message = "错误的tenantId:" + tenantKey;
                throw new IllegalArgumentException(message);
            }
        }
        if (tenantIdInDb == null) {
            throw new InvalidDataException(MessageFormat.format("未找到租户实体({0})", tenantKey));
        }
        return tenantIdInDb;
    }

    /**
     * Queries with de-duplicated package ids. Callers compare the returned size against their own,
     * possibly duplicated, list.
     */
    private List<TenantServiceRel> getTenantServiceRelList(Long tenantId, List<Long> packageIdList) {
        packageIdList = packageIdList.stream().distinct().collect(Collectors.toList());
        return this.tenantServiceRelDao.findAllByTenantIdAndServicePackageId(tenantId, packageIdList);
    }

    /**
     * Returns the resources of every resource set reachable through the tenant's package
     * relations. Only `resourcesetId` is loaded for each relation, and the relation status is not
     * filtered here. A tenant with no relations yields an empty list; an unknown tenant throws.
     */
    public List<Resource> findTenantResourceSet(Long tenantId) {
        this.findById(tenantId);
        TenantServiceRelModel.Request.Query tenantServiceRelQuery = TenantServiceRelModel.Request.Query.builder()
                .tenantId(tenantId)
                .attributes(Stream.of("resourcesetId").collect(Collectors.toSet()))
                .build();
        List<TenantServiceRel> tenantServiceRels = this.tenantServiceRelDao.findAttributes(tenantServiceRelQuery, Sort.unsorted());
        if (CollectionUtils.isEmpty(tenantServiceRels)) {
            return Collections.emptyList();
        }
        List<Long> resourceSetIds = tenantServiceRels.stream().map(TenantServiceRel::getResourcesetId).collect(Collectors.toList());
        return this.resourceService.listByResourcesetIds(resourceSetIds);
    }


    /**
     * Loads the admin users of the given tenants in one query. Only a few attributes are fetched
     * (id, tenant, name, account, role org name), so other fields of the returned users are not
     * loaded. An empty or null id set short-circuits to an empty list.
     */
    public List<User> findAdminsByTenantIds(Set<Long> tenantIds) {
        if (CollectionUtils.isEmpty(tenantIds)) {
            return Collections.emptyList();
        }
        UserModel.Request.Query query = UserModel.Request.Query.builder()
                .tenantIds(tenantIds)
                .isTenantAdmin(Boolean.TRUE)
                .attributes(Stream.of("id", "tenantId", "userName", "accountId", "account", "roleOrgName").collect(Collectors.toSet()))
                .build();
        List<User> admins = this.userDao.listAttributes(query, Sort.unsorted());
        return admins;
    }

    /**
     * Copies each user into a fresh `UserDto` with `BeanUtils`, keeping the input order.
     */
    public List<UserDto> convertAdmins(List<User> users) {
        List<UserDto> userDtos = new ArrayList<>();
        for (User user : users) {
            UserDto userDto = new UserDto();
            BeanUtils.copyProperties(user, userDto);
            userDtos.add(userDto);
        }
        return userDtos;
    }

    /**
     * Pushes the tenant's active packages down to every company org of the tenant. For each
     * (company, package) pair, a matching company relation that is not active is re-enabled; if
     * there is none, a new active one is created. For example, 2 companies and 3 packages give 6
     * pairs to check. It returns early when the tenant has no active packages or no company orgs.
     */
    @Transactional(rollbackFor = Exception.class)
    public void overwritePackages(long tenantId) {
        List<TenantServiceRel> tenantServiceRels = this.tenantServiceRelDao.findAttributes(TenantServiceRelModel.Request.Query.builder().tenantId(tenantId).status(1).attributes(Stream.of("servicePackageId").collect(Collectors.toSet())).build(), Sort.unsorted());
        Set<Long> packageIds = tenantServiceRels.stream().map(TenantServiceRel::getServicePackageId).filter(Objects::nonNull).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(packageIds)) {
            return;
        }
        List<OrgStruct> companyOrgs = this.orgStructDao.listAttributes(OrgModel.Request.Query.builder().tenantId(tenantId).orgType(OrgType.COMPANY.getValueStr()).attributes(Stream.of("orgId", "companyId").collect(Collectors.toSet())).build(), Sort.unsorted());
        Set<Long> companyIds = companyOrgs.stream().map(OrgStruct::getCompanyId).filter(Objects::nonNull).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(companyIds)) return;
        List<CompanyServiceRel> existsRels = this.companyServiceRelDao.findAttributes(CompanyServiceRelModel.Request.Query.builder().tenantId(tenantId).companyIds(companyIds).attributes(Stream.of("root").collect(Collectors.toSet())).build(), Sort.unsorted());
        List<CompanyServiceRel> savingCompanyServiceRels = new ArrayList<>();
        companyIds.forEach(companyId -> packageIds.forEach(packageId -> {
            // `noneMatch` stops at the first relation matching the pair. Only that relation is
            // re-enabled, and a pair with any existing relation never gets a new one, whatever the
            // status.
            boolean noneMatch = existsRels.stream().noneMatch(existsRel -> {
                if (Objects.equals(existsRel.getServicePackageId(), packageId) && Objects.equals(existsRel.getCompanyId(), companyId)) {
                    if (existsRel.getStatus() != 1) {
                        existsRel.setRemarks("租户服务包覆盖到所有公司服务包");
                        existsRel.setStatus(1);
                        savingCompanyServiceRels.add(existsRel);
                    }
                    return true;
                } else {
                    return false;

                }
            });
            if (noneMatch) {
                CompanyServiceRel companyServiceRel = new CompanyServiceRel();
                companyServiceRel.setServicePackageId(packageId);
                companyServiceRel.setCompanyId(companyId);
                companyServiceRel.setTenantId(tenantId);
                companyServiceRel.setRemarks("租户服务包覆盖到所有公司服务包");
                companyServiceRel.setStatus(1);
                savingCompanyServiceRels.add(companyServiceRel);
            }
        }));
        // Re-enabled and new relations are saved together in one `saveAll` call, and only when
        // there is something to write.
        if (CollectionUtils.isNotEmpty(savingCompanyServiceRels)) {
            this.companyServiceRelDao.saveAll(savingCompanyServiceRels);
        }
    }

}
