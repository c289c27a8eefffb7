/*
 * Persists a new tenant by running the PersistenceTenantService steps on one shared context in a
 * fixed order: pre-processing, basic tenant, root orgs, company, admin, package binding and the
 * final context save. All steps run in one transaction that rolls back on any exception, so a
 * failure in a later step also undoes the earlier writes.
 */
package com.calnelor.business.tenant.service;

import com.calnelor.business.tenant.context.PersistenceTenantContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class SaveTenantService {

    private static final Logger log = LoggerFactory.getLogger(SaveTenantService.class);

    private final PersistenceTenantService persistenceTenantService;

    public SaveTenantService(PersistenceTenantService persistenceTenantService) {
        this.persistenceTenantService = persistenceTenantService;
    }

    @Transactional(rollbackFor = Exception.class)
    public void persistenceTenant(PersistenceTenantContext context) {
        log.debug("persistenceTenant.context = {}", context);
        persistenceTenantService.preProcess(context);
        persistenceTenantService.saveBasicTenant(context);
        persistenceTenantService.saveRootOrgs(context);
        persistenceTenantService.saveCompany(context);
        persistenceTenantService.saveAdmin(context);
        persistenceTenantService.bindPackages(context);
        persistenceTenantService.finalSaveContext(context);
    }
}
