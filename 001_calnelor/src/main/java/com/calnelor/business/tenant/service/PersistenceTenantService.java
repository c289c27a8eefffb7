/*
 * Resolves and persists a tenant from the save request held in a PersistenceTenantContext, which
 * is the only state the steps share. preProcess loads any existing tenant by id or tenant code and
 * any existing company by tax number, then flags the context so the lookup runs once.
 * saveBasicTenant copies the request onto that tenant, or onto a new one, and flushes it.
 * saveRootOrgs, saveAdmin and saveCompany then read the saved tenant from the context, and
 * saveAdmin also needs the root org that saveRootOrgs stores. finalSaveContext writes the service
 * relations queued in the context.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.api.model.TenantModel;
import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.business.org.service.SaveOrgService;
import com.calnelor.business.tenant.context.PersistenceTenantContext;
import com.calnelor.business.user.context.PersistenceUserContext;
import com.calnelor.business.user.service.SaveUserService;
import com.calnelor.dao.CompanyDao;
import com.calnelor.dao.CompanyServiceRelDao;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.dao.TenantServiceRelDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.CompanyServiceRel;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantServiceRel;
import com.calnelor.entity.User;
import com.calnelor.query.CompanyQueryHelper;
import com.calnelor.query.TenantQueryHelper;
import com.calnelor.tenant.security.core.domain.OrgType;

import io.geewit.core.utils.reflection.BeanUtils;
import io.geewit.utils.uuid.UUID;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Spring bean whose DAOs and services come through the constructor; the event publisher arrives
 * later through the Aware callback, which is why that field is not final.
 */
@Service
public class PersistenceTenantService implements ApplicationEventPublisherAware {

    private final static Logger log = LoggerFactory.getLogger(PersistenceTenantService.class);

    private final OrgStructDao orgStructDao;
    private final CompanyDao companyDao;

    private final TenantDao tenantDao;

    private final CompanyServiceRelDao companyServiceRelDao;

    private final TenantServiceRelDao tenantServiceRelDao;

    private final SaveUserService saveUserService;

    private final SaveOrgService saveOrgService;

    /**
     * Filled by Spring through setApplicationEventPublisher after construction, so it is null
     * while the constructor runs.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    public PersistenceTenantService(
            OrgStructDao orgStructDao,
            CompanyDao companyDao,
            TenantDao tenantDao,
            CompanyServiceRelDao companyServiceRelDao,
            TenantServiceRelDao tenantServiceRelDao,
            SaveUserService saveUserService,
            SaveOrgService saveOrgService
    ) {
        this.orgStructDao = orgStructDao;
        this.companyDao = companyDao;
        this.tenantDao = tenantDao;
        this.companyServiceRelDao = companyServiceRelDao;
        this.tenantServiceRelDao = tenantServiceRelDao;

        this.saveUserService = saveUserService;
        this.saveOrgService = saveOrgService;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {

        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * 预处理
     *
     * @param context context
     */
    public void preProcess(PersistenceTenantContext context) {
        log.debug("preProcess.class = {}, context = {}", context.getClass().getSimpleName(), context);

        // The flag makes repeated calls no-ops; saveBasicTenant relies on this and calls
        // preProcess only when the flag is still unset.
        if (context.isPreProcessed()) {
            log.debug("context.isPreProcessed, return");
            return;
        }
        Assert.notNull(context, "context must not be null");

        // An id in the request replaces the context's id, so the tenant is loaded (and must exist) by it.
        if (context.getTenantRequest() != null && context.getTenantRequest().getTenantId() != null
                && context.getTenantRequest().getTenantId() > 0) {
            context.setTenantId(context.getTenantRequest().getTenantId());
        }

        Long tenantId = context.getTenantId();

        Tenant tenant = context.getTenant();

        // A positive id with no loaded tenant must match a row, otherwise IllegalArgumentException
        // aborts the save; for example, tenantId 42 with no tenant 42 fails here before anything
        // is written.
        if (tenantId != null && tenantId > 0 && tenant == null) {
            tenant = this.tenantDao.findById(tenantId).orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantId:" + tenantId + ")"));

            context.setTenant(tenant);
        }

        TenantModel.Request.Save tenantRequest = context.getTenantRequest();

        // With no request the method returns before setting the preprocessed flag, so a later call
        // repeats the lookup.
        if (tenantRequest == null) {
            return;
        }


        final CompanyModel.Request.Save companyRequest = tenantRequest.getCompany();

        // A company id from the request replaces the context's value only when it is positive; 0
        // or null keeps whatever the context already holds.
        if (companyRequest != null && companyRequest.getCompanyId() != null && companyRequest.getCompanyId() > 0) {
            context.setCompanyId(companyRequest.getCompanyId());
        }

