/*
 * Manages company records in the service layer. Paged and list queries go through CompanyDao, and
 * each result is then given its tags and, on request, its extensions, tenant relations,
 * host-tenant organizations and tenants. Writes go through save or the update overloads: these
 * check extension entries, copy model fields onto the entity, flush it, and then store extensions
 * and tags through the extension and tag services. Other operations bind service packages and
 * company numbers, import configuration rows from a spreadsheet and apply tax-platform messages.
 * The move operations shift a company's organizations, users and role links to another tenant,
 * keeping each before/after pair in one audit log batch and publishing bind, unbind and org
 * messages.
 */
package com.calnelor.business.company.service;

import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.OrgUserRelModel;
import com.calnelor.api.model.RoleUserRelModel;
import com.calnelor.api.model.TagModel;
import com.calnelor.api.model.TenantModel;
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
import com.calnelor.query.CompanyQueryHelper;
import com.calnelor.query.OrgCompanyNoQueryHelper;
import com.calnelor.query.OrgQueryHelper;
import com.calnelor.query.OrgUserRelQueryHelper;
import com.calnelor.query.RoleUserRelQueryHelper;
import com.calnelor.query.TenantQueryHelper;
import com.calnelor.security.login.exception.IllegalInputArgumentException;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.utils.RandomUtils;
import com.calnelor.utils.excel.ExcelUtils;
import com.calnelor.utils.excel.exception.ImportException;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.data.jpa.envers.domain.ComparedRevision;
import io.geewit.data.jpa.essential.domain.EntityGraphs;
import io.geewit.data.jpa.essential.domain.PageableFactory;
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

import javax.persistence.Tuple;
import javax.persistence.criteria.Predicate;
import javax.validation.Validator;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.history.RevisionSort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 公司服务.
 *
 */
@Service
public class CompanyService {

  private static final Logger logger = LoggerFactory.getLogger(CompanyService.class);
  private final CompanyDao companyDao;
  private final CompanyServiceRelDao companyServiceRelDao;
  private final TenantCompanyRelDao tenantCompanyRelDao;
  private final TenantDao tenantDao;
  private final ServicePackageDao servicePackageDao;
  private final OrgCompanyNoDao orgCompanyNoDao;

  private final Validator validator;

  private final FileService fileService;
  private final OrgStructDao orgStructDao;
  private final UserDao userDao;
  private final RoleDao roleDao;
  private final RoleUserRelDao roleUserRelDao;
  private final OrgUserRelDao orgUserRelDao;
  /**
   * Upper bound on the character length of both the key and the value of each extension entry,
   * enforced in checkExtensions. For example, a 65-character key is rejected.
   */
  private final int MAX_LENT = 64;
  /**
   * Supplies the extension rows read by fillCompanyExtentions and writes them in save, update and
   * deleteById.
   */
  private final CompanyExtensionService companyExtensionService;
  private final CompanyPubService companyPubService;
  private final OrgPubService orgPubService;
  /**
   * fillCompanyRelations reads through this DAO, while fillRelInfos and changeHostTenant read
   * through relDao, which is declared with the same DAO type.
   */
  private final CompanyTenantRelDao companyTenantRelDao;
  private final CompanyTenantRelDao relDao;
  private final LogService logService;
  private final TagService tagService;

  /**
   * All collaborators arrive by constructor injection and are kept in final fields, so the service
   * holds no mutable state of its own.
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
      OrgStructDao orgStructDao, UserDao userDao, RoleDao roleDao, RoleUserRelDao roleUserRelDao, OrgUserRelDao orgUserRelDao,
      CompanyExtensionService companyExtensionService, CompanyPubService companyPubService,
      OrgPubService orgPubService, CompanyTenantRelDao companyTenantRelDao,
      CompanyTenantRelDao relDao,
      LogService logService, TagService tagService) {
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
   * Builds one page of companies, then enriches it in a fixed order: tags first, then the optional
   * fills chosen by the comma-separated withExtendParams, then the tenant fields when the query
   * names a positive tenant id. Each optional fill runs its own queries per company, so the cost
   * grows with the page size.
   */
  public Page<Company> page(CompanyModel.Request.Query query, Pageable pageable) {
    Page<Company> page;
    if (query.getMultipleTenants() != null) {
      // When multipleTenants is set, the DAO returns tuples instead of entities. The Company is
      // read from the tuple element aliased "root", and the tuple page's total is reused so the
      // paging count stays correct.
      final Page<Tuple> tuples = companyDao.findTuples(query, pageable);
      final List<Company> contents = tuples.getContent().stream()
          .map(tuple -> tuple.get("root", Company.class))
          .collect(Collectors.toList());
      page = new PageImpl<>(contents, pageable, tuples.getTotalElements());
    } else {
      Specification<Company> specification = CompanyQueryHelper.querySpecification(query);
      // The named entity graph "Company.graph" is passed so the DAO can fetch the associations
      // that graph declares together with each company.
      page = companyDao.findAll(specification, pageable, EntityGraphs.named("Company.graph"));
    }
    // Tags are attached to every returned page, whatever the extend parameters say.
    fillTagInfo(page.getContent());
    // Only a positive tenant id turns on the tenant fill. For example, a tenantId of 0 or null
    // leaves the tenant fields as loaded.
    boolean enableTenant = query.getTenantId() != null && query.getTenantId() > 0;
    if (StringUtils.isNotBlank(query.getWithExtendParams())
        || enableTenant) {
      // StringUtils.split returns null for a null input, and ArrayUtils.isNotEmpty accepts that
      // null, so a tenant-only request skips the token loop. A value such as "extensions, Tenants"
      // yields the tokens "extensions" and " Tenants", which are trimmed and matched
      // case-insensitively.
      String[] withExtendParamArray = StringUtils.split(query.getWithExtendParams(), ",");
      boolean enableExtensions = false;
      boolean enableRelations = false;
      boolean enableHostOrgs = false;
      boolean enableTenants = false;
      if (ArrayUtils.isNotEmpty(withExtendParamArray)) {
        for (String withExtendParam : withExtendParamArray) {
          withExtendParam = withExtendParam.trim();
          // Each flag can be set only once. Repeated tokens fall through harmlessly, and unknown
          // tokens are ignored.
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
          // The tenant is loaded once for the whole page rather than once per company. An unknown
          // id yields null, which later skips fillTenant.
          tenant = tenantDao.findById(query.getTenantId()).orElse(null);
        }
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
          if(enableTenants) {
            fillTenants(company);
          }
          // Copies the queried tenant's id, name and code over whatever tenant fields each company
          // carried.
          if (tenant != null) {
            fillTenant(company, tenant);
          }
        }
      }
    }

