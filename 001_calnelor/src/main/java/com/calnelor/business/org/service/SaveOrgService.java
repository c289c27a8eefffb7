/*
 * Runs the persistence steps for one organization context through PersistenceOrgService. Each
 * transactional operation here runs in a single Spring transaction that rolls back on any
 * exception, checked ones included. persistenceOrg runs the full sequence. bindUsers and
 * unbindUsers call preProcess only when the context is not yet marked preprocessed, then end with
 * finalSaveContext. postLoadOrg runs outside a transaction and attaches the context's tenant and
 * company to its org.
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
     * 持久化具体组织
     *
     * @param context
     */
    @Transactional(rollbackFor = Exception.class)
    public void persistenceOrg(PersistenceOrgContext context) {
        // preProcess runs here every time, unlike in bindUsers and unbindUsers, so a context
        // already preprocessed by a batch caller is preprocessed again. finalSaveContext runs
        // last, after every other step has acted on the context.
        log.debug("persistenceOrg.context = {}", context);
        // 预处理
        persistenceOrgService.preProcess(context);
        // 保存 公司信息
        persistenceOrgService.saveCompany(context);
        // 保存 业务组织
        persistenceOrgService.saveBasicOrg(context);
        persistenceOrgService.applyCompany(context);
        // 保存公司税号
        persistenceOrgService.saveCompanyNos(context);
        // 保存业务组织扩展信息
        persistenceOrgService.saveExtensions(context);
        // 绑定用户-业务组织关系
        persistenceOrgService.bindUsers(context);
        // 绑定角色-组织关系
        persistenceOrgService.bindRoles(context);
        // 解绑角色-组织关系
        persistenceOrgService.unbindRoles(context);
        // 最后的保存
        persistenceOrgService.finalSaveContext(context);
    }

    /**
     * 绑定用户关系
     *
     * @param context
     */
    @Transactional(rollbackFor = Exception.class)
    public void bindUsers(PersistenceOrgContext context) {
        log.debug("bindUsers.context = {}", context);
        // The check lets a caller that already preprocessed the context skip that step;
        // finalSaveContext still runs after the binding.
        if (!context.isPreProcessed()) {
            persistenceOrgService.preProcess(context);
        }
        persistenceOrgService.bindUsers(context);
        persistenceOrgService.finalSaveContext(context);
    }

    /**
     * 解绑用户关系
     *
     * @param context
     */
    @Transactional(rollbackFor = Exception.class)
    public void unbindUsers(PersistenceOrgContext context) {
        log.debug("unbindUsers.context = {}", context);
        if (!context.isPreProcessed()) {
            persistenceOrgService.preProcess(context);
        }
        persistenceOrgService.bindUsers(context);
        persistenceOrgService.finalSaveContext(context);
    }

    /**
     * 持久化处理后加载组织
     *
     * @param context
     */
    public void postLoadOrg(PersistenceOrgContext context) {
        // Each missing part ends the method early. The tenant is set before the company is
        // checked, so an org whose context has a tenant but no company gets the tenant, but
        // postLoad is never called.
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