        String tenantCode = tenantRequest.getTenantCode();

        Long companyId = context.getCompanyId();

        Company company = context.getCompany();

        String taxNum = null;

        if (companyRequest != null) {
            taxNum = companyRequest.getTaxNum();
        }

        // A company is looked up only by tax number. A tenant is looked up only by id or tenant
        // code.
        boolean okWithFindCompany = StringUtils.isNotBlank(taxNum);
        boolean okWithFindTenant = false;

        // Finding a tenant needs a positive id or a non-blank code; with neither, the tenant stays
        // null and saveBasicTenant creates a new one.
        if (!okWithFindTenant) {
            if ((tenantId != null && tenantId > 0) || StringUtils.isNotBlank(tenantCode)) {
                okWithFindTenant = true;
            }
        }

        if (tenant == null && okWithFindTenant) {

            // Each present criterion is added to the query, so a request carrying both id and code
            // passes both to TenantQueryHelper.
            final TenantModel.Request.Query.QueryBuilder tenantQueryBuilder = TenantModel.Request.Query.builder();

            if (tenantId != null && tenantId > 0) {
                tenantQueryBuilder.tenantId(tenantId);
            }

            if (StringUtils.isNotBlank(tenantCode)) {
                tenantQueryBuilder.tenantCode(tenantCode);
            }

            final TenantModel.Request.Query tenantQuery = tenantQueryBuilder.build();

            List<Tenant> tenants = this.tenantDao.findAll(TenantQueryHelper.querySpecification(tenantQuery));

            // Several matches are logged as an error and the first is used; an empty result leaves
            // the tenant unset rather than failing. The list is non-empty here, so the orElseThrow
            // cannot fire.
            if (!tenants.isEmpty()) {
                if (tenants.size() > 1) {
                    log.error("查询到多个租户实体(tenantQuery = {})", tenantQuery);
                }
                tenant = tenants.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("未找到租户实体(tenantQuery:" + tenantQuery + ")"));

                context.setTenant(tenant);
                context.setTenantId(tenant.getTenantId());
            }
        }

        // The company lookup runs only with a non-blank tax number; the company id is only an
        // extra criterion beside it, so an id alone never loads a company.
        if (company == null && okWithFindCompany) {

            CompanyModel.Request.Query.QueryBuilder companyQueryBuilder = CompanyModel.Request.Query.builder();

            if (companyId != null && companyId > 0) {
                companyQueryBuilder.companyId(companyId);
            }

            if (StringUtils.isNotBlank(taxNum)) {
                companyQueryBuilder.taxNum(taxNum);
            }

            final CompanyModel.Request.Query companyQuery = companyQueryBuilder.build();

            List<Company> companies = this.companyDao.findAll(CompanyQueryHelper.querySpecification(companyQuery));

            if (!companies.isEmpty()) {
                if (companies.size() > 1) {
                    log.error("查询到多个公司实体(tenantQuery = {})", companyQuery);
                }

                company = companies.stream().findFirst().orElseThrow(() -> new IllegalArgumentException("未找到公司实体(companyQuery:" + companyQuery + ")"));

                context.setCompany(company);
                context.setCompanyId(company.getCompanyId());
            }
        }
        // The flag is set only after both lookups, so an exception above leaves the context
        // unflagged.
        context.setPreProcessed(Boolean.TRUE);
    }

    /**
     * 保存租户的的基础信息。
     *
     * @param context context
     */
    @Transactional(rollbackFor = Exception.class)
    public void saveBasicTenant(PersistenceTenantContext context) {
        log.debug("saveBasicTenant.context = {}", context);

        TenantModel.Request.Save tenantRequest = context.getTenantRequest();

        if (!context.isPreProcessed()) {

            this.preProcess(context);
        }

        // Request fields are copied onto the loaded tenant when there is one, so an update keeps
        // the same entity. saveAndFlush writes at once, which makes the generated id available to
        // the later steps in the same transaction, and any exception rolls the write back.
        Tenant tenant = (Tenant) ObjectUtils.defaultIfNull(context.getTenant(), new Tenant());
        BeanUtils.copyProperties(tenantRequest, tenant);
        tenant = tenantDao.saveAndFlush(tenant);

        context.setTenant(tenant);
        context.setTenantId(tenant.getTenantId());
    }

    public void saveRootOrgs(PersistenceTenantContext context) {

        final Tenant tenant = context.getTenant();

        // Whether the tenant is new is judged only by a null tenant id, so this step depends on
        // what saveBasicTenant left in the context.
        boolean isNew = tenant.getTenantId() == null;

        OrgStruct root;
        if (isNew) {
            root = new OrgStruct();
            root.setTenantId(tenant.getTenantId());
            root.setOrgName(tenant.getTenantName());
            root.setOrgCode(UUID.randomUUID().toString());
            root.setOrgType(OrgType.GROUP.getValueStr());

            root = this.orgStructDao.save(root);

            context.setRootOrg(root);
        } else {
            // For an existing tenant the first root found is reused. When none exists, a root is
            // created the same way as for a new tenant: tenant name as org name, GROUP type and a
            // random UUID as org code.
            final List<OrgStruct> roots = orgStructDao.findRootsByTenantId(tenant.getTenantId());
            if (roots.isEmpty()) {
                root = new OrgStruct();
                root.setTenantId(tenant.getTenantId());
                root.setOrgName(tenant.getTenantName());
                root.setOrgCode(UUID.randomUUID().toString());
                root.setOrgType(OrgType.GROUP.getValueStr());

                root = this.orgStructDao.save(root);
            } else {
                root = roots.stream().findFirst().get();
            }

        }
        context.setRootOrg(root);
    }

    /**
     * 保存管理员
     *
     * @param context
     */
    public void saveAdmin(PersistenceTenantContext context) {

        final Tenant tenant = context.getTenant();

        final OrgStruct root = context.getRootOrg();

        TenantModel.Request.Save tenantRequest = context.getTenantRequest();

        // The admin user is built from the request's user part and bound as admin to the root
        // org's id, so the root org must already be in the context; a null root would throw here.
        final PersistenceUserContext userContext = PersistenceUserContext.of()
                .tenant(tenant)
                .tenantId(tenant.getTenantId())
                .userRequest(tenantRequest.getUser())
                .bindingAdminOrgIds(Stream.of(root.getOrgId()).collect(Collectors.toSet()))
                // the admin relation on the root org is what makes the tenant admin: let it be saved
                .isTenantAdminOverwrite(Boolean.TRUE)
                .build();

        this.saveUserService.persistenceUser(userContext);

        // The saved user is read back from the user context; when it is null, the context's admin
        // list is left unchanged.
        final User admin = userContext.getUser();

        if (admin != null) {
            context.setAdmins(Stream.of(admin).collect(Collectors.toList()));
        }
    }

    /**
     * 保存公司
     *
     * @param context
     */
    public void saveCompany(PersistenceTenantContext context) {

        final Tenant tenant = context.getTenant();

        final TenantModel.Request.Save tenantRequest = context.getTenantRequest();
        // Nothing to do when the request has no company (as in the 002 copy of this step).
        if (tenantRequest.getCompany() == null) {
            return;
        }

        // The company is saved as an org of COMPANY type under this tenant, with the whole company
        // request passed through to SaveOrgService.
        final OrgModel.Request.Save orgRequest = OrgModel.Request.Save.builder()
                .tenantId(tenant.getTenantId())
                .company(tenantRequest.getCompany())
                .orgType(OrgType.COMPANY.getValueStr())
                .build();

        final PersistenceOrgContext orgContext = PersistenceOrgContext.of()
                        .orgRequest(orgRequest)
                        .tenant(tenant)
                        .tenantId(context.getTenantId())
                        .build();

        this.saveOrgService.persistenceOrg(orgContext);

        // The company is copied back only when an org was produced, and it is then read without a
        // null check, so SaveOrgService must set the company whenever it sets the org.
        final OrgStruct companyOrg = orgContext.getOrg();

        if (companyOrg != null) {
            Company company = orgContext.getCompany();
            context.setCompany(company);
            context.setCompanyId(company.getCompanyId());
        }
    }

    public void bindPackages(PersistenceTenantContext context) {

        context.getTenant();

        final TenantModel.Request.Save tenantRequest = context.getTenantRequest();

        tenantRequest.getPackageIds();
    }

    /**
     * 最终保存实体列表
     *
     * @param context context
     */
    @Transactional(rollbackFor = Exception.class)
    public void finalSaveContext(PersistenceTenantContext context) {
        log.debug("finalSaveContext.context = {}", context);
        // Each relation list is saved only when it is non-empty, company relations before tenant
        // relations. Both writes share one transaction, so a failure in the second also rolls back
        // the first.
        List<CompanyServiceRel> insertingCompanyServiceRels = context.getInsertingCompanyServiceRels();
        if (CollectionUtils.isNotEmpty(insertingCompanyServiceRels)) {
            this.companyServiceRelDao.saveAllAndFlush(insertingCompanyServiceRels);
        }

        List<TenantServiceRel> insertingTenantServiceRels = context.getInsertingTenantServiceRels();
        if (CollectionUtils.isNotEmpty(insertingTenantServiceRels)) {
            this.tenantServiceRelDao.saveAllAndFlush(insertingTenantServiceRels);
        }
    }
}