    return page;
  }

  /**
   * Unlike the query-model overload, returns raw entities without tags or any other fill.
   */
  public Page<Company> page(Specification<Company> specification, Pageable pageable) {
    return companyDao.findAll(specification, pageable);
  }

  /**
   * Returns companies matching the query model with no tags, extensions or other fills.
   */
  public List<Company> list(CompanyModel.Request.Query query, Sort sort) {
    Specification<Company> specification = CompanyQueryHelper.querySpecification(query);
    return companyDao.findAll(specification, sort);
  }

  /**
   * Looks only at companies with status 1. When several match the tax number, only the first one
   * found is returned, with its active tenants filled; no match gives an empty mutable list.
   */
  public List<Company> findByTaxNum(String taxNum) {

    CompanyModel.Request.Query query = new CompanyModel.Request.Query();
    query.setTaxNum(taxNum);
    query.setStatus(1);
    Specification<Company> specification = CompanyQueryHelper.querySpecification(query);
    List<Company> companies = companyDao.findAll(specification);
    if (!companies.isEmpty()) {
      Company company = companies.get(0);
      fillTenants(company);
      return Stream.of(company).collect(Collectors.toList());
    }

    return new ArrayList<>();
  }

  /**
   * Loads the active organizations of this company under its host tenant. It runs only when both
   * hostTenantId and companyId are positive; otherwise hostOrgs is left as it was.
   */
  private void fillHostOrgs(Company company) {
    if (company.getHostTenantId() != null
        && company.getHostTenantId() > 0L
        && company.getCompanyId() != null
        && company.getCompanyId() > 0L) {
      OrgModel.Request.Query query = new OrgModel.Request.Query();
      query.setCompanyId(company.getCompanyId());
      query.setTenantId(company.getHostTenantId());
      query.setStatus(1);
      List<OrgStruct> hostOrgEntities = orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
      List<OrgStruct> hostOrgs = new ArrayList<>(hostOrgEntities.size());
      for (OrgStruct hostOrgEntity : hostOrgEntities) {
        OrgStruct hostOrg = new OrgStruct();
        // Each organization is copied into a fresh OrgStruct, and the listed association names are
        // handed to the copy, so the objects attached to the company do not carry company, tenant,
        // company-number, user or role links.
        BeanUtils.copyProperties(
            hostOrgEntity,
            hostOrg,
            Stream.of("company", "tenant", "orgCompanyNos", "orgUserRels", "roleOrgRels").toArray(String[]::new)
        );
        hostOrgs.add(hostOrg);
      }
      company.setHostOrgs(hostOrgs);
    }
  }

  /**
   * Applies the optional fills requested by a set of tokens, matched case-insensitively after
   * trimming. Unlike page, it has no tenant step, and a null company, null set or empty set makes
   * it return at once.
   */
  private void fillCompany(Company company, Set<String> withExtendParams) {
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
      } else if (!enableRelations && "relations".equalsIgnoreCase(withExtendParam)) {
        enableRelations = true;
      } else if (!enableHostOrgs && "hostOrgs".equalsIgnoreCase(withExtendParam)) {
        enableHostOrgs = true;
      } else if (!enableTenants && "tenants".equalsIgnoreCase(withExtendParam)) {
        enableTenants = true;
      }
    }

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
  }

  /**
   * Replaces the company's tenants with every tenant of status 1 whose query matches this
   * companyId, dropping any null entries from the result.
   */
  private void fillTenants(Company company) {
    if(company == null) {
      return;
    }

    TenantModel.Request.Query tenantQuery = new TenantModel.Request.Query();
    tenantQuery.setCompanyId(company.getCompanyId());
    tenantQuery.setStatus(1);
    final Specification<Tenant> tenantSpecification = TenantQueryHelper.querySpecification(tenantQuery);
    final List<Tenant> tenants = tenantDao.findAll(tenantSpecification);
    company.setTenants(tenants.stream().filter(Objects::nonNull).collect(Collectors.toList()));
  }

  /**
   * The extension rows are stored directly as the company's CompanyExtensionDto list. When none
   * exist the field is not touched, so a value set earlier stays in place.
   */
  private void fillCompanyExtentions(Company company) {
    if (company == null) {
      return;
    }

    List<CompanyExtension> extensions = companyExtensionService.findByCompanyId(company.getCompanyId());
    if (!CollectionUtils.isEmpty(extensions)) {
      List<CompanyExtensionDto> extensionDtos = extensions.stream()
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
      company.setExtensions(extensionDtos);
    }
  }

  /**
   * Builds one Relation per company-tenant link. The active organizations of the company decide
   * which tenants are loaded, and each link's related tenant is then matched against those
   * tenants. For example, with organizations in tenants 5 and 7, a link whose related tenant is 7
   * becomes a Relation for tenant 7 holding the tenant-7 organizations. A link to tenant 9 is
   * skipped because no organization loaded tenant 9.
   */
  private void fillCompanyRelations(Company company) {
    if (company == null || company.getCompanyId() == null || company.getCompanyId() == 0L) {
      return;
    }
      OrgModel.Request.Query orgQuery = new OrgModel.Request.Query();
      orgQuery.setCompanyId(company.getCompanyId());
      orgQuery.setStatus(1);
      Specification<OrgStruct> orgSpecification = OrgQueryHelper.querySpecification(orgQuery);

      List<OrgStruct> orgs = orgStructDao.findAll(orgSpecification);

      // With no active organizations the method returns before setting relations, so the field is
      // left as it was rather than emptied.
      if (orgs.isEmpty()) {
        return;
      }

      // One entry is taken per organization, so a tenant with several organizations appears
      // several times in the id array passed to the tenant query.
      Long[] tenantIdArray = orgs.stream().map(OrgStruct::getTenantId).toArray(Long[]::new);

      if (ArrayUtils.isEmpty(tenantIdArray)) {
        return;
      }

      TenantModel.Request.Query tenantQuery = new TenantModel.Request.Query();
      tenantQuery.setTenantIds(tenantIdArray);
      tenantQuery.setStatus(1);
      final Specification<Tenant> tenantSpecification = TenantQueryHelper.querySpecification(tenantQuery);
      final List<Tenant> tenants = tenantDao.findAll(tenantSpecification);

      Set<Long> tenantIds = new HashSet<>();
      Set<Long> relatedTenantIds = new HashSet<>();
      Set<Relation<OrgStruct>> relations = new HashSet<>();

    List<CompanyTenantRel> rels;
    // A positive tenantId on the company narrows the links through
    // findCompanyIdAndRelatedTenantId. Otherwise every link of the company is read.
    if (company.getTenantId() != null && company.getTenantId() > 0) {
      rels =
          companyTenantRelDao.findCompanyIdAndRelatedTenantId(
              company.getCompanyId(), company.getTenantId());
    } else {
      rels = companyTenantRelDao.findByCompanyId(company.getCompanyId());
    }
    for (CompanyTenantRel rel: rels) {
      tenantIds.add(rel.getTenantId());
      relatedTenantIds.add(rel.getRelatedTenantId());
      Relation<OrgStruct> relation = new Relation<>();
      relation.setTenantId(rel.getRelatedTenantId());

      // A linear search over the loaded tenants; a related tenant that is not among them, for
      // example one that is inactive or has no organization of this company, causes the link to be
      // skipped.
      Tenant tenant = tenants.stream().filter(t -> Objects.equals(t.getTenantId(), relation.getTenantId())).findAny().orElse(null);
      if (tenant == null) {
        continue;
      }
      relation.setTenantName(tenant.getTenantName());
      relation.setTenantCode(tenant.getTenantCode());
      // Only organizations whose tenant id equals the related tenant are attached to this
      // relation.
      final Set<OrgStruct> relatedOrgs = orgs.stream().filter(o -> Objects.equals(o.getTenantId(), relation.getTenantId())).collect(Collectors.toSet());
      relation.setOrgs(relatedOrgs);
      relations.add(relation);
    }

    // Unlike the early returns above, reaching this point always sets the field, possibly to an
    // empty set when every link was skipped.
    company.setRelations(relations);
  }

  private void fillTenant(Company company, Tenant tenant) {
    company.setTenantId(tenant.getTenantId());
    company.setTenantName(tenant.getTenantName());
    company.setTenantCode(tenant.getTenantCode());
  }

  public List<Company> list(Specification<Company> specification, Sort sort) {
    return companyDao.findAll(specification, sort);
  }

  /**
   * Uses queryOneSpecification rather than querySpecification, so the criteria may differ from
   * those behind the list and page methods.
   */
  public Optional<Company> findOne(CompanyModel.Request.Query query) {
    Specification<Company> specification = CompanyQueryHelper.queryOneSpecification(query);
    return companyDao.findOne(specification);
  }

  /**
   * A blank tax number is rejected with an exception. Duplicates are tolerated here: the first row
   * returned by the DAO wins, whereas findCompanyByTaxNum throws when it finds two.
   */
  public Optional<Company> findOneByTaxNum(String taxNum) {
    if (StringUtils.isBlank(taxNum)) {
      throw new IllegalArgumentException("公司税号不能为空");
    }
    List<Company> list = companyDao.findByTaxNum(taxNum);
    if (CollectionUtils.isEmpty(list)) {
      return Optional.empty();
    }
    return Optional.of(list.get(0));
  }

  public List<Company> findListByTaxNum(String taxNum) {
    return companyDao.findByTaxNum(taxNum);
  }

  /**
   * Full update by company id. It checks the extensions, forces the path id into the model so save
   * finds the entity by id before trying the tax number, and saves with overwrite on and
   * secondary-company mode off. It then stores the extensions with overwrite on, attaches the
   * result and binds the requested tags. save already passes the same extension list to batchSave,
   * and the set returned by this later call is the one placed on the company.
   */
  @Transactional(rollbackFor = Exception.class)
  public <C extends CompanyModel.Request.Save> Company update(long companyId, C model) {

    // check extension count, blank fields and length
    checkExtensions(model.getExtensions());

    model.setCompanyId(companyId);
    Company company = this.save(model, Boolean.TRUE, Boolean.FALSE);

    Set<CompanyExtension> extensions = companyExtensionService
        .batchSave(company.getCompanyId(), model.getExtensions(), Boolean.TRUE);
    // An empty or null result leaves the extensions field as save returned it.
    if (!CollectionUtils.isEmpty(extensions)) {
      company.setExtensions(new ArrayList<>(extensions));
    }
    bindCompanyTag(companyId, model.getTagIds());

    return company;
  }

  /**
   * Creates or updates a company. The entity is looked up first by a positive companyId and then,
   * if still absent, by tax number, where two matches throw. When an entity is found and both
   * flags are false, it is returned unchanged and nothing is written, not even extensions. With
   * isOverwriteSecondaryCompany, the code, name, tax number and host tenant are shielded from the
   * model's values. For example, a model with companyId 0 and a tax number matching one company
   * updates that company.
   */
  @Transactional(rollbackFor = Exception.class)
  public Company save(
      CompanyModel.Request.Save model,
      boolean isOverwrite,
      boolean isOverwriteSecondaryCompany) {
    checkExtensions(model.getExtensions());

    Optional<Company> optionalCompany = Optional.empty();
    if (model.getCompanyId() != null && model.getCompanyId() > 0L) {
      optionalCompany = companyDao.findById(model.getCompanyId());
    }

    if (!optionalCompany.isPresent() && StringUtils.isNotBlank(model.getTaxNum())) {
      optionalCompany = findCompanyByTaxNum(model.getTaxNum());
    }

    // These names are never copied from the model: the id stays the entity's own, and the
    // association properties are left untouched.
    final Set<String> ignoreProperties = Stream.of("companyId", "orgs", "tenants", "companyNos", "hostTenant").collect(Collectors.toSet());
    Company companyEntity;
    if (optionalCompany.isPresent()) {
      if (!isOverwrite && !isOverwriteSecondaryCompany) {
        return optionalCompany.get();
      }
      if (isOverwrite) {
        // Blank name, code and tax number are turned into null only on the overwrite path of an
        // existing company. A new entity receives whatever the model holds.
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
        ignoreProperties.addAll(Stream.of("companyCode", "companyName", "taxNum", "hostTenantId").collect(Collectors.toSet()));
      }
    } else {
      logger.info("未根据参数, companyId = {}, companyCode = {}, taxNum = {}, companyName = {}, 查到实体",
          model.getCompanyId(), model.getCompanyCode(), model.getTaxNum(), model.getCompanyName());
      companyEntity = new Company();
    }

    // The first array lists the properties that are not copied. A second array names the quota and
    // vehicle-limit properties.
    BeanUtils.copyProperties(model,
        companyEntity,
        ignoreProperties.toArray(new String[0]),
        Stream.of("cquota", "squota", "ceQuota", "juQuota", "seQuota", "vehicleLimit").toArray(String[]::new)
    );
    // The host tenant is filled from the model only while the entity has none. This also happens
    // in secondary-company mode, where the copy above skipped it.
    if (companyEntity.getHostTenantId() == null && model.getHostTenantId() != null) {
      companyEntity.setHostTenantId(model.getHostTenantId());
    }

    // The entity is flushed before the extensions are stored so that a newly created company
    // already has its generated id for batchSave.
    companyEntity = companyDao.saveAndFlush(companyEntity);
    this.companyExtensionService.batchSave(companyEntity.getCompanyId(), model.getExtensions(), isOverwrite);

    return companyEntity;
  }

  /**
   * Links the given tag ids to the company through the tag service with the COMPANY entity type. A
   * null or zero id or an empty tag list does nothing, so passing no tags never unbinds existing
   * ones.
   */
  public void bindCompanyTag(Long companyId, List<Long> tags) {
    if (Objects.isNull(companyId) ||
        companyId == 0 ||
        CollectionUtils.isEmpty(tags)) {
      return;
    }
    TagModel.Request.Bind bind = new TagModel.Request.Bind();
    bind.setId(companyId);
    bind.setTagIds(tags);
    bind.setType(TagEntityTypeEnum.COMPANY.getType());
    tagService.bindTagRel(bind);

  }

  /**
   * Gives empty when no company has the tax number and the single match when there is one. Two or
   * more matches are logged and thrown as IllegalArgumentException, which aborts save.
   */
  protected Optional<Company> findCompanyByTaxNum(String taxNum) {
    List<Company> companies = findListByTaxNum(taxNum);
    if (CollectionUtils.isEmpty(companies)) {
      return Optional.empty();
    } else if (companies.size() > 1) {
      String message = "已存在2个公司税号(" + taxNum + ")的公司";
      logger.warn(message);
      throw new IllegalArgumentException(message);
    }
    return companies.stream().findFirst();
  }

  /**
   * Looks the company up with both tenant id and company id in the query, so a company outside the
   * tenant is reported as not found.
   */
  public Company findByTenantIdAndId(long tenantId, long companyId) {

    CompanyModel.Request.Query query = new CompanyModel.Request.Query();
    query.setTenantId(tenantId);
    query.setCompanyId(companyId);

    return this
        .findOne(query)
        .orElseThrow(
            () -> new IllegalArgumentException("租户(" + tenantId + ")下, 未找到公司(" + companyId + ") !"));
  }

  /**
   * Throws IllegalArgumentException rather than returning empty, so every caller that starts here
   * fails on an unknown id.
   */
  public Company findById(long companyId) {
    return companyDao
        .findById(companyId)
        .orElseThrow(() -> new IllegalArgumentException("未找到公司实体(" + companyId + ")"));
  }

  /**
   * Unlike findById, a missing company raises IllegalInputArgumentException carrying the code
   * "USERCM0001". The requested fills are applied afterwards.
   */
  public Company findCompanyWithExtension(long companyId, Set<String> withExtendParams) {
    Company company = companyDao.findById(companyId).orElseThrow(() -> new IllegalInputArgumentException(
        "USERCM0001", "公司不存在:" + companyId
    ));
    this.fillCompany(company, withExtendParams);

    return company;
  }

  /**
   * Loads the current entity first, so an unknown id throws even when a revision date is given.
   * With a date, the revision found for that time is copied over the current fields, except the
   * listed associations. Any failure while reading the revision is only logged, leaving the
   * current state. Requested fills and tags are then applied.
   */
  public Company findByIdAndStatusAndRevisionDate(long companyId, Integer status,
      Date revisionDate, Set<String> withExtendParams) {
    Company company = companyDao
        .findById(companyId)
        .orElseThrow(() -> new IllegalArgumentException("未找到公司实体(" + companyId + ")"));

    if (revisionDate != null) {
      try {
        Company historyCompany = companyDao.findRevisionByLastUpdateTime(companyId, revisionDate);
        if (historyCompany != null) {
          BeanUtils.copyProperties(historyCompany, company, Stream.of("orgs", "companyNos", "hostTenant", "tenantRels")
              .toArray(String[]::new));
        }
      } catch (Exception e) {
        logger.warn(e.getMessage());
      }
    }
    this.fillCompany(company, withExtendParams);

    // The company is wrapped in a one-element list so that the list-based fillTagInfo can set its
    // tags.
    List<Company> tmpCompanyList = Collections.singletonList(company);
    fillTagInfo(tmpCompanyList);

    return tmpCompanyList.get(0);
  }

  /**
   * Writes the tenant id into the caller's query object before delegating, so the tenant fill in
   * page is turned on for any positive id.
   */
  public Page<Company> page(long tenantId, CompanyModel.Request.Query query, Pageable pageable) {
    query.setTenantId(tenantId);
    return this.page(query, pageable);
  }

  /**
   * Mutates the caller's query with the tenant id, then lists without any fills.
   */
  public List<Company> list(long tenantId, CompanyModel.Request.Query query, Sort sort) {
    query.setTenantId(tenantId);
    return this.list(query, sort);
  }

  /**
   * findById runs first so an unknown id throws before anything is deleted. The company row and
   * its extensions are then removed in the same transaction.
   */
  @Transactional(rollbackFor = Exception.class)
  public void deleteById(long companyId) {
    Company company = findById(companyId);
    companyDao.deleteById(company.getCompanyId());
    // clean company extentions
    companyExtensionService.deleteByCompanyId(company.getCompanyId());
  }

  /**
   * Pages companies with their bound service packages. The native query gets csr.id descending as
   * its default sort. A second query loads package rows for the companies on the page, which are
   * then grouped by a "companyId_tenantId" key. For example, rows for company 10 in tenant 3 with
   * packages A (id 100) and B (id 101) give the key "10_3" with names {A, B} and ids {100, 101}.
   */
  @Transactional(readOnly = true, rollbackFor = Exception.class)
  public Page<CompanyPackage> packagesByQuery(
      CompanyModel.Request.CompanyPackageQuery query,
      Pageable pageable
  ) {
    Pageable currentPageable = PageableFactory.ofDefaultSort(pageable,
        Sort.by(Sort.Direction.DESC, "csr.id")
    );

    Page<CompanyPackage> page = companyDao.findPackagesByNativeSQL(query, currentPageable);
    Set<Long> companyIds = page.getContent().stream().map(CompanyPackage::getCompanyId)
        .collect(Collectors.toSet());

    List<CompanyServicePackageDTO> companyServicePackageDTOs;
    if (!CollectionUtils.isEmpty(companyIds)) {
      // Package rows default to status 1 unless the query carries its own status. The literal 1
      // passed before it is fixed.
      int companyServiceStatus = 1;
      if (query.getStatus() != null) {
        companyServiceStatus = query.getStatus();
      }
      companyServicePackageDTOs = companyDao.findCompanyServicePackageByCompanyIds(companyIds, 1,
          companyServiceStatus
      );
    } else {
      // An empty page skips the package query entirely.
      companyServicePackageDTOs = Collections.emptyList();
    }
    Map<String, Set<String>> companyPackageNameMap = companyServicePackageDTOs.stream().collect(
        Collectors.groupingBy(
            item -> item.getCompanyId() + "_" + item.getTenantId(),
            Collectors.mapping(
                CompanyServicePackageDTO::getServicePackageName,
                Collectors.toSet()
            )
        ));

    Map<String, Set<Long>> companyPackageIdMap = companyServicePackageDTOs.stream().collect(
        Collectors.groupingBy(
            item -> item.getCompanyId() + "_" + item.getTenantId(),
            Collectors.mapping(CompanyServicePackageDTO::getServicePackageId,
                Collectors.toSet()
            )
        ));

    // Rows without a matching key keep their package name and id fields unset.
    for (CompanyPackage companyPackage : page) {
      if (!companyPackageNameMap
          .containsKey(companyPackage.getCompanyId() + "_" + companyPackage.getTenantId())) {
        continue;
      }
      Set<String> packageNames = companyPackageNameMap
          .get(companyPackage.getCompanyId() + "_" + companyPackage.getTenantId());
      companyPackage.setPackageNames(new ArrayList<>(packageNames));

      // Both maps are grouped from the same rows with the same key, so this check passes whenever
      // the previous one did.
      if (!companyPackageIdMap
          .containsKey(companyPackage.getCompanyId() + "_" + companyPackage.getTenantId())) {
        continue;
      }
      Set<Long> packageIds = companyPackageIdMap
          .get(companyPackage.getCompanyId() + "_" + companyPackage.getTenantId());
      companyPackage.setPackageIds(new ArrayList<>(packageIds));
    }

    return page;
  }

  /**
   * Rejects the input when the DAO counts any other company clashing on code or tax number. The
   * matching rules live in validateExistCompany.
   */
  private void validateCompany(long companyId, String companyCode, String taxNum) {
    long count = companyDao.validateExistCompany(companyId, companyCode, taxNum);
    if (count > 0) {
      throw new IllegalArgumentException("已经有重复的税号或公司名称或代码");
    }
  }

  /**
   * Tenant-scoped update. The company must be found under the given tenant, and the uniqueness
   * check runs before blank fields are nulled, so blank codes and tax numbers reach it unchanged.
   * The model is then copied onto the entity with no exclusion list, the entity is flushed, and
   * the extensions are stored with overwrite on. Unlike the other update overload, tags are not
   * bound here.
   */
  @Transactional(rollbackFor = Exception.class)
  public Company update(long tenantId, long companyId, CompanyModel.Request.Save model) {

    // check extension count, blank fields and length
    checkExtensions(model.getExtensions());

    CompanyModel.Request.Query query = new CompanyModel.Request.Query();
    query.setTenantId(tenantId);
    query.setCompanyId(companyId);
    Optional<Company> companyOptional = this.findOne(query);

    if (!companyOptional.isPresent()) {
      throw new IllegalArgumentException(
          "未找到公司实体" + "tenantId:" + tenantId + ",companyId:" + companyId);
    }

    validateCompany(companyId, model.getCompanyCode(), model.getTaxNum());

    Company existModel = companyOptional.get();

    if (StringUtils.isBlank(model.getCompanyName())) {
      model.setCompanyName(null);
    }
    if (StringUtils.isBlank(model.getCompanyCode())) {
      model.setCompanyCode(null);
    }
    if (StringUtils.isBlank(model.getTaxNum())) {
      model.setTaxNum(null);
    }

    BeanUtils.copyProperties(model, existModel);
    existModel = companyDao.saveAndFlush(existModel);

    companyExtensionService
        .batchSave(companyId, model.getExtensions(), true);

    return existModel;
  }

  /**
   * Sets the status without checking the value against any allowed range. An unknown id throws
   * before the save.
   */
  @Transactional(rollbackFor = Exception.class)
  public void updateStatus(long companyId, int status) {
    Company company = findById(companyId);
    company.setStatus(status);
    companyDao.saveAndFlush(company);
  }

  /**
   * Binds service packages to a company within a tenant. Ids that are not already bound are
   * inserted, unknown package ids abort the call, and with overwrite on, bound packages missing
   * from the list are removed. For example, with bound {1, 2}, a request of [2, 3] and overwrite
   * on, package 3 is inserted and package 1 removed. An empty list with overwrite on removes every
   * binding.
   */
  @Transactional(rollbackFor = Exception.class)
  public void bindPackages(
      long tenantId, long companyId, CompanyModel.Request.BindPackages bindPackage) {
    if (bindPackage == null) {
      String message = "请求参数错误, bindPackage == null";
      logger.warn(message);
      throw new IllegalArgumentException(message);
    }
    List<Long> packageIds = bindPackage.getPackageIds();
    if (packageIds == null) {
      String message = "请求参数错误, packageIds == null";
      logger.warn(message);
      throw new IllegalArgumentException(message);
    }

    CompanyModel.Request.Query query = new CompanyModel.Request.Query();
    query.setTenantId(tenantId);
    query.setCompanyId(companyId);
    final Company existEntity = findOne(query)
        .orElseThrow(
            () -> new IllegalArgumentException(
                "未找到公司" + "(tenantId: " + tenantId + ",companyId:" + companyId + ")实体"));

    // Matches all existing bindings of this company in this tenant, whatever their status.
    Specification<CompanyServiceRel> specification =
        (root, criteriaQuery, builder) -> {
          List<Predicate> predicates = new ArrayList<>();

          predicates.add(builder.equal(root.get(CompanyServiceRel_.tenantId), tenantId));
          predicates.add(
              builder.equal(root.get(CompanyServiceRel_.companyId), existEntity.getCompanyId()));
          criteriaQuery.where(builder.and(predicates.toArray(new Predicate[0])));

          return criteriaQuery.getRestriction();
        };
    List<CompanyServiceRel> existRels =
        companyServiceRelDao.findAll(specification, Sort.unsorted());

    Set<String> errors = new HashSet<>();

    // Null ids are dropped, and ids already bound are not inserted again. Each remaining id is
    // checked against servicePackageDao, and unknown ones are recorded in errors instead of
    // producing a row.
    Set<CompanyServiceRel> insertingRels =
        packageIds.stream()
            .filter(Objects::nonNull)
            .filter(
                packageId ->
                    existRels.stream()
                        .map(CompanyServiceRel::getServicePackageId)
                        .noneMatch(relPackageId -> relPackageId.equals(packageId)))
            .map(
                packageId -> {
                  final Optional<ServicePackage> servicePackageOptional =
                      servicePackageDao.findById(packageId);
                  if (servicePackageOptional.isPresent()) {

                    CompanyServiceRel rel = new CompanyServiceRel();
                    rel.setTenantId(tenantId);
                    rel.setCompanyId(companyId);
                    rel.setServicePackageId(packageId);
                    rel.setStatus(1);
                    rel.setOperateReason("");
                    rel.setRemarks("");
                    return rel;
                  } else {
                    errors.add("不存在服务包(" + packageId + ")");
                  }
                  return null;
                })
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

    // All unknown ids are reported together, joined with commas, and the exception is thrown
    // before any insert, so a bad id stops the whole request.
    if (!errors.isEmpty()) {
      throw new IllegalArgumentException(String.join(",", errors));
    }

    if (!insertingRels.isEmpty()) {
      insertingRels.forEach(companyServiceRelDao::saveAndFlush);
    }

    // overwrite: remove existing packages that are not in packageIds
    if (bindPackage.isOverwrite()) {

      // Only existing bindings whose package id is absent from the request are removed. A failed
      // delete is logged and the loop goes on with the next one.
      existRels.stream()
          .filter(Objects::nonNull)
          .filter(
              existRel ->
                  packageIds.stream()
                      .noneMatch(
                          packageId ->
                              packageId != null && packageId.equals(existRel.getServicePackageId())))
          .forEach(
              existRel -> {
                logger.info("删除公司服务包, companyId = {}, servicePackageId = {}",
                    existRel.getCompanyId(), existRel.getServicePackageId());
                try {
                  companyServiceRelDao.deleteById(existRel.getId());
                } catch (Exception e) {
                  logger.warn(e.getMessage(), e);
                }
              });
    }
  }

  /**
   * Returns the existing tenant-company link when one exists. Otherwise it creates the link and
   * publishes a "bind" message, so the message goes out only for newly created links.
   */
  @Deprecated
  @Transactional(rollbackFor = Exception.class)
  public TenantCompanyRel saveTenantCompany(Tenant tenant, Company company) {

    Optional<TenantCompanyRel> tenantCompanyRelOptional =
        tenantCompanyRelDao.findOne(
            (root, criteriaQuery, builder) -> {
              List<Predicate> predicates = new ArrayList<>();
              predicates.add(
                  builder.equal(root.get(TenantCompanyRel_.tenantId), tenant.getTenantId()));
              predicates.add(
                  builder.equal(root.get(TenantCompanyRel_.companyId), company.getCompanyId()));
              criteriaQuery.where(predicates.toArray(new Predicate[0]));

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
   * Reads configuration rows from the uploaded sheet using the companyConfiguration.json template,
   * then validates and saves each row in turn. Only ImportException is caught: it counts the row
   * as failed and adds one 1-based error line per message, while any other exception ends the
   * whole import. For example, five rows where row 3 fails with two messages give 4 successes, 1
   * failure and two error lines for row 3.
   */
  public ResponseEntity<Long> batchImportConfiguration(MultipartFile file) {
    String template = "companyConfiguration.json";
    List<CompanyConfigurationDto> list = ExcelUtils.list(file, template, CompanyConfigurationDto.class);
    int success = 0, fail = 0;
    List<String> errorMsg = new ArrayList<>();
    for (int i = 0; i < list.size(); i++) {
      CompanyConfigurationDto companyConfigurationDomain = list.get(i);
      try {
        ExcelUtils.validField(companyConfigurationDomain, validator);
        saveConfigurationImport(companyConfigurationDomain);
        success++;
      } catch (ImportException e) {
        fail++;
        for (String msg : e.getMsgError()) {
          String message = "导入第 " + (i+1) + " 行失败," + msg;
          logger.warn(message);
          errorMsg.add(message);
        }
      }
    }
    ResponseEntity<Long> restResponse = new ResponseEntity<>();
    restResponse.setCode("1");
    // When errors exist they are uploaded as a sheet, and the file id becomes the result. The code
    // then turns "0" if the upload gave an id and stays "1" if it gave none.
    if (!CollectionUtils.isEmpty(errorMsg)){
      Long fileId = fileService.uploadMsgExcel(errorMsg);
      restResponse.setResult(fileId);
      restResponse.setCode(null==fileId?"1":"0");
    }
    restResponse.setMessage("导入成功 "+ success +" 条, 导入失败 "+ fail +" 条");
    return restResponse;
  }

  /**
   * Updates the three channel flags of the company found by tax number. Each flag text must parse
   * as an int. Turning on the speed channel while the inspection service is off is refused. For
   * example, inspection 0 with speed 1 raises ImportException, while inspection 1 with speed 1 is
   * saved.
   */
  @Transactional(rollbackFor = Exception.class)
  public void saveConfigurationImport(CompanyConfigurationDto companyConfigurationDto) throws ImportException {
    Company company = getByTaxNum(companyConfigurationDto.getCompanyTax());
    if (company == null) {
      throw new ImportException(Stream.of("税号【"+companyConfigurationDto.getCompanyTax()+"】对应公司不存在").collect(Collectors.toList()));
    }
    int traditionAuthenFlag = Integer.parseInt(companyConfigurationDto.getTraditionAuthenFlag());
    int inspectionChannelFlag = Integer.parseInt(companyConfigurationDto.getInspectionServiceFlag());
    int speedInspectionChannelFlag = Integer.parseInt(companyConfigurationDto.getSpeedInspectionChannelFlag());
    if (inspectionChannelFlag == 0 && speedInspectionChannelFlag == 1) {
      throw new ImportException(
          Stream.of("未开启查验服务，无法开其极速查验通道").collect(Collectors.toList()));
    } else {
      company.setTraditionAuthenFlag(traditionAuthenFlag);
      company.setInspectionServiceFlag(inspectionChannelFlag);
      company.setSpeedInspectionChannelFlag(speedInspectionChannelFlag);
    }
    companyDao.saveAndFlush(company);

  }

  /**
   * Returns null instead of an empty Optional when no company matches, and callers test for null.
   */
  public Company getByTaxNum(String taxNum) {
    CompanyModel.Request.Query query = new CompanyModel.Request.Query();
    query.setTaxNum(taxNum);

    Optional<Company> optionalCompany = this.findOne(query);
    return optionalCompany.orElse(null);
  }

  /**
   * Syncs the company numbers of an organization. A null set does nothing. An empty set with
   * overwrite deletes all of the organization's numbers. Otherwise missing numbers are added and,
   * with overwrite, numbers not in the set are removed. For example, existing {A, B} and input {B,
   * C} with overwrite adds C and deletes A.
   */
  @Transactional(rollbackFor = Exception.class)
  public void saveCompanyNos(long orgId, Set<String> companyNos, boolean isOverwrite) {
    if (CollectionUtils.isEmpty(companyNos)) {
      if (companyNos != null && isOverwrite) {
        logger.info("companyNos is empty, isOverwrite = true, clean all and return");
        orgCompanyNoDao.deleteByOrgId(orgId);
      } else {
        logger.info("companyNos == null, isOverwrite = false, return");
      }
      return;
    }

    OrgCompanyNoModel.Request.Query query = new OrgCompanyNoModel.Request.Query();
    query.setOrgId(orgId);
    List<OrgCompanyNo> existRels =
        orgCompanyNoDao.findAll(OrgCompanyNoQueryHelper.querySpecification(query));

    // Blank stored numbers are left out of the comparison, so an input number is inserted unless a
    // non-blank stored number equals it.
    Set<OrgCompanyNo> insertingRels =
        companyNos.stream()
            .filter(
                companyNo ->
                    existRels.stream()
                        .map(OrgCompanyNo::getCompanyNo)
                        .filter(StringUtils::isNotBlank)
                        .noneMatch(companyNo::equals))
            .map(
                companyNo -> {
                  OrgCompanyNo rel = new OrgCompanyNo();
                  rel.setOrgStructId(orgId);
                  rel.setCompanyNo(companyNo);

                  return rel;
                })
            .collect(Collectors.toSet());

    if (!CollectionUtils.isEmpty(insertingRels)) {
      insertingRels.forEach(orgCompanyNoDao::saveAndFlush);
    }

    if (isOverwrite) {
      // Deletion failures are logged per row and do not stop the remaining deletions.
      existRels.stream()
          .filter(
              rel ->
                  companyNos.stream()
                      .filter(Objects::nonNull)
                      .noneMatch(companyNo -> companyNo.equals(rel.getCompanyNo())))
          .forEach(
              rel -> {
                try {
                  orgCompanyNoDao.deleteById(rel.getId());
                } catch (Exception e) {
                  logger.warn(e.getMessage(), e);
                }
              });
    }
  }

  /**
   * Runs on the "asyncThreadPoolExecutor" pool, so the caller does not wait. For each row from
   * findFixingCompanies it creates one tenant-company link from the tenant_id and company_id
   * columns, read as BigInteger. A "bind" message follows only when both the tenant and the
   * company are found.
   */
  @Async("asyncThreadPoolExecutor")
  public void fixTenantCompanies() {

    List<Map<String, Object>> fixingCompanies = companyDao.findFixingCompanies();
    if (fixingCompanies.isEmpty()) {
      return;
    }

    fixingCompanies.stream()
        .filter(Objects::nonNull)
        .forEach(
            org -> {
              logger.debug("org: {}", JsonUtils.toJson(org));
              TenantCompanyRel rel = new TenantCompanyRel();
              rel.setTenantId(((BigInteger) org.get("tenant_id")).longValue());
              rel.setCompanyId(((BigInteger) org.get("company_id")).longValue());
              tenantCompanyRelDao.saveAndFlush(rel);

              Optional<Tenant> tenantOptional = tenantDao.findById(rel.getTenantId());
              Optional<Company> companyOptional = companyDao.findById(rel.getCompanyId());
              if (tenantOptional.isPresent() && companyOptional.isPresent()) {
                companyPubService.sendTenantCompanyRelMsg(
                    "bind", companyOptional.get(), tenantOptional.get());
              }
            });
  }

  /**
   * Validates the extension entries in a fixed order. A null or empty list passes. More than 10
   * entries, any blank key or value, or any key or value longer than MAX_LENT is rejected. The
   * blank check comes first, which guarantees non-null strings for the length check.
   */
  private void checkExtensions(List<CompanyModel.Request.Extension> extensions) {
    if (CollectionUtils.isEmpty(extensions)) {
      return;
    }
    int maxExtnesion = 10;

    if (extensions.size() > maxExtnesion) {
      throw new IllegalArgumentException("扩展标签个数不能超过【" + maxExtnesion + "】");
    }

    boolean checkResult =
        extensions.stream()
            .anyMatch(
                p ->
                    StringUtils.isBlank(p.getExtensionKey())
                        || StringUtils.isBlank(p.getExtensionValue()));
    if (checkResult) {
      throw new IllegalArgumentException("扩展标签字段不能为空】");
    }
    checkResult =
        extensions.stream()
            .anyMatch(
                p ->
                    p.getExtensionKey().length() > MAX_LENT
                        || p.getExtensionValue().length() > MAX_LENT);
    if (checkResult) {
      throw new IllegalArgumentException("扩展标签最大长度不能超过【" + MAX_LENT + "】");
    }
  }

  /**
   * Throws for an unknown id through findById, then applies only the requested fills. Tags are not
   * added here.
   */
  public Company info(long companyId, Set<String> withExtendParams) {
    Company company = this.findById(companyId);
    this.fillCompany(company, withExtendParams);

    return company;
  }

  /**
   * Delegates to findByIdAndStatusAndRevisionDate, which already overlays the revision, fills and
   * tags, and then applies the requested fills once more to the result.
   */
  public Company currentInfo(long companyId, Integer status, Date revisionDate,
      Set<String> withExtendParams
  ) {
    Company company = this.findByIdAndStatusAndRevisionDate(companyId, status, revisionDate,
        withExtendParams);
    this.fillCompany(company, withExtendParams);

    return company;
  }

  /**
   * The tenant id comes from the signed-in user in UserInfoHolder and replaces whatever the query
   * carried.
   */
  public Page<CompanyPackage> currentPackagesByQuery(
      CompanyModel.Request.CompanyPackageQuery query,
      Pageable pageable) {
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    query.setTenantId(authorizedUser.getTenantId());
    return this.packagesByQuery(query, pageable);
  }

  /**
   * Maps company id to tenant name and code from raw rows laid out as [tenantCode, tenantName,
   * companyId]. When a company appears in several rows, the last row wins. String.valueOf turns a
   * null name or code into the text "null".
   */
  public Map<Long, TenantCompany> findTenantCompanyAll() {
    List<Object[]> list = tenantCompanyRelDao.findTenantCommpanyRelAll();

    if (CollectionUtils.isEmpty(list)) {
      return Collections.emptyMap();
    }
    Map<Long, TenantCompany> tenantCompanyMap = new HashMap<>(list.size());
    for (Object[] objects : list) {
      TenantCompany tenantCompany = new TenantCompany();
      tenantCompany.setTenantName(String.valueOf(objects[1]));
      tenantCompany.setTenantCode(String.valueOf(objects[0]));
      tenantCompany.setCompanyId(Long.valueOf(objects[2].toString()));
      tenantCompanyMap.put(tenantCompany.getCompanyId(), tenantCompany);
    }
    return tenantCompanyMap;

  }

  /**
   * Removes one organization company-number row by its own id, with no lookup first.
   */
  @Transactional(rollbackFor = Exception.class)
  public void deleteOrgComRelById(long orgCompanyNumberRelId) {
    orgCompanyNoDao.deleteById(orgCompanyNumberRelId);
  }

  /**
   * Keeps the caller's page number and size but adds descending revision order after any sort the
   * caller gave.
   */
  public Page<ComparedRevision<Company, String>> findCompanyHistories(long companyId, Pageable pageable) {
    pageable = PageRequest.of(pageable.getPageNumber(), pageable.getPageSize(), pageable.getSort().and(RevisionSort.desc()));
    return companyDao.findComparedRevisions(companyId, pageable);

  }

  /**
   * Like findByIdAndStatusAndRevisionDate, but scoped to the tenant, and errors from the revision
   * overlay are logged and skipped. The tenant must exist; its id, name and code replace the
   * company's tenant fields before the requested fills run. Tags are not added.
   */
  public Company revisionInfo(long tenantId, long companyId, Date revision,
      Set<String> withExtendParams
  ) {
    Company company = this.findByTenantIdAndId(tenantId, companyId);
    if (revision != null) {
      try {
        Company historyCompany = companyDao.findRevisionByLastUpdateTime(companyId, revision);
        if (historyCompany != null) {

          BeanUtils.copyProperties(historyCompany, company, Stream.of("orgs", "companyNos", "hostTenant", "tenantRels").toArray(String[]::new));
        }
      } catch (Exception e) {
        logger.warn(e.getMessage());
      }
    }

    Tenant tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("非法的租户id(" + tenantId + ")"));
    this.fillTenant(company, tenant);

    this.fillCompany(company, withExtendParams);

    return company;
  }

  /**
   * Without an effective date the audit rows are counted by tax number and name only. With one,
   * the date is part of the match too. Any count above zero gives true.
   */
  public boolean existInHistory(String taxNum, String companyName, Date effectiveDate) {
    long count;
    if (effectiveDate == null) {
      count = companyDao.countAuditByTaxNumAndCompanyName(taxNum, companyName);
    } else {
      count = companyDao.countAuditByTaxNumAndCompanyNameAndEffectiveDate(taxNum, companyName, effectiveDate);
    }
    return count > 0;
  }

  /**
   * True when at least one audit row was updated for the given company revision.
   */
  @Transactional(rollbackFor = Exception.class)
  public boolean updateAuditEffective(long companyId, long revision, boolean effective) {
    return companyDao.updateAuditEffective(companyId, revision, effective) > 0;
  }

  /**
   * Moves a company that is alone on its tenant to another tenant in one transaction. It checks
   * the company and target tenant, the sole-company rule, the other organizations and tenant
   * consistency, and refuses when a user's account already exists in the target. Only then are
   * links, organizations, service bindings, users and org-user links rewritten, followed by roles
   * or role links according to moveRole. synchronized serializes calls on this service instance
   * only.
   */
  @Transactional(rollbackFor = Exception.class)
  public synchronized Map<String, Object> move(Long companyId, CompanyModel.Request.Move move) {

    String batchId = UUID.randomUUID().toString();
    SystemLogDTO systemLogDTO = new SystemLogDTO()
        .batchId(batchId)
        .businessType(BusinessTypeEnum.COMPANY_MOVE_TENANT.name());
    Long newTenantId = move.getTenantId();
    Map<String, Object> result = new HashMap<>();

    // 公司
    Company company = findById(companyId);
    Tenant tenant = tenantDao.findById(newTenantId)
        .orElseThrow(() -> new IllegalArgumentException("未找到租户实体(" + newTenantId + ")"));

    List<TenantCompanyRel> tenantCompanyRels = tenantCompanyRelDao.findByCompanyId(companyId);

    if (CollectionUtils.isEmpty(tenantCompanyRels)) {
      throw new IllegalArgumentException("未找到当前公司对应租户");
    }

    // Only a company that is the sole company of its tenant may be moved. Two or more
    // tenant-company rows for this company, or any other company on its tenant, abort the move.
    final List<Long> relTenantIds = tenantCompanyRels.stream().map(TenantCompanyRel::getTenantId)
        .collect(Collectors.toList());
    // Collects every other company sharing any of this company's tenants, without repeats, for the
    // rejection message.
    final List<Long> ortherCompanyIds = tenantCompanyRelDao.findAll(
        (root, criteriaQuery, builder) -> root.get(TenantCompanyRel_.tenantId).in(relTenantIds)).stream()
        .map(TenantCompanyRel::getCompanyId).filter(id -> !id.equals(companyId)).distinct().collect(
            Collectors.toList());
    if (tenantCompanyRels.size() > 1 || !ortherCompanyIds.isEmpty()) {
      throw new IllegalArgumentException("只能迁移独立租户的公司，当前公司对应租户下存在其他公司(" + ortherCompanyIds + "), 请确认!");
    }

    Long oldTenantId = null;
    // The old tenant is taken from the first organization of the company. With no organizations it
    // stays null, and the consistency check further down then fails unless the link's tenant id is
    // also null.
    List<OrgStruct> oldCompanyOrgs = orgStructDao.findByCompanyId(companyId);

    if (!CollectionUtils.isEmpty(oldCompanyOrgs)) {
      oldTenantId = oldCompanyOrgs.get(0).getTenantId();

      if (newTenantId.equals(oldTenantId)) {
        throw new IllegalArgumentException("当前公司租户与目标租户一致");
      }

      // Counts the old tenant's organizations that have a non-zero parent, so top-level rows are
      // not counted. More than one such row aborts the move. For example, a root plus the
      // company's own child organization passes, while a second child fails.
      List<OrgStruct> oldOrgs = orgStructDao.findByTenantId(oldTenantId);
      oldOrgs = oldOrgs.stream()
          .filter(orgStruct -> null != orgStruct.getParentId() && 0 != orgStruct.getParentId())
          .collect(Collectors.toList());
      if (oldOrgs.size() > 1) {
        // The message lists only those organizations tied to a different company, so it can be
        // empty even while the move is refused.
        final List<Long> ortherOrgIds = oldOrgs.stream()
            .filter(org -> null != org.getCompanyId() && !org.getCompanyId().equals(companyId))
            .map(OrgStruct::getOrgId).collect(Collectors.toList());
        throw new IllegalArgumentException(
            "只能迁移独立租户的公司，当前公司对应租户下存在其他组织(" + ortherOrgIds + "), 请确认!");
      }
    }

    List<Long> oldTenantIds = tenantCompanyRels.stream().map(TenantCompanyRel::getTenantId)
        .collect(Collectors.toList());

    // The first tenant-company link must point at the same tenant as the organizations. A mismatch
    // stops the move before any write.
    if (!Objects.equals(oldTenantId, oldTenantIds.get(0))){
      throw new IllegalArgumentException("公司对应组织租户id("+oldTenantIds.get(0)+")与公司对应租户id("+oldTenantId+")不一致");
    }

    // 检查用户是否重复
    List<User> users = userDao.findByTenantId(oldTenantId);

    // Gathers every user, in any tenant, sharing an account with a user of the old tenant. If one
    // of them already sits in the target tenant, the move is refused.
    List<User> repeUsers = userDao.findByAccountIdIn(
        users.stream().map(User::getAccountId).collect(Collectors.toList()));

    List<User> errorUsers = repeUsers.stream()
        .filter(user -> user.getTenantId().equals(newTenantId)).collect(Collectors.toList());

    if (!CollectionUtils.isEmpty(errorUsers)) {
      throw new IllegalArgumentException("用户(" + errorUsers.stream().map(User::getId).collect(Collectors.toList()) + ")已存在目标租户，请确认");
    }

    List<Pair<?, ?>> logList = new ArrayList<>();


    // Each link is updated in place after a snapshot copy is kept for the audit log. The company
    // is published as unbound from the old tenant and bound to the new one. Links whose tenant no
    // longer exists are skipped.
    for (TenantCompanyRel rel : tenantCompanyRels) {
      final Optional<Tenant> oldTenantOptional = tenantDao.findById(rel.getTenantId());
      if (!oldTenantOptional.isPresent()) {
        continue;
      }
      Tenant oldTenant = oldTenantOptional.get();

      TenantCompanyRel old = new TenantCompanyRel();
      BeanUtils.copyProperties(rel, old);

      rel.setTenantId(newTenantId);
      TenantCompanyRel ret = tenantCompanyRelDao.saveAndFlush(rel);
      Pair<TenantCompanyRel, TenantCompanyRel> pair = Pair.of(old, ret);
      logList.add(pair);
      companyPubService.sendTenantCompanyRelMsg("unbind", company, oldTenant);
      companyPubService.sendTenantCompanyRelMsg("bind", company, tenant);
    }

    // The first root of the target tenant becomes the new parent. When there is none the move
    // throws, and the transaction rolls back the links already saved.
    List<OrgStruct> rootOrgs = orgStructDao.findRootsByTenantId(newTenantId);
    if (CollectionUtils.isEmpty(rootOrgs)) {
      throw new IllegalArgumentException("未找到根组织实体(" + newTenantId + ")");
    }
    OrgStruct rootOrg = rootOrgs.get(0);

    OrgModel.Request.Query query = new OrgModel.Request.Query();
    query.setCompanyId(companyId);
    query.setTenantId(oldTenantId);
    query.setStatus(1);
    // Every active organization of the company in the old tenant is moved and attached directly
    // under the target root, so any nesting among them is flattened. A "save" message is published
    // for each one.
    List<OrgStruct> orgStructs = orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
    orgStructs.forEach(org -> {
      OrgStruct old = new OrgStruct();
      BeanUtils.copyProperties(org, old);

      org.setTenantId(newTenantId);
      org.setParentId(rootOrg.getOrgId());
      OrgStruct ret = orgStructDao.saveAndFlush(org);
      orgPubService.sendOrgMsg("save", ret);
      Pair<OrgStruct, OrgStruct> pair = Pair.of(old, ret);
      logList.add(pair);
    });

    List<CompanyServiceRel> companyServiceRels = companyServiceRelDao
        .findByTenantIdEqualsAndCompanyIdEquals(oldTenantId, companyId);
    List<Long> companyPackageIds = new ArrayList<>();

    // The new objects are built only for the audit log. The actual tenant change is the id-based
    // batch update that follows.
    companyServiceRels.forEach(old -> {
      CompanyServiceRel newObj = new CompanyServiceRel();
      BeanUtils.copyProperties(old, newObj);
      newObj.setTenantId(newTenantId);
      companyPackageIds.add(old.getId());
      Pair<CompanyServiceRel, CompanyServiceRel> pair = Pair.of(old, newObj);
      logList.add(pair);

    });
    if (!CollectionUtils.isEmpty(companyPackageIds)) {
      companyServiceRelDao.batchUpdateTenant(companyPackageIds, newTenantId);
    }


    List<Long> userIds = new ArrayList<>();
    // Users change tenant through a batch update by id. The copies only record the before/after
    // state in the log.
    users.forEach(old -> {
      User newObj = new User();
      BeanUtils.copyProperties(old, newObj);
      newObj.setTenantId(newTenantId);
      userIds.add(old.getId());
      Pair<User, User> pair = Pair.of(old, newObj);
      logList.add(pair);

    });
    if (!CollectionUtils.isEmpty(userIds)) {
      userDao.batchUpdateTenant(userIds, newTenantId);
    }

    // Selects every org-user link of the old tenant, not only links to the moved organizations.
    List<OrgUserRel> orgUserRels = orgUserRelDao.findAll(OrgUserRelQueryHelper.querySpecification(
        OrgUserRelModel.Request.Query.builder().tenantId(oldTenantId).build()), Sort.unsorted());

    List<Long> orgUserRelIds = new ArrayList<>();
    orgUserRels.forEach(old -> {
      OrgUserRel newObj = new OrgUserRel();
      BeanUtils.copyProperties(old, newObj);
      newObj.setTenantId(newTenantId);
      orgUserRelIds.add(old.getId());
      Pair<OrgUserRel, OrgUserRel> pair = Pair.of(old, newObj);
      logList.add(pair);

    });

    if (!CollectionUtils.isEmpty(orgUserRelIds)) {
      orgUserRelDao.batchUpdateTenant(orgUserRelIds, newTenantId);
    }

    // The host tenant is switched after all related rows have been updated, and the company is
    // flushed within the same transaction.
    company.setHostTenantId(newTenantId);
    companyDao.saveAndFlush(company);

    // With moveRole, the old tenant's roles are moved and renamed, and role links are moved except
    // links to role id 1. Without it, roles stay in the old tenant and every role link of that
    // tenant is deleted.
    if (move.isMoveRole()) {
      List<Role> roles = roleDao.findByTenantId(oldTenantId);
      List<Long> roleIds = new ArrayList<>();
      List<Role> updateRoles = new ArrayList<>();
      // One suffix is drawn per move and shared by all roles, so a role named "Admin" becomes
      // "Admin_copy" followed by that suffix, and its code changes the same way.
      final String suffix = RandomUtils.getRandomNum(6);
      roles.forEach(role -> {
        Role old = new Role();
        BeanUtils.copyProperties(role, old);
        role.setName(role.getName() + "_" + "copy" + suffix);
        role.setCode(role.getCode() + "_" + "copy" + suffix);
        role.setTenantId(newTenantId);
        roleIds.add(role.getId());
        updateRoles.add(role);
        Pair<Role, Role> pair = Pair.of(old, role);
        logList.add(pair);

      });

      if (!CollectionUtils.isEmpty(updateRoles)) {
        // Roles are saved as entities rather than through batchUpdateTenant because their names
        // and codes change too.
        roleDao.saveAllAndFlush(updateRoles);
      }

      // The links still carry the old tenant id, so the query is by the old tenant. Rows with
      // role id 1 are deleted, and all others are rewritten to newTenantId.
      RoleUserRelModel.Request.Query roleUserQuery = RoleUserRelModel.Request.Query.builder()
          .tenantId(oldTenantId).build();
      List<RoleUserRel> roleUserRels = roleUserRelDao.findAll(
          RoleUserRelQueryHelper.querySpecification(roleUserQuery));
      List<Long> roleUserRelIds = new ArrayList<>();
      roleUserRels.forEach(old -> {
        RoleUserRel newObj = new RoleUserRel();
        if (old.getRoleId() == 1L) {
          roleUserRelDao.delete(old);
          // A deletion is logged as a pair whose new side is an empty RoleUserRel.
          Pair<RoleUserRel, RoleUserRel> pair = Pair.of(old, newObj);
          logList.add(pair);
        } else {
          BeanUtils.copyProperties(old, newObj);
          newObj.setTenantId(newTenantId);
          roleUserRelIds.add(old.getId());
          Pair<RoleUserRel, RoleUserRel> pair = Pair.of(old, newObj);
          logList.add(pair);
        }
      });
      if (!CollectionUtils.isEmpty(roleUserRelIds)) {
        roleUserRelDao.batchUpdateTenant(roleUserRelIds, newTenantId);
      }
      // These two result keys appear only on the moveRole path.
      result.put("sys_role", roleIds);
      result.put("sys_role_user_rel", roleUserRelIds);
    } else {
      RoleUserRelModel.Request.Query roleUserQuery = RoleUserRelModel.Request.Query.builder()
          .tenantId(oldTenantId).build();
      List<RoleUserRel> roleUserRels = roleUserRelDao.findAll(
          RoleUserRelQueryHelper.querySpecification(roleUserQuery));

      // Each link of the old tenant is deleted one by one and logged against an empty new object.
      roleUserRels.forEach(rel -> {
        roleUserRelDao.delete(rel);
        RoleUserRel newObj = new RoleUserRel();
        Pair<RoleUserRel, RoleUserRel> pair = Pair.of(rel, newObj);
        logList.add(pair);
      });
    }
    // Every pair collected above, deletions included, is written in one log batch under the move's
    // batch id with action U.
    systemLogDTO.setActionCode(ActionCodeEnum.U);
    logService.insertLogBatch(logList, systemLogDTO);

    result.put("oldTenantId", oldTenantId);
    result.put("newTenantId", newTenantId);
    result.put("bss_tenant_company_rel", tenantCompanyRels.stream().map(TenantCompanyRel::getId).collect(
        Collectors.toList()));
    result.put("sys_org_struct", orgStructs.stream().map(OrgStruct::getOrgId).collect(Collectors.toList()));
    result.put("bss_company_service_rel", companyPackageIds);
    result.put("sys_user", userIds);
    result.put("sys_org_user_rel", orgUserRelIds);
    // The batch id is returned so callers can find this move's log entries.
    result.put("batchId", batchId);
    return result;
  }


  /**
   * Moves the company and the whole old tenant's users, roles, role links and org-user links to
   * the target tenant. Unlike move, it does not require the company to be alone on its tenant or
   * check the other organizations. Roles keep their names and codes, every role link is moved
   * including role id 1, and the result map has no batch id.
   */
  @Transactional(rollbackFor = Exception.class)
  public synchronized Map<String, Object> moveAll(Long companyId, CompanyModel.Request.Move move) {

    String batchId = UUID.randomUUID().toString();
    SystemLogDTO systemLogDTO = new SystemLogDTO()
        .batchId(batchId)
        .businessType(BusinessTypeEnum.COMPANY_MOVE_TENANT.name());

    Long newTenantId = move.getTenantId();
    Map<String, Object> result = new HashMap<>();

    // 公司
    Company company = findById(companyId);
    Tenant tenant = tenantDao.findById(newTenantId)
        .orElseThrow(() -> new IllegalArgumentException("未找到租户实体(" + newTenantId + ")"));

    List<TenantCompanyRel> tenantCompanyRels = tenantCompanyRelDao.findByCompanyId(companyId);

    if (CollectionUtils.isEmpty(tenantCompanyRels)) {
      throw new IllegalArgumentException("未找到当前公司对应租户");
    }

    // As in move, the old tenant comes from the company's first organization and is null when the
    // company has none.
    Long oldTenantId = null;
    List<OrgStruct> oldCompanyOrgs = orgStructDao.findByCompanyId(companyId);

    if (!CollectionUtils.isEmpty(oldCompanyOrgs)) {
      oldTenantId = oldCompanyOrgs.get(0).getTenantId();

      if (newTenantId.equals(oldTenantId)) {
        throw new IllegalArgumentException("当前公司租户与目标租户一致");
      }
    }

    List<Long> oldTenantIds = tenantCompanyRels.stream().map(TenantCompanyRel::getTenantId)
        .collect(Collectors.toList());

    if (!Objects.equals(oldTenantId, oldTenantIds.get(0))){
      throw new IllegalArgumentException("公司对应组织租户id("+oldTenantIds.get(0)+")与公司对应租户id("+oldTenantId+")不一致");
    }

    // 检查用户是否重复
    List<User> users = userDao.findByTenantId(oldTenantId);

    // The same account conflict check as in move: any user of the old tenant whose account already
    // exists in the target tenant stops the operation.
    List<User> repeUsers = userDao.findByAccountIdIn(
        users.stream().map(User::getAccountId).collect(Collectors.toList()));

    List<User> errorUsers = repeUsers.stream()
        .filter(user -> user.getTenantId().equals(newTenantId)).collect(Collectors.toList());

    if (!CollectionUtils.isEmpty(errorUsers)) {
      throw new IllegalArgumentException("用户(" + errorUsers.stream().map(User::getId).collect(Collectors.toList()) + ")已存在目标租户，请确认");
    }

    List<Pair<?, ?>> logList = new ArrayList<>();

    for (TenantCompanyRel rel : tenantCompanyRels) {
      final Optional<Tenant> oldTenantOptional = tenantDao.findById(rel.getTenantId());
      if (!oldTenantOptional.isPresent()) {
        continue;
      }
      Tenant oldTenant = oldTenantOptional.get();

      TenantCompanyRel old = new TenantCompanyRel();
      BeanUtils.copyProperties(rel, old);

      rel.setTenantId(newTenantId);
      TenantCompanyRel ret = tenantCompanyRelDao.saveAndFlush(rel);
      Pair<TenantCompanyRel, TenantCompanyRel> pair = Pair.of(old, ret);
      logList.add(pair);
      companyPubService.sendTenantCompanyRelMsg("unbind", company, oldTenant);
      companyPubService.sendTenantCompanyRelMsg("bind", company, tenant);
    }

    List<OrgStruct> rootOrgs = orgStructDao.findRootsByTenantId(newTenantId);
    if (CollectionUtils.isEmpty(rootOrgs)) {
      throw new IllegalArgumentException("未找到根组织实体(" + newTenantId + ")");
    }
    OrgStruct rootOrg = rootOrgs.get(0);

    OrgModel.Request.Query query = new OrgModel.Request.Query();
    query.setCompanyId(companyId);
    query.setTenantId(oldTenantId);
    query.setStatus(1);
    List<OrgStruct> orgStructs = orgStructDao.findAll(OrgQueryHelper.querySpecification(query));
    orgStructs.forEach(org -> {
      OrgStruct old = new OrgStruct();
      BeanUtils.copyProperties(org, old);

      org.setTenantId(newTenantId);
      org.setParentId(rootOrg.getOrgId());
      OrgStruct ret = orgStructDao.saveAndFlush(org);
      orgPubService.sendOrgMsg("save", ret);
      Pair<OrgStruct, OrgStruct> pair = Pair.of(old, ret);
      logList.add(pair);
    });

    List<CompanyServiceRel> companyServiceRels = companyServiceRelDao
        .findByTenantIdEqualsAndCompanyIdEquals(oldTenantId, companyId);
    List<Long> companyPackageIds = new ArrayList<>();

    companyServiceRels.forEach(old -> {
      CompanyServiceRel newObj = new CompanyServiceRel();
      BeanUtils.copyProperties(old, newObj);
      newObj.setTenantId(newTenantId);
      companyPackageIds.add(old.getId());
      Pair<CompanyServiceRel, CompanyServiceRel> pair = Pair.of(old, newObj);
      logList.add(pair);

    });
    if (!CollectionUtils.isEmpty(companyPackageIds)) {
      companyServiceRelDao.batchUpdateTenant(companyPackageIds, newTenantId);
    }


    List<Long> userIds = new ArrayList<>();
    users.forEach(old -> {
      User newObj = new User();
      BeanUtils.copyProperties(old, newObj);
      newObj.setTenantId(newTenantId);
      userIds.add(old.getId());
      Pair<User, User> pair = Pair.of(old, newObj);
      logList.add(pair);

    });
    if (!CollectionUtils.isEmpty(userIds)) {
      userDao.batchUpdateTenant(userIds, newTenantId);
    }

    // Roles move through an id-based batch update and keep their names and codes. The copies exist
    // only for the audit log.
    List<Role> roles = roleDao.findByTenantId(oldTenantId);
    List<Long> roleIds = new ArrayList<>();
    roles.forEach(old -> {
      Role newObj = new Role();
      BeanUtils.copyProperties(old, newObj);
      newObj.setTenantId(newTenantId);
      roleIds.add(old.getId());
      Pair<Role, Role> pair = Pair.of(old, newObj);
      logList.add(pair);

    });
    if (!CollectionUtils.isEmpty(roleIds)) {
      roleDao.batchUpdateTenant(roleIds, newTenantId);
    }

    RoleUserRelModel.Request.Query roleUserQuery = RoleUserRelModel.Request.Query.builder()
        .tenantId(oldTenantId).build();
    // Every role link of the old tenant is moved with no special case for any role.
    List<RoleUserRel> roleUserRels = roleUserRelDao.findAll(
        RoleUserRelQueryHelper.querySpecification(roleUserQuery));
    List<Long> roleUserRelIds = new ArrayList<>();
    roleUserRels.forEach(old -> {
      RoleUserRel newObj = new RoleUserRel();
      BeanUtils.copyProperties(old, newObj);
      newObj.setTenantId(newTenantId);
      roleUserRelIds.add(old.getId());
      Pair<RoleUserRel, RoleUserRel> pair = Pair.of(old, newObj);
      logList.add(pair);
    });
    if (!CollectionUtils.isEmpty(roleUserRelIds)) {
      roleUserRelDao.batchUpdateTenant(roleUserRelIds, newTenantId);
    }

    // Built through setters rather than the builder used in move, with the same single tenant
    // filter.
    OrgUserRelModel.Request.Query orgUserQuery = new OrgUserRelModel.Request.Query();
    orgUserQuery.setTenantId(oldTenantId);
    List<OrgUserRel> orgUserRels = orgUserRelDao.findAll(
        OrgUserRelQueryHelper.querySpecification(orgUserQuery), Sort.unsorted());
    List<Long> orgUserRelIds = new ArrayList<>();
    orgUserRels.forEach(old -> {
      OrgUserRel newObj = new OrgUserRel();
      BeanUtils.copyProperties(old, newObj);
      newObj.setTenantId(newTenantId);
      orgUserRelIds.add(old.getId());
      Pair<OrgUserRel, OrgUserRel> pair = Pair.of(old, newObj);
      logList.add(pair);

    });
    if (!CollectionUtils.isEmpty(orgUserRelIds)) {
      orgUserRelDao.batchUpdateTenant(orgUserRelIds, newTenantId);
    }

    company.setHostTenantId(newTenantId);
    companyDao.saveAndFlush(company);

    systemLogDTO.setActionCode(ActionCodeEnum.U);
    logService.insertLogBatch(logList, systemLogDTO);

    result.put("oldTenantId", oldTenantId);
    result.put("newTenantId", newTenantId);
    result.put("bss_tenant_company_rel", tenantCompanyRels.stream().map(TenantCompanyRel::getId).collect(
        Collectors.toList()));
    result.put("sys_org_struct", orgStructs.stream().map(OrgStruct::getOrgId).collect(Collectors.toList()));
    result.put("bss_company_service_rel", companyPackageIds);
    result.put("sys_user", userIds);
    result.put("sys_role", roleIds);
    result.put("sys_role_user_rel", roleUserRelIds);
    result.put("sys_org_user_rel", orgUserRelIds);
    return result;
  }

  public Optional<Long> findIdByTaxNum(String taxNum) {
    return companyDao.findIdByTaxNum(taxNum);
  }

  public List<Company> findByIds(List<Long> ids) {
    return companyDao.findByIds(ids);
  }

  /**
   * The company must exist under the tenant, and a name equal to the current one is refused
   * instead of being rewritten.
   */
  @Transactional(rollbackFor = Exception.class)
  public void updateCompanyName(Long tenantId, CompanyModel.Request.CompanyName companyName) {
    Company company = findByTenantIdAndId(tenantId, companyName.getCompanyId());
    if (companyName.getCompanyName().equals(company.getCompanyName())) {
      throw new IllegalArgumentException("更新公司名称与原名称一致!");
    }
    company.setCompanyName(companyName.getCompanyName());
    companyDao.saveAndFlush(company);
  }

  /**
   * Read-only assembly of host-tenant and tenant-relation data. hasRelations starts false and
   * becomes true only when fillRelItems finds a link for one of the company's tenants.
   */
  @Transactional(readOnly = true)
  public CompanyModel.Response.CompanyInfo findCompanyInfoByCompanyId(long companyId) {

    final Company company = findById(companyId);

    CompanyModel.Response.CompanyInfo companyInfo = new CompanyModel.Response.CompanyInfo();
    companyInfo.setHasRelations(false);
    if (company.getHostTenantId() != null && company.getHostTenantId() > 0) {
      Tenant hostTenant = company.getHostTenant();
      // If the association is absent or its createTime is null, the tenant is reloaded by id. Host
      // fields are set only when a tenant with a non-null name is found.
      if (hostTenant == null || hostTenant.getCreateTime() == null) {
        final Optional<Tenant> hostTenantOptional = tenantDao.findById(company.getHostTenantId());
        if(hostTenantOptional.isPresent()) {
          hostTenant = hostTenantOptional.get();
        }
      }
      if (hostTenant != null && hostTenant.getTenantName() != null) {
        companyInfo.setHostTenantId(hostTenant.getTenantId());
        companyInfo.setHostTenantName(hostTenant.getTenantName());
      }
    }

    List<CompanyTenantDto> companyTenants = orgStructDao.findTenantInfoByCompanyId(companyId);

    List<CompanyModel.Response.RelInfo> infos = new ArrayList<>();
    fillRelInfos(companyInfo, infos, companyTenants);

    return companyInfo;
  }

  /**
   * Builds one RelInfo per tenant that has organizations of the company. relatedType is 1 for the
   * host tenant and 2 for any other, and a null host id makes every entry 2. For example, tenants
   * 3 (host) and 8 give entries with types 1 and 2.
   */
  private void fillRelInfos(CompanyModel.Response.CompanyInfo companyInfo,
      List<CompanyModel.Response.RelInfo> infos, Collection<CompanyTenantDto> companyTenants) {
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
      info.setRelatedType(companyTenant.getTenantId().equals(companyInfo.getHostTenantId())? 1: 2);
      List<CompanyModel.Response.RelItem> items = new ArrayList<>();

      // The company's links are loaded once, on the first pass, using the first row's company id,
      // and reused for every tenant. The named entity graph is passed so the DAO can fetch what it
      // declares with them.
      if(hostRels == null) {
        hostRels = relDao.findAll((root, query, builder) -> {
          List<Predicate> predicates = new ArrayList<>();
          predicates.add(builder.equal(root.get(CompanyTenantRel_.companyId), companyTenant.getCompanyId()));
          query.where(predicates.toArray(new Predicate[0]));

          return query.getRestriction();
        }, EntityGraphs.named("CompanyTenantRel.graph"));
      }

      fillRelItems(companyInfo, info, items, hostRels);
      infos.add(info);
    }

    companyInfo.setInfos(infos);
  }

  /**
   * Keeps only the links whose tenant equals the info's tenant and copies their tenant,
   * related-company, switch and date fields into items. The items list is set even when empty, so
   * each info always has a list.
   */
  private void fillRelItems(CompanyModel.Response.CompanyInfo companyInfo, CompanyModel.Response.RelInfo relInfo, List<CompanyModel.Response.RelItem> items,
      Collection<CompanyTenantRel> rels) {
    if (rels != null && !rels.isEmpty()) {
      final List<CompanyTenantRel> hostRels = rels.stream()
          .filter(r -> r.getTenantId().equals(relInfo.getTenantId()))
          .collect(Collectors.toList());

      if (!hostRels.isEmpty()) {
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
      }
    }
    relInfo.setItems(items);
  }

  /**
   * Changes the host tenant only when the company has an organization in that tenant and no
   * company-tenant links at all. Either violation throws before the save.
   */
  @Transactional(rollbackFor = Exception.class)
  public void changeHostTenant(Long companyId, Long tenantId) {
    Company company = findById(companyId);

    List<Long> orgs = orgStructDao.findIdByTenantIdAndCompanyId(tenantId, companyId);
    if (CollectionUtils.isEmpty(orgs)) {
      throw new IllegalArgumentException("当前公司与租户没有建立所属关系！");
    }
    List<CompanyTenantRel> rels = relDao.findByCompanyId(companyId);
    if (!CollectionUtils.isEmpty(rels)) {
      throw new IllegalArgumentException("该公司开通了多租户共享业务，不可执行所属租户的变更操作！");
    }
    company.setHostTenantId(tenantId);
    companyDao.saveAndFlush(company);
  }

  /**
   * Reports, per package id, whether the package is bound to the company in this tenant and
   * counted as bound by a role. Only ids present in the count rows appear as keys. For example,
   * given {1, 2, 3} with {1, 2} bound and counts 1→2 and 2→0, the result is {1: true, 2: false},
   * and id 3 is absent.
   */
  public Map<Long, Boolean> validateCompanyPackagesWereBoundByRole(long tenantId, long companyId,
      Set<Long> packageIds) {
    final List<Long> existPackageIds = companyServiceRelDao.findPackageIdsByTenantIdAndCompanyId(tenantId, companyId,
        packageIds);
    // Ids passed in that are currently bound to the company.
    final Set<Long> deletingPackageIds = packageIds.stream().filter(id -> existPackageIds.stream().anyMatch(id::equals)).collect(Collectors.toSet());
    // Only passed ids that are currently bound to the company are sent to the count query.
    final List<Map<String, Object>> pairs = companyServiceRelDao.countCompanyPackagesWereBoundByRole(tenantId, companyId, deletingPackageIds);
    final Map<Long, Boolean> validation = pairs.stream().collect(Collectors.toMap(pair -> ((BigInteger) pair.get(
        "packageId")).longValue(), pair -> ((BigInteger) pair.get("cnt")).longValue() > 0));
    // Each count flag is kept only if its package is among the bound ids.
    for (Map.Entry<Long, Boolean> entry : validation.entrySet()) {
      final boolean exist = existPackageIds.stream().anyMatch(id -> entry.getKey().equals(id));
      entry.setValue(exist && entry.getValue());
    }

    return validation;
  }

  /**
   * Compared case-insensitively when the company has no qualification type yet, but matched
   * exactly in the switch once a type exists. For example, "normaltaxpayer" sets type 1 only when
   * the type is null.
   */
  private static final String NORMAL_TAX_PAYER = "NormalTaxPayer";
  private static final String SMALL_TAX_PAYER = "SmallTaxPayer";

  /**
   * Applies a tax-platform message to the company with that tax number. A null message, a blank
   * tax number or an unknown company is logged and answered with true. The method returns false
   * only when the final save throws, so the caller can tell a failed write from input that was
   * skipped.
   */
  @Transactional(rollbackFor = Exception.class)
  public boolean handleTaxwareMessage(CompanyTaxwareDto companyTaxwareDto){
    if (companyTaxwareDto == null){
      logger.warn("cannot handle empty data");
      return true;
    }
    String taxNo = companyTaxwareDto.getTaxCode();
    if (StringUtils.isBlank(taxNo)){
      logger.warn("cannot handle message without taxNo");
      return true;
    }
    Company company = getByTaxNum(taxNo);
    if (company == null){
      logger.warn("cannot handle taxNo {}, not exist in user center",taxNo);
      return true;
    }
    String natureTaxPayer = companyTaxwareDto.getNatureTaxPayer();
    // A blank taxpayer nature is only logged. The method continues, changes no qualification type,
    // and still applies the limit list.
    if (StringUtils.isBlank(natureTaxPayer)){
      logger.warn("cannot handle message without natureTaxPayer");
    }
    // With no type stored, NormalTaxPayer maps to 1 and SmallTaxPayer to 2. With a type stored, it
    // is rewritten only on an exact match that differs, and unknown values are logged.
    Integer taxPayerType = company.getTaxpayerQualificationType();
    if (taxPayerType == null){
      if (NORMAL_TAX_PAYER.equalsIgnoreCase(natureTaxPayer)){
        company.setTaxpayerQualificationType(1);
      }else if (SMALL_TAX_PAYER.equalsIgnoreCase(natureTaxPayer)){
        company.setTaxpayerQualificationType(2);
      }
    }else if (natureTaxPayer != null) {
      switch (natureTaxPayer){
        case NORMAL_TAX_PAYER:
          if (taxPayerType.intValue() != 1){
            company.setTaxpayerQualificationType(1);
          }
          break;
        case SMALL_TAX_PAYER:
          if (taxPayerType.intValue() != 2){
            company.setTaxpayerQualificationType(2);
          }
          break;
        default:
          logger.warn("illegal taxPayer type [{}] in message",natureTaxPayer);
          break;
      }
    }
    // Each entry sets the limit for its invoice type code: c, ce, s, se, v and ju each update
    // their own field. Entries with a null limit are skipped, while vs and unknown codes are only
    // logged.
    List<LimitInfo> list = companyTaxwareDto.getLimitInfoList();
    list.forEach(element -> {
      String invoiceType = element.getInvoiceType();
      BigDecimal limit = element.getSingleAmountLimit();
      if (limit == null){
        return;
      }
      switch (invoiceType){
        case "c":
          if (company.getCquota() == null){
            company.setCquota(limit);
          }else{
            // BigDecimal.equals compares scale as well as value, so 100 and 100.00 count as
            // different. Either way the field ends up holding the message's limit.
            if (!company.getCquota().equals(limit)){
              company.setCquota(limit);
            }
          }
          break;
        case "ce":
          if (company.getCeQuota() == null){
            company.setCeQuota(limit);
          }else{
            if (!company.getCeQuota().equals(limit)){
              company.setCeQuota(limit);
            }
          }
          break;
        case "s":
          if (company.getSquota() == null){
            company.setSquota(limit);
          }else{
            if (!company.getSquota().equals(limit)){
              company.setSquota(limit);
            }
          }
          break;
        case "se":
          if (company.getSeQuota() == null){
            company.setSeQuota(limit);
          }else{
            if (!company.getSeQuota().equals(limit)){
              company.setSeQuota(limit);
            }
          }
          break;
        case "v":
          if (company.getVehicleLimit() == null){
            company.setVehicleLimit(limit);
          }else{
            if (!company.getVehicleLimit().equals(limit)){
              company.setVehicleLimit(limit);
            }
          }
          break;
        case "ju":
          if (company.getJuQuota() == null){
            company.setJuQuota(limit);
          }else{
            if (!company.getJuQuota().equals(limit)){
              company.setJuQuota(limit);
            }
          }
          break;
        case "vs":
          logger.warn("current not supported invoice type");
          break;
        default:
          logger.warn("illegal invoice type:{}", invoiceType);
          break;
      }
    });
    // A save failure is logged with its message and turned into false instead of being thrown.
    try {
      companyDao.saveAndFlush(company);
      return true;
    }catch (Exception exception){
      logger.error("error saving company:{}",exception.getMessage());
      return false;
    }
  }

  /**
   * Loads tags for all given companies in one call. A null or empty tag map leaves every company's
   * tags untouched. Otherwise each company gets its own list, or an empty list when it has no
   * tags.
   */
  private void fillTagInfo(List<Company> companies) {
    if (CollectionUtils.isEmpty(companies)) {
      return;
    }
    List<Long> companyIds = companies.stream().map(Company::getCompanyId).collect(Collectors.toList());
    Map<Long, List<Tag>> map = tagService.queryTagsByEntity(companyIds, TagEntityTypeEnum.COMPANY);

    if (Objects.isNull(map) || map.isEmpty()) {
      return;
    }
    companies.forEach(company -> company.setTags(map.getOrDefault(company.getCompanyId(), Collections.emptyList())));
  }
}
