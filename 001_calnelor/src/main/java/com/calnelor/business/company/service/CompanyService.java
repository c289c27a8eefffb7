/*
 * Reads, writes and enriches company records through JPA repositories. Query methods return
 * Company entities, and on request fill them with extensions, tenant relations, host-tenant orgs,
 * linked tenants, a tenant's identity, and tags. Write methods validate extension lists, copy
 * request models onto an existing or new entity, and save extensions in the same transaction.
 * Other methods link service packages and org company numbers by diffing the requested ids against
 * stored rows, import configuration flags from a spreadsheet, and apply taxware messages to quota
 * fields. One method moves a company and its old tenant's users, roles and org links to another
 * tenant, logging each change as an old/new pair.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.CompanyServiceRelModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.api.model.TagModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.api.model.UserModel;
import com.calnelor.api.model.org.OrgCompanyNoModel;
import com.calnelor.business.company.dto.CompanyTaxwareDto;
import com.calnelor.business.company.dto.LimitInfo;
import com.calnelor.business.company.dto.TenantCompany;
import com.calnelor.business.file.service.FileService;
import com.calnelor.business.log.service.LogService;
import com.calnelor.business.messagebus.CompanyPubService;
import com.calnelor.business.messagebus.OrgPubService;
import com.calnelor.business.tag.service.TagService;
import com.calnelor.constants.BusinessTypeEnum;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.CompanyTenantRelDao;
import com.calnelor.dao.OrgCompanyNoDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.OrgUserRelDao;
import com.calnelor.dao.RoleDao;
import com.calnelor.dao.RoleUserRelDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.UserDao;
import com.calnelor.domain.company.CompanyConfigurationDto;
import com.calnelor.domain.company.CompanyExtensionDto;
import com.calnelor.domain.company.CompanyPackage;
import com.calnelor.domain.company.Relation;
import com.calnelor.domain.log.SystemLogDTO;
import com.calnelor.dto.company.CompanyServicePackageDTO;
import com.calnelor.dto.org.CompanyTenantDto;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyExtension;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.CompanyServiceRel_;
import com.calnelor.entity.CompanyTenantRel;
import com.calnelor.entity.CompanyTenantRel_;
import com.calnelor.entity.OrgCompanyNo;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.OrgUserRel;
import com.calnelor.entity.Role;
import com.calnelor.entity.RoleUserRel;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tag;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantCompanyRel;
import com.calnelor.entity.TenantCompanyRel_;
import com.calnelor.entity.User;
import com.calnelor.enums.ActionCodeEnum;
import com.calnelor.enums.TagEntityTypeEnum;
import com.calnelor.mapstruct.CompanyMapper;
import com.calnelor.mapstruct.OrgStructMapper;
import com.calnelor.query.CompanyQueryHelper;
import com.calnelor.query.OrgCompanyNoQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.query.RoleUserRelQueryHelper;
import com.calnelor.query.TenantQueryHelper;
import com.calnelor.security.login.exception.IllegalInputArgumentException;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.excel.ExcelUtils;
import com.calnelor.utils.excel.exception.ImportException;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.envers.domain.ComparedRevision;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.utils.uuid.UUID;
import io.geewit.web.utils.JsonUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.criteria.Predicate;
import javax.validation.Validator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.history.RevisionSort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

/**
 * 公司/供应商
 */
@Service
public class CompanyService {

    private static final Logger log = LoggerFactory.getLogger(CompanyService.class);

    /**
     * Main company repository. This class uses it for attribute-limited pages and lists, revision
     * lookups, audit counts, package queries and the rows that still need tenant-company links.
     */
    private final CompanyDao companyDao;

    /**
     * Rows linking a tenant, a company and a service package. bindPackages diffs against them, and
     * moveAll moves them to the new tenant with one batch update.
     */
    private final CompanyServiceRelDao companyServiceRelDao;

    /**
     * Tenant-company binding rows. moveAll rewrites their tenant id, saveTenantCompany and the
     * async method insert them, and findTenantCompanyAll reads them positionally.
     */
    private final TenantCompanyRelDao tenantCompanyRelDao;

    private final TenantDao tenantDao;

    /**
     * Used only to confirm that a requested package id exists before a CompanyServiceRel is built
     * for it.
     */
    private final ServicePackageDao servicePackageDao;

    /**
     * Company numbers attached to an org structure. saveCompanyNos enforces that a number is held
     * by at most one org within a tenant.
     */
    private final OrgCompanyNoDao orgCompanyNoDao;

    /**
     * Bean Validation instance passed to ExcelUtils.validField for each imported configuration
     * row.
     */
    private final Validator validator;

    /**
     * Uploads a sheet built from import error messages. The returned file id becomes the import
     * response result.
     */
    private final FileService fileService;

    private final OrgStructDao orgStructDao;

    private final UserDao userDao;

    private final RoleDao roleDao;

    private final RoleUserRelDao roleUserRelDao;

    private final OrgUserRelDao orgUserRelDao;

    /**
     * Upper bound in characters for each extension key and each extension value. checkExtensions
     * rejects a key or value of 65 characters or more.
     */
    private final int MAX_LENT = 64;

    private final CompanyExtensionService companyExtensionService;

    private final CompanyPubService companyPubService;

    private final OrgPubService orgPubService;

    /**
     * Read by fillCompanyRelations for the relation rows of a company, optionally narrowed by
     * tenant id.
     */
    private final CompanyTenantRelDao companyTenantRelDao;

    /**
     * Same repository type as companyTenantRelDao. fillRelInfos and changeHostTenant read relation
     * rows through this handle.
     */
    private final CompanyTenantRelDao relDao;

    /**
     * Receives every old/new pair produced by moveAll in one batch, under the batch id created
     * there.
     */
    private final LogService logService;

    /**
     * Supplies the tags shown on companies in one batched query, and stores tag bindings for a
     * company.
     */
    private final TagService tagService;

    /**
     * natureTaxPayer text in a taxware message that maps to taxpayerQualificationType 1.
     * SMALL_TAX_PAYER maps to 2.
     */
    private static final String NORMAL_TAX_PAYER = "NormalTaxPayer";

    private static final String SMALL_TAX_PAYER = "SmallTaxPayer";

    /**
     * Constructor injection: every collaborator is stored in a final field and never reassigned,
     * so the service keeps no other mutable state.
     */
    public CompanyService(
            CompanyDao companyDao,
            CompanyServiceRelDao companyServiceRelDao,
            TenantCompanyRelDao tenantCompanyRelDao,
            TenantDao tenantDao,
            ServicePackageDao servicePackageDao,
            OrgCompanyNoDao orgCompanyNoDao,
            Validator validator,
            FileService fileService,
            OrgStructDao orgStructDao,
            UserDao userDao,
            RoleDao roleDao,
            RoleUserRelDao roleUserRelDao,
            OrgUserRelDao orgUserRelDao,
            CompanyExtensionService companyExtensionService,
            CompanyPubService companyPubService,
            OrgPubService orgPubService,
            CompanyTenantRelDao companyTenantRelDao,
            CompanyTenantRelDao relDao,
            LogService logService,
            TagService tagService) {
        this.companyDao = companyDao;
        this.companyServiceRelDao = companyServiceRelDao;
        this.tenantCompanyRelDao = tenantCompanyRelDao;
        this.tenantDao = tenantDao;
        this.servicePackageDao = servicePackageDao;
        this.orgCompanyNoDao = orgCompanyNoDao;
        this.validator = validator;
        this.fileService = fileService;
        this.orgStructDao = orgStructDao;
        this.userDao = userDao;
        this.roleDao = roleDao;
        this.roleUserRelDao = roleUserRelDao;
        this.orgUserRelDao = orgUserRelDao;
        this.companyExtensionService = companyExtensionService;
        this.companyPubService = companyPubService;
        this.orgPubService = orgPubService;
        this.companyTenantRelDao = companyTenantRelDao;
        this.relDao = relDao;
        this.logService = logService;
        this.tagService = tagService;
    }

    /**
     * 分页查询
     *
     * @param query
     * @param pageable
     * @return
     */
    public Page<Company> page(CompanyModel.Request.Query query, Pageable pageable) {
        // The repository pages the bare entities first. fillCompanies then calls postLoad on each
        // row and attaches tags for the whole page with a single tag query keyed by the page's
        // company ids.
        final Page<Company> page = companyDao.pageAttributes(query, pageable);
        fillCompanies(page.getContent());

        // A positive tenantId alone opens the enrichment block, even when no extend parameter was
        // given. Every company on the page then gets that tenant's id, name and code copied onto
        // it.
        final boolean enableTenant = query.getTenantId() != null && query.getTenantId() > 0L;

        if (StringUtils.isNotBlank(query.getWithExtendParams()) || enableTenant) {
            // Comma-separated options such as "extensions, Tenants". Each token is trimmed and
            // compared ignoring case, unknown tokens are ignored, and repeats change nothing.
            // StringUtils.split returns null for a null input, which ArrayUtils.isNotEmpty treats
            // as empty. Example: "relations,hostOrgs" with tenantId 0 enables only the relation
            // and host-org loaders and skips the tenant lookup.
            final String[] withExtendParamArray = StringUtils.split(query.getWithExtendParams(), ",");
            boolean enableExtensions = false;
            boolean enableRelations = false;
            boolean enableHostOrgs = false;
            boolean enableTenants = false;
            if (ArrayUtils.isNotEmpty(withExtendParamArray)) {
                for (String withExtendParam : withExtendParamArray) {
                    withExtendParam = withExtendParam.trim();
                    if (!enableExtensions && "extensions".equalsIgnoreCase(withExtendParam)) {
                        enableExtensions = true;
                    } else if (!enableRelations && "relations".equalsIgnoreCase(withExtendParam)) {
                        enableRelations = true;
                    } else if (!enableHostOrgs && "hostOrgs".equalsIgnoreCase(withExtendParam)) {
                        enableHostOrgs = true;
                    } else if (!enableTenants && "tenants".equalsIgnoreCase(withExtendParam)) {
                        enableTenants = true;
                    }
                }
            }
            if (enableExtensions || enableRelations || enableHostOrgs || enableTenants || enableTenant) {
                Tenant tenant = null;
                if (enableTenant) {
                    // An unknown tenant id gives null here. fillTenant is then skipped for every
                    // row rather than the page failing.
                    tenant = tenantDao.findById(query.getTenantId()).orElse(null);
                }

                // The loaders run per company. Within each iteration the relation loader runs
                // before fillTenant, so it sees only the tenantId the entity already carried, and
                // each enabled option adds its queries for every row on the page.
                for (Company company : page) {
                    if (enableExtensions) {
                        fillCompanyExtentions(company);
                    }
                    if (enableRelations) {
                        fillCompanyRelations(company);
                    }
                    if (enableHostOrgs) {
                        fillHostOrgs(company);
                    }
                    if (enableTenants) {
                        fillTenants(company);
                    }
                    if (tenant != null) {
                        fillTenant(company, tenant);
                    }
                }

            }
        }

        return page;
    }

