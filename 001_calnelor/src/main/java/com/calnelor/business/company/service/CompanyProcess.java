package com.calnelor.business.company.service;

import com.calnelor.business.messagebus.CompanyPubService;
import com.calnelor.business.tenant.service.OrgService;
import com.calnelor.business.tenant.service.TenantService;
import com.calnelor.constants.SystemConstants;
import com.calnelor.dao.TenantCompanyRelDao;
import com.calnelor.entity.Company;
import com.calnelor.entity.OrgStruct;
import com.calnelor.entity.Tenant;
import com.calnelor.entity.TenantCompanyRel;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 公司相关的组合操作
 */
@Service
public class CompanyProcess {

    private static final Logger log = LoggerFactory.getLogger(CompanyProcess.class);

    private final CompanyService companyService;

    private final TenantService tenantService;

    private final TenantCompanyRelDao tenantCompanyRelDao;

    private final CompanyServicePackageService companyServicePackageService;

    private final CompanyPubService companyPubService;

    private final OrgService orgService;

    public CompanyProcess(CompanyService companyService,
                          TenantService tenantService,
                          TenantCompanyRelDao tenantCompanyRelDao,
                          CompanyServicePackageService companyServicePackageService,
                          CompanyPubService companyPubService,
                          OrgService orgService) {
        this.companyService = companyService;
        this.tenantService = tenantService;
        this.tenantCompanyRelDao = tenantCompanyRelDao;
        this.companyServicePackageService = companyServicePackageService;
        this.companyPubService = companyPubService;
        this.orgService = orgService;
    }

    /**
     * 将公司从租户中移除: the tenant holds the company through its company orgs (the tenant
     * relations read and /companies/fix both derive the relation from them), so those orgs are
     * deleted the way an org is deleted (refused while an org has children or users), then the
     * tenant-company relation and the company's service packages in that tenant go, and the
     * unbind message is published.
     */
    @Transactional(rollbackFor = Exception.class)
    public void removeTenant(Long companyId, Long tenantId) {
        if (companyId == null || tenantId == null) {
            throw new IllegalArgumentException("公司ID和租户ID不能为空");
        }
        Company company = companyService.findById(companyId);
        Tenant tenant = tenantService.find(tenantId);
        List<TenantCompanyRel> rels = tenantCompanyRelDao.findByCompanyId(companyId).stream()
                .filter(rel -> tenantId.equals(rel.getTenantId()))
                .collect(Collectors.toList());
        // deepest first, so that a company org under another one of the same company goes first
        List<OrgStruct> orgs = orgService.findByTenantIdAndCompanyId(tenantId, companyId).stream()
                .sorted(Comparator.comparingInt((OrgStruct org) -> StringUtils.length(org.getParentIds())).reversed())
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(rels) && CollectionUtils.isEmpty(orgs)) {
            throw new IllegalArgumentException("公司(" + companyId + ")与租户(" + tenantId + ")没有关联关系");
        }
        for (OrgStruct org : orgs) {
            orgService.deleteByTenantIdAndId(tenantId, org.getOrgId());
        }
        tenantCompanyRelDao.deleteByTenantIdAndCompanyId(tenantId, companyId);

        companyServicePackageService.deleteByCompanyIdAndTenantId(companyId, tenantId);
        log.info("removed company({}) from tenant({}), rels = {}, orgs = {}", companyId, tenantId, rels.size(), orgs.size());

        companyPubService.sendTenantCompanyRelMsg(SystemConstants.DELETE_TENANT_COMPANY_REL, company, tenant);
    }
}
