/*
 * Creates or updates a tenant and its related records from the request held in a
 * PersistenceTenantContext, which carries every intermediate result between calls. preProcess
 * resolves an existing tenant and company, rejects a duplicate tenant code for a new tenant, and
 * collects active service package ids. It marks the context as preprocessed so later calls skip
 * it. saveBasicTenant writes the tenant row. saveRootOrgs, saveAdmin and saveCompany then read the
 * tenant and root org from the context, so they expect those steps to have run first. bindPackages
 * only queues tenant and company package relations in the context, and finalSaveContext writes the
 * queued relations in one transaction.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.ServicePackageModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.tenant.context.PersistenceTenantContext;
import com.calnelor.business.user.context.PersistenceUserContext;
import com.calnelor.business.user.service.SaveUserService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.ServicePackageDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantServiceRelDao;
import com.calnelor.domain.exception.InvalidDataException;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.ServicePackage;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.query.CompanyQueryHelper;
import com.calnelor.query.ServicePackageQueryHelper;
import com.calnelor.query.TenantQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.reflection.BeanUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;
import lombok.val;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Slf4j
public class PersistenceTenantService {
    private final OrgStructDao orgStructDao;
    private final CompanyDao companyDao;
    private final TenantDao tenantDao;
    private final ServicePackageDao servicePackageDao;
    private final CompanyServiceRelDao companyServiceRelDao;
    private final TenantServiceRelDao tenantServiceRelDao;
    private final SaveUserService saveUserService;
    private final SaveOrgService saveOrgService;

    /**
     * SpEL splits the comma-separated property into a list, with ROLE, RYGL and ORG when the
     * property is unset. preparePackageIds adds these codes to every tenant's package lookup,
     * whatever the request asks for.
     */
    @Value("#{'${xforce.tenant.default_binding_package_codes:ROLE,RYGL,ORG}'.split(',')}")
    private List<String> defaultBindingPackageCodes;

    public PersistenceTenantService(OrgStructDao orgStructDao, CompanyDao companyDao, TenantDao tenantDao, ServicePackageDao servicePackageDao, CompanyServiceRelDao companyServiceRelDao, TenantServiceRelDao tenantServiceRelDao, SaveUserService saveUserService, SaveOrgService saveOrgService) {
        this.orgStructDao = orgStructDao;
        this.companyDao = companyDao;
        this.tenantDao = tenantDao;
        this.servicePackageDao = servicePackageDao;
        this.companyServiceRelDao = companyServiceRelDao;
        this.tenantServiceRelDao = tenantServiceRelDao;
        this.saveUserService = saveUserService;
        this.saveOrgService = saveOrgService;
    }

    /**
     * Fills the context with lookups that the save steps rely on and never writes anything. Tenant
     * errors surface as IllegalArgumentException (id not found) or InvalidDataException (code
     * already taken).
     */
    public void preProcess(PersistenceTenantContext context) {
        log.debug("preProcess.class = {}, context = {}", context.getClass().getSimpleName(), context);
        // The flag is checked first, so a context that was already prepared is returned untouched,
        // even if its request has changed since.
        if (context.isPreProcessed()) {
            log.debug("context.isPreProcessed, return");
            return;
        }
        Assert.notNull(context, "context must not be null");
        val tenantRequest = context.getTenantRequest();
        if (tenantRequest == null) {
            return;
        }

        // Only a positive request id replaces the context's tenantId. A zero or negative id leaves
        // any id already in the context unchanged.
        if (tenantRequest.getTenantId() != null && tenantRequest.getTenantId() > 0) {
            context.setTenantId(tenantRequest.getTenantId());
        }

        val tenantId = context.getTenantId();
        Tenant tenant = context.getTenant();
        // An id with no cached tenant is loaded eagerly, and an unknown id fails here rather than
        // later when the tenant is saved.
        if (tenantId != null && tenantId > 0) {
            if (tenant == null) {
                tenant = tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId:" + tenantId + ")"));
                context.setTenant(tenant);
            }
        }

        // With no tenant id the request is treated as a new tenant, so any existing row with the
        // same code is rejected. A null code skips this check.
        if (tenantId == null) {
            val tenantCode = tenantRequest.getTenantCode();
            if (tenantCode != null) {
                val entity = tenantDao.findByTenantCode(tenantCode);
                if (entity != null) {
                    throw new InvalidDataException(MessageFormat.format("租户编码({0})已存在", tenantCode));
                }
            }
        }

        val companyRequest = tenantRequest.getCompany();
        // Only a request carrying a positive companyId or a tax number is handled. Without an id,
        // the first company found by tax number receives the request's fields when merging is
        // enabled, except companyId and taxNum, so the match key and identity stay unchanged.
        if (companyRequest != null && ((companyRequest.getCompanyId() != null && companyRequest.getCompanyId() > 0) || companyRequest.getTaxNum() != null)) {
            if (companyRequest.getCompanyId() == null) {
                val companies = companyDao.findByTaxNum(companyRequest.getTaxNum());
                if (CollectionUtils.isNotEmpty(companies)) {
                    Company entity = companies.get(0);
                    if (context.isMergeCompany()) {
                        BeanUtils.copyProperties(companyRequest, entity, Stream.of("companyId", "taxNum").toArray(String[]::new));
                    }
                }
            } else {
                context.setCompanyId(companyRequest.getCompanyId());
            }
        }

        val tenantCode = tenantRequest.getTenantCode();
        // Read after the branch above, so a companyId that was just copied from the request is
        // included in the company query below.
        val companyId = context.getCompanyId();
        Company company = context.getCompany();

        String taxNum = null;

        if (companyRequest != null) {
            taxNum = companyRequest.getTaxNum();
        }

        // The company query runs only when there is a non-blank tax number. A request with only a
        // companyId sets the id but leaves context.company unloaded here.
        boolean okWithFindCompany = StringUtils.isNotBlank(taxNum);

        boolean okWithFindTenant = Boolean.FALSE;

        if ((tenantId != null && tenantId > 0) || StringUtils.isNotBlank(tenantCode)) {
            okWithFindTenant = true;
        }

        // The id takes precedence over the code when both are present. With several matches the
        // error is logged and the first match is used, and its id is written back so later steps
        // see a concrete tenantId.
        if (tenant == null && okWithFindTenant) {
            TenantModel.Request.Query.QueryBuilder tenantQueryBuilder = TenantModel.Request.Query.builder();
            if (tenantId != null && tenantId > 0) {
                tenantQueryBuilder.tenantId(tenantId);
            } else if (StringUtils.isNotBlank(tenantCode)) {
                tenantQueryBuilder.tenantCode(tenantCode);
            }
            TenantModel.Request.Query tenantQuery = tenantQueryBuilder.build();

            val tenants = tenantDao.findAll(TenantQueryHelper.querySpecification(tenantQuery));
            if (!tenants.isEmpty()) {
                if (tenants.size() > 1) {
                    log.error("查询到多个租户实体(tenantQuery = {})", tenantQuery);
                }
                tenant = tenants.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantQuery:" + tenantQuery + ")"));
                context.setTenant(tenant);
                context.setTenantId(tenant.getTenantId());
            }
        }

        // The id and tax number filters are combined when both exist, so a companyId whose tax
        // number differs finds nothing and leaves company null.
        if (company == null && okWithFindCompany) {
            CompanyModel.Request.Query.QueryBuilder companyQueryBuilder = CompanyModel.Request.Query.builder();
            if (companyId != null && companyId > 0) {
                companyQueryBuilder.companyId(companyId);
            }
            if (StringUtils.isNotBlank(taxNum)) {
                companyQueryBuilder.taxNum(taxNum);
            }
            CompanyModel.Request.Query companyQuery = companyQueryBuilder.build();

            val companies = companyDao.findAll(CompanyQueryHelper.querySpecification(companyQuery));
            if (!companies.isEmpty()) {
                if (companies.size() > 1) {
                    log.error("查询到多个公司实体(tenantQuery = {})", companyQuery);
                }
                company = companies.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("未找到公司实体(companyQuery:" + companyQuery + ")"));
                context.setCompany(company);
                context.setCompanyId(company.getCompanyId());
            }
        }

        preparePackageIds(context);

        // Set only after every lookup succeeds. If any step above throws, the flag stays false and
        // the next call repeats the whole preparation.
        context.setPreProcessed(Boolean.TRUE);

    }

    /**
     * Collects two sources into context.packageIds, keeping only packages with status 1 and
     * fetching only their ids. Requested codes and the default codes are merged into one set, so
     * duplicates are queried once. For example, request codes {A, ROLE} plus the defaults give the
     * query {A, ROLE, RYGL, ORG}. Unknown or inactive codes yield no id and are dropped without an
     * error.
     */
    private void preparePackageIds(PersistenceTenantContext context) {
        val tenantRequest = context.getTenantRequest();
        Set<String> packageCodes = new HashSet<>();
        if (tenantRequest != null && CollectionUtils.isNotEmpty(tenantRequest.getPackageCodes())) {
            CollectionUtils.addAll(packageCodes, tenantRequest.getPackageCodes());
        }
        if (CollectionUtils.isNotEmpty(defaultBindingPackageCodes)) {
            CollectionUtils.addAll(packageCodes, defaultBindingPackageCodes);
        }
        if (CollectionUtils.isNotEmpty(packageCodes)) {
            ServicePackageModel.Request.Query servicePackageQuery = ServicePackageModel.Request.Query.builder()
                    .packageCodes(new HashSet<>(packageCodes))
                    .attributes(Stream.of("servicePackageId").collect(Collectors.toSet()))
                    .status(1)
                    .build();
            val servicePackages = servicePackageDao.findAll(ServicePackageQueryHelper.querySpecification(servicePackageQuery), Sort.unsorted());
            val availablePackageIds = servicePackages.stream().map(ServicePackage::getServicePackageId).collect(Collectors.toSet());
            if (CollectionUtils.isNotEmpty(availablePackageIds)) {
                context.addPackageIds(availablePackageIds);
            }
        }

        // Explicit package ids from the request are checked against the same active-status filter,
        // so an id of a disabled package is not added.
        Set<Long> packageIds = new HashSet<>();
        if (tenantRequest != null && CollectionUtils.isNotEmpty(tenantRequest.getPackageIds())) {
            CollectionUtils.addAll(packageIds, tenantRequest.getPackageIds());
        }

        if (CollectionUtils.isNotEmpty(packageIds)) {
            ServicePackageModel.Request.Query servicePackageQuery = ServicePackageModel.Request.Query.builder()
                    .servicePackageIds(packageIds)
                    .status(1)
                    .attributes(Stream.of("servicePackageId").collect(Collectors.toSet()))
                    .build();
            val servicePackages = servicePackageDao.findAttributes(servicePackageQuery, Sort.unsorted());
            val availablePackageIds = servicePackages.stream().map(ServicePackage::getServicePackageId).collect(Collectors.toSet());
            context.addPackageIds(availablePackageIds);
        }
    }

    /**
     * Runs in its own transaction that rolls back on checked exceptions too. It calls preProcess
     * if needed so the tenant and id lookups happen before the copy.
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveBasicTenant(PersistenceTenantContext context) {
        log.debug("saveBasicTenant.context = {}", context);
        val tenantRequest = context.getTenantRequest();
        if (!context.isPreProcessed()) {
            preProcess(context);
        }
        // An already resolved tenant is updated in place and otherwise a new entity is created.
        // The request's properties are then copied onto it.
        Tenant tenant = ObjectUtils.defaultIfNull(context.getTenant(), new Tenant());
        BeanUtils.copyProperties(tenantRequest, tenant);
        // The flush makes the generated tenantId available, and it is stored in the context for
        // the org, user and package steps that follow.
        tenant = tenantDao.saveAndFlush(tenant);
        context.setTenant(tenant);
        context.setTenantId(tenant.getTenantId());
    }

    /**
     * Ensures the context holds a root org. A tenant that has an id reuses its first existing
     * root. A tenant without an id, or with no roots, gets a new root org. Expects context.tenant
     * to be non-null.
     */
    public void saveRootOrgs(PersistenceTenantContext context) {
        val tenant = context.getTenant();
        boolean isNew = tenant.getTenantId() == null;
        OrgStruct root = null;
        if (!isNew) {
            val roots = orgStructDao.findRootsByTenantId(tenant.getTenantId());
            if (!roots.isEmpty()) {
                root = roots.stream().findFirst().get();
            } else {
                isNew = Boolean.TRUE;
            }
        }

        if (isNew) {
            // The new root mirrors the tenant's name, code and description with status 1, and is
            // saved through SaveOrgService without merging a company or creating an application.
            OrgModel.Request.Save rootRequest = OrgModel.Request.Save.builder()
                    .tenantId(tenant.getTenantId())
                    .orgType(OrgType.COMPANY.getValueStr())
                    .orgName(tenant.getTenantName())
                    .orgCode(tenant.getTenantCode())
                    .orgDesc(tenant.getTenantDesc())
                    .orgType(OrgType.GROUP.getValueStr())
                    .status(1)
                    .build();
            PersistenceOrgContext rootContext = PersistenceOrgContext.of()
                    .orgRequest(rootRequest)
                    .tenant(tenant)
                    .tenantId(context.getTenantId())
                    .isMergeCompany(Boolean.FALSE)
                    .withApplication(Boolean.FALSE)
                    .build();
            saveOrgService.persistenceOrg(rootContext);
            root = rootContext.getOrg();
        }
        context.setRootOrg(root);
    }

    /**
     * Creates or merges the tenant admin from the request's user section and does nothing when
     * that section is absent. root.getOrgId() is read unconditionally, so saveRootOrgs must have
     * set rootOrg before this call.
     */
    public void saveAdmin(PersistenceTenantContext context) {
        val tenant = context.getTenant();
        val root = context.getRootOrg();
        val tenantRequest = context.getTenantRequest();
        val userRequest = tenantRequest.getUser();
        if (userRequest == null) {
            return;
        }
        // The admin is bound to role id 1 and given the root org as its admin org. The merge and
        // overwrite flags are passed on to SaveUserService unchanged.
        val userContext = PersistenceUserContext.of()
                .tenant(tenant)
                .tenantId(tenant.getTenantId())
                .userRequest(userRequest)
                .rootOrg(root)
                .bindingRoleIds(Stream.of(1L).collect(Collectors.toSet()))
                .bindingAdminOrgIds(Stream.of(root.getOrgId()).collect(Collectors.toSet()))
                .isMergeAccount(Boolean.TRUE)
                .isTenantAdminOverwrite(Boolean.TRUE)
                .build();

        saveUserService.persistenceUser(userContext);
        val admin = userContext.getUser();
        // The account from the user step is attached to the admin before it is stored, so callers
        // get both from context.admins.
        if (admin != null) {
            val account = userContext.getAccount();
            if (account != null) {
                admin.setAccount(account);
            }
            context.setAdmins(Stream.of(admin).collect(Collectors.toList()));
        }
    }

    /**
     * Saves the request's company as a company-type org under the root org and records the
     * resulting company in the context. It returns early when the request has no company section.
     */
    public void saveCompany(PersistenceTenantContext context) {

        val tenant = context.getTenant();
        val tenantRequest = context.getTenantRequest();
        if (tenantRequest.getCompany() == null) {
            return;
        }
        // A missing company name falls back to the tenant name.
        String orgName = tenantRequest.getCompany().getCompanyName() == null ? tenant.getTenantName() : tenantRequest.getCompany().getCompanyName();
        String orgCode;
        // A company code equal to the tenant code becomes null. Otherwise the company code is
        // used, or the tenant code when the company code is null.
        if (Objects.equals(tenantRequest.getCompany().getCompanyCode(), tenant.getTenantCode())) {
            orgCode = null;
        } else {
            orgCode = tenantRequest.getCompany().getCompanyCode() == null ? tenant.getTenantCode() : tenantRequest.getCompany().getCompanyCode();
        }
        // Avoids reusing the root org's code. For example, tenant code T1 with no company code
        // gives orgCode T1. When the root org was built from the tenant, its code is also T1, so
        // the tax number, say 9100, is used instead. If the tax number still equals the root code,
        // the code becomes null.
        if (context.getRootOrg() != null) {
            if (Objects.equals(orgCode, context.getRootOrg().getOrgCode())) {
                orgCode = tenantRequest.getCompany().getTaxNum();
            }
            if (Objects.equals(orgCode, context.getRootOrg().getOrgCode())) {
                orgCode = null;
            }
        }
        OrgModel.Request.Save orgRequest = OrgModel.Request.Save.builder()
                .tenantId(tenant.getTenantId())
                .company(tenantRequest.getCompany())
                .orgType(OrgType.COMPANY.getValueStr())
                .orgName(orgName)
                .orgCode(orgCode)
                .orgDesc(tenant.getTenantName())
                .build();
        // Without a root org the company org has no parent id set.
        if (context.getRootOrg() != null) {
            orgRequest.setParentId(context.getRootOrg().getOrgId());
        }

        val companyOrgContext = PersistenceOrgContext.of()
                .orgRequest(orgRequest)
                .tenant(tenant)
                .tenantId(context.getTenantId())
                .isMergeCompany(Boolean.FALSE)
                .withApplication(Boolean.FALSE)
                .build();
        saveOrgService.persistenceOrg(companyOrgContext);
        val companyOrg = companyOrgContext.getOrg();
        // The company and its id are copied only when the org service produced an org.
        // bindPackages uses the companyId to decide whether to queue company relations.
        if (companyOrg != null) {
            val company = companyOrgContext.getCompany();
            if (company != null) {
                context.setCompany(company);
                context.setCompanyId(company.getCompanyId());
            }
            context.setCompanyOrg(companyOrg);
        }
    }

    /**
     * Builds the relations to insert but does not write them, and appends them to any lists
     * already in the context. It calls preProcess if needed and requires a tenant to be set.
     */
    public void bindPackages(PersistenceTenantContext context) {
        Assert.notNull(context, "context must be not null");
        if (!context.isPreProcessed()) {
            this.preProcess(context);
        }
        val tenant = context.getTenant();
        Assert.notNull(tenant, "context.tenant must be not null");
        val packageIds = context.getPackageIds();
        // With no package ids there is nothing to bind, and the context's lists are left as they
        // were.
        if (CollectionUtils.isEmpty(packageIds)) {
            return;
        }
        List<TenantServiceRel> insertingTenantServiceRels = ObjectUtils.defaultIfNull(context.getInsertingTenantServiceRels(), new ArrayList<>());
        List<CompanyServiceRel> insertingCompanyServiceRels = null;
        // Company relations are queued only when a companyId is known, for example from
        // saveCompany or preProcess.
        if (context.getCompanyId() != null) {
            insertingCompanyServiceRels = ObjectUtils.defaultIfNull(context.getInsertingCompanyServiceRels(), new ArrayList<>());
        }
        // A package already bound to the tenant is skipped. For example, packageIds {10, 11, 12}
        // with an existing relation for 11 queue new relations for 10 and 12 only, each with
        // status 1 and deleted 0.
        List<TenantServiceRel> existingTenantServiceRels = tenantServiceRelDao.findAllByTenantId(context.getTenantId());
        List<TenantServiceRel> tenantServiceRelList = packageIds.stream()
                .filter(id -> CollectionUtils.isEmpty(existingTenantServiceRels) ? Boolean.TRUE : existingTenantServiceRels.stream().noneMatch(item -> Objects.equals(item.getServicePackageId(), id)))
                .map(id -> {
                    val tenantServiceRel = new TenantServiceRel();
                    tenantServiceRel.setTenantId(context.getTenantId());
                    tenantServiceRel.setServicePackageId(id);
                    tenantServiceRel.setStatus(1);
                    tenantServiceRel.setDeleted(0);
                    return tenantServiceRel;
                }).collect(Collectors.toList());
        if (insertingTenantServiceRels == null) {
            insertingTenantServiceRels = new ArrayList<>();
        }
        insertingTenantServiceRels.addAll(tenantServiceRelList);
        context.setInsertingTenantServiceRels(insertingTenantServiceRels);
        if (context.getCompanyId() != null) {
            // Existing company rels are read for the whole tenant, and only a package already
            // bound to this companyId is skipped.
            List<CompanyServiceRel> existCompanyServiceRels = companyServiceRelDao.findRelsByTenantId(context.getTenantId());
            // For example, with existing relations (company 5, package 10) and (company 6, package
            // 11) and context company 5, package 10 is skipped while 11 and 12 are queued for
            // company 5.
            List<CompanyServiceRel> additionalCompanyServiceRels = packageIds.stream()
                    .filter(id -> CollectionUtils.isEmpty(existCompanyServiceRels) ? Boolean.TRUE : existCompanyServiceRels.stream().noneMatch(item -> Objects.equals(item.getCompanyId(), context.getCompanyId()) && Objects.equals(item.getServicePackageId(), id)))
                    .map(id -> {
                        val companyServiceRel = new CompanyServiceRel();
                        companyServiceRel.setCompanyId(context.getCompanyId());
                        companyServiceRel.setTenantId(context.getTenantId());
                        companyServiceRel.setServicePackageId(id);
                        companyServiceRel.setStatus(1);
                        return companyServiceRel;
                    }).collect(Collectors.toList());
            if (insertingCompanyServiceRels == null) {
                insertingCompanyServiceRels = new ArrayList<>();
            }
            insertingCompanyServiceRels.addAll(additionalCompanyServiceRels);
            context.setInsertingCompanyServiceRels(insertingCompanyServiceRels);

        }
    }

    /**
     * Writes the queued company relations and then the tenant relations in one transaction that
     * rolls back on any exception. Null or empty lists are skipped, so it does nothing when
     * bindPackages queued nothing.
     */
    @Transactional(rollbackFor = Exception.class)
    public void finalSaveContext(PersistenceTenantContext context) {
        log.debug("finalSaveContext.context = {}", context);
        val insertingCompanyServiceRels = context.getInsertingCompanyServiceRels();
        if (CollectionUtils.isNotEmpty(insertingCompanyServiceRels)) {
            companyServiceRelDao.saveAllAndFlush(insertingCompanyServiceRels);
        }
        val insertingTenantServiceRels = context.getInsertingTenantServiceRels();
        if (CollectionUtils.isNotEmpty(insertingTenantServiceRels)) {
            tenantServiceRelDao.saveAllAndFlush(insertingTenantServiceRels);
        }
    }

}