    /**
     * Unlike the query-based overload, returns entities exactly as the repository yields them,
     * with no postLoad call, no tags and no extended data.
     */
    public Page<Company> page(Specification<Company> specification, Pageable pageable) {
        return this.companyDao.findAll(specification, pageable);
    }

    /**
     * Attribute-limited list straight from the repository, with no tag or extension filling.
     */
    public List<Company> list(CompanyModel.Request.Query query, Sort sort) {
        return companyDao.listAttributes(query, sort);
    }

    /**
     * 根据公司税号查询公司
     *
     * @param taxNum
     * @return
     */
    public List<Company> findByTaxNum(String taxNum) {
        // Only companies with status 1 and this tax number match. The first match gets its tenants
        // filled and is returned in a one-element list, and an empty list means there is no such
        // company.
        CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setTaxNum(taxNum);
        query.setStatus(1);
        Specification<Company> specification = CompanyQueryHelper.querySpecification(query);
        List<Company> companies = companyDao.findAll(specification);

        if (!companies.isEmpty()) {
            Company company = companies.get(0);

            fillTenants(company); // fill tenants

            return Stream.of(company).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    /**
     * 填充母公司组织列表数据
     *
     * @param company
     */
    private void fillHostOrgs(Company company) {
        // 填充母公司组织列表数据
        if (company.getHostTenantId() != null && company.getHostTenantId() > 0L
                && company.getCompanyId() != null && company.getCompanyId() > 0L) {
            // Runs only when both hostTenantId and companyId are positive, otherwise hostOrgs is
            // left as it was. It loads the company's status-1 orgs under its host tenant, passes
            // each through OrgStructMapper.copy, and attaches the mapped results rather than the
            // queried entities.
            OrgModel.Request.Query query = new OrgModel.Request.Query();
            query.setCompanyId(company.getCompanyId());
            query.setTenantId(company.getHostTenantId());
            query.setStatus(1);
            List<OrgStruct> hostOrgEntities = orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
            List<OrgStruct> hostOrgs = new ArrayList<>(hostOrgEntities.size());
            for (final OrgStruct hostOrgEntity : hostOrgEntities) {
                OrgStruct hostOrg = OrgStructMapper.INSTANCE.copy(hostOrgEntity);
                hostOrgs.add(hostOrg);
            }
            company.setHostOrgs(hostOrgs);
        }
    }

    /**
     * 根据参数填充公司数据
     *
     * @param company
     * @param withExtendParams
     */
    private void fillCompany(Company company, Set<String> withExtendParams) {
        // A null company or an empty or null option set returns at once. Otherwise the same four
        // tokens as the paged query enable loaders, which then run in a fixed order: extensions,
        // relations, host orgs, tenants.
        if (company == null) {
            return;
        }
        if (withExtendParams == null || withExtendParams.isEmpty()) {
            return;
        }
        boolean enableExtensions = false;
        boolean enableRelations = false;
        boolean enableHostOrgs = false;
        boolean enableTenants = false;
        for (String withExtendParam : withExtendParams) {
            withExtendParam = withExtendParam.trim();
            if (!enableExtensions && "extensions".equalsIgnoreCase(withExtendParam)) {
                enableExtensions = true;
                continue;
            }
            if (!enableRelations && "relations".equalsIgnoreCase(withExtendParam)) {
                enableRelations = true;
                continue;
            }
            if (!enableHostOrgs && "hostOrgs".equalsIgnoreCase(withExtendParam)) {
                enableHostOrgs = true;
                continue;
            }
            if (!enableTenants && "tenants".equalsIgnoreCase(withExtendParam)) {
                enableTenants = true;
            }
        }

        // 填充公司配置数据
        if (enableExtensions) {
            fillCompanyExtentions(company);
        }
        // 填充公司关联关系数据
        if (enableRelations) {
            fillCompanyRelations(company);
        }
        // 填充母公司组织列表数据
        if (enableHostOrgs) {
            fillHostOrgs(company);
        }
        if (enableTenants) {
            fillTenants(company);
        }
    }

    /**
     * 填充公司关联的租户数据
     *
     * @param company
     */
    private void fillTenants(Company company) {
        if (company == null) {
            return;
        }
        // Queries tenants with status 1 for this company id through TenantQueryHelper, drops null
        // entries, and always replaces company.tenants. An empty result therefore overwrites any
        // earlier list with an empty one.
        final TenantModel.Request.Query tenantQuery = new TenantModel.Request.Query();
        tenantQuery.setCompanyId(company.getCompanyId());
        tenantQuery.setStatus(1);
        final Specification<Tenant> tenantSpecification = TenantQueryHelper.querySpecification(tenantQuery);
        final List<Tenant> tenants = tenantDao.findAll(tenantSpecification);
        company.setTenants(tenants.stream().filter(Objects::nonNull).collect(Collectors.toList()));
    }

    /**
     * 填充公司配置数据
     *
     * @param company
     */
    private void fillCompanyExtentions(Company company) {
        if (company == null) {
            return;
        }
        // Extensions are set only when at least one exists, so a company without extensions keeps
        // whatever value the field already held. The collector is typed to CompanyExtensionDto,
        // which compiles because CompanyExtension is assignable to it.
        final List<CompanyExtension> extensions = companyExtensionService.findByCompanyId(company.getCompanyId());
        if (CollectionUtils.isNotEmpty(extensions)) {
            List<CompanyExtensionDto> extensionDtos = extensions.stream().filter(Objects::nonNull).collect(Collectors.toList());
            company.setExtensions(extensionDtos);
        }
    }

    /**
     * 填充公司关联关系数据
     *
     * @param company
     */
    private void fillCompanyRelations(Company company) {
        // Builds one Relation per company-tenant row whose related tenant has a status-1 org of
        // this company. Each Relation carries that tenant's name and code and the company's orgs
        // in it. A null or zero companyId, or a company with no such org, returns before any
        // assignment, leaving relations untouched.
        if (company == null || company.getCompanyId() == null || company.getCompanyId() == 0L) {
            return;
        }
        OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
        orgQuery.setCompanyId(company.getCompanyId());
        orgQuery.setStatus(1);
        Specification<OrgStruct> orgSpecification = OrgQueryHelper.querySpecification(orgQuery);
        List<OrgStruct> orgs = orgStructDao.findAll(orgSpecification);
        if (orgs.isEmpty()) {
            return;
        }
        // Takes tenant ids from every org, duplicates included. The tenant query then narrows them
        // to status-1 tenants.
        Long[] tenantIdArray = orgs.stream().map(OrgStruct::getTenantId).toArray(Long[]::new);
        if (ArrayUtils.isEmpty(tenantIdArray)) {
            return;
        }
        TenantModel.Request.Query tenantQuery = new TenantModel.Request.Query();
        tenantQuery.setTenantIds(tenantIdArray);
        tenantQuery.setStatus(1);
        Specification<Tenant> tenantSpecification = TenantQueryHelper.querySpecification(tenantQuery);
        List<Tenant> tenants = tenantDao.findAll(tenantSpecification);
        Set<Relation<OrgStruct>> relations = new HashSet<>();

        List<CompanyTenantRel> rels;
        // With a positive tenantId already on the company, for example one set by fillTenant in
        // revisionInfo, rows are read through findCompanyIdAndRelatedTenantId with that id.
        // Otherwise every relation row of the company is used.
        if (company.getTenantId() != null && company.getTenantId() > 0) {
            rels = companyTenantRelDao.findCompanyIdAndRelatedTenantId(company.getCompanyId(), company.getTenantId());
        } else {
            rels = companyTenantRelDao.findByCompanyId(company.getCompanyId());
        }
        for (CompanyTenantRel rel : rels) {
            Relation<OrgStruct> relation = new Relation<>();
            relation.setTenantId(rel.getRelatedTenantId());

            // A row whose related tenant is not among the loaded tenants is skipped. Example: orgs
            // in tenants 5 and 7, and relation rows to 7 and 9, give one Relation for tenant 7
            // that holds the two tenant-7 orgs.
            Tenant tenant = tenants.stream()
                    .filter(t -> Objects.equals(t.getTenantId(), relation.getTenantId()))
                    .findAny()
                    .orElse(null);
            if (tenant == null) {
                continue;
            }
            relation.setTenantName(tenant.getTenantName());
            relation.setTenantCode(tenant.getTenantCode());

            Set<OrgStruct> relatedOrgs = orgs.stream()
                    .filter(o -> Objects.equals(o.getTenantId(), relation.getTenantId()))
                    .collect(Collectors.toSet());

            relation.setOrgs(relatedOrgs);
            // Relations are gathered in a HashSet and assigned after the loop. When rows exist but
            // none match, relations is replaced with an empty set.
            relations.add(relation);
        }

        company.setRelations(relations);
    }

    /**
     * Copies the tenant's id, name and code onto the company. In revisionInfo this runs before
     * fillCompany, so fillCompanyRelations narrows its rows by that tenant id. In the paged query
     * it runs after the relation loader for each row.
     */
    private void fillTenant(Company company, Tenant tenant) {
        company.setTenantId(tenant.getTenantId());
        company.setTenantName(tenant.getTenantName());
        company.setTenantCode(tenant.getTenantCode());
    }

    public List<Company> list(Specification<Company> specification, Sort sort) {
        return this.companyDao.findAll(specification, sort);
    }

    /**
     * 根据公司税号查找公司
     *
     * @param taxNum
     * @return
     */
    public Optional<Company> findOneByTaxNum(String taxNum) {
        // Null or blank tax numbers are rejected before any query. No status filter is set, unlike
        // findByTaxNum, so a company with any status can be returned.
        if (StringUtils.isBlank(taxNum)) {
            throw new IllegalArgumentException("公司税号不能为空");
        }
        return companyDao.findOne(CompanyModel.Request.Query.builder().taxNum(taxNum).build());
    }

    /**
     * No blank check and no status filter. findCompanyByTaxNum relies on getting every company
     * with the number so that it can detect duplicates.
     */
    public List<Company> findListByTaxNum(String taxNum) {
        return companyDao.listAttributes(CompanyModel.Request.Query.builder().taxNum(taxNum).build(), Sort.unsorted());
    }

    /**
     * 编辑公司
     *
     * @param companyId
     * @param model
     * @param <C>
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public <C extends CompanyModel.Request.Save> Company update(final long companyId, final C model) {
        // Validates extensions, forces the path id into the model, then calls save with overwrite
        // on. An existing company is updated, and an id that finds nothing falls back to the
        // tax-number lookup or creates a new row.
        checkExtensions(model.getExtensions());
        model.setCompanyId(companyId);
        final Company company = save(model, Boolean.TRUE, Boolean.FALSE);

        // save has already passed these extensions to batchSave with isOverwrite true. The set
        // returned by this call is what gets attached to the returned entity, and only when it is
        // non-empty.
        final Set<CompanyExtension> extensions = this.companyExtensionService.batchSave(company.getCompanyId(), model.getExtensions(), Boolean.TRUE);
        if (CollectionUtils.isNotEmpty(extensions)) {
            company.setExtensions(new ArrayList<>(extensions));
        }

        // Binds tags with the path companyId. A null or empty tagIds list returns before any call
        // to tagService.
        bindCompanyTag(companyId, model.getTagIds());

        return company;
    }

    @Transactional(rollbackFor = Exception.class)
    public Company save(final CompanyModel.Request.Save model, boolean isOverwrite, final boolean isOverwriteSecondaryCompany) {
        // Runs before any lookup, so an invalid extension list aborts before a query or write
        // happens.
        checkExtensions(model.getExtensions());

        // Lookup order: by companyId when it is positive, then by taxNum when the id found nothing
        // or was absent. The tax-number step throws if two or more companies share the number.
        Optional<Company> optionalCompany = Optional.empty();
        if (model.getCompanyId() != null && model.getCompanyId() > 0L) {
            optionalCompany = companyDao.findOne(CompanyModel.Request.Query.builder()
                    .companyId(model.getCompanyId())
                    .build());
        }
        if (!optionalCompany.isPresent() && StringUtils.isNotBlank(model.getTaxNum())) {
            optionalCompany = this.findCompanyByTaxNum(model.getTaxNum());
        }

        // Identity, relation collections and the host tenant are never copied from the model. The
        // set is mutable because the secondary-company case adds more property names below.
        final Set<String> ignoreProperties = Stream.of("companyId", "orgs", "tenants", "companyNos", "hostTenant", "hostTenantId").collect(Collectors.toSet());

        final Company companyEntity;
        if (optionalCompany.isPresent()) {
            // For an existing company: with neither flag set it is returned untouched and its
            // extensions are not saved. With isOverwrite, a blank name, code or tax number is
            // turned into null before the copy. With isOverwriteSecondaryCompany, name, code and
            // tax number are excluded from the copy. Example: isOverwrite false and secondary true
            // keeps the stored name even when the model carries a different one.
            if (!isOverwrite && !isOverwriteSecondaryCompany) {
                return optionalCompany.get();
            }
            if (isOverwrite) {
                if (StringUtils.isBlank(model.getCompanyName())) {
                    model.setCompanyName(null);
                }
                if (StringUtils.isBlank(model.getCompanyCode())) {
                    model.setCompanyCode(null);
                }
                if (StringUtils.isBlank(model.getTaxNum())) {
                    model.setTaxNum(null);
                }
            }
            companyEntity = optionalCompany.get();
            if (isOverwriteSecondaryCompany) {
                // 不更新公司名称、临时公司代码、公司税号
                ignoreProperties.addAll(Stream.of("companyCode", "companyName", "taxNum")
                        .collect(Collectors.toSet()));
            }
        } else {
            log.info("未根据参数, companyId = {}, companyCode = {}, taxNum = {}, companyName = {}, 查到实体"
                    , model.getCompanyId()
                    , model.getCompanyCode()
                    , model.getTaxNum()
                    , model.getCompanyName()
            );
            companyEntity = new Company();
        }
        // Copies every model property not in the ignore set onto the found entity, or onto the new
        // empty one.
        BeanUtils.copyProperties(model, companyEntity, ignoreProperties.toArray(new String[]{}));

        // hostTenantId is in the ignore set, so it is assigned only here, for an entity without an
        // id whose host tenant is unset and whose model supplies one.
        if (companyEntity.getCompanyId() == null && companyEntity.getHostTenantId() == null && model.getHostTenantId() != null) {
            companyEntity.setHostTenantId(model.getHostTenantId());
        }
        final Company company = companyDao.save(companyEntity);

        // Extensions are saved with the caller's isOverwrite flag. In the secondary-company path
        // with isOverwrite false, that flag is false.
        companyExtensionService.batchSave(company.getCompanyId(), model.getExtensions(), isOverwrite);

        return company;
    }

    /**
     * Returns early for a null or zero id or an empty tag list. Passing an empty list therefore
     * never reaches bindTagRel and cannot remove existing bindings.
     */
    public void bindCompanyTag(Long companyId, List<Long> tags) {
        if (Objects.isNull(companyId) || companyId == 0L || CollectionUtils.isEmpty(tags)) {
            return;
        }
        TagModel.Request.Bind bind = new TagModel.Request.Bind();
        bind.setId(companyId);
        bind.setTagIds(tags);
        bind.setType(TagEntityTypeEnum.COMPANY.getType());
        tagService.bindTagRel(bind);
    }

    /**
     * Empty result when no company has the number, and the single match when exactly one does. Two
     * or more companies with the number, of any status, log a warning and throw
     * IllegalArgumentException, which aborts the surrounding save.
     */
    protected Optional<Company> findCompanyByTaxNum(final String taxNum) {
        List<Company> companies = this.findListByTaxNum(taxNum);
        if (CollectionUtils.isEmpty(companies)) {
            return Optional.empty();
        } else if (companies.size() > 1) {
            final String message = "已存在2个公司税号(" + taxNum + ")的公司";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }
        return companies.stream().findFirst();
    }

    /**
     * 根据租户id和公司id查找公司
     *
     * @param tenantId
     * @param companyId
     * @return
     */
    public Company findByTenantIdAndId(final long tenantId, final long companyId) {
        // Tenant and company ids are applied in one query. A company that is not matched under
        // this tenant produces the same exception as a company that does not exist at all.
        return companyDao.findOne(CompanyModel.Request.Query.builder()
                .tenantId(tenantId)
                .companyId(companyId)
                .build()
        ).orElseThrow(() -> {
            return new IllegalArgumentException("租户(" + tenantId + ")下, 未找到公司(" + companyId + ") !");
        });
    }

    /**
     * 根据公司id查找公司
     *
     * @param companyId
     * @return
     */
    public Company findById(final long companyId) {
        // Throws IllegalArgumentException instead of returning null. deleteById, updateStatus,
        // moveAll, changeHostTenant and others rely on this to stop before they change anything.
        final Company company = companyDao.findOne(CompanyModel.Request.Query.builder()
                .companyId(companyId)
                .build()
        ).orElseThrow(() -> {
            return new IllegalArgumentException("未找到公司实体(" + companyId + ")");
        });
        return company;
    }

    /**
     * Same lookup as findById, but a missing company raises IllegalInputArgumentException with
     * code "USERCM0001". The requested extras are then filled, and no tags or postLoad are
     * applied.
     */
    public Company findCompanyWithExtension(long companyId, Set<String> withExtendParams) {
        final Company company = this.companyDao.findOne(CompanyModel.Request.Query.builder()
                .companyId(companyId)
                .build()
        ).orElseThrow(() -> new IllegalInputArgumentException("USERCM0001", "公司不存在:" + companyId));
        this.fillCompany(company, withExtendParams);
        return company;
    }


    /**
     * Loads the current company. When a revision date is given, the revision found for that date
     * is applied through CompanyMapper.updateCompany. Any exception from the history lookup or
     * mapping is only logged as a warning, and the current state is kept.
     */
    public Company findByIdAndRevisionDate(final long companyId, final Date revisionDate, Set<String> withExtendParams) {
        final Company company = this.companyDao.findOne(CompanyModel.Request.Query.builder()
                .companyId(companyId)
                .build()
        ).orElseThrow(() -> {
            return new IllegalArgumentException("未找到公司实体(" + companyId + ")");
        });
        if (revisionDate != null) {
            try {
                Company historyCompany = this.companyDao.findRevisionByLastUpdateTime(companyId, revisionDate);
                if (historyCompany != null) {
                    // Called with the historical entity first and the loaded company second. The
                    // loaded company is the object returned, so the overlay happens in place.
                    CompanyMapper.INSTANCE.updateCompany(historyCompany, company);
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }
        fillCompany(company, withExtendParams);
        // fillCompanies takes a list, so the single company is wrapped to reuse its postLoad call
        // and batched tag lookup.
        final List<Company> tmpCompanyList = Collections.singletonList(company);
        fillCompanies(tmpCompanyList);
        return tmpCompanyList.get(0);
    }

    /**
     * 租户下分页查询公司
     *
     * @param tenantId 租户id
     * @param query
     * @param pageable
     * @return
     */
    public Page<Company> page(final long tenantId, final CompanyModel.Request.Query query, final Pageable pageable) {
        // Writes tenantId into the caller's query object. A positive id also makes the inner paged
        // query copy that tenant's identity onto every row.
        query.setTenantId(tenantId);
        return page(query, pageable);
    }

    /**
     * Sets tenantId on the query but, unlike the paged variant, returns the list with no tag or
     * extension filling.
     */
    public List<Company> list(final long tenantId, final CompanyModel.Request.Query query, final Sort sort) {
        query.setTenantId(tenantId);
        return companyDao.listAttributes(query, sort);
    }

    /**
     * 根据公司id删除公司
     *
     * @param companyId
     */
    @Transactional(rollbackFor = Exception.class)
    public void deleteById(final long companyId) {
        // findById throws first for an unknown id, so nothing is deleted. Extensions are removed
        // after the company within the same transaction, and an exception there rolls back both.
        final Company company = findById(companyId);
        companyDao.deleteById(company.getCompanyId());
        companyExtensionService.deleteByCompanyId(company.getCompanyId());
    }

    /**
     * 根据查询条件分页查询公司服务包
     *
     * @param query
     * @param pageable
     * @return
     */
    @Transactional(readOnly = true, rollbackFor = Exception.class)
    public Page<CompanyPackage> packagesByQuery(final CompanyModel.Request.CompanyPackageQuery query, final Pageable pageable) {
        // A null status defaults to 1. The same status then filters both the company page and the
        // service-package rows loaded below.
        if (query.getStatus() == null) {
            query.setStatus(1);
        }

        // Each page row is a company and tenant pair. Package names and ids are attached per pair,
        // not per company.
        final Page<CompanyPackage> page = companyDao.findCompanyPackagePages(query, pageable);
        final Set<Long> companyIds = page.getContent().stream()
                .map(CompanyPackage::getCompanyId)
                .collect(Collectors.toSet());

        final List<CompanyServicePackageDTO> companyServicePackageDTOs;
        if (CollectionUtils.isNotEmpty(companyIds)) {
            int companyServiceStatus = 1;
            if (query.getStatus() != null) {
                companyServiceStatus = query.getStatus();
            }
            // Packages for all companies on the page come from one query. The second argument is
            // always 1 and the third is the effective status.
            companyServicePackageDTOs = companyDao.findCompanyServicePackageByCompanyIds(companyIds, 1, companyServiceStatus);
        } else {
            companyServicePackageDTOs = Collections.emptyList();
        }
        // Rows are grouped under a "companyId_tenantId" string, so one company under two tenants
        // keeps two package lists. Example: rows (10,3,A), (10,3,B) and (10,4,A) give "10_3" →
        // {A,B} and "10_4" → {A}.
        final Map<String, Set<String>> companyPackageNameMap = companyServicePackageDTOs.stream()
                .collect(Collectors.groupingBy(item -> item.getCompanyId() + "_" + item.getTenantId(), Collectors.mapping(CompanyServicePackageDTO::getServicePackageName, Collectors.toSet())));

        final Map<String, Set<Long>> companyPackageIdMap = companyServicePackageDTOs.stream()
                .collect(Collectors.groupingBy(item -> item.getCompanyId() + "_" + item.getTenantId(), Collectors.mapping(CompanyServicePackageDTO::getServicePackageId, Collectors.toSet())));

        // Rows without packages keep their package fields unset. Names and ids are copied from
        // sets, so their order in the lists is not defined.
        for (CompanyPackage companyPackage : page) {
            if (!companyPackageNameMap.containsKey(companyPackage.getCompanyId() + "_" + companyPackage.getTenantId())) {
                continue;
            }
            final Set<String> packageNames = companyPackageNameMap.get(companyPackage.getCompanyId() + "_" + companyPackage.getTenantId());
            companyPackage.setPackageNames(new ArrayList<>(packageNames));
            if (!companyPackageIdMap.containsKey(companyPackage.getCompanyId() + "_" + companyPackage.getTenantId())) {
                continue;
            }
            final Set<Long> packageIds = companyPackageIdMap.get(companyPackage.getCompanyId() + "_" + companyPackage.getTenantId());

            companyPackage.setPackageIds(new ArrayList<>(packageIds));
        }
        return page;
    }

    /**
     * Throws when validateExistCompany returns a positive count for this id, code and tax number.
     * The matching rule itself lives in the repository query.
     */
    private void validateCompany(long companyId, String companyCode, String taxNum) {
        long count = companyDao.validateExistCompany(companyId, companyCode, taxNum);
        if (count > 0L) {
            throw new IllegalArgumentException("已经有重复的税号或公司名称或代码");
        }
    }

    /**
     * 根据公司id编辑公司
     *
     * @param companyId
     * @param model
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public Company update(final long tenantId, final long companyId, final CompanyModel.Request.Save model) {
        // Unlike the two-argument update, the company must exist under the tenant and pass the
        // duplicate check. The model is then copied with no ignored properties and flushed at
        // once. Tags are not bound here.
        checkExtensions(model.getExtensions());
        final CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setTenantId(tenantId);
        query.setCompanyId(companyId);
        Optional<Company> companyOptional = companyDao.findOne(query);
        if (!companyOptional.isPresent()) {
            throw new IllegalArgumentException("未找到公司实体tenantId:" + tenantId + ",companyId:" + companyId);
        }
        validateCompany(companyId, model.getCompanyCode(), model.getTaxNum());
        Company existEntity = companyOptional.get();
        if (StringUtils.isBlank(model.getCompanyName())) {
            model.setCompanyName(null);
        }
        if (StringUtils.isBlank(model.getCompanyCode())) {
            model.setCompanyCode(null);
        }
        if (StringUtils.isBlank(model.getTaxNum())) {
            model.setTaxNum(null);
        }
        // Blank name, code and tax number were turned into null just above, so this copy works
        // with null where the request had blank text.
        BeanUtils.copyProperties(model, existEntity);
        existEntity = companyDao.saveAndFlush(existEntity);
        // Extensions for the path companyId are overwritten after the company row has been
        // flushed.
        companyExtensionService.batchSave(companyId, model.getExtensions(), true);
        return existEntity;
    }

    /**
     * 根据公司id更新公司状态
     *
     * @param companyId
     * @param status
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateStatus(final long companyId, final int status) {
        // Any int is stored unchecked. The lookups in this class filter on status 1.
        final Company company = findById(companyId);
        company.setStatus(status);

        companyDao.saveAndFlush(company);
    }

    /**
     * 公司绑定服务包
     *
     * @param bindPackage
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindPackages(long tenantId, long companyId, CompanyModel.Request.BindPackages bindPackage) {
        // Adds each requested package not yet linked to the company under the tenant. With
        // overwrite it also removes linked packages missing from the request. A null request or
        // null id list is rejected. An empty list adds nothing, and with overwrite removes every
        // link.
        if (bindPackage == null) {
            String message = "请求参数错误, bindPackage == null";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        final List<Long> packageIds = bindPackage.getPackageIds();
        if (packageIds == null) {
            String message = "请求参数错误, packageIds == null";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        final CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setTenantId(tenantId);
        query.setCompanyId(companyId);
        // Fails when the company is not matched under the tenant. Its id then feeds the
        // specification below.
        final Company existEntity = companyDao.findOne(query).orElseThrow(() -> new IllegalArgumentException("未找到公司(tenantId: " + tenantId + ",companyId:" + companyId + ")实体"));

        final Specification<CompanyServiceRel> specification = (root, criteriaQuery, builder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            predicates.add(builder.equal(root.get(CompanyServiceRel_.tenantId), tenantId));
            predicates.add(builder.equal(root.get(CompanyServiceRel_.companyId), existEntity.getCompanyId()));

            criteriaQuery.where(builder.and(predicates.toArray(new Predicate[]{})));
            return criteriaQuery.getRestriction();
        };

        final List<CompanyServiceRel> existRels = companyServiceRelDao.findAll(specification, Sort.unsorted());

        Set<String> errors = new HashSet<>();
        // Null ids are dropped and already linked ids are skipped. Every remaining id must exist
        // as a ServicePackage. Unknown ids are collected in errors instead of thrown at once, so
        // one exception lists all of them and no row is saved when any id is unknown.
        Set<CompanyServiceRel> insertingRels = packageIds
                .stream()
                .filter(Objects::nonNull)
                .filter(packageId -> existRels
                        .stream()
                        .map(CompanyServiceRel::getServicePackageId)
                        .noneMatch(relPackageId -> relPackageId.equals(packageId)))
                .map(packageId -> {
                    final Optional<ServicePackage> servicePackageOptional = servicePackageDao.findById(packageId);
                    if (servicePackageOptional.isPresent()) {
                        CompanyServiceRel rel = new CompanyServiceRel();
                        rel.setTenantId(tenantId);
                        rel.setCompanyId(companyId);
                        rel.setServicePackageId(packageId);
                        rel.setStatus(1);
                        rel.setOperateReason("");
                        rel.setRemarks("");
                        return rel;
                    }
                    errors.add("不存在服务包(" + packageId + ")");
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (!errors.isEmpty()) {
            throw new IllegalArgumentException(String.join(",", errors));
        }

        // Each new link is saved and flushed on its own, only after validation has passed for the
        // whole request.
        if (!insertingRels.isEmpty()) {
            insertingRels.forEach(companyServiceRelDao::saveAndFlush);
        }

        // Example: links {1,2,3} and request {2,4} with overwrite insert 4, delete 1 and 3, and
        // keep 2. A failed delete is logged with its stack trace and the remaining deletes
        // continue.
        if (bindPackage.isOverwrite()) {
            existRels.stream()
                    .filter(Objects::nonNull)
                    .filter(existRel ->
                            packageIds.stream()
                                    .noneMatch(packageId -> packageId != null
                                            && packageId.equals(existRel.getServicePackageId()))
                    )
                    .forEach(existRel -> {
                        log.info("删除公司服务包, companyId = {}, servicePackageId = {}", existRel.getCompanyId(), existRel.getServicePackageId());
                        try {
                            companyServiceRelDao.deleteById(existRel.getId());
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                        }
                    })
            ;
        }
    }

    @Deprecated
    @Transactional(rollbackFor = Exception.class)
    public TenantCompanyRel saveTenantCompany(final Tenant tenant, final Company company) {
        // Looks for a row matching both the tenant id and the company id. When none exists, one is
        // inserted and flushed and a "bind" message is published. Repeated calls for the same pair
        // return the stored row without publishing again.
        final Optional<TenantCompanyRel> tenantCompanyRelOptional = tenantCompanyRelDao.findOne((root, criteriaQuery, builder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            predicates.add(builder.equal(root.get(TenantCompanyRel_.tenantId), tenant.getTenantId()));
            predicates.add(builder.equal(root.get(TenantCompanyRel_.companyId), company.getCompanyId()));

            criteriaQuery.where(predicates.toArray(new Predicate[]{}));
            return criteriaQuery.getRestriction();
        });
        TenantCompanyRel tenantCompanyRel;
        if (tenantCompanyRelOptional.isPresent()) {
            tenantCompanyRel = tenantCompanyRelOptional.get();
        } else {
            tenantCompanyRel = new TenantCompanyRel();
            tenantCompanyRel.setTenantId(tenant.getTenantId());
            tenantCompanyRel.setCompanyId(company.getCompanyId());
            tenantCompanyRel = tenantCompanyRelDao.saveAndFlush(tenantCompanyRel);
            companyPubService.sendTenantCompanyRelMsg("bind", company, tenant);
        }

        return tenantCompanyRel;
    }

    /**
     * 批量导入公司配置
     *
     * @param file excel
     * @return
     */
    public ResponseEntity<Long> batchImportConfiguration(final MultipartFile file) {
        // Rows are parsed from the upload through the named mapping template into DTOs, then each
        // row is validated and saved on its own.
        String template = "companyConfiguration.json";
        List<CompanyConfigurationDto> list = ExcelUtils.list(file, template, CompanyConfigurationDto.class);

        int success = 0;
        int fail = 0;
        List<String> errorMsg = new ArrayList<>();
        // Only ImportException is caught per row. Each of its messages is prefixed with the row
        // position i + 1, counting parsed rows from 1. Any other exception raised by a row leaves
        // this loop and ends the import.
        for (int i = 0; i < list.size(); i++) {
            CompanyConfigurationDto companyConfigurationDomain = list.get(i);
            try {
                ExcelUtils.validField(companyConfigurationDomain, validator);
                saveConfigurationImport(companyConfigurationDomain);
                success = success + 1;
            } catch (ImportException e) {
                fail = fail + 1;
                for (String msg : e.getMsgError()) {
                    String message = "导入第 " + (i + 1) + " 行失败," + msg;
                    log.warn(message);
                    errorMsg.add(message);
                }
            }
        }
        // Code "1" when every row passed, or when the error-file upload returned null. Code "0"
        // when an error sheet was uploaded, with its file id as the result. Example: 8 rows with 2
        // failing report 6 imported and 2 failed.
        ResponseEntity<Long> restResponse = new ResponseEntity<>();
        restResponse.setCode("1");
        if (CollectionUtils.isNotEmpty(errorMsg)) {

            // 上传错误
            final Long fileId = fileService.uploadMsgExcel(errorMsg);
            restResponse.setResult(fileId);
            restResponse.setCode(null == fileId ? "1" : "0");
        }
        restResponse.setMessage("导入成功 " + success + " 条, 导入失败 " + fail + " 条");
        return restResponse;
    }

    @Transactional(rollbackFor = Exception.class)
    public void saveConfigurationImport(CompanyConfigurationDto companyConfigurationDto) throws ImportException {
        //1、判断公司配置信息的税号在公司表中是否存在
        Company company = getByTaxNum(companyConfigurationDto.getCompanyTax());
        // A tax number with no company becomes an ImportException, so the batch import counts it
        // as a failed row instead of aborting.
        if (company == null) {
            throw new ImportException(Stream.of("税号【" + companyConfigurationDto.getCompanyTax() + "】对应公司不存在").collect(Collectors.toList()));
        }
        //2、设置公司配置
        int traditionAuthenFlag = Integer.parseInt(companyConfigurationDto.getTraditionAuthenFlag());
        // The three flags are parsed from text. The only combination refused is inspection 0 with
        // speed inspection 1. Example: traditional 1, inspection 0, speed 1 fails, while 1, 1, 1
        // is saved. Non-numeric text throws NumberFormatException, which is not an
        // ImportException.
        int inspectionChannelFlag = Integer.parseInt(companyConfigurationDto.getInspectionServiceFlag());
        int speedInspectionChannelFlag = Integer.parseInt(companyConfigurationDto.getSpeedInspectionChannelFlag());
        if (inspectionChannelFlag == 0 && speedInspectionChannelFlag == 1) {
            throw new ImportException(Stream.of("未开启查验服务，无法开其极速查验通道").collect(Collectors.toList()));
        }
        //3、更新公司配置到数据库
        company.setTraditionAuthenFlag(traditionAuthenFlag);
        company.setInspectionServiceFlag(inspectionChannelFlag);
        company.setSpeedInspectionChannelFlag(speedInspectionChannelFlag);
        companyDao.saveAndFlush(company);
    }


    /**
     * 通过公司税号获取公司信息
     *
     * @param taxNum
     * @return
     */
    public Company getByTaxNum(String taxNum) {
        // Returns null instead of throwing when nothing matches. No status filter is set.
        CompanyModel.Request.Query query = new CompanyModel.Request.Query();
        query.setTaxNum(taxNum);
        return companyDao.findOne(query).orElse(null);
    }

    /**
     * 根据组织ID保存公司编号
     *
     * @param orgId
     * @param tenantId
     * @param companyNos
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveCompanyNos(final long orgId, final long tenantId, final Set<String> companyNos, final boolean isOverwrite) {
        // A non-null empty set with overwrite deletes every company number of the org. Any other
        // empty or null input changes nothing.
        if (CollectionUtils.isEmpty(companyNos)) {
            if (companyNos != null && isOverwrite) {
                log.info("companyNos is empty, isOverwrite = true, clean all and return");
                orgCompanyNoDao.deleteByOrgId(orgId);
            } else {
                log.info("companyNos == null, isOverwrite = false, return");
            }
            return;
        }
        // Loads every company number in the tenant, not only this org's, because uniqueness is
        // checked tenant-wide.
        List<OrgCompanyNo> existRels = orgCompanyNoDao.findAll(
                OrgCompanyNoQueryHelper.querySpecification(
                        OrgCompanyNoModel.Request.Query.builder()
                                .tenantId(tenantId)
                                .build()
                )
        );
        Set<String> duplicateCompanyNos = new HashSet<>();
        // For each non-blank number: if another org in the tenant holds it, it is recorded as a
        // duplicate. If any org, including this one, holds it, it is not inserted again. Example:
        // the tenant has A on org 1 and B on org 2. Saving {A, C} for org 1 inserts only C, and
        // saving {B} for org 1 throws.
        Set<OrgCompanyNo> insertingRels = companyNos
                .stream()
                .filter(StringUtils::isNotBlank)
                .peek(companyNo -> {
                    if (existRels.stream().anyMatch(existCompanyNo -> StringUtils.equals(companyNo, existCompanyNo.getCompanyNo()) && !Objects.equals(orgId, existCompanyNo.getOrgStructId()))) {
                        duplicateCompanyNos.add(companyNo);
                    }
                })
                .filter(companyNo -> existRels.stream().map(OrgCompanyNo::getCompanyNo).noneMatch(existCompanyNo -> StringUtils.equals(companyNo, existCompanyNo)))
                .map(companyNo -> {
                    OrgCompanyNo rel = new OrgCompanyNo();
                    rel.setTenantId(tenantId);
                    rel.setOrgStructId(orgId);
                    rel.setCompanyNo(companyNo);
                    return rel;
                })
                .collect(Collectors.toSet());
        // The check runs after the stream has been fully collected, so every duplicate is reported
        // in one message and nothing is inserted.
        if (CollectionUtils.isNotEmpty(duplicateCompanyNos)) {
            String message = "租户(tenantId: " + tenantId + ")下已存在公司编号:[" + StringUtils.join(duplicateCompanyNos.toArray(new String[]{}), ",") + "]";
            log.warn(message);
            throw new IllegalArgumentException(message);
        }

        if (CollectionUtils.isNotEmpty(insertingRels)) {
            insertingRels.forEach(orgCompanyNoDao::saveAndFlush);
        }

        // With overwrite, this org's numbers absent from the request are deleted. Example: org 1
        // holds {A, D} and the request is {A, C}, so C is inserted, D is deleted and A stays. A
        // failed delete is logged and skipped.
        if (isOverwrite) {
            existRels
                    .stream()
                    .filter(rel ->
                            Objects.equals(rel.getOrgStructId(), orgId)
                                    && companyNos.stream().filter(Objects::nonNull).noneMatch(companyNo -> StringUtils.equals(companyNo, rel.getCompanyNo()))
                    )
                    .forEach(rel -> {
                        try {
                            orgCompanyNoDao.deleteById(rel.getId());
                        } catch (Exception e) {
                            log.warn(e.getMessage(), e);
                        }
                    })
            ;
        }
    }

    @Async("asyncThreadPoolExecutor")
    public void fixTenantCompanies() {
        // With Spring's @Async the work runs on the "asyncThreadPoolExecutor" pool when called
        // through the bean proxy, so the caller returns before it ends. Each returned row yields
        // one tenant-company row and, when both entities are found, a "bind" message.
        final List<Map<String, Object>> fixingCompanies = companyDao.findFixingCompanies();
        if (fixingCompanies.isEmpty()) {
            return;
        }
        fixingCompanies
                .stream()
                .filter(Objects::nonNull)
                .forEach(org -> {
                    if (log.isDebugEnabled()) {
                        log.debug("org: {}", JsonUtils.toJson(org));
                    }
                    TenantCompanyRel rel = new TenantCompanyRel();
                    // Both columns are cast to BigInteger. A row whose id arrives as another
                    // numeric type fails with ClassCastException and stops the remaining rows.
                    rel.setTenantId(((BigInteger) org.get("tenant_id")).longValue());
                    rel.setCompanyId(((BigInteger) org.get("company_id")).longValue());
                    tenantCompanyRelDao.saveAndFlush(rel);
                    final Optional<Tenant> tenantOptional = tenantDao.findById(rel.getTenantId());
                    final Optional<Company> companyOptional = companyDao.findById(rel.getCompanyId());
                    if (tenantOptional.isPresent() && companyOptional.isPresent()) {
                        companyPubService.sendTenantCompanyRelMsg("bind", companyOptional.get(), tenantOptional.get());
                    }
                })
        ;
    }

    private void checkExtensions(final List<CompanyModel.Request.Extension> extensions) {
        if (CollectionUtils.isEmpty(extensions)) {
            return;
        }
        // A null or empty list passes. Otherwise there may be at most 10 entries, each with a
        // non-blank key and value, and each no longer than MAX_LENT. Example: 11 entries fail on
        // the count before any content check, and a 65-character value fails the last check. The
        // blank check runs first, so the length check never sees a null key or value.
        final int maxExtnesion = 10;
        if (extensions.size() > maxExtnesion) {
            throw new IllegalArgumentException("扩展标签个数不能超过【" + maxExtnesion + "】");
        }

        boolean checkResult = extensions.stream().anyMatch(p -> StringUtils.isBlank(p.getExtensionKey()) || StringUtils.isBlank(p.getExtensionValue()));
        if (checkResult) {
            throw new IllegalArgumentException("扩展标签字段不能为空】");
        }
        checkResult = extensions.stream().anyMatch(p -> p.getExtensionKey().length() > MAX_LENT || p.getExtensionValue().length() > MAX_LENT);
        if (checkResult) {
            throw new IllegalArgumentException("扩展标签最大长度不能超过【" + MAX_LENT + "】");
        }
    }

    public Company info(final long companyId, final Set<String> withExtendParams) {
        // findById plus the requested extras. No tags and no postLoad, unlike
        // findByIdAndRevisionDate.
        final Company company = this.findById(companyId);
        this.fillCompany(company, withExtendParams);
        return company;
    }

    public Company currentInfo(final long companyId, final Date revisionDate, final Set<String> withExtendParams) {
        // findByIdAndRevisionDate already applies fillCompany with the same options, so the
        // requested loaders run once there and once here, and the second run sets the same fields
        // again.
        final Company company = this.findByIdAndRevisionDate(companyId, revisionDate, withExtendParams);
        this.fillCompany(company, withExtendParams);
        return company;
    }

    /**
     * 根据查询条件分页查询当前用户租户下的所有公司服务包
     *
     * @param query
     * @param pageable
     * @return
     */
    public Page<CompanyPackage> currentPackagesByQuery(final CompanyModel.Request.CompanyPackageQuery query, final Pageable pageable) {
        // The tenant comes from the logged-in user in UserInfoHolder and replaces any tenantId the
        // caller put on the query.
        final IAuthorizedUser authorizedUser = UserInfoHolder.currentUser();
        query.setTenantId(authorizedUser.getTenantId());

        return this.packagesByQuery(query, pageable);
    }

    public Map<Long, TenantCompany> findTenantCompanyAll() {
        // Each row is read by position: 0 is the tenant code, 1 the tenant name, 2 the company id.
        // String.valueOf turns a null code or name into the text "null".
        final List<Object[]> companyList = this.tenantCompanyRelDao.findTenantCommpanyRelAll();
        if (CollectionUtils.isEmpty(companyList)) {
            return Collections.emptyMap();
        }
        final Map<Long, TenantCompany> tenantCompanyMap = new HashMap<>(companyList.size());
        for (Object[] objects : companyList) {
            TenantCompany tenantCompany = new TenantCompany();
            // The map is keyed by company id, so when a company appears under several tenants only
            // the last row put into the HashMap remains.
            tenantCompany.setTenantName(String.valueOf(objects[1]));
            tenantCompany.setTenantCode(String.valueOf(objects[0]));
            tenantCompany.setCompanyId(Long.valueOf(objects[2].toString()));
            tenantCompanyMap.put(tenantCompany.getCompanyId(), tenantCompany);
        }
        return tenantCompanyMap;
    }

    /**
     * 根据公司id查询历史版本
     *
     * @param companyId
     * @param pageable
     * @return
     */
    public Page<ComparedRevision<Company, String>> findCompanyHistories(long companyId, Pageable pageable) {
        // Keeps the caller's page number, size and sort, and appends newest revision first after
        // the caller's orders.
        pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), pageable.getSort().and(RevisionSort.desc()));
        return companyDao.findComparedRevisions(companyId, pageable);
    }

    /**
     * 根据公司id和历史生效版本查询公司实体
     *
     * @param tenantId
     * @param companyId
     * @param revision
     * @return
     */
    public Company revisionInfo(final long tenantId, final long companyId, final Date revision, Set<String> withExtendParams) {
        // Same history overlay as findByIdAndRevisionDate, but the company must belong to the
        // tenant and the tenant must exist. The tenant's identity is copied on before fillCompany,
        // so the relation loader narrows its rows to that tenant.
        final Company company = findByTenantIdAndId(tenantId, companyId);
        if (revision != null) {
            try {
                final Company historyCompany = this.companyDao.findRevisionByLastUpdateTime(companyId, revision);
                if (historyCompany != null) {
                    CompanyMapper.INSTANCE.updateCompany(historyCompany, company);
                }
            } catch (Exception e) {
                log.warn(e.getMessage());
            }
        }

        final Tenant tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("非法的租户id(" + tenantId + ")"));

        fillTenant(company, tenant);

        fillCompany(company, withExtendParams);

        return company;
    }

    /**
     * 根据公司税号和公司名称、生效时间判断公司版本是否存在
     *
     * @param taxNum
     * @param companyName
     * @param effectiveDate 生效时间
     * @return
     */
    public boolean existInHistory(final String taxNum, final String companyName, final Date effectiveDate) {
        // Counts audit rows for the tax number and name, narrowed by effective date when one is
        // given. Any positive count means the version exists.
        long count;
        if (effectiveDate == null) {
            count = companyDao.countAuditByTaxNumAndCompanyName(taxNum, companyName);
        } else {
            count = companyDao.countAuditByTaxNumAndCompanyNameAndEffectiveDate(taxNum, companyName, effectiveDate);
        }
        return count > 0L;
    }

    /**
     * 修改公司历史是否生效
     *
     * @param companyId
     * @param revision
     * @param effective
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean updateAuditEffective(final long companyId, final long revision, final boolean effective) {
        // True when at least one audit row changed. Zero updated rows gives false instead of an
        // exception.
        return companyDao.updateAuditEffective(companyId, revision, effective) > 0;
    }

    /**
     * 公司迁出租户
     *
     * @param companyId
     * @return
     */
    @Transactional(rollbackFor = Exception.class)
    public synchronized Map<String, Object> moveAll(final Long companyId, CompanyModel.Request.Move move) {
        // Moves the company to move.getTenantId(). Tenant-company rows and status-1 orgs follow
        // it, and every service-package link, user, role, role-user row and org-user row selected
        // by the old tenant id is moved as well. Each change becomes an (old, new) pair logged
        // under this batch id. synchronized serialises calls on this service instance only.
        String batchId = UUID.randomUUID().toString();
        SystemLogDTO systemLogDTO = new SystemLogDTO().batchId(batchId)
                .businessType(BusinessTypeEnum.COMPANY_MOVE_TENANT.name());
        final Long newTenantId = move.getTenantId();
        Map<String, Object> result = new HashMap<>();
        final Company company = this.findById(companyId);

        // The target tenant must exist. It is cached in tenantMap together with the old tenant so
        // the relation loop can reuse both.
        Tenant tenant = tenantDao.findById(newTenantId).orElseThrow(() -> new IllegalArgumentException("未找到租户实体(" + newTenantId + ")"));
        Map<Long, Tenant> tenantMap = new HashMap<>();
        tenantMap.put(tenant.getTenantId(), tenant);

        // A company without any tenant-company row cannot be moved.
        final List<TenantCompanyRel> tenantCompanyRels = this.tenantCompanyRelDao.findByCompanyId(companyId);
        if (CollectionUtils.isEmpty(tenantCompanyRels)) {
            throw new IllegalArgumentException("未找到当前公司对应租户");
        }

        Long oldTenantId = null;
        // The old tenant is taken from the company's first org. A move to that same tenant is
        // refused.
        final List<OrgStruct> oldCompanyOrgs = this.orgStructDao.findByCompanyId(companyId);
        if (CollectionUtils.isNotEmpty(oldCompanyOrgs)) {
            oldTenantId = oldCompanyOrgs.get(0).getTenantId();
            if (newTenantId.equals(oldTenantId)) {
                throw new IllegalArgumentException("当前公司租户与目标租户一致");
            }
        }

        final List<Long> oldTenantIds = tenantCompanyRels.stream().map(TenantCompanyRel::getTenantId).collect(Collectors.toList());

        // The first tenant-company row must name the same tenant as the first org. A company with
        // no org leaves oldTenantId null, so this check throws unless that row's tenant id is also
        // null.
        if (!Objects.equals(oldTenantId, oldTenantIds.get(0))) {
            throw new IllegalArgumentException("公司对应组织租户id(" + oldTenantIds.get(0) + ")与公司对应租户id(" + oldTenantId + ")不一致");
        }
        Optional<Tenant> oldTenantOptional = tenantDao.findById(oldTenantId);
        if (oldTenantOptional.isPresent()) {
            Tenant oldTenant = oldTenantOptional.get();
            tenantMap.put(oldTenant.getTenantId(), oldTenant);
            // 校验旧租户下的用户是否存在于新租户下
            UserModel.Request.Query userQuery = UserModel.Request.Query.builder()
                    .tenantId(oldTenantId)
                    .attributes(Stream.of("root", "tenant").collect(Collectors.toSet()))
                    .build();
            // Loads the old tenant's users with root and tenant attributes. Their account ids are
            // then looked up across all tenants, and any account that already has a user in the
            // target tenant stops the move, listing those user ids.
            userQuery.addTenant(oldTenant);

            List<User> users = userDao.listAttributes(userQuery, Sort.unsorted());

            List<User> repeUsers = userDao.findByAccountIdIn(users.stream().map(User::getAccountId).collect(Collectors.toSet()));

            List<User> errorUsers = repeUsers.stream().filter(user -> user.getTenantId().equals(newTenantId)).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(errorUsers)) {
                throw new IllegalArgumentException("用户(" + errorUsers.stream().map(User::getId).collect(Collectors.toList()) + ")已存在目标租户，请确认");
            }
            // Every tenant-company row of the company is rewritten to the target tenant, and rows
            // whose tenant cannot be loaded are skipped. Each rewritten row publishes an "unbind"
            // for its old tenant and a "bind" for the new one. The logged old state is a property
            // copy taken before the change.
            List<Pair<?, ?>> logList = new ArrayList<>();
            // 公司关联租户变更
            for (final TenantCompanyRel rel : tenantCompanyRels) {
                oldTenant = tenantMap.get(rel.getTenantId());
                if (oldTenant == null) {
                    oldTenantOptional = tenantDao.findById(rel.getTenantId());
                    if (oldTenantOptional.isPresent()) {
                        oldTenant = oldTenantOptional.get();
                        tenantMap.put(oldTenant.getTenantId(), oldTenant);
                    } else {
                        continue;
                    }

                }
                TenantCompanyRel old = new TenantCompanyRel();
                BeanUtils.copyProperties(rel, old);
                rel.setTenantId(newTenantId);
                TenantCompanyRel ret = tenantCompanyRelDao.saveAndFlush(rel);
                Pair<TenantCompanyRel, TenantCompanyRel> pair = Pair.of(old, ret);
                logList.add(pair);
                companyPubService.sendTenantCompanyRelMsg("unbind", company, oldTenant);
                companyPubService.sendTenantCompanyRelMsg("bind", company, tenant);
            }

            //更新公司对应组织
            final List<OrgStruct> rootOrgs = this.orgStructDao.findRootsByTenantId(newTenantId);
            if (CollectionUtils.isEmpty(rootOrgs)) {
                throw new IllegalArgumentException("未找到根组织实体(" + newTenantId + ")");
            }
            // Status-1 orgs of the company in the old tenant are re-parented under the first root
            // org of the target tenant, and a "save" message is published per org. A target
            // without a root org throws here, and the transaction's rollback then undoes the
            // relation rows already rewritten.
            OrgStruct rootOrg = rootOrgs.get(0);
            OrgModel.Request.Query query = new OrgModel.Request.Query();
            query.setCompanyId(companyId);
            query.setTenantId(oldTenantId);
            query.setStatus(1);
            List<OrgStruct> orgStructs = this.orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
            orgStructs.forEach(org -> {
                OrgStruct old = OrgStructMapper.INSTANCE.copy(org);
                org.setTenantId(newTenantId);
                org.setParentId(rootOrg.getOrgId());
                OrgStruct ret = this.orgStructDao.saveAndFlush(org);
                orgPubService.sendOrgMsg("save", ret);
                Pair<OrgStruct, OrgStruct> pair = Pair.of(old, ret);
                logList.add(pair);
            });

            // 更新公司服务包变更
            List<CompanyServiceRel> companyServiceRels = this.companyServiceRelDao.findAttributes(CompanyServiceRelModel.Request.Query.builder()
                    .tenantId(oldTenantId)
                    .companyId(companyId)
                    .attributes(Stream.of("root").collect(Collectors.toSet()))
                    .build(), Sort.unsorted());

            // Links are matched on old tenant and company. The new objects serve only as the
            // logged after-state, and the real change is one batchUpdateTenant over the collected
            // ids.
            List<Long> companyPackageIds = new ArrayList<>();
            companyServiceRels.forEach(old -> {
                CompanyServiceRel newObj = new CompanyServiceRel();
                BeanUtils.copyProperties(old, newObj);
                newObj.setTenantId(newTenantId);
                companyPackageIds.add(old.getId());
                Pair<CompanyServiceRel, CompanyServiceRel> pair = Pair.of(old, newObj);
                logList.add(pair);
            });
            if (CollectionUtils.isNotEmpty(companyPackageIds)) {
                companyServiceRelDao.batchUpdateTenant(companyPackageIds, newTenantId);
            }

            // 更新用户租户变更
            List<Long> userIds = new ArrayList<>();
            // Every user loaded for the account check, meaning all users of the old tenant, moves
            // in one batch update. Copies again serve only as log entries.
            users.forEach(old -> {
                User newObj = new User();
                BeanUtils.copyProperties(old, newObj);
                newObj.setTenantId(newTenantId);
                userIds.add(old.getId());
                Pair<User, User> pair = Pair.of(old, newObj);
                logList.add(pair);
            });
            if (CollectionUtils.isNotEmpty(userIds)) {
                userDao.batchUpdateTenant(userIds, newTenantId);
            }

            // 更新角色租户信息
            List<Role> roles = roleDao.findByTenantId(oldTenantId);
            // Roles are selected by old tenant id alone, so every role of that tenant moves, not
            // only roles tied to this company.
            List<Long> roleIds = new ArrayList<>();
            roles.forEach(old -> {
                Role newObj = new Role();
                BeanUtils.copyProperties(old, newObj);
                newObj.setTenantId(newTenantId);
                roleIds.add(old.getId());
                Pair<Role, Role> pair = Pair.of(old, newObj);
                logList.add(pair);
            });

            if (CollectionUtils.isNotEmpty(roleIds)) {
                roleDao.batchUpdateTenant(roleIds, newTenantId);
            }

            // 更新角色用户关系变更
            RoleUserRelModel.Request.Query roleUserQuery = RoleUserRelModel.Request.Query.builder().tenantId(oldTenantId).build();
            // Role-user rows of the old tenant move with the roles and users, so their tenant id
            // stays consistent with them.
            List<RoleUserRel> roleUserRels = roleUserRelDao.findAll(RoleUserRelQueryHelper.querySpecification(roleUserQuery));
            List<Long> roleUserRelIds = new ArrayList<>();
            roleUserRels.forEach(old -> {
                RoleUserRel newObj = new RoleUserRel();
                BeanUtils.copyProperties(old, newObj);
                newObj.setTenantId(newTenantId);
                roleUserRelIds.add(old.getId());
                Pair<RoleUserRel, RoleUserRel> pair = Pair.of(old, newObj);
                logList.add(pair);
            });
            if (CollectionUtils.isNotEmpty(roleUserRelIds)) {
                roleUserRelDao.batchUpdateTenant(roleUserRelIds, newTenantId);
            }

            // 更新组织用户变更
            OrgUserRelModel.Request.Query orgUserQuery = new OrgUserRelModel.Request.Query();
            // Org-user rows are likewise selected by old tenant id only and moved in one batch
            // update.
            orgUserQuery.setTenantId(oldTenantId);
            List<OrgUserRel> orgUserRels = this.orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(orgUserQuery), Sort.unsorted());
            List<Long> orgUserRelIds = new ArrayList<>();
            orgUserRels.forEach(old -> {
                OrgUserRel newObj = new OrgUserRel();
                BeanUtils.copyProperties(old, newObj);
                newObj.setTenantId(newTenantId);
                orgUserRelIds.add(old.getId());
                Pair<OrgUserRel, OrgUserRel> pair = Pair.of(old, newObj);
                logList.add(pair);
            });
            if (CollectionUtils.isNotEmpty(orgUserRelIds)) {
                orgUserRelDao.batchUpdateTenant(orgUserRelIds, newTenantId);
            }

            // The host tenant is set last, after every related row points at the target tenant.
            company.setHostTenantId(newTenantId);
            companyDao.saveAndFlush(company);

            // All pairs are stored as one update batch, tagged with the batch id and the
            // company-move business type set at the start.
            systemLogDTO.setActionCode(ActionCodeEnum.U);
            this.logService.insertLogBatch(logList, systemLogDTO);
            result.put("oldTenantId", oldTenantId);
            result.put("newTenantId", newTenantId);
            // Result keys are table names mapped to the ids changed in each, plus both tenant ids.
            // Example: oldTenantId 5, newTenantId 8, and sys_user mapped to the moved user ids.
            result.put("bss_tenant_company_rel", tenantCompanyRels.stream().map(TenantCompanyRel::getId).collect(Collectors.toList()));
            result.put("sys_org_struct", orgStructs.stream().map(OrgStruct::getOrgId).collect(Collectors.toList()));
            result.put("bss_company_service_rel", companyPackageIds);
            result.put("sys_user", userIds);
            result.put("sys_role", roleIds);
            result.put("sys_role_user_rel", roleUserRelIds);
            result.put("sys_org_user_rel", orgUserRelIds);
            return result;
        } else {
            // Reached when the old tenant id found above has no tenant entity. Nothing has been
            // written yet on this path.
            throw new IllegalArgumentException("未找到租户实体(" + oldTenantId + ")");
        }
    }

    /**
     * 根据税号查询公司id
     *
     * @param taxNum
     * @return
     */
    public Optional<Long> findIdByTaxNum(String taxNum) {
        return companyDao.findIdByTaxNum(taxNum);
    }

    /**
     * 根据多个公司ID查询公司
     *
     * @param ids
     * @return
     */
    public List<Company> findByIds(List<Long> ids) {
        // Only root attributes are requested. ids must be non-null because toArray is called on
        // it, and an empty list is passed on as an empty array.
        return companyDao.listAttributes(CompanyModel.Request.Query.builder()
                .companyIds(ids.toArray(new Long[]{}))
                .attributes(Stream.of("root").collect(Collectors.toSet()))
                .build(), Sort.unsorted());
    }

    /**
     * 根据公司id更新公司名称
     *
     * @param tenantId
     * @param companyName
     */
    @Transactional(rollbackFor = Exception.class)
    public void updateCompanyName(Long tenantId, CompanyModel.Request.CompanyName companyName) {
        final Company company = findByTenantIdAndId(tenantId, companyName.getCompanyId());
        // The new name must be non-null because equals is called on it. A name equal to the stored
        // one is rejected instead of saved.
        if (companyName.getCompanyName().equals(company.getCompanyName())) {
            throw new IllegalArgumentException("更新公司名称与原名称一致!");
        }
        company.setCompanyName(companyName.getCompanyName());
        companyDao.saveAndFlush(company);
    }

    /**
     * 根据公司id查询公司和关联的租户信息
     *
     * @param companyId 公司id
     * @return
     */
    public CompanyModel.Response.CompanyInfo findCompanyInfoByCompanyId(long companyId) {
        // Builds a response with host tenant details and, for each tenant where the company has
        // orgs, the relation rows recorded under that tenant.
        Company company = findById(companyId);
        CompanyModel.Response.CompanyInfo companyInfo = new CompanyModel.Response.CompanyInfo();

        companyInfo.setHasRelations(false);
        if (company.getHostTenantId() != null && company.getHostTenantId() > 0L) {
            // When the associated host tenant is null or has no createTime, the tenant is re-read
            // by id. Host fields are set only when a tenant with a non-null name is found, and
            // hasRelations starts false.
            Tenant hostTenant = company.getHostTenant();
            if (hostTenant == null || hostTenant.getCreateTime() == null) {
                Optional<Tenant> hostTenantOptional = tenantDao.findById(company.getHostTenantId());
                if (hostTenantOptional.isPresent()) {
                    hostTenant = hostTenantOptional.get();
                }
            }
            if (hostTenant != null && hostTenant.getTenantName() != null) {
                companyInfo.setHostTenantId(hostTenant.getTenantId());
                companyInfo.setHostTenantName(hostTenant.getTenantName());
            }
        }
        List<CompanyTenantDto> companyTenants =
                orgStructDao.findTenantInfoByCompanyId(companyId);
        List<CompanyModel.Response.RelInfo> infos = new ArrayList<>();
        fillRelInfos(companyInfo, infos, companyTenants);
        return companyInfo;
    }

    /**
     * 填充关联关系列表数据
     *
     * @param companyInfo
     * @param infos
     * @param companyTenants
     */
    private void fillRelInfos(CompanyModel.Response.CompanyInfo companyInfo,
                              List<CompanyModel.Response.RelInfo> infos,
                              Collection<CompanyTenantDto> companyTenants) {
        // One RelInfo per tenant row. relatedType is 1 when the tenant is the host tenant and 2
        // otherwise. Example: host 5 with rows for tenants 5 and 7 gives types 1 and 2. With no
        // rows, infos is set to the empty list.
        if (companyTenants == null || companyTenants.isEmpty()) {
            companyInfo.setInfos(infos);
            return;
        }

        List<CompanyTenantRel> hostRels = null;
        for (CompanyTenantDto companyTenant : companyTenants) {
            CompanyModel.Response.RelInfo info = new CompanyModel.Response.RelInfo();
            info.setTenantId(companyTenant.getTenantId());
            info.setTenantCode(companyTenant.getTenantCode());
            info.setTenantName(companyTenant.getTenantName());
            info.setRelatedType(companyTenant.getTenantId().equals(companyInfo.getHostTenantId()) ? 1 : 2);
            List<CompanyModel.Response.RelItem> items = new ArrayList<>();

            // Relation rows are fetched once, on the first iteration, using the first row's
            // company id and the named entity graph, and reused for every tenant.
            if (hostRels == null) {
                hostRels = relDao.findAll((root, query, builder) -> {
                    List<Predicate> predicates = new ArrayList<>();
                    predicates.add(builder.equal(root.get(CompanyTenantRel_.companyId), companyTenant.getCompanyId()));
                    query.where(predicates.toArray(new Predicate[]{}));
                    return query.getRestriction();
                }, EntityGraphs.named("CompanyTenantRel.graph"));
            }
            fillRelItems(companyInfo, info, items, hostRels);
            infos.add(info);
        }
        companyInfo.setInfos(infos);
    }

    private void fillRelItems(CompanyModel.Response.CompanyInfo companyInfo, CompanyModel.Response.RelInfo relInfo, List<CompanyModel.Response.RelItem> items, Collection<CompanyTenantRel> rels) {
        if (rels == null || rels.isEmpty()) {
            relInfo.setItems(items);
            return;
        }

        // Keeps rows whose tenantId equals this info's tenant. items is always set, and stays
        // empty when nothing matches.
        List<CompanyTenantRel> hostRels = rels.stream().filter(r -> r.getTenantId().equals(relInfo.getTenantId())).collect(Collectors.toList());
        if (hostRels.isEmpty()) {
            relInfo.setItems(items);
            return;
        }
        // Set on the shared response, so hasRelations becomes true as soon as any one tenant has
        // relation rows.
        companyInfo.setHasRelations(true);
        for (CompanyTenantRel rel : hostRels) {
            CompanyModel.Response.RelItem item = new CompanyModel.Response.RelItem();
            item.setTenantId(rel.getTenantId());
            item.setTenantCode(rel.getTenantCode());
            item.setTenantName(rel.getTenantName());
            item.setRelatedTenantId(rel.getRelatedTenantId());
            item.setRelatedTenantCode(rel.getRelatedTenantCode());
            item.setRelatedTenantName(rel.getRelatedTenantName());
            item.setRelatedCompanyId(rel.getRelatedCompanyId());
            item.setRelatedCompanyName(rel.getRelatedCompanyName());
            item.setRelatedCompanyCode(rel.getRelatedCompanyCode());
            item.setRelatedTaxNum(rel.getRelatedTaxNum());
            item.setSwitches(rel.getSwitches());
            item.setInvoiceStartDate(rel.getInvoiceStartDate());
            item.setStatementStartDate(rel.getStatementStartDate());
            item.setCreateTime(rel.getCreateTime());
            items.add(item);
        }
        relInfo.setItems(items);
    }

    /**
     * 根据公司id更新所属租户
     *
     * @param companyId
     * @param tenantId
     */
    @Transactional(rollbackFor = Exception.class)
    public void changeHostTenant(Long companyId, Long tenantId) {
        // Allowed only when the company has at least one org in the target tenant.
        final Company company = findById(companyId);
        final List<Long> orgs = orgStructDao.findIdByTenantIdAndCompanyId(tenantId, companyId);
        if (CollectionUtils.isEmpty(orgs)) {
            throw new IllegalArgumentException("当前公司与租户没有建立所属关系！");
        }
        // A company with any company-tenant relation row keeps its host tenant. Only after both
        // checks is hostTenantId changed and flushed.
        List<CompanyTenantRel> rels = relDao.findByCompanyId(companyId);
        if (CollectionUtils.isNotEmpty(rels)) {
            throw new IllegalArgumentException("该公司开通了多租户共享业务，不可执行所属租户的变更操作！");
        }
        company.setHostTenantId(tenantId);
        companyDao.saveAndFlush(company);
    }

    public Map<Long, Boolean> validateCompanyPackagesWereBoundByRole(long tenantId, long companyId, Set<Long> packageIds) {
        // Reads only the servicePackageId attribute of the company's links under the tenant for
        // the requested ids.
        final List<CompanyServiceRel> existRels = companyServiceRelDao.findAttributes(CompanyServiceRelModel.Request.Query.builder()
                        .attributes(Stream.of("servicePackageId").collect(Collectors.toSet()))
                        .tenantId(tenantId)
                        .companyId(companyId)
                        .servicePackageIds(packageIds)
                        .build(),
                Sort.unsorted());
        final Set<Long> existPackageIds = existRels.stream().map(CompanyServiceRel::getServicePackageId).collect(Collectors.toSet());
        // Requested ids not linked to the company are dropped, so the role count runs only on
        // linked packages.
        final Set<Long> deletingPackageIds = packageIds
                .stream()
                .filter(id -> existPackageIds
                        .stream()
                        .anyMatch(id::equals))
                .collect(Collectors.toSet());
        final List<Map<String, Object>> pairs = companyServiceRelDao.countCompanyPackagesWereBoundByRole(tenantId, companyId, deletingPackageIds);
        // Rows carry packageId and cnt as BigInteger, and a repeated packageId keeps the first
        // value. Example: request {1,2,3}, links {1,2}, counts 1→2 and 2→0 give {1:true, 2:false},
        // and 3 is absent from the map.
        final Map<Long, Boolean> validation = pairs.stream().collect(Collectors.toMap(
                pair -> ((BigInteger) pair.get("packageId")).longValue(),
                pair -> ((BigInteger) pair.get("cnt")).longValue() > 0L,
                (oldKey, newKey) -> oldKey
        ));
        // Re-checks each key against the linked ids, so a key returned outside them maps to false.
        for (final Map.Entry<Long, Boolean> entry : validation.entrySet()) {
            boolean exist = existPackageIds
                    .stream()
                    .anyMatch(id -> entry.getKey().equals(id));
            entry.setValue(exist && entry.getValue());
        }
        return validation;
    }

    /**
     * 根据收到的税盘信息更新公司档案中税盘的上限额度
     * @param companyTaxwareDto: 收到的消息实体
     * @return: true - 检查成功， false - 发生错误
     */
    @Transactional(rollbackFor = Exception.class)
    public boolean handleTaxwareMessage(CompanyTaxwareDto companyTaxwareDto) {

        // A missing message, blank tax code or unknown company is logged and reported as handled
        // with true. false is returned only when the final save throws.
        if (companyTaxwareDto == null) {
            log.warn("cannot handle empty data");
            return true;
        }
        final String taxNo = companyTaxwareDto.getTaxCode();
        if (StringUtils.isBlank(taxNo)) {
            log.warn("cannot handle message without taxNo");
            return true;
        }
        final Company company = getByTaxNum(taxNo);
        if (company == null) {
            log.warn("cannot handle taxNo {}, not exist in user center", taxNo);
            return true;
        }

        // rule1: always use the natureTaxPayer value in the message
        final String natureTaxPayer = companyTaxwareDto.getNatureTaxPayer();
        // A blank value only logs. Processing continues, and the qualification type is left
        // unchanged in both branches below.
        if (StringUtils.isBlank(natureTaxPayer)) {
            log.warn("cannot handle message without natureTaxPayer");
        }

        final Integer taxPayerType = company.getTaxpayerQualificationType();
        // An unset type is matched ignoring case. A type already set goes through the switch,
        // which matches exact case only. Example: "normaltaxpayer" sets 1 on an unset type, but is
        // logged as illegal when a type already exists.
        if (taxPayerType == null) {
            if (NORMAL_TAX_PAYER.equalsIgnoreCase(natureTaxPayer)) {
                company.setTaxpayerQualificationType(1);
            } else if (SMALL_TAX_PAYER.equalsIgnoreCase(natureTaxPayer)) {
                company.setTaxpayerQualificationType(2);
            }
        } else {
            switch (StringUtils.defaultString(natureTaxPayer)) {
                case NORMAL_TAX_PAYER:
                    if (taxPayerType != 1) {
                        company.setTaxpayerQualificationType(1);
                    }
                    break;
                case SMALL_TAX_PAYER:
                    if (taxPayerType != 2) {
                        company.setTaxpayerQualificationType(2);
                    }
                    break;
                default:
                    log.warn("illegal taxPayer type [{}] in message", natureTaxPayer);
                    break;
            }
        }
        // rule2: update each invoice type limit when it differs from the stored value
        final List<LimitInfo> list = companyTaxwareDto.getLimitInfoList();
        // Each entry updates the quota field chosen by its invoice type code, and a null limit is
        // skipped. BigDecimal.equals also compares scale, so 100 and 100.00 count as different and
        // the stored value is replaced. "vs" and unknown codes only log.
        list.forEach(element -> {
            final String invoiceType = element.getInvoiceType();
            final BigDecimal limit = element.getSingleAmountLimit();
            if (limit == null) {
                return;
            }
            switch (invoiceType) {
                case "c":
                    if (company.getCquota() == null || !company.getCquota().equals(limit)) {
                        company.setCquota(limit);
                    }
                    break;
                case "ce":
                    if (company.getCeQuota() == null || !company.getCeQuota().equals(limit)) {
                        company.setCeQuota(limit);
                    }
                    break;
                case "s":
                    if (company.getSquota() == null || !company.getSquota().equals(limit)) {
                        company.setSquota(limit);
                    }
                    break;
                case "se":
                    if (company.getSeQuota() == null || !company.getSeQuota().equals(limit)) {
                        company.setSeQuota(limit);
                    }
                    break;
                case "v":
                    if (company.getVehicleLimit() == null || !company.getVehicleLimit().equals(limit)) {
                        company.setVehicleLimit(limit);
                    }
                    break;
                case "ju":
                    if (company.getJuQuota() == null || !company.getJuQuota().equals(limit)) {
                        company.setJuQuota(limit);
                    }
                    break;
                case "vs":
                    log.warn("current not supported invoice type");
                    break;
                default:
                    log.warn("illegal invoice type:{}", invoiceType);
            }
        });
        // A save failure is logged and turned into false instead of propagating, so the caller
        // decides whether to retry.
        try {
            companyDao.saveAndFlush(company);
            return true;
        } catch (Exception exception) {
            log.error("error saving company:{}", exception.getMessage());
            return false;
        }
    }

    private void fillCompanies(final List<Company> companies) {
        if (CollectionUtils.isEmpty(companies)) {
            return;
        }
        // A single tag query covers the whole list, keyed by company id.
        List<Long> companyIds = companies.stream().map(Company::getCompanyId).collect(Collectors.toList());
        Map<Long, List<Tag>> map = tagService.queryTagsByEntity(companyIds, TagEntityTypeEnum.COMPANY);
        companies.forEach(company -> {
            // postLoad runs for every company even when no tags exist. Tags are set only when the
            // map is non-empty, and a company missing from the map gets an empty list.
            company.postLoad();
            if (map == null || map.isEmpty()) {
                return;
            }
            company.setTags(map.getOrDefault(company.getCompanyId(), Collections.emptyList()));
        });
    }
}
