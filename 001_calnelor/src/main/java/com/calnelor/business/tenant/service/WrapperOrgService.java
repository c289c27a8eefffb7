/*
 * Wraps the organization service so that creating or saving an organization can publish an
 * auto-bind event afterwards, and so that tenant and parent ids are checked before a save. The
 * tenant-id save overloads validate the tenant and build a save input, then all funnel into the
 * input-based save, which calls the service and publishes an AutoBindOrgUser event when the model
 * asks for it. Company saving finds or creates the tenant's root organization and then creates a
 * company-type organization under it through create. The event publisher is held as shared state
 * and is used by both create and the input-based save.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.api.model.CompanyModel;
import com.calnelor.api.model.OrgModel;
import com.calnelor.dao.OrgStructDao;
import com.calnelor.dao.TenantDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.event.model.AutoBindOrgUser;
import com.calnelor.tenant.security.core.domain.OrgType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

@Service
public class WrapperOrgService implements ApplicationEventPublisherAware {

    private static final Logger logger = LoggerFactory.getLogger(WrapperOrgService.class);

    private final OrgService orgService;

    private final TenantDao tenantDao;

    private final OrgStructDao orgStructDao;

    /**
     * Injected by Spring through the setter below rather than the constructor; create and the
     * input-based save read it only when a model requests auto-binding.
     */
    private ApplicationEventPublisher applicationEventPublisher;
    public WrapperOrgService(OrgService orgService,
                             TenantDao tenantDao,
                             OrgStructDao orgStructDao) {
        this.orgService = orgService;
        this.tenantDao = tenantDao;
        this.orgStructDao = orgStructDao;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    public OrgStruct create(@Valid OrgModel.Request.Save model) {
        // Kept outside the try so the finally block can tell a successful create (non-null) from
        // one that threw, in which case no event is published.
        OrgStruct orgStruct = null;
        try {
            orgStruct = orgService.create(model);
            return orgStruct;
        } finally {
            // Runs before the caller receives the result, so listeners see the event first; the
            // start time is taken at publish time, not when the create began.
            if (orgStruct != null
                    && model.getIsAutoBindParentOrgUsers()) {
                applicationEventPublisher.publishEvent(
                        AutoBindOrgUser.builder()
                                .tenantId(orgStruct.getTenantId())
                                .orgId(orgStruct.getOrgId())
                                .startTime(System.currentTimeMillis())
                                .build()
                );
            }
        }
    }

    /**
     * Saves a top-level organization: parent id 0 and a null parent are passed, and no parent
     * lookup is done here.
     */
    public OrgService.OrgSaveOutput save(long tenantId, OrgModel.Request.Save model,
                                         boolean isOverwrite) {
        // Rejects an unknown tenant before anything is written, throwing IllegalArgumentException
        // with the id in the message.
        if (!tenantDao.existsById(tenantId)) {
            String message = "不合法的租户id(" + tenantId + ")";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }
        logger.info("save Org tenantId({})", tenantId);
        OrgService.OrgSaveInput orgSaveInput = new OrgService.OrgSaveInput(
                tenantId,
                0L,
                null,
                new ArrayList<>()
        );
        OrgService.OrgSaveOutput orgSaveOutput = save(orgSaveInput, model, isOverwrite);
        return orgSaveOutput;
    }

    /**
     * Unlike the batch overload, this one trusts the caller's parentId and parent object and does
     * not check that the parent belongs to the tenant.
     */
    public OrgService.OrgSaveOutput save(long tenantId, long parentId, OrgStruct parent, OrgModel.Request.Save model,
                                         boolean isOverwrite) {
        if (!tenantDao.existsById(tenantId)) {
            String message = "不合法的租户id(" + tenantId + ")";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }
        logger.info("save Org tenantId({})", tenantId);
        OrgService.OrgSaveInput orgSaveInput = new OrgService.OrgSaveInput(
                tenantId,
                parentId,
                parent,
                new ArrayList<>()
        );
        OrgService.OrgSaveOutput orgSaveOutput = save(orgSaveInput, model, isOverwrite);
        return orgSaveOutput;
    }

    /**
     * Batch save of top-level organizations; it delegates with parentId 0, so the parent lookup
     * below is skipped.
     */
    @Transactional(rollbackFor = Exception.class)
    public void save(long tenantId, List<OrgModel.Request.Save> models) {

        save(tenantId, 0, models);
    }

    @Transactional(rollbackFor = Exception.class)
    public void save(long tenantId, long parentId, List<OrgModel.Request.Save> models) {
        // An empty or null list returns before the tenant check, so even an unknown tenant id
        // raises no error in that case.
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        if (!tenantDao.existsById(tenantId)) {
            String message = "不合法的租户id(" + tenantId + ")";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }
        OrgStruct parentOrg = null;
        // Only positive ids trigger a lookup; 0 or a negative id means no parent. A missing parent
        // or one whose tenant id differs from tenantId both raise the same
        // IllegalArgumentException.
        if (parentId > 0) {
            String message = "不存在的父组织id(" + parentId + ")";
            parentOrg = orgStructDao.findOne(
                    (root, query, criteriaBuilder) -> criteriaBuilder.equal(root.get("orgId"), parentId)
            ).orElseThrow(() -> new IllegalArgumentException(message));
            if (parentOrg == null) {
                logger.warn(message);
                throw new IllegalArgumentException(message);
            } else {
                if (tenantId != parentOrg.getTenantId()) {
                    logger.warn(message);
                    throw new IllegalArgumentException(message);
                }
            }
        }
        // One input object, including its list, is shared by every model in the loop, so whatever
        // saveOrg accumulates in it carries over from one model to the next.
        OrgService.OrgSaveInput orgSaveInput = new OrgService.OrgSaveInput(
                tenantId,
                parentId,
                parentOrg,
                new ArrayList<>()
        );
        // Each model uses its own overwrite flag; an exception from any model rolls back the whole
        // batch because of rollbackFor = Exception.class.
        models.forEach(model -> save(orgSaveInput, model, model.isOverwrite()));
    }

    /**
     * Common path for every save overload; the event mirrors create, but the org id comes from the
     * first organization in the output.
     */
    public OrgService.OrgSaveOutput save(OrgService.OrgSaveInput orgSaveInput, OrgModel.Request.Save model,
                                         boolean isOverwrite) {
        OrgService.OrgSaveOutput orgSaveOutput = null;
        try {
            orgSaveOutput = orgService.saveOrg(orgSaveInput, model, isOverwrite);
            return orgSaveOutput;
        } finally {
            if (orgSaveOutput != null
                    && model.getIsAutoBindParentOrgUsers()) {
                OrgStruct org = orgSaveOutput.findFirst();
                applicationEventPublisher.publishEvent(
                        AutoBindOrgUser.builder()
                                .tenantId(org.getTenantId())
                                .orgId(org.getOrgId())
                                .startTime(System.currentTimeMillis())
                                .build()
                );
            }
        }
    }

    /**
     * Sets the host tenant on the model, then resolves a root organization id for the tenant,
     * creating one if needed, before delegating to the id-based overload.
     */
    public <C extends CompanyModel.Request.Save> Company saveCompany(Tenant tenant, C model) {
        model.setHostTenantId(tenant.getTenantId());
        Optional<Long> rootOrgIdOptional = Optional.empty();
        List<Long> rootIds = orgStructDao.findRootIdsByTenantId(tenant.getTenantId());
        if (!rootIds.isEmpty()) {
            // Takes the first non-null id; for example, ids [null, 7] resolve to 7.
            rootOrgIdOptional = rootIds.stream().filter(Objects::nonNull).findFirst();
        }
        if (!rootOrgIdOptional.isPresent()) {
            // With no root found, a GROUP-type root is created from the tenant's name and
            // description, with no parent set.
            OrgModel.Request.Save rootOrgModel = new OrgModel.Request.Save();
            rootOrgModel.setTenantId(tenant.getTenantId());
            rootOrgModel.setOrgName(tenant.getTenantName());
            rootOrgModel.setOrgDesc(tenant.getTenantDesc());
            rootOrgModel.setOrgType(String.valueOf(OrgType.GROUP.value()));
            OrgStruct rootOrg = create(rootOrgModel);
            // Null would mean create returned nothing without throwing; the message names the
            // tenant id.
            if (rootOrg == null) {
                throw new IllegalArgumentException("租户(" + tenant.getTenantId() + ")创建或获取根组织失败");
            }
            rootOrgIdOptional = Optional.of(rootOrg.getOrgId());
        }
        return saveCompany(tenant.getTenantId(), rootOrgIdOptional.get(), model);
    }

    /**
     * A null rootOrgId triggers a lookup of a single root (page size 1) through the service; if
     * that also finds none, an IllegalArgumentException asks for the tenant to be repaired.
     */
    public <C extends CompanyModel.Request.Save> Company saveCompany(long tenantId, Long rootOrgId, C model) {
        Optional<Long> rootOrgIdOptional = Optional.ofNullable(rootOrgId);
        if (!rootOrgIdOptional.isPresent()) {
            Page<OrgStruct> rootOrgs = orgService.findRoots(tenantId, PageRequest.ofSize(1));
            if (!rootOrgs.isEmpty()){
                rootOrgIdOptional = rootOrgs.stream().map(OrgStruct::getOrgId).filter(Objects::nonNull).findFirst();
            }
        }
        if (!rootOrgIdOptional.isPresent()) {
            String message = "租户(" + tenantId + ")缺少根组织, 请修复";
            throw new IllegalArgumentException(message);
        }

        // The company becomes a COMPANY-type organization under the root, using the company name
        // as both name and description.
        OrgModel.Request.Save orgModel = new OrgModel.Request.Save();
        orgModel.setTenantId(tenantId);
        orgModel.setParentId(rootOrgIdOptional.get());
        orgModel.setOrgName(model.getCompanyName());
        orgModel.setOrgDesc(model.getCompanyName());
        orgModel.setOrgType(String.valueOf(OrgType.COMPANY.value()));
        model.setHostTenantId(tenantId);

        // The company model travels inside the organization model, and the saved company is read
        // back from the created organization.
        orgModel.setCompany(model);
        OrgStruct org = create(orgModel);
        return org.getCompany();
    }
}
