/*
 * Validates tenant and parent-organization ids, delegates organization creation and saving to
 * OrgService, and after each successful call publishes an AutoBindOrgUser event when the request
 * asks to auto-bind parent organization users. Every save overload ends in the OrgSaveInput
 * overload, which alone calls saveOrg and publishes. Company saving finds the tenant's first root
 * organization, or creates a GROUP-type root named after the tenant, then creates a COMPANY-type
 * organization under it that carries the company model. Spring sets the event publisher after
 * construction, and the publishing paths need it.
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
     * Not final because Spring supplies it through setApplicationEventPublisher after the
     * constructor runs; it stays null until then.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    public WrapperOrgService(OrgService orgService, TenantDao tenantDao, OrgStructDao orgStructDao) {
        this.orgService = orgService;
        this.tenantDao = tenantDao;
        this.orgStructDao = orgStructDao;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Transactional(rollbackFor = Exception.class)
    public OrgStruct create(@Valid OrgModel.Request.Save model) {
        // This is assigned only when orgService.create returns, so if create throws, the finally
        // block sees null and publishes nothing while the exception still propagates.
        OrgStruct orgStruct = null;
        try {
            orgStruct = orgService.create(model);
            return orgStruct;
        } finally {
            // The event is published before this method returns, so it happens inside the
            // transaction, before that transaction commits.
            if (orgStruct != null && model.getIsAutoBindParentOrgUsers()) {
                applicationEventPublisher.publishEvent(AutoBindOrgUser.builder()
                        .tenantId(orgStruct.getTenantId())
                        .orgId(orgStruct.getOrgId())
                        .startTime(System.currentTimeMillis())
                        .build());
            }
        }
    }

    public OrgService.OrgSaveOutput save(long tenantId, OrgModel.Request.Save model, boolean isOverwrite) {
        if (!tenantDao.existsById(tenantId)) {
            String message = "不合法的租户id(" + tenantId + ")";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }

        logger.info("save Org tenantId({})", tenantId);
        // Parent id 0 with no parent object is the same top-level input the list overload builds,
        // since that overload looks up a parent only when parentId is above zero.
        OrgService.OrgSaveInput orgSaveInput = new OrgService.OrgSaveInput(tenantId, 0L, null, new ArrayList<>());
        OrgService.OrgSaveOutput orgSaveOutput = this.save(orgSaveInput, model, isOverwrite);
        return orgSaveOutput;
    }

    public OrgService.OrgSaveOutput save(long tenantId, long parentId, OrgStruct parent, OrgModel.Request.Save model, boolean isOverwrite) {
        if (!tenantDao.existsById(tenantId)) {
            String message = "不合法的租户id(" + tenantId + ")";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }

        logger.info("save Org tenantId({})", tenantId);
        OrgService.OrgSaveInput orgSaveInput = new OrgService.OrgSaveInput(tenantId, parentId, parent, new ArrayList<>());
        OrgService.OrgSaveOutput orgSaveOutput = this.save(orgSaveInput, model, isOverwrite);
        return orgSaveOutput;
    }

    @Transactional(rollbackFor = Exception.class)
    public void save(long tenantId, List<OrgModel.Request.Save> models) {
        this.save(tenantId, 0L, models);
    }

    @Transactional(rollbackFor = Exception.class)
    public void save(long tenantId, long parentId, List<OrgModel.Request.Save> models) {
        // A null or empty list returns before the tenant check, so an unknown tenant id goes
        // unreported in that case.
        if (CollectionUtils.isEmpty(models)) {
            return;
        }
        if (!tenantDao.existsById(tenantId)) {
            String message = "不合法的租户id(" + tenantId + ")";
            logger.warn(message);
            throw new IllegalArgumentException(message);
        }

        OrgStruct parentOrg = null;
        // Zero or a negative id means no parent, so parentOrg stays null and the input is built as
        // for a top-level save.
        if (parentId > 0) {
            String message = "不存在的父组织id(" + parentId + ")";
            // The specification matches on orgId only; a missing parent throws here through
            // orElseThrow with the same message.
            parentOrg = orgStructDao.findOne((root, query, criteriaBuilder) -> criteriaBuilder.equal(root.get("orgId"), parentId)).orElseThrow(() -> new IllegalArgumentException(message));
            if (parentOrg == null) {
                logger.warn(message);
                throw new IllegalArgumentException(message);
            }
            // A parent found under another tenant is rejected with the same message as a missing
            // one.
            if (tenantId != parentOrg.getTenantId()) {
                logger.warn(message);
                throw new IllegalArgumentException(message);
            }

        }

        // One input object, including its new list, is shared by every model in the loop, so
        // anything saveOrg stores in it carries over to later models.
        OrgService.OrgSaveInput orgSaveInput = new OrgService.OrgSaveInput(tenantId, parentId, parentOrg, new ArrayList<>());
        models.forEach(model -> {
            // Each model supplies its own overwrite flag here, whereas the single-model overloads
            // take it as a parameter.
            this.save(orgSaveInput, model, model.isOverwrite());
        });
    }


    public OrgService.OrgSaveOutput save(OrgService.OrgSaveInput orgSaveInput, OrgModel.Request.Save model, boolean isOverwrite) {
        OrgService.OrgSaveOutput orgSaveOutput = null;
        try {
            // This follows the same pattern as create: if saveOrg throws, the output stays null,
            // so the finally block publishes nothing and the exception propagates.
            orgSaveOutput = orgService.saveOrg(orgSaveInput, model, isOverwrite);
            return orgSaveOutput;
        } finally {
            if (orgSaveOutput != null && model.getIsAutoBindParentOrgUsers()) {
                // The event names the tenant and org id of whichever organization findFirst
                // returns from the output.
                OrgStruct org = orgSaveOutput.findFirst();
                applicationEventPublisher.publishEvent(AutoBindOrgUser.builder()
                        .tenantId(org.getTenantId())
                        .orgId(org.getOrgId())
                        .startTime(System.currentTimeMillis())
                        .build());
            }
        }
    }

    @Transactional(rollbackFor = Exception.class)
    public <C extends CompanyModel.Request.Save> Company saveCompany(Tenant tenant, C model) {
        //设置hosttenantid
        model.setHostTenantId(tenant.getTenantId());

        // This takes the first non-null id from findRootIdsByTenantId; an empty list, or one
        // holding only nulls, leaves the optional empty and triggers root creation.
        Optional<Long> rootOrgIdOptional = Optional.empty();
        List<Long> rootIds = orgStructDao.findRootIdsByTenantId(tenant.getTenantId());
        if (!rootIds.isEmpty()) {
            rootOrgIdOptional = rootIds.stream().filter(Objects::nonNull).findFirst();
        }

        if (!rootOrgIdOptional.isPresent()) {
            //自动创建根组织
            OrgModel.Request.Save rootOrgModel = new OrgModel.Request.Save();
            rootOrgModel.setTenantId(tenant.getTenantId());
            rootOrgModel.setOrgName(tenant.getTenantName());
            rootOrgModel.setOrgDesc(tenant.getTenantDesc());
            rootOrgModel.setOrgType(OrgType.GROUP.getValueStr());

            // Because this is called through this, it runs within this method's transaction.
            OrgStruct rootOrg = this.create(rootOrgModel);
            if (rootOrg == null) {
                throw new IllegalArgumentException("租户(" + tenant.getTenantId() + ")创建或获取根组织失败");
            }

            rootOrgIdOptional = Optional.of(rootOrg.getOrgId());
        }

        return this.saveCompany(tenant.getTenantId(), rootOrgIdOptional.get(), model);
    }

    @Transactional(rollbackFor = Exception.class)
    public <C extends CompanyModel.Request.Save> Company saveCompany(long tenantId, Long rootOrgId, C model) {
        // A null rootOrgId falls back to the first root from a page of size 1; unlike the Tenant
        // overload, this one creates no root if none is found.
        Optional<Long> rootOrgIdOptional = Optional.ofNullable(rootOrgId);

        if (!rootOrgIdOptional.isPresent()) {
            Page<OrgStruct> rootOrgs = orgService.findRoots(tenantId, PageRequest.ofSize(1));
            if (!rootOrgs.isEmpty()) {
                rootOrgIdOptional = rootOrgs.stream().map(OrgStruct::getOrgId).filter(Objects::nonNull).findFirst();
            }
        }

        if (!rootOrgIdOptional.isPresent()) {
            String message = "租户(" + tenantId + ")缺少根组织, 请修复";
            throw new IllegalArgumentException(message);
        }

        // The new organization sits directly under the root and uses the company name as both its
        // name and its description.
        OrgModel.Request.Save orgModel = new OrgModel.Request.Save();
        orgModel.setTenantId(tenantId);
        orgModel.setParentId(rootOrgIdOptional.get());
        orgModel.setOrgName(model.getCompanyName());
        orgModel.setOrgDesc(model.getCompanyName());
        orgModel.setOrgType(OrgType.COMPANY.getValueStr());
        //设置hosttenantid
        model.setHostTenantId(tenantId);
        orgModel.setCompany(model);

        // The returned Company is read from the organization that create produced; this method
        // does not save it separately.
        OrgStruct org = this.create(orgModel);
        return org.getCompany();
    }
}
