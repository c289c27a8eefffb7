/*
 * Runs organisation persistence steps from PersistenceOrgService over a shared
 * PersistenceOrgContext. Each of the three transactional methods runs in one transaction that
 * rolls back on any exception. persistenceOrg runs the full sequence, while bindUsers and
 * unbindUsers run only the user steps, and postLoadOrg attaches the context's tenant and company
 * to its org.
 */
package com.calnelor.business.org.service;

import com.calnelor.business.org.context.PersistenceOrgContext;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SaveOrgService {

    private static final Logger log = LoggerFactory.getLogger(SaveOrgService.class);

    private final PersistenceOrgService persistenceOrgService;

    public SaveOrgService(PersistenceOrgService persistenceOrgService) {
        this.persistenceOrgService = persistenceOrgService;
    }

    /**
     * preProcess always runs first here. The company is saved before the basic org and applied
     * after it; company numbers, extensions, and user and role changes follow, with
     * finalSaveContext last. Any exception rolls back every step.
     */
    @Transactional(rollbackFor = Exception.class)
    public void persistenceOrg(PersistenceOrgContext context) {
        log.debug("persistenceOrg.context = {}", context);
        persistenceOrgService.preProcess(context);

        persistenceOrgService.saveCompany(context);
        persistenceOrgService.saveBasicOrg(context);
        persistenceOrgService.applyCompany(context);
        persistenceOrgService.saveCompanyNos(context);
        persistenceOrgService.saveExtensions(context);
        persistenceOrgService.bindUsers(context);
        persistenceOrgService.unbindUsers(context);
        persistenceOrgService.bindRoles(context);
        persistenceOrgService.unbindRoles(context);
        persistenceOrgService.finalSaveContext(context);
    }

    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(PersistenceOrgContext context) {
        log.debug("bindUsers.context = {}", context);
        // preProcess is skipped when the context reports it was already preprocessed, so it does
        // not run twice on the same context.
        if (!context.isPreProcessed()) {
            persistenceOrgService.preProcess(context);
        }

        persistenceOrgService.bindUsers(context);
        persistenceOrgService.unbindUsers(context);
        persistenceOrgService.finalSaveContext(context);
    }

    @Transactional(rollbackFor = Exception.class)
    public void unbindUsers(PersistenceOrgContext context) {
        log.debug("unbindUsers.context = {}", context);
        if (!context.isPreProcessed()) {
            persistenceOrgService.preProcess(context);
        }

        persistenceOrgService.unbindUsers(context);
        persistenceOrgService.finalSaveContext(context);
    }

    /**
     * Sets the tenant and then the company on the context's org and calls postLoad. It returns
     * early at the first missing org, tenant or company, so postLoad runs only when all three
     * exist, and a missing company leaves the tenant already set.
     */
    public void postLoadOrg(PersistenceOrgContext context) {
        OrgStruct org = context.getOrg();
        if (org == null) {
            return;
        }
        Tenant tenant = context.getTenant();
        if (tenant == null) {
            return;
        }
        org.setTenant(tenant);

        Company company = context.getCompany();
        if (company == null) {
            return;
        }
        org.setCompany(company);

        org.postLoad();
    }
}
